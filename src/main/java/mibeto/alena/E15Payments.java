/*
 * Runs a card bill-payment screen for one organisation's service: onCreate reads the organisation,
 * service, account, settings, main card and default card rows from the local database into fields
 * and prefills the form. The get-info button validates the inputs and starts PrePayment, an
 * AsyncTask that encrypts the entered PIN twice with the stored public key, posts a bill-inquiry
 * JSON and records the reply in shared fields. onPostExecute then reads those fields to show an
 * error, switch screens, or list the bill rows, fix the amount and reveal the pay button. The pay
 * button validates again and hands every value in a Bundle to PaymentConfirmationPS. Contact
 * picking and a saved-card dialog only fill form fields.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission callback so a contact pick can be started once READ_CONTACTS is
 * granted at run time.
 */
public class E15Payments extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
	/**
	 * Some of these views only hold values for logic: ServicePayRule's text is compared against
	 * "0" in onCreate, and CardAuthTV carries the card authentication code that is later sent in
	 * the request and the bundle.
	 */
	TextView ServiceID, ServiceValue, ServiceName, ServicePayRule, 
	ServiceProviderID, TitleOne, TitleTwo, NoLabel, AmountToBePaidLabel, 
	PrivateCommission, CommissionType, CardAuthTV, ExpDateValue, AmountToBePaidValue,
	CardPasswordLabel;
	EditText NoValue, InvoiceNoValue, AmountValue, CardNoValue, PasswordValue;
	/**
	 * Parallel lists filled by showCards: index i in each list describes the same saved card row,
	 * so they must be appended together.
	 */
	List<String> CardID, CardPAN, CardName, CardExpDate, CardAuth;
	
	RelativeLayout NoLayout,ServiceLayout,AmountToBePaid,AmountLayout,
	CardNoLayout,ExpDateLayout,PasswordLayout;
	LinearLayout cmdPayLayout, cmdGetInfoLayout, BillInquiryTable;
	TableLayout table;
	TableRow row;
	MyTextView tLabel;
	MyTextView tValue;
	MyListAdapter adapter;
	
	/**
	 * The activity itself, used for toasts, dialogs, views and database helpers created in
	 * callbacks.
	 */
	Context context = this;
	int OrgTypeID, ServiceCounter;
	String OrgID, MyOrgName = "";
	Button cmdPay,cmdGetInfo;
	/**
	 * MainJsonChoice stays "BillInquiry" and is sent both in the inquiry JSON and in the bundle
	 * passed to the confirmation screen.
	 */
	String jsonEBSResponseCode = "", msg = "", BillAmount = "", MainJsonChoice = "BillInquiry";
	
	/**
	 * "099" matches none of the codes handled in onPostExecute; each request overwrites it from
	 * the reply's ErrorCode.
	 */
	String jsonResponse = "099", jsonResponseStatus = "";
	JSONParser jsonParser = new JSONParser();
	JSONArray offices = null;
	JSONArray AddedInfo = null;
	/**
	 * One JSONObject is reused for every inquiry; put replaces existing keys, so each run
	 * overwrites the same key set.
	 */
	JSONObject OutGoingJson = new JSONObject();
	
private ProgressDialog pDialog;
	
	//Public variables
	String EBSPublicKey = "", OrgName = "", OrgTypeName = "", HaveSub ="";
	String MyServiceProviderID = "",  MyPrivateCommission = "", MyCommissionType = "";
	String PublicPhoneNumber = "", PublicMerchantID = "", PublicAccountID = "", 
			PublicAlenaPassword = "", PasswordLabel = "الرقم السري للإنترنت";
	String PublicMainCardPAN = "", DefaultCardPAN = "", DefaultCardExpDate = "";
	/**
	 * The service fields are overwritten on every cursor row, so when an organisation has several
	 * services only the last row's values remain.
	 */
	String MyServiceID = "", MyServiceName = "",  MyServicePayRule = "", MyCustCodeDesc = "";
	String MyServiceValue = "",  MyHaveCustomer = "", MySpecialServiceID = "";
	
	JSONObject json = null;
    
	/**
	 * Each request pairs a fresh UUID with its own encryption of the PIN; the two pairs go out as
	 * UUID/IPIN and UUID2/IPIN2.
	 */
	String StrTransBody = "", uuid = "", EncryptedPass = "", uuid2 = "", EncryptedPass2 = "";
	DataBaseOperations dop;
	Cursor cr, crAcc, crPK, crDef;
	
	PublicMethods pubMethod;
	Bundle IncomingBundle, OutGoingBundle;
	Intent OutGoingIntent;
	
	String MyAppID="", CustomAmountToBePaid = "", DeviceID = "", cNumber = "",
			TryCatchErrorMsg = "", BackErrorMsg = "", E15Payment= "E15Payment";

	/**
	 * True means onPostExecute shows the error dialog; onPreExecute sets it and only a recognised
	 * ErrorCode clears it.
	 */
	boolean BackErrorFlag= true;

	/**
	 * Used both as the permission request code and as the contact-pick request code, so both
	 * callbacks match on the same value.
	 */
	public static final int PICK_CONTACT=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so these calls come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e15_payments);
		// The command fragment is declared in this layout, so it exists only after setContentView;
		// its logout icon is swapped here.
		MainCmd mc = (MainCmd) getFragmentManager().
				findFragmentById(R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);
		//to enable http connection
		if (android.os.Build.VERSION.SDK_INT > 9) {
	          // permitAll removes every StrictMode check for this thread's policy, so disk and
	          // network work on the main thread is not flagged.
	          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	          StrictMode.setThreadPolicy(policy);
	    }
	    // The ANDROID_ID value is sent as DeviceID in each inquiry and stored with logged
	    // exceptions.
	    DeviceID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	    pubMethod = new PublicMethods();
	    IncomingBundle= getIntent().getExtras();
	    NoValue = (EditText) findViewById(R.id.NoValue);
	    InvoiceNoValue = (EditText) findViewById(R.id.InvoiceNoValue);
	    AmountValue = (EditText) findViewById(R.id.InvoiceAmountValue);
	    CardNoValue = (EditText) findViewById(R.id.CardNoValue);
	    PasswordValue = (EditText) findViewById(R.id.PasswordValue);
	    TitleOne = (TextView) findViewById(R.id.TitleOne);
	    TitleTwo = (TextView) findViewById(R.id.TitleTwo);
	    NoLabel = (TextView) findViewById(R.id.NoLabel);
	    AmountToBePaidLabel = (TextView) findViewById(R.id.AmountToBePaidLabel);
	    AmountToBePaidValue = (TextView) findViewById(R.id.AmountToBePaidValue);
	    ExpDateValue = (TextView) findViewById(R.id.ExpDateValue);
	    CardAuthTV = (TextView) findViewById(R.id.CardAuthTV);
	    CardPasswordLabel = (TextView) findViewById(R.id.CardPasswordLabel);
	    
	    ServiceID = (TextView) findViewById(R.id.ServiceID);
	    ServiceProviderID = (TextView) findViewById(R.id.ServiceProviderID);
	    PrivateCommission = (TextView) findViewById(R.id.PrivateCommission);
	    CommissionType = (TextView) findViewById(R.id.CommissionType);
	    ServicePayRule = (TextView) findViewById(R.id.ServicePayRule);
	    ServiceValue = (TextView) findViewById(R.id.ServiceValue);
	    ServiceName = (TextView) findViewById(R.id.ServiceName);
	    ServiceLayout = (RelativeLayout) findViewById(R.id.ServiceLayout);
	    NoLayout = (RelativeLayout) findViewById(R.id.NoLayout);
	    AmountToBePaid = (RelativeLayout) findViewById(R.id.AmountToBePaid);
	    AmountLayout = (RelativeLayout) findViewById(R.id.AmountLayout);
	    CardNoLayout = (RelativeLayout) findViewById(R.id.CardNoLayout);
	    ExpDateLayout = (RelativeLayout) findViewById(R.id.ExpDateLayout);
	    PasswordLayout = (RelativeLayout) findViewById(R.id.PasswordLayout);
	    cmdPayLayout = (LinearLayout) findViewById(R.id.cmdPayLayout);
	    cmdGetInfoLayout = (LinearLayout) findViewById(R.id.cmdGetInfoLayout);
	    BillInquiryTable = (LinearLayout) findViewById(R.id.BillInquiryTable);
	    
	    // OrgID must be an integer string, because Integer.parseInt below throws
	    // NumberFormatException on anything else.
	    OrgID = IncomingBundle.getString("OrgID");
	    OrgTypeName = IncomingBundle.getString("OrgTypeName");
	    TitleTwo.setText(OrgTypeName);
	    // Invoice and phone numbers are prefilled only when the incoming bundle carries both.
	    if (IncomingBundle.getString("InvoiceNo") != null && IncomingBundle.getString("PhoneNo") != null){
			InvoiceNoValue.setText(IncomingBundle.getString("InvoiceNo"));
			NoValue.setText(IncomingBundle.getString("PhoneNo"));
	    }
		dop = new DataBaseOperations(context);
		// The loop keeps the last row's values, so duplicate rows for an OrgID leave the final one
		// in effect.
		cr = dop.getOrg(dop,Integer.parseInt(OrgID));
		if (cr!= null && cr.getCount() >0){
			cr.moveToFirst();
			do {
				OrgTypeID = cr.getInt(cr.getColumnIndex("OrgTypeID"));
				MyAppID = ""+cr.getInt(cr.getColumnIndex("ApplicationID"));
				OrgName = cr.getString(cr.getColumnIndex("OrgName"));
				HaveSub = ""+cr.getInt(cr.getColumnIndex("HaveSub"));
			}
			while (cr.moveToNext());
		}
		cr.close();
		
		dop = new DataBaseOperations(context);
		cr = dop.getServices(dop,Integer.parseInt(OrgID));
		if (cr != null){
			// ServiceCounter is the row count; with zero rows the My* service fields keep their
			// empty-string defaults.
			ServiceCounter = cr.getCount();
			cr.moveToFirst();
			if (ServiceCounter > 0){
				do {
					MyServiceID = ""+cr.getInt(cr.getColumnIndex("ServiceID"));
					MyServiceName= cr.getString(cr.getColumnIndex("ServiceName"));
					MyServicePayRule= ""+cr.getInt(cr.getColumnIndex("ServicePayRule"));
					MyCustCodeDesc= cr.getString(cr.getColumnIndex("CustCodeDesc"));
					MyServiceValue= ""+cr.getFloat(cr.getColumnIndex("ServiceValue"));
					MyHaveCustomer= ""+cr.getInt(cr.getColumnIndex("HaveCustomer"));
					MyServiceProviderID = cr.getString(cr.getColumnIndex("ServiceProviderID"));
					MyPrivateCommission = ""+cr.getFloat(cr.getColumnIndex("PrivateCommission"));
					MyCommissionType = ""+cr.getInt(cr.getColumnIndex("CommissionType"));
					MySpecialServiceID = cr.getString(cr.getColumnIndex("SpecialServiceID"));
				}
				while (cr.moveToNext());
			}
		}
		cr.close();
			
		dop = new DataBaseOperations(context);
		// Only the first account row is read; when there is none, PublicMerchantID stays "" and
		// the non-"0" label branch is taken.
		crAcc = dop.getAccounts(dop);
		if (crAcc!= null && crAcc.getCount() >0){
			crAcc.moveToFirst();
			PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
			PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
			PublicAlenaPassword = crAcc.getString(crAcc.getColumnIndex("Password"));
			PublicMerchantID = crAcc.getString(crAcc.getColumnIndex("MerchantID"));
		}
		crAcc.close();
		if (PublicMerchantID.equals("0")){
			PasswordLabel="الرقم السري للانترنت";
		}
		else{
			PasswordLabel="الرقم السري";
		}
		CardPasswordLabel.setText(PasswordLabel);
		
		// Settings are read through the application context; an empty table leaves EBSPublicKey as
		// "", which then goes to the encryption call.
		dop = new DataBaseOperations(getApplicationContext());
		crPK = dop.getAlenaSettings(dop);
		if (crPK!= null && crPK.getCount() >0){
			crPK.moveToFirst();
			EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
		}
		crPK.close();
		
		dop = new DataBaseOperations(context);
		cr= dop.getMainCard(dop);
		if (cr!= null && cr.getCount() >0){
			cr.moveToFirst();
			PublicMainCardPAN= cr.getString(cr.getColumnIndex("CardPAN"));
		}
		cr.close();
		
		dop = new DataBaseOperations(context);
		crDef = dop.getDefaultCard(dop);
		// Auth type "00" keeps the MerchantID-based label and "11" switches to the app-password
		// label; any other code leaves CardAuthTV and the label unchanged.
		if (crDef!= null && crDef.getCount() >0){
			crDef.moveToFirst();
			DefaultCardPAN = crDef.getString(crDef.getColumnIndex("CardPAN"));
			DefaultCardExpDate = crDef.getString(crDef.getColumnIndex("CardExpDate"));
			if (crDef.getString(crDef.getColumnIndex("AuthenticationType")).equals("00")){
				CardAuthTV.setText("00");
				if (PublicMerchantID.equals("0")){
					PasswordLabel="الرقم السري للانترنت";
				}
				else{
					PasswordLabel="الرقم السري";
				}
			}
			else if (crDef.getString(crDef.getColumnIndex("AuthenticationType")).equals("11")){
				CardAuthTV.setText("11");
				PasswordLabel="كلمة مرور علينا";
			}
			CardPasswordLabel.setText(PasswordLabel);
		}
		crDef.close();
		
		// The default card is set before the watcher below is attached, so this setText does not
		// trigger it and the stored auth type stays in CardAuthTV.
		CardNoValue.setText(DefaultCardPAN);
		ExpDateValue.setText(DefaultCardExpDate);
	    
		TextWatcher mTextEditorWatcher = new TextWatcher() {
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        
	        // Runs on every edit and compares the whole card number with the main card's PAN: an
	        // exact match sets auth "11", anything else "00". For example, deleting one digit of
	        // the main PAN flips it to "00".
	        public void onTextChanged(CharSequence s, int start, int before, int count) {       
	        	if (CardNoValue.getText().toString().equals(PublicMainCardPAN)){
	        		CardAuthTV.setText("11");
	        		PasswordLabel="كلمة مرور علينا";
	        		CardPasswordLabel.setText(PasswordLabel);
				}
				else{
					CardAuthTV.setText("00");
					if (PublicMerchantID.equals("0")){
						PasswordLabel="الرقم السري للانترنت";
					}
					else{
						PasswordLabel="الرقم السري";
					}
					CardPasswordLabel.setText(PasswordLabel);
				}
	        	CardPasswordLabel.setText(PasswordLabel);
	        }

	        public void afterTextChanged(Editable s) {
	           
	        }
	    };
	    CardNoValue.addTextChangedListener(mTextEditorWatcher);
	    
	    // The expiry field is not typed; tapping it opens a date-picker dialog fragment instead.
	    ExpDateValue.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
		        newFragment.show(getFragmentManager(), "Date Picker");
			}
		});  
	    
	    // The amount becomes read-only when the pay rule is "0" and the application ID is not "0";
	    // otherwise the user types it.
	    if (ServicePayRule.getText().toString().equals("0")){
	    	if (!MyAppID.equals("0")){
	    		AmountValue.setEnabled(false);
	    	}
	    }
	    
	    cmdPay = (Button) findViewById(R.id.cmdPay);
		cmdPay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Checks run in order and the first failure shows a toast and focuses its field;
				// the password is not checked on this path.
				if (!pubMethod.isNumeric(NoValue.getText().toString())){
					pubMethod.showCustomToast(context, "الرجاء التأكد من صحة "
							+ NoLabel.getText().toString(), 2)
							.show();
					NoValue.requestFocus();
				}
				else if (NoValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال "
							+ NoLabel.getText().toString(), 2)
							.show();
					NoValue.requestFocus();
				}
				else if (!pubMethod.isAmount(AmountValue.getText().toString()) || Float.parseFloat(AmountValue.getText().toString()) <= 0){
					pubMethod.showCustomToast(context,
							"الرجاء إدخال مبلغ أكبر من الصفر",
							2).show();
					AmountValue.requestFocus();
				}
				else{
					// CustomerNo and ToPhone both come from the number field, and the sub-service
					// keys get "-" because this screen has no sub-service choice.
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("MainJsonChoice", MainJsonChoice);
					OutGoingBundle.putString("PublicChecker", "PublicService");
					OutGoingBundle.putString("ApplicationID", MyAppID);
					OutGoingBundle.putString("AccountID", PublicAccountID);
					OutGoingBundle.putString("payeeId", MyServiceProviderID);
					OutGoingBundle.putString("PrivateCommission", MyPrivateCommission);
					OutGoingBundle.putString("CommissionType", MyCommissionType);
					OutGoingBundle.putString("PaymentAmount", AmountValue.getText().toString());
					OutGoingBundle.putString("ToPhone", NoValue.getText().toString());
					OutGoingBundle.putString("InvoiceNo", InvoiceNoValue.getText().toString());
					OutGoingBundle.putString("OrgName", OrgName);
					OutGoingBundle.putString("OrgTypeName",OrgTypeName);
					OutGoingBundle.putString("CustCodeDesc",MyCustCodeDesc);
					OutGoingBundle.putString("ServiceName", MyServiceName);
					OutGoingBundle.putString("ServiceID", MyServiceID);
					OutGoingBundle.putString("HaveSub", HaveSub);
					OutGoingBundle.putString("CustomerNo", NoValue.getText().toString());
					OutGoingBundle.putString("SubServiceID", "-");
					OutGoingBundle.putString("SubServiceName", "-");
					OutGoingBundle.putString("SubServiceLabel", "-");
					OutGoingBundle.putString("CardPAN", CardNoValue.getText().toString());
					OutGoingBundle.putString("CardExpDate", ExpDateValue.getText().toString());
					OutGoingBundle.putString("CardPassword", PasswordValue.getText().toString());
					OutGoingBundle.putString("CardAuth", CardAuthTV.getText().toString());
					OutGoingBundle.putString("entityId", PublicPhoneNumber);
					OutGoingBundle.putString("E15Payment", E15Payment);
					// This screen stays on the back stack under the confirmation screen.
					OutGoingIntent = new Intent(context, PaymentConfirmationPS.class);
					OutGoingIntent.putExtras(OutGoingBundle);
					startActivity(OutGoingIntent);
				}
			}
		});

		cmdGetInfo = (Button) findViewById(R.id.cmdGetInfo);
		cmdGetInfo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The inquiry needs the number, card number, expiry and password, checked in that
				// order, with the first failing field focused.
				if (NoValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال "
							+ NoLabel.getText().toString(), 2)
							.show();
					NoValue.requestFocus();
				}
				else if (!pubMethod.isNumeric(NoValue.getText().toString())){
					pubMethod.showCustomToast(context, "الرجاء التأكد من صحة "
							+ NoLabel.getText().toString(), 2)
							.show();
					NoValue.requestFocus();
				}
				else if (CardNoValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال رقم البطاقة", 2)
							.show();
					CardNoValue.requestFocus();
				}
				else if (ExpDateValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال تاريخ إنتهاء البطاقة", 2)
							.show();
					ExpDateValue.requestFocus();
				}
				else if (PasswordValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال " + PasswordLabel, 2)
							.show();
					PasswordValue.requestFocus();
				}
				else{
					// A new task is created for each click because an AsyncTask instance can run
					// only once.
					new PrePayment().execute();
				}
			}
		});
	}


	/**
	 * Started from a view click; the pick opens here only if checkPermission reports READ_CONTACTS
	 * as granted.
	 */
	public void showContacts(View view){
		boolean perGranted = pubMethod.checkPermission(this, context, Manifest.permission.READ_CONTACTS, PICK_CONTACT, "قراءة قائمة الهاتف");
		if (perGranted){
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// The length check covers an interrupted request, which delivers empty result arrays.
		if (requestCode == PICK_CONTACT && grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED){
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    super.onActivityResult(reqCode, resultCode, data);

	    switch(reqCode)
	    {
		    // Only a successful pick is handled; a cancelled pick or any other request code leaves
		    // the number field unchanged.
		    case (PICK_CONTACT): if (resultCode == Activity.RESULT_OK)  {

		        Uri contactData = data.getData();
		        // Cursor over the picked contact; its _ID and HAS_PHONE_NUMBER select which phone
		        // rows to read.
		        Cursor c =  managedQuery(contactData, null, null, null, null);
		        if (c.moveToFirst())
		        {
		        	String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		        	String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		        	if (hasPhone.equalsIgnoreCase("1")) {
		        		// Only the first phone row of the contact is used; "data1" is the column
		        		// that Phone.NUMBER names.
		        		Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null
		        															,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,null, null);
		        		phones.moveToFirst();
		        		cNumber = phones.getString(phones.getColumnIndex("data1"));
		        		cNumber = cNumber.replace("-", "");
		        		// When the application ID is "0", numbers longer than 10 characters keep
		        		// their last nine digits behind a leading 0: "12-3456-789012" becomes
		        		// "123456789012" and then "0456789012".
		        		if (MyAppID.equals("0") && cNumber.length()>10){
			        		cNumber = "0" + cNumber.substring(cNumber.length()-9,cNumber.length());
			        	}
		        		NoValue.setText(cNumber);
		        	}
		        }
		    }
	       break;
	    }
	}



	/**
	 * Asks for confirmation before passing the clicked view to the command fragment's getAction;
	 * choosing no only closes the dialog.
	 */
	public void handleResponse(View v) 
	{
		new AlertDialog.Builder(this)
		.setTitle("تنبيه")
		.setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
		.setPositiveButton("نعم", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				MainCmd mc = (MainCmd) getFragmentManager().
						findFragmentById(R.id.MainCmdFragment);
				mc.getAction(v);
			}})
			.setNegativeButton("لا", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setIcon(R.drawable.ic_launcher)
			.show();
	}

	/**
	 * Reports a network as present only when an active network exists and is connected; used
	 * before each inquiry.
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * When this activity is the only one in its task, Back opens MainActivity and finishes instead
	 * of leaving the app; otherwise default Back behaviour applies.
	 */
	public void onBackPressed() {
		 final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);    
		    final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		    if(recentTasks.get(0).numActivities == 1 && 
		            recentTasks.get(0).topActivity.getClassName().equals(getClass().getName()))
		    {
		        Intent intent = new Intent(this, MainActivity.class );
		        startActivity(intent);
		        finish();
		    }
		    else
		    {
		        super.onBackPressed();   
		    }
	}
	
	/**
	 * If AllowedDifference fails, the task is cleared and the splash screen is started in a new
	 * one before this activity finishes.
	 */
	@Override
	protected void onRestart() {
	    if ( ! pubMethod.AllowedDifference(context))
	    {
	        // Call Splash Activity
	        Intent intent = new Intent(context, SplashScreen.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
	        finish();
	    }
	    super.onRestart();
	}
	
	/**
	 * Builds a dialog listing saved cards; picking one fills the card number, expiry and auth
	 * type.
	 */
	public void showCards(View view)
	{
		final Dialog dialogMain = new Dialog(context);
		dialogMain.setContentView(R.layout.alena_list);
		dialogMain.setTitle("بطاقاتي");
		ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.myList);

		CardID = new ArrayList<String>();
		CardPAN = new ArrayList<String>();
		CardName = new ArrayList<String>();
		CardExpDate = new ArrayList<String>();
		CardAuth = new ArrayList<String>();
		// The adapter wraps the CardName list itself, so rows appended below appear once the
		// dialog is shown.
		ArrayAdapter<String> cardAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, CardName);
		dialogCompList.setAdapter(cardAdapter);
		
		dop = new DataBaseOperations(context);
		cr= dop.getCards(dop);
		if (cr!= null && cr.getCount() >0){
			cr.moveToFirst();
			do {
				CardID.add(cr.getString(cr.getColumnIndex("CardID")));
				CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
				// The displayed label is the card name followed by its PAN in brackets, while the
				// PAN alone is kept in CardPAN.
				CardName.add(cr.getString(cr.getColumnIndex("CardName"))
						+ " ("+cr.getString(cr.getColumnIndex("CardPAN"))+")");
				CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
				CardAuth.add(cr.getString(cr.getColumnIndex("AuthenticationType")));
			}
			while (cr.moveToNext());
			dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					Bundle CardBundle = new Bundle();
					CardBundle.putInt("CardID", Integer.parseInt(CardID.get(position)));
					// This setText fires the card watcher, which sets CardAuthTV from the main-PAN
					// comparison; the next lines then overwrite it with the card's stored auth
					// type, so the stored type wins.
					CardNoValue.setText(CardPAN.get(position));
					ExpDateValue.setText(CardExpDate.get(position));
					CardAuthTV.setText(CardAuth.get(position));
					dialogMain.dismiss();
				}
			});
		}
		else{
			// With no saved cards, a single placeholder row is shown and clicking it only closes
			// the dialog.
			CardName.add("عفواً لا توجد بطاقات");
			dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					dialogMain.dismiss();
				}
			});
		}
		
		dialogMain.show();
	}

	
	/**
	 * Background bill inquiry; results pass through the activity's fields rather than the task's
	 * return value, so onPostExecute must read them after doInBackground has written them.
	 */
	class PrePayment extends AsyncTask<String, String, String> {
		
		
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A progress dialog that cannot be cancelled blocks the screen until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(E15Payments.this,ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("جاري الاتصال..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			// Resetting both fields lets each run start from the error state with no exception
			// text left over.
			BackErrorFlag = true;
			TryCatchErrorMsg = "";
		}

		/** Sends the bill inquiry request and records the server response **/
		protected String doInBackground(String... param) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			try {
				
				//Generate new UUID
				uuid = pubMethod.getUUID();
				// The PIN is encrypted together with a fresh UUID under the stored public key, and
				// line breaks and edge whitespace are removed from the result before it goes into
				// JSON.
				EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid,PasswordValue.getText().toString(),EBSPublicKey); 
				EncryptedPass = EncryptedPass.replace("\n", "");
				EncryptedPass = EncryptedPass.trim();
				
				uuid2 = pubMethod.getUUID();
				EncryptedPass2 = pubMethod.EBS_RSA_Encryption(uuid2,PasswordValue.getText().toString(),EBSPublicKey); 
				EncryptedPass2 = EncryptedPass2.replace("\n", "");
				EncryptedPass2 = EncryptedPass2.trim();
				
				// tranAmount is "0" because this request only asks for the bill; the same
				// encrypted value fills both userPassword and IPIN.
				OutGoingJson.put("DeviceID", DeviceID);
				OutGoingJson.put("UUID", uuid);
				OutGoingJson.put("UUID2", uuid2);
				OutGoingJson.put("MainJsonChoice", MainJsonChoice);
				OutGoingJson.put("AccountID", PublicAccountID);
				OutGoingJson.put("tranAmount", "0");
				OutGoingJson.put("ApplicationID", MyAppID);
				OutGoingJson.put("payeeId", MyServiceProviderID);
				OutGoingJson.put("PrivateCommission", MyPrivateCommission);
				OutGoingJson.put("CommissionType", MyCommissionType);
				OutGoingJson.put("ServiceID", MyServiceID);
				OutGoingJson.put("entityId", PublicPhoneNumber);
				OutGoingJson.put("userPassword", EncryptedPass);

				OutGoingJson.put("PAN", CardNoValue.getText().toString());
				OutGoingJson.put("IPIN", EncryptedPass);
				OutGoingJson.put("IPIN2", EncryptedPass2);
				OutGoingJson.put("expDate", ExpDateValue.getText().toString());
				OutGoingJson.put("authenticationType", CardAuthTV.getText().toString());
				OutGoingJson.put("ToPhone", NoValue.getText().toString());
				OutGoingJson.put("OrgID", OrgID);
				OutGoingJson.put("InvoiceNo", InvoiceNoValue.getText().toString());
				// If a JSONException occurs, msg keeps its previous value, which is "" before the
				// first successful build.
				msg = OutGoingJson.toString();
			} 
			catch(JSONException e){
				Toast.makeText(context, e.toString() + "Public Service Transactions ", Toast.LENGTH_LONG).show();
			}
	    	// The whole JSON is posted as a single form field named msg.
	    	params.add(new BasicNameValuePair("msg", msg));
			// The request is sent only when both a local network and the server check pass;
			// otherwise only the network error message is set.
			if (isOnline() && pubMethod.CheckServerConnection()){
				try{
					json = jsonParser.makeHttpRequest("https://www.billpay.example/paycon/02PublicPayments.php", "POST", params);
					if(json != null){
						// Missing ErrorCode or ResponseStatusAndroid keys throw and land in the
						// catch below.
						jsonResponse = json.getString("ErrorCode");
						jsonResponseStatus = json.getString("ResponseStatusAndroid");
						// These five codes count as handled replies and clear BackErrorFlag; only
						// "8888" also reads ResponseCode for the message lookup.
						if (jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888")
								|| jsonResponse.equals("1111") || jsonResponse.equals("2222")){
							if (jsonResponse.equals("8888")){
								//RESPONSE CODE
								jsonEBSResponseCode = json.getString("ResponseCode");
							}
							BackErrorFlag = false;
						}
						else if (jsonResponse.equals("SOK099")){
							BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
						}
						else{
							BackErrorMsg = "حدث خطأ رقم  "+ jsonResponse + " الرجاء الاتصال ب 1000";
						}
					}
					else{
						BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
					}
				} 
				catch (Exception e){
					e.printStackTrace();
					TryCatchErrorMsg = e.toString();
					BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX06 الرجاء الاتصال ب 1000";
				}
			}
			else{
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}
			// The return value is unused; onPostExecute reads the shared fields instead.
			return null;
		}


		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// A log row is written only when an exception was caught during the request.
			if (!TryCatchErrorMsg.equals("")){
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "EX06", pubMethod.getCurrentDateTime(),
						getClass().getName(), PublicPhoneNumber, DeviceID,
						TryCatchErrorMsg);
			}
			// A non-cancelable custom dialog shows BackErrorMsg and closes only with its OK
			// button.
			if (BackErrorFlag){
				// custom dialog
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog);
				dialog.setCancelable(false);
				TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setText(BackErrorMsg);
				ImageView image = (ImageView) dialog.findViewById(R.id.image);
				image.setImageResource(R.drawable.ic_launcher);

				Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
				dialogButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			else{
				// "9999" shows the server's status text as it stands.
				if (jsonResponse.equals("9999")){
					pubMethod.showMessage(context, jsonResponseStatus).show();
	        	}
	        	else if (jsonResponse.equals("1111")){
	        		//Set ACC LOCALLY SUSPENDED
	        		dop = new DataBaseOperations(context);
	        		// "1111" marks the account suspended in the database, then clears the task and
	        		// opens the suspension screen.
	        		dop.SetAccountSuspended(dop);
	        		
	            	Intent intent = new Intent(E15Payments.this, AdminSuspended.class);
	        		OutGoingBundle = new Bundle();
	        		OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
	        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                intent.putExtras(OutGoingBundle);
	        		startActivity(intent);
	        		finish();
	        	}
	        	else if (jsonResponse.equals("2222")){
	        		//SET ACC NEED TO BE VALIDATED
	        		dop = new DataBaseOperations(context);
	        		// "2222" flags the account for verification, then clears the task and opens
	        		// WhatToDo with FromNeedVerify set to "y".
	        		dop.SetAccountNeedToBeVerified(dop, 1);
	        		
	        		Intent intent = new Intent(E15Payments.this, WhatToDo.class);
	        		OutGoingBundle = new Bundle();
	        		OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
	        		OutGoingBundle.putString("FromNeedVerify", "y");
	                intent.putExtras(OutGoingBundle);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                startActivity(intent);
	                finish();
	        	}
	        	else if (jsonResponse.equals("8888")){
	        		//PopOut EBS Messages
	        		String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
	        		// When no local text exists for the response code, a generic message quoting
	        		// the code as E plus the code is shown instead.
	        		if (EBSResponseMessage.equals("")){
	        			pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E"+
	        					jsonEBSResponseCode + ") الرجاء الاتصال بخدمة العملاء 1000 ").show();
	        		}
	        		else{
	        			pubMethod.showMessage(context, EBSResponseMessage).show();
	        		}
	        	}
	        	else if (jsonResponseStatus.equals("BILL_INQUIRY_SUCCESSFUL")){
	        		// The get-info button is hidden and the number locked, so one successful
	        		// inquiry per screen decides what is paid.
	        		cmdGetInfoLayout.setVisibility(View.GONE);
	        		// Show Payment and everything
	        		AmountLayout.setVisibility(View.VISIBLE);
	        		cmdPayLayout.setVisibility(View.VISIBLE);
			    	NoValue.setEnabled(false);
			    	//(OUTPUT FIELD) RECEIPT DETAILS
	        		BillInquiryTable.setVisibility(View.VISIBLE);  
	        		try {			    			
			    		// Keys "0", "1", "2"… are read as label/value pairs. For a reply with
			    		// ErrorCode, ResponseStatusAndroid and keys "0" to "5", length is 8, so i
			    		// takes 0, 2 and 4 and builds rows "0"/"1", "2"/"3" and "4"/"5".
			    		for (int i = 0; i < json.length()-2; i+=2){
			    			table = (TableLayout) findViewById(R.id.ReceiptTable);
			    			row = new TableRow(context);
			    			tLabel = new  MyTextView(context);
			    			tLabel.setText(json.getString(""+i)+" : "); 
			    			tValue = new  MyTextView(context);
			    			tValue.setText(json.getString(""+(i+1)));
			    			// The value of the second pair (key "3") becomes the amount to pay.
			    			if (i==2){
				    			CustomAmountToBePaid = json.getString(""+(i+1));
			    			}
			    			table.setColumnStretchable(1, true);
			    			
			    			tLabel.setGravity(Gravity.LEFT);
			    			tValue.setGravity(Gravity.LEFT);
			    			
			    			row.addView(tLabel);
			    			row.addView(tValue);

			    			// add row to table
			    			table.addView(row,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
			    					TableLayout.LayoutParams.WRAP_CONTENT));
			    		}
	        		} catch (JSONException e1) {
	        		}
	        		// If the loop never reached i == 2, the amount keeps CustomAmountToBePaid's
	        		// previous value, "" at first; either way the field is locked.
	        		AmountValue.setText(CustomAmountToBePaid);
	        		AmountValue.setEnabled(false);
	        		
	        		// Hides the keyboard left open from the password entry so the bill rows and
	        		// pay button can be seen.
	        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(PasswordValue.getWindowToken(), 0);
	        	}
			}
		}
	}
}
