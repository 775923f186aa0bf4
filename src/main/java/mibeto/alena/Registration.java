/*
 * Registers a customer on this device by collecting a name, a ten-character phone number, a
 * four-digit numeric password with confirmation, a security question picked from the local
 * database and its answer, writing the account through DataBaseOperations and then opening
 * Verfication; a second button stores only the phone and device ID, flags the account for
 * verification and opens WhatToDo. onCreate wires every listener, seeds a fixed public key into
 * the database and starts the asynchronous security provider install, whose failure either shows
 * the Play services recovery dialog (its result sets a flag that onPostResume uses to retry once)
 * or a blocking dialog that ends the activity. onStart closes the screen once a stored account has
 * a non-empty AccountID. Phone numbers can also come from the contact picker, reached through
 * showContacts or the permission callback and handled in onActivityResult.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the listener for ProviderInstaller callbacks and for runtime permission results, so
 * both asynchronous flows report back into this activity.
 */
public class Registration extends Activity
		implements  ProviderInstaller.ProviderInstallListener , ActivityCompat.OnRequestPermissionsResultCallback{
	
	EditText passwordValue , password2Value ;
	EditText SecurityQuestionAnswerValue ;		
    EditText CustomerNameValue ;
    EditText CustomerPhoneValue ;
    TextView SecurityQuestionValue ;    
    TextView SecurityQuestionID ;
    TextView PrivacyPolicyLink,UserGuideLink ;
	CheckBox AgreeOnPrivacyPolicy ;
	Button cmdOk,cmdSignIn ;
	
	
    /**
     * Reassigned with a fresh DataBaseOperations before most database calls; onDestroy closes
     * whichever instance it holds at that point.
     */
    DataBaseOperations dop = null;    
    Cursor cr,crPK ;
    Context context=this;
    
    PublicMethods pubMethod ;
	String VersionName ="", EBSPublicKey="",EBSPublicKeyDate="",msg="";
	String DeviceID ="" , StrAccountID=""; 
    String MainJsonChoice="", jsonResponse = "099" , jsonResponseStatus="";
    String jsonEBSResponseCode="";
    private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();
    
    JSONArray offices = null;
    JSONArray AddedInfo = null;
    JSONObject OutGoingJson = new JSONObject();
    
    int QuesCounter=0 ;
    int VersionCode=0, RemoveVersionCode=0 ; 
    int NecCommission=0;
    String cNumber="";
    
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    
    /**
     * OutGoingBundle is shared by the sign-up, sign-in and user guide handlers: the first two add
     * keys to the same instance, so keys from an earlier press are still present on a later one,
     * while the user guide link replaces it with a new empty bundle.
     */
    Intent OutGoingIntent;
    Bundle OutGoingBundle,IncomingBundle;
    /**
     * Parallel lists filled row by row from the same cursor, so index i of SecQuesID belongs to
     * index i of SecQuesText; the picker relies on this to map a clicked position back to an ID.
     */
    List<String> SecQuesID;
    List<String> SecQuesText;
    
    ClickableSpan clickableSpan1, clickableSpan2;
	SpannableString ss1,ss2;
	
    /**
     * Set in onActivityResult when the Play services error dialog returns, and read and cleared in
     * onPostResume to re-run the provider install exactly once.
     */
    private boolean mRetryProviderInstall;
    
    /**
     * Value 0 is used both as the permission request code and as the contact picker request code,
     * so the two callbacks can be matched with one constant.
     */
    public static final int PICK_CONTACT = 0;
    
    ArrayAdapter<String> arrayAdapter;
    Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// The title and fullscreen window features are set before super.onCreate and
		// setContentView, because Android rejects requestWindowFeature once content has been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);       
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		
		        
        // Returns at once; the outcome arrives later through onProviderInstalled or
        // onProviderInstallFailed on this activity.
        ProviderInstaller.installIfNeededAsync(this, this);        
        
    	if (Build.VERSION.SDK_INT > 9) {
        	StrictMode.ThreadPolicy policy = 
        			new StrictMode.ThreadPolicy.Builder().
        			permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }       
		
        dop = new DataBaseOperations(context);
        pubMethod = new PublicMethods();
        
		// The Android ID is later part of the stored account credentials, joined with the password
		// on sign-up or stored alone on sign-in.
		DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        OutGoingBundle = new Bundle();
		IncomingBundle = getIntent().getExtras();
		
		
		SecurityQuestionValue = (TextView) findViewById(R.id.SecurityQuestionValue);
		SecurityQuestionID = (TextView) findViewById(R.id.SecurityQuestionID);
		
		UserGuideLink = (TextView) findViewById(R.id.UserGuideLink);		
		
		CustomerNameValue = (EditText) findViewById(R.id.CustomerNameValue);
		CustomerPhoneValue = (EditText) findViewById(R.id.CustomerPhoneValue);
		passwordValue = (EditText) findViewById(R.id.passwordValue);
		password2Value = (EditText) findViewById(R.id.password2Value);
		SecurityQuestionAnswerValue = (EditText) findViewById(R.id.SecurityQuestionAnswerValue);
		
		AgreeOnPrivacyPolicy = (CheckBox) findViewById(R.id.AgreeOnPrivacyPolicy);				
		
		// Runs on every creation and hands the fixed key, its timestamp string and the remaining
		// fixed arguments to insertEBSPublicKey.
		EBSPublicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANx4gKYSMv3CrWWsxdPfxDxFvl+Is/0kc1dvMI1yNWDXI3AgdI4127KMUOv7gmwZ6SnRsHX/KAM0IPRe0+Sa0vMCAwEAAQ==";
		EBSPublicKeyDate = "2017-08-23 02:41:56";
		
		dop = new DataBaseOperations(context);
		dop.insertEBSPublicKey(dop, EBSPublicKey, EBSPublicKeyDate, 0, "0.0.0", 0, 0);
		
		// The fields are prefilled only when the caller passes DataFound equal to "1"; with no
		// extras or any other value both fields stay empty.
		if (IncomingBundle != null) 
		{
		    if(IncomingBundle.getString("DataFound") != null &&
					IncomingBundle.getString("DataFound").equals("1"))
		    {   
			   CustomerNameValue.setText(IncomingBundle.getString("CustomerNameValue"));
			   CustomerPhoneValue.setText(IncomingBundle.getString("CustomerPhoneValue"));
		    }
		}
		
		UserGuideLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A new bundle here discards any keys the sign-up or sign-in handlers may have
				// added earlier, so UserGuide receives only FromRegistration.
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("FromRegistration","1");
				
				OutGoingIntent = new Intent(context, UserGuide.class);
	    		OutGoingIntent.putExtras(OutGoingBundle);
	    		startActivity(OutGoingIntent);
	    		
			}

		});
		
		// The span offsets below index into this resource string, so its text must be at least 34
		// characters long or setSpan throws IndexOutOfBoundsException.
		ss1 = new SpannableString("" + getString(R.string.agreements_links));
		

		clickableSpan1 = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				// Builds the terms dialog by joining the resources terms_p0 through terms_p22 with
				// blank lines between paragraphs, in that fixed order.
				pubMethod.showMessageWithTitle(context, "شروط وأحكام الخدمة", 
		    			getString(R.string.terms_p0) + "\n\n" + getString(R.string.terms_p1) + "\n\n" +
		    			getString(R.string.terms_p2) + "\n\n" + getString(R.string.terms_p3) + "\n\n" +
		    			getString(R.string.terms_p4) + "\n\n" + getString(R.string.terms_p5) + "\n\n" +
		    			getString(R.string.terms_p6) + "\n\n" + getString(R.string.terms_p7) + "\n\n" +
		    			getString(R.string.terms_p8) + "\n\n" + getString(R.string.terms_p9) + "\n\n" +
		    			getString(R.string.terms_p10) + "\n\n" + getString(R.string.terms_p11) + "\n\n" +
		    			getString(R.string.terms_p12) + "\n\n" + getString(R.string.terms_p13) + "\n\n" +
		    			getString(R.string.terms_p14) + "\n\n" + getString(R.string.terms_p15) + "\n\n" +
		    			getString(R.string.terms_p16) + "\n\n" + getString(R.string.terms_p17) + "\n\n" +
		    			getString(R.string.terms_p18) + "\n\n" + getString(R.string.terms_p19) + "\n\n" +
		    			getString(R.string.terms_p20) + "\n\n" + getString(R.string.terms_p21) + "\n\n" +
		    			getString(R.string.terms_p22)
		    			).show();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Keeps the link colour from the foreground span but removes the underline the
				// default ClickableSpan drawing would add.
				ds.setUnderlineText(false);
			}
		};

		// Characters 15 through 33 (the end offset 34 is exclusive) become clickable and green;
		// text outside that range stays plain.
		ss1.setSpan(clickableSpan1, 15, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#179524")), 15, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	
		PrivacyPolicyLink = (TextView) findViewById(R.id.PrivacyPolicyLink);

		PrivacyPolicyLink.setText(ss1);
		// Without LinkMovementMethod the TextView would not dispatch touches to the ClickableSpan,
		// and the transparent highlight hides the press colour.
		PrivacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
		PrivacyPolicyLink.setHighlightColor(Color.TRANSPARENT);
		
		cmdOk = (Button) findViewById(R.id.cmdOk);
		cmdSignIn = (Button) findViewById(R.id.cmdSignIn);
		
        SecurityQuestionValue.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {      			
				
			SecQuesID = new ArrayList<String>();	
			SecQuesText = new ArrayList<String>();							
			
			dop = new DataBaseOperations(context);				
			// When the query returns null or no rows, nothing happens and no dialog opens, so the
			// question field stays empty and sign-up stays blocked at its question check.
			cr = dop.getSecurityQuestions(dop);
			if(cr != null && cr.getCount() > 0)
			{
				cr.moveToFirst();
				do {
			    		SecQuesID.add(cr.getString(cr.getColumnIndex("SecQuesID")));
			    		SecQuesText.add(cr.getString(cr.getColumnIndex("SecQuesText")));
			    		
				}while (cr.moveToNext());
				
				final Dialog dialogMain =   new Dialog(context); 
				dialogMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogMain.setContentView(R.layout.my_list);  
	            final ListView dialogCompList=(ListView)dialogMain.findViewById(R.id.MyList);	            
	            dialogCompList.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, SecQuesText));
	             
	            dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            	@Override
	                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {	            		
	            		
	            		// Position indexes both parallel lists; the hidden ID view and the visible
	            		// text view are always set together, which the later Integer.parseInt on
	            		// the ID text relies on.
	            		SecurityQuestionID.setText(""+SecQuesID.get(position));
	            		SecurityQuestionValue.setText(""+SecQuesText.get(position));
	            		dialogMain.dismiss();
	            		
	                }
	            });
	        	dialogMain.show();
	          
			}
			
			}
		});
        
        cmdOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in a fixed order and stop at the first failure, showing one toast and
				// usually focusing the offending field; only when every check passes is anything
				// stored.
				if (CustomerNameValue.getText().toString().equals(""))
				{
					pubMethod.showCustomToast(context, "الرجاء إدخال اسم المشترك", 2).show();
					CustomerNameValue.requestFocus();
				}
				else if (CustomerNameValue.getText().toString().length() < 11)
				{
					pubMethod.showCustomToast(context, "يجب ألا يقل اسم المشترك عن 11 حرف", 2).show();
					CustomerNameValue.requestFocus();
				}		
				
				else if (CustomerPhoneValue.getText().toString().equals("") ||
						CustomerPhoneValue.getText().toString().length() != 10 ||
						!pubMethod.CheckPhoneNo(CustomerPhoneValue.getText().toString()))
				{
					pubMethod.showCustomToast(context, "الرجاء إدخال رقم الهاتف بصيغة صحيحة", 2).show();
					CustomerPhoneValue.requestFocus();
				}						
				
				else if (passwordValue.getText().toString().equals(""))
				{
					pubMethod.showCustomToast(context, "الرجاء إدخال كلمة المرور", 2).show();
					passwordValue.requestFocus();
				}
				
				else if (pubMethod.isNumeric(passwordValue.getText().toString()) == false)
				{
					pubMethod.showCustomToast(context, "يجب أن لا تحتوي كلمة مرور علينا على رموز", 2).show();
					passwordValue.requestFocus();
				}

				else if (passwordValue.getText().toString().length() != 4)
				{
					pubMethod.showCustomToast(context, "كلمة المرور أقل من 4 أرقام", 2).show();
					passwordValue.requestFocus();
				}

				else if (password2Value.getText().toString().equals(""))
				{
					pubMethod.showCustomToast(context, "الرجاء إعادة إدخال كلمة المرور", 2).show();
					password2Value.requestFocus();
				}

				else if (passwordValue.getText().toString().equals(password2Value.getText().toString()) != true)
				{
					pubMethod.showCustomToast(context, "كلمتا المرور غير متطابقتان", 2).show();
					passwordValue.setText("");password2Value.setText("");
					passwordValue.requestFocus();
				}

				else if (SecurityQuestionValue.getText().toString().equals(""))
				{
					pubMethod.showCustomToast(context, "الرجاء اختيار سؤال استرجاع", 2).show();
				}
				
				else if (SecurityQuestionAnswerValue.getText().toString().equals(""))
				{
					pubMethod.showCustomToast(context, "الرجاء  إدخال جواب سؤال الاسترجاع", 2).show();
					SecurityQuestionAnswerValue.requestFocus();
				}
				
				else if (AgreeOnPrivacyPolicy.isChecked() == false)
				{
					pubMethod.showCustomToast(context, "يجب الموافقة على شروط وأحكام الخدمة", 2).show();
				}
				else  
				{												 					
					
					dop = new DataBaseOperations(context);					
					// Stores the phone, the device ID joined to the password with a comma (for
					// example ID "abc" and password "1234" give "abc,1234"), the name, the
					// password, the parsed question ID and the plain answer; the first argument is
					// left empty.
					dop.insertAccount(dop, "", CustomerPhoneValue.getText().toString(),
							DeviceID + "," + passwordValue.getText().toString(), 
							CustomerNameValue.getText().toString(), passwordValue.getText().toString(), Integer.parseInt(SecurityQuestionID.getText().toString()), 
							SecurityQuestionAnswerValue.getText().toString());
					
				
					OutGoingBundle.putString("CustomerNameValue", CustomerNameValue.getText().toString());
		            OutGoingBundle.putString("CustomerPhoneValue", CustomerPhoneValue.getText().toString());
		            OutGoingBundle.putString("passwordValue", passwordValue.getText().toString());
		            OutGoingBundle.putString("securityQuestion", SecurityQuestionID.getText().toString());
		            
		            // The answer is sent on in two forms, the result of EncodeArabicChars and the
		            // result of encryptMd5, under separate keys.
		            OutGoingBundle.putString("securityQuestionAnswer", 
		            		pubMethod.EncodeArabicChars(SecurityQuestionAnswerValue.getText().toString()));
		            
		            OutGoingBundle.putString("RoboSecurityQuestionAnswer", 
		            		pubMethod.encryptMd5(SecurityQuestionAnswerValue.getText().toString()));										                          
		                          
		            OutGoingBundle.putString("Verify", "1");
		            
		            OutGoingIntent = new Intent(context , Verfication.class);
		            OutGoingIntent.putExtras(OutGoingBundle);
		            
		            // The account row is already written at this point, so it stays stored even
		            // when the connection check fails and Verfication is not opened.
		            if (isOnline() == true)
		    		{
	    				startActivity(OutGoingIntent);	
		    		}
		    		else
		    		{
		    			pubMethod.showMessage(context, 
								"خطأ في الاتصال" + "،" + " الرجاء مراجعة الشبكة " + "و" + "المحاولة مرة أخرى.").show();  
		    		}
					
				}
					
			}
		});
        
        
        
        cmdSignIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Sign-in applies only the phone check from sign-up; every other field is ignored.
				if (CustomerPhoneValue.getText().toString().equals("") ||
						CustomerPhoneValue.getText().toString().length() != 10 ||
						!pubMethod.CheckPhoneNo(CustomerPhoneValue.getText().toString()))
				{
					pubMethod.showCustomToast(context, "الرجاء إدخال رقم الهاتف بصيغة صحيحة", 2).show();
					CustomerPhoneValue.requestFocus();
				}						
								
				else  
				{												 					
													
					dop = new DataBaseOperations(context);					
					// Stores an account holding only the phone and the bare device ID, with empty
					// name, password and answer and question ID 0.
					dop.insertAccount(dop, "", CustomerPhoneValue.getText().toString(),
							DeviceID, "", "", 0, "");
					
					dop = new DataBaseOperations(context);
					// Marks the stored account as needing verification before moving on to
					// WhatToDo.
					dop.SetAccountNeedToBeVerified(dop, 1);

					OutGoingBundle.putString("CustomerPhone", CustomerPhoneValue.getText().toString());					
		            
		            OutGoingIntent = new Intent(context , WhatToDo.class);
		            OutGoingIntent.putExtras(OutGoingBundle);
		            
		            if (isOnline() == true)
		    		{
	    				startActivity(OutGoingIntent);	
		    		}
		    		else
		    		{
		    			pubMethod.showMessage(context, 
								"خطأ في الاتصال" + "،" + " الرجاء مراجعة الشبكة " + "و" + "المحاولة مرة أخرى.").show();  
		    		}										
				}
					
			}
		});

	}
	public void showContacts(View view) 
	{
		// If the permission is already held the picker opens here; otherwise the picker can open
		// later from onRequestPermissionsResult, which checks the same PICK_CONTACT code.
		boolean perGranted = pubMethod.checkPermission(this, context, Manifest.permission.READ_CONTACTS, PICK_CONTACT, 
				"قراءة قائمة الهاتف");
				
    	if (perGranted == true)
    	{

			// Show user all contacts in contact list
			Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		}
    	
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
          if (requestCode == PICK_CONTACT) {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial and nothing opens.
                if (grantResults.length > 0
                              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
      				startActivityForResult(intent, PICK_CONTACT);
                }
          }
    }


	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		super.onActivityResult(reqCode, resultCode, data);
		
        // Handled apart from the switch because the Play services error dialog uses request code
        // 1, which matches no case below.
        if (reqCode == ERROR_DIALOG_REQUEST_CODE) {
            mRetryProviderInstall = true;
        }
		
		switch (reqCode) 
		{
			case (PICK_CONTACT):
				
				// A cancelled pick leaves the phone field unchanged; data is only read on
				// RESULT_OK.
				if (resultCode == Activity.RESULT_OK) 
				{					
					Uri contactData = data.getData();
					Cursor c = managedQuery(contactData, null, null, null, null);					
				    
					if (c.moveToFirst())
					{						
						
						String id = c.getString(c.getColumnIndexOrThrow(
								ContactsContract.Contacts._ID));

						String hasPhone = c.getString(c.getColumnIndex(
								ContactsContract.Contacts.HAS_PHONE_NUMBER));

						// HAS_PHONE_NUMBER is read as a string and compared with "1"; contacts
						// without a number leave the field unchanged.
						if (hasPhone.equalsIgnoreCase("1"))
						{
							Cursor phones = getContentResolver()
									.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
											null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, 
											null, null);
							
							// Only the first phone row of the contact is used when it has several.
							phones.moveToFirst();							
							
							cNumber = phones.getString(phones.getColumnIndex("data1"));							
							phones.close();
							
							// Numbers longer than 10 characters are cut to their last 9 characters
							// after removing hyphens and given a leading zero, for example
							// "012-345-6789" becomes "0123456789"; numbers of 10 characters or
							// fewer are used unchanged, and other separators such as spaces are
							// kept.
							if(cNumber.length() > 10)
							{
								cNumber = cNumber.replace("-", "");
								cNumber = "0" + cNumber.substring(cNumber.length() - 9, cNumber.length());								
								
							}
							
							CustomerPhoneValue.setText(cNumber);
							
						}
						
						
					}
				}
			break;
		}
	}
   
    @Override
    protected void onStart() 
    {    	    	    	
    	dop = new DataBaseOperations(context);
			
		// Only the first account row is inspected; a non-empty AccountID there means registration
		// is already complete, so this screen finishes before it becomes visible.
		cr = dop.getAccounts(dop);
		if(cr != null && cr.getCount() > 0)
		{
			cr.moveToFirst();
			if(! cr.getString(cr.getColumnIndex("AccountID")).equals(""))
			{
				finish();
			}
		}
    	
        // super.onStart still runs after finish, as the activity lifecycle requires.
        super.onStart();
    }    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        dop.close();
    } 
    public void handleResponse(View v)
    {
    	// Assumes the current layout holds a MainCmd fragment with id MainCmdFragment and forwards
    	// the clicked view to its getAction.
    	MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
    	mc.getAction(v);   	
    }        
    
    @Override
    public void onBackPressed() 
    {
    	// Back does not close the screen directly; the activity finishes only when the user
    	// confirms in this dialog.
    	new AlertDialog.Builder(this).setTitle("تنبيه")
    	.setMessage("هل تريد الخروج من النظام ؟").
    	setPositiveButton("نعم", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
    	.setNegativeButton("لا", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		}).
    	setIcon(R.drawable.ic_launcher).show();
		
    }
	
    /**
     * Reports true only when an active network exists and is connected; no request is sent to any
     * server here.
     */
    public boolean isOnline() 
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected void onRestart() 
    {
        super.onRestart();
        
        
    }
    
    @Override
    public void onProviderInstalled() {
        // Provider is up-to-date, app can make secure network calls.
    }

    /**
     * Resolvable errors show the Play services dialog with request code 1, whose completion
     * triggers the retry path through onActivityResult and onPostResume; cancelling that dialog
     * finishes the activity.
     */
    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            googleApiAvailability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user chose not to take the recovery action
                            finish();
                        }});
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The retry runs here rather than in onActivityResult so the install restarts only after
        // the activity has fully resumed; the flag is cleared either way.
        if (mRetryProviderInstall) {
            // We can now safely retry installation.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        mRetryProviderInstall = false;
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so its OK button, which finishes
     * the activity, is the only way out.
     */
    private void onProviderInstallerNotAvailable() {
    	
    	Dialog dialog = new Dialog(context); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setCancelable(false);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		
		text.setText("Unable to Update Google Play Service , Please Call 5550" + "\u064b");
		image.setImageResource(R.drawable.ic_launcher);
		
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		
		dialogButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	             
				finish();
				
			}
		});  
		
		dialog.show();
        
    }
}
