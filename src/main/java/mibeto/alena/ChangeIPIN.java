/*
 * Lets the user change a card's internet PIN. onCreate reads the phone number from the first
 * stored account and the public key from settings, then checks the form fields in a fixed order
 * before starting ChPassword. ChPassword encrypts the current and new PIN under one UUID and posts
 * them as a JSON "msg" parameter. It reports back only through shared fields (jsonResponse,
 * jsonResponseStatus, jsonEBSResponseCode, BackErrorFlag, BackErrorMsg, TryCatchErrorMsg), which
 * onPostExecute reads on the UI thread to pick a dialog, a screen change or finish(). showCards
 * fills a dialog from stored cards so that picking one prefills the PAN and expiry date.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeIPIN extends Activity {

	Context context = this;
	EditText CardNoValue,CurrentPasswordValue,NewPasswordValue,reNewPasswordValue;
	DataBaseOperations dop;
	TextView ExpDateValue;
	Button cmdChPass;
	Cursor cr,crAcc,crPK;
	JSONParser jsonParser = new JSONParser();
	JSONArray orgs = null;
	Bundle OutGoingBundle;
	JSONObject OutGoingJson = new JSONObject();
	String PublicPhoneNumber="";
	String EBSPublicKey="";
	PublicMethods pubMethod;
	String msg="",DeviceID="";
	private ProgressDialog pDialog;
	String MainJsonChoice="";
	/**
	 * Starts as a code that matches none of the branches in onPostExecute, so an early failure
	 * never triggers those branches.
	 */
	String jsonResponse="099";
	String jsonResponseStatus="";
	String jsonEBSResponseCode="";
	String PublicAccountPassword="";
	List<String> CardID,CardPAN,CardName,CardExpDate,CardAuth;
	String uuid="";
	String EncryptedIPIN="";
	String EncryptedNewIPIN="";
	String TryCatchErrorMsg="";
	String BackErrorMsg="";
	/**
	 * True means onPostExecute shows BackErrorMsg in a dialog. doInBackground resets it to true
	 * each run, and only a handled server code clears it.
	 */
	boolean BackErrorFlag=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so these calls come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_ipin);
		// The MainCmd fragment is declared in this layout, so it exists once setContentView
		// returns. Here its logout icon is swapped.
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);
		// On API levels above 9, the thread policy is replaced with one that permits all
		// operations, so StrictMode flags no disk or network call made on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		DeviceID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
		pubMethod = new PublicMethods();
		CardNoValue = (EditText)findViewById(R.id.CardNoValue);
		CurrentPasswordValue = (EditText)findViewById(R.id.CurrentPasswordValue);
		NewPasswordValue = (EditText)findViewById(R.id.NewPasswordValue);
		reNewPasswordValue = (EditText)findViewById(R.id.reNewPasswordValue);
		ExpDateValue = (TextView)findViewById(R.id.ExpDateValue);	
		ExpDateValue.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v) {
	        	DialogFragment newFragment = new DatePickerFragment();
	            newFragment.show(getFragmentManager(), "Date Picker");
	        }
	    });
		cmdChPass = (Button)findViewById(R.id.cmdChPass);
		dop=new DataBaseOperations(context);
		// Only the first account row is read. With no account, PublicPhoneNumber stays empty and
		// goes out as an empty entityId and CustomerPhone.
		crAcc=dop.getAccounts(dop);
		if(crAcc!=null && crAcc.getCount()>0){
			crAcc.moveToFirst();
			PublicAccountPassword = crAcc.getString(crAcc.getColumnIndex("Password"));
			PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
		}
		dop=new DataBaseOperations(getApplicationContext());
		// EBSPublicKey stays empty when there is no settings row, and is passed that way to the
		// encryption call.
		crPK = dop.getAlenaSettings(dop);
  	    if(crPK!=null && crPK.getCount()>0){
  	    	crPK.moveToFirst();
  	    	EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
  	    }
		cmdChPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run top to bottom, and the first one that fails shows a toast and
				// focuses its field. For example, a filled card number with an empty expiry stops
				// at the second check and sends nothing.
				if(CardNoValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال رقم البطاقة", 2).show();
					CardNoValue.requestFocus();
				}else if(ExpDateValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال تاريخ انتهاء البطاقة", 2).show();
					ExpDateValue.requestFocus();
				}else if(CurrentPasswordValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال الرقم السري للانترنت الحالي", 2).show();
					CurrentPasswordValue.requestFocus();
				}else if(NewPasswordValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إدخال الرقم السري للانترنت الجديد", 2).show();
					NewPasswordValue.requestFocus();
				}else if(!pubMethod.isNumeric(NewPasswordValue.getText().toString())){
					pubMethod.showCustomToast(context, "يجب أن لا يحتوي الرقم السري للإنترنت على رموز", 2).show();
					NewPasswordValue.requestFocus();
				}else if(reNewPasswordValue.getText().toString().equals("")){
					pubMethod.showCustomToast(context, "الرجاء إعادة إدخال الرقم السري للانترنت الجديد", 2).show();
					reNewPasswordValue.requestFocus();
				}else if(!NewPasswordValue.getText().toString().equals(
						reNewPasswordValue.getText().toString())){
					// On a mismatch both new-PIN fields are cleared, so the user re-enters them as
					// a pair.
					pubMethod.showCustomToast(context, "الأرقام غير متطابقة", 2).show();
					NewPasswordValue.setText("");
					reNewPasswordValue.setText("");
					NewPasswordValue.requestFocus();
				}else{
					// Each valid click starts a fresh task. The non-cancelable progress dialog
					// from onPreExecute blocks further taps until onPostExecute dismisses it.
					new ChPassword().execute();
					
				}
			}
		});
				
	}
	
	/**
	 * Takes a View, so it can be bound as a layout click handler. The parallel lists are rebuilt
	 * on every call, and the adapter shows CardName, so each list position matches one card row
	 * across all the lists.
	 */
	public void showCards(View view){
	    final Dialog dialogMain = new Dialog(context);
	    dialogMain.setContentView(R.layout.alena_list);
	    dialogMain.setTitle("بطاقاتي");
	    ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.myList);
	    CardID = new ArrayList<String>();
   	    CardPAN = new ArrayList<String>();
   	    CardName = new ArrayList<String>();
   	    CardExpDate = new ArrayList<String>();
   	    CardAuth = new ArrayList<String>();
	    ArrayAdapter<String> cardAdapter = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_list_item_1,CardName);
   	    dialogCompList.setAdapter(cardAdapter);
	    dop=new DataBaseOperations(context);
	    cr = dop.getCards(dop);
	    if(cr!=null && cr.getCount()>0){
	    	cr.moveToFirst();
	    	do{
	    		CardID.add(cr.getString(cr.getColumnIndex("CardID")));
		    	CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
		    	// The label is the name followed by the PAN in parentheses, e.g. name "Main" and
		    	// PAN "123456" give "Main (123456)".
		    	CardName.add(cr.getString(cr.getColumnIndex("CardName"))+" ("+cr.getString(cr.getColumnIndex("CardPAN"))+")");
		    	CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
			}while(cr.moveToNext());
			dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					Bundle CardBundle = new Bundle();
					CardBundle.putInt("CardID", Integer.parseInt(CardID.get(position)));
					// The clicked position indexes CardPAN and CardExpDate directly, which works
					// because each cursor row appended to every list in the same pass.
					CardNoValue.setText(CardPAN.get(position));
					ExpDateValue.setText(CardExpDate.get(position));
					dialogMain.dismiss();
			    }

				
			});
	    }else{
	    	// With no cards a single placeholder row is shown, and clicking it only closes the
	    	// dialog.
	    	CardName.add("عفواً لا توجد بطاقات");
	    	dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
						dialogMain.dismiss();
			    }
				
			});
	    }
	    dialogMain.show();    
	}

	class ChPassword extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ChangeIPIN.this, ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("جاري الاتصال..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		/**
		 * Encrypts the current and new IPIN and sends the change request to the server
		 * */
		protected String doInBackground(String... args) {
			// Resets the outcome fields so a previous run's error or exception text cannot leak
			// into this result.
			BackErrorFlag=true;
			TryCatchErrorMsg="";
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				// One UUID is shared by both encryptions and is also sent as the UUID field.
				uuid = pubMethod.getUUID();
				EncryptedIPIN = pubMethod.EBS_RSA_Encryption(uuid,CurrentPasswordValue.getText().toString(),EBSPublicKey);
				// Removes any newlines and surrounding whitespace from the returned string before
				// it goes into the JSON.
				EncryptedIPIN = EncryptedIPIN.replace("\n", "");
				EncryptedIPIN = EncryptedIPIN.trim();
				EncryptedNewIPIN = pubMethod.EBS_RSA_Encryption(uuid,NewPasswordValue.getText().toString(),EBSPublicKey);
				EncryptedNewIPIN = EncryptedNewIPIN.replace("\n", "");
				EncryptedNewIPIN = EncryptedNewIPIN.trim();
				
				dop=new DataBaseOperations(context);
				cr=dop.getAccounts(dop);
				cr.moveToFirst();
				cr.close();
				// OutGoingJson is a field reused across runs; put replaces each key's value, so a
				// later request carries only the current values.
				OutGoingJson.put("DeviceID",DeviceID);
		 		OutGoingJson.put("UUID",uuid);
		 		OutGoingJson.put("authenticationType","00");
		 		OutGoingJson.put("PAN",CardNoValue.getText().toString());
		 		OutGoingJson.put("IPIN",EncryptedIPIN);
		 		OutGoingJson.put("expDate",ExpDateValue.getText().toString());
		 		OutGoingJson.put("newIPIN",EncryptedNewIPIN);
		 		OutGoingJson.put("entityId",PublicPhoneNumber);
	    	}catch(JSONException e){
	    		Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
	    	}
	    	// Serialized even when a put failed, so the request may carry fewer keys than normal.
	    	msg = OutGoingJson.toString();
			params.add(new BasicNameValuePair("msg", msg));
			// Either failed check skips the request. BackErrorFlag stays true, so the network
			// error message is shown.
			if(!isOnline() || !pubMethod.CheckServerConnection()) {
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}else{
				try{
					JSONObject json = jsonParser.makeHttpRequest("https://www.service.example/connect/14ChangeIPIN.php", "POST", params);
	               if(json!=null){
					   // getString throws when a key is absent. That lands in the catch below,
					   // which sets the EX03 message and TryCatchErrorMsg for logging.
					   jsonResponse = json.getString("ErrorCode");
	                   jsonResponseStatus = json.getString("ResponseStatusAndroid");
	                   // These codes are handled in onPostExecute; anything else is shown as an error
	                   if(jsonResponse.equals("0000") 
	                		   || jsonResponse.equals("9999") 
	                		   || jsonResponse.equals("8888")
	                		   || jsonResponse.equals("1111")
	                		   || jsonResponse.equals("2222")){
	                	   // Only code 8888 reads ResponseCode; onPostExecute turns it into a
	                	   // message.
	                	   if(jsonResponse.equals("8888")){
	                		   jsonEBSResponseCode = json.getString("ResponseCode");
	                	   }
	                	   BackErrorFlag=false;
	                   }else if(jsonResponse.equals("SOK099")){
	                	   BackErrorMsg  = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
	                   }else{
	                	   BackErrorMsg  = "حدث خطأ رقم  "+jsonResponse+" الرجاء الاتصال ب 5555";
	                   }
	               }else{
	            	   BackErrorMsg  = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
	               }
				}catch(Exception e){
					e.printStackTrace();
					TryCatchErrorMsg = e.toString();
					BackErrorMsg  = "عفواً.. حدث خطأ عام رقم EX03 الرجاء الاتصال ب 5555";
				}
			}
			// The result is unused; every outcome reaches onPostExecute through the shared fields.
			return null;
		}
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// A non-empty TryCatchErrorMsg means the request threw, so the exception text is
			// stored with tag EX03, the phone number and the device ID.
			if(!TryCatchErrorMsg.equals("")){
		    	dop=new DataBaseOperations(context);
		    	dop.insertErrorLog(dop, "EX03", pubMethod.getCurrentDateTime(), 
		    		this.getClass().getName(), PublicPhoneNumber, DeviceID, TryCatchErrorMsg);
		    }
			// Covers offline, no response, exceptions and unhandled codes. The dialog can't be
			// cancelled and closes only from its OK button.
			if(BackErrorFlag){
				final Dialog dialog = new Dialog(context);
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    dialog.setContentView(R.layout.custom_dialog);
	            dialog.setCancelable(false);      
	            TextView text = (TextView) dialog.findViewById(R.id.text);
	            ImageView image = (ImageView) dialog.findViewById(R.id.image);
	            text.setText(BackErrorMsg);
	            image.setImageResource(R.drawable.ic_launcher);
	            Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
	            dialogButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        dialog.dismiss();
			            }
			        });
			    dialog.show();
			}else if(jsonResponse.equals("9999")){
				// For code 9999 the server's ResponseStatusAndroid text is shown as is.
				pubMethod.showMessage(context, jsonResponseStatus).show();
			}else if(jsonResponse.equals("1111")){
				// Code 1111 marks the account suspended locally and clears the task, so back
				// cannot return here, before opening AdminSuspended with the phone number.
				dop=new DataBaseOperations(context);
				dop.SetAccountSuspended(dop);
				Intent intent = new Intent(ChangeIPIN.this,AdminSuspended.class);
	            OutGoingBundle = new Bundle();
	            OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            intent.putExtras(OutGoingBundle);
				startActivity(intent);
				finish();
				
			}else if(jsonResponse.equals("2222")){
				// Code 2222 sets the verify flag to 1 and opens WhatToDo on a cleared task, with
				// FromNeedVerify "y".
				dop=new DataBaseOperations(context);
				dop.SetAccountNeedToBeVerified(dop,1);
				Intent intent = new Intent(ChangeIPIN.this,WhatToDo.class);
	            OutGoingBundle = new Bundle();
	            OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
	            OutGoingBundle.putString("FromNeedVerify", "y");
				intent.putExtras(OutGoingBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}else if(jsonResponse.equals("8888")){
				// An empty lookup result falls back to a message that embeds the raw code, e.g.
				// code "51" shows "(E51)".
				String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
				if(EBSResponseMessage.equals("")){
					pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء 5555 ").show();
				}else{
					pubMethod.showMessage(context, EBSResponseMessage).show();
				}
			}else if(jsonResponseStatus.equals("IPIN_CHANGED_SUCCESSFULLY")){
				pubMethod.showCustomToast(context, "تم التغيير بنجاح", 1).show();
				finish();
			}
		}
		
	}

	/**
	 * Layout click handler that passes the view on to the MainCmd fragment's getAction.
	 */
	public void handleResponse(View v){
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.getAction(v);
	}
	
	@Override
	public void onBackPressed() {
		// When this screen is the only activity in the top task, back opens MainActivity instead
		// of leaving the app; otherwise normal back handling runs.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);

        if (taskList.get(0).numActivities == 1 &&   
            taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
      	  	Intent intent = new Intent(this,MainActivity.class);
		    startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
	}
	
	protected void onRestart() {
		// When pubMethod.AllowedDifference returns false, the app restarts at SplashScreen on a
		// cleared task. super.onRestart is still called afterwards, as the framework requires.
		if(!pubMethod.AllowedDifference(context)){
			Intent intent = new Intent(context,SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
        }
		super.onRestart();
    }

	public boolean isOnline() {
	    // True only when there is an active network and it reports connected; a null NetworkInfo
	    // counts as offline.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}

}
