/*
 * Collects an internet PIN twice, checks it, and posts an encrypted registration request to a
 * remote endpoint to request a virtual card. onCreate reads the stored phone number and EBS public
 * key from the local database, and the OK button starts the EBSRegister task once both fields pass
 * validation. doInBackground builds a JSON message, posts it as the "msg" form parameter and
 * records the outcome only in activity fields. onPostExecute reads those fields on the UI thread
 * to log any exception, then shows an error dialog or message, or finishes on success.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestAlenaVirtualCard extends Activity {
	
	Context context = this;
	
	Cursor cr;
	Cursor crAcc;
	Cursor crPK;
	
	DataBaseOperations dop;
	
	PublicMethods pubMethod;
		
	private ProgressDialog pDialog;

    // JSON parser class
    JSONParser jsonParser = new JSONParser();
    
    JSONArray offices = null;
    JSONArray AddedInfo = null; 
	/**
	 * One JSONObject is kept for the activity's lifetime, so each request puts the same keys again
	 * and replaces the earlier values instead of adding new ones.
	 */
	JSONObject OutGoingJson = new JSONObject();
	
	String TryCatchErrorMsg = "";
	String BackErrorMsg = "";
	/**
	 * When true, onPostExecute shows the error dialog with BackErrorMsg; doInBackground sets it
	 * back to true at the start of every request.
	 */
	boolean BackErrorFlag = true;
	
	String DeviceID = "";
	String EBSPublicKey = "";
	String uuid = "";
	String EncryptedIPIN = "";
	String PublicMainAuthenticationType = "00";
	String PublicPhoneNumber = "";
	
	String MainJsonChoice = "";
	/**
	 * Overwritten only when a response with an ErrorCode arrives, and read in onPostExecute only
	 * when BackErrorFlag was cleared by that same request.
	 */
	String jsonResponse = "099";
	String jsonResponseStatus = "";
	String jsonEBSResponseCode = "";
	
	EditText CardIPINValue;
	EditText reCardIPINValue;
	Button cmdOk;	
	Dialog dialog;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_alena_virtual_card);
        
        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.logout.setImageResource(R.drawable.logout_r); 
        
        if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}

        // Used only when writing an exception to the local error log in onPostExecute.
        DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);		
        
		//Read the phone number stored in the local accounts table.
		dop = new DataBaseOperations(context);
		crAcc = dop.getAccounts(dop);
		// With no account row, PublicPhoneNumber stays empty and is still sent as both entityId
		// and CustomerPhone.
		if(crAcc != null && crAcc.getCount() > 0){
			crAcc.moveToFirst();
			PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
		}
		
		//Load the EBS public key used to encrypt the IPIN
		dop = new DataBaseOperations(getApplicationContext());
        crPK = dop.getAlenaSettings(dop);
        // The key is read from the first settings row and passed unchanged to EBS_RSA_Encryption
        // for every request.
        if(crPK != null && crPK.getCount() > 0){
        	crPK.moveToFirst();
        	EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
        }

		pubMethod = new PublicMethods();
		
		CardIPINValue = (EditText)findViewById(R.id.CardIPINValue);
		reCardIPINValue = (EditText)findViewById(R.id.reCardIPINValue);
        
        cmdOk = (Button)findViewById(R.id.cmdOk);
        cmdOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	// Checks run in this order: first field empty, first field not numeric, second
            	// field empty, then the fields differ. Only the first field goes through
            	// isNumeric, because a matching second field is then numeric as well. Entering
            	// 1234 and 1243 clears both fields and puts focus back on the first.
            	if(CardIPINValue.getText().toString().equals("")){
            		pubMethod.showCustomToast(context, "الرجاء إدخال الرقم السري للانترنت", 2).show();
            		CardIPINValue.requestFocus();
            	}
            	else if(!pubMethod.isNumeric(CardIPINValue.getText().toString())){
            		pubMethod.showCustomToast(context,"يجب أن لا يحتوي الرقم السري للإنترنت على رموز", 2).show();
    				CardIPINValue.requestFocus();
            	}
            	else if(reCardIPINValue.getText().toString().equals("")){
            		pubMethod.showCustomToast(context, "الرجاء إعادة إدخال الرقم السري للانترنت", 2).show();
            		reCardIPINValue.requestFocus();
        		}
            	else if(!CardIPINValue.getText().toString().equals(reCardIPINValue.getText().toString())){
            		pubMethod.showCustomToast(context, "عفواً الرقم السري للانترنت غير مطابق", 2).show();
            		CardIPINValue.setText("");
            		reCardIPINValue.setText("");
            		CardIPINValue.requestFocus();
        		}
            	else {
            		// Set before the task starts so that doInBackground writes it into the
            		// outgoing JSON.
            		MainJsonChoice = "EBSRegister";
                	new EBSRegister().execute();
            	}
            }
        });
    }
	
	/**
	 * Hands the clicked view to the getAction method of the MainCmd fragment in this layout.
	 */
	public void handleResponse(View v) {    
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.getAction(v);
	}

	@Override
	public void onBackPressed() {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
		// If this activity is the only one in the top task, going back would close the task, so
		// MainActivity is opened and this activity finishes instead.
		if (taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);   
			finish();
		}
		else {
			super.onBackPressed();
		}
	}
    
    public boolean isOnline() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnected()) {
    		return true;
    	}
    	return false;
    }
    
    @Override
	protected void onRestart() {
    	// When AllowedDifference returns false, the app restarts at SplashScreen in a cleared
    	// task; super.onRestart is still called after finish.
    	if(!pubMethod.AllowedDifference(context)){
			Intent intent = new Intent(context, SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
	    }			
        super.onRestart();
	}
    
    /**
     * Holds the last JSON string that was built; if a put throws, the value from the previous
     * request, or the initial empty string, is posted.
     */
    String msg = "";
    
    /**
	 * Async task class to get json by making HTTP call
	*/
	class EBSRegister extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		*/
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(RequestAlenaVirtualCard.this, ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("جاري الاتصال..");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot dismiss the dialog while the request runs; only
			// onPostExecute closes it.
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		/**
		 * getting Json
		*/
		@Override
		protected String doInBackground(String... args) {
			BackErrorFlag = true;
			TryCatchErrorMsg = "";
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			try {
				// A new UUID is made for each request, and that same value goes to the encryption
				// call and to the "UUID" field.
				uuid = pubMethod.getUUID();
				EncryptedIPIN = pubMethod.EBS_RSA_Encryption(uuid, CardIPINValue.getText().toString(), EBSPublicKey);
				// Line breaks and outer whitespace are removed from the ciphertext, and the result
				// is sent twice, as userPassword and as IPIN.
				EncryptedIPIN = EncryptedIPIN.replace("\n", "");
				EncryptedIPIN = EncryptedIPIN.trim();
				
				OutGoingJson.put("UUID", uuid);
				OutGoingJson.put("MainJsonChoice", MainJsonChoice);
				OutGoingJson.put("authenticationType", PublicMainAuthenticationType);
				OutGoingJson.put("entityId", PublicPhoneNumber);
				OutGoingJson.put("CustomerPhone", PublicPhoneNumber);				
				OutGoingJson.put("userPassword", EncryptedIPIN);
				OutGoingJson.put("IPIN", EncryptedIPIN);
				
				msg = OutGoingJson.toString();							
		    } catch (JSONException e) {
		    	Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();		    	
			}
			
			params.add(new BasicNameValuePair("msg", msg));
			
			// getting JSON string from URL
			if(isOnline() && pubMethod.CheckServerConnection()){
				try {
					JSONObject json = jsonParser.makeHttpRequest("https://www.gateway.example/con/01Register.php", "POST", params);
					if (json != null) {
							// getString throws JSONException when a key is missing, and the catch
							// below turns that into the EX17 message with the exception text kept
							// for the log.
							jsonResponse = json.getString("ErrorCode");
							jsonResponseStatus = json.getString("ResponseStatusAndroid");		
							
							
							// The codes 0000, 9999 and 8888 count as handled and clear the flag,
							// and 8888 also captures ResponseCode. SOK099 gets a weak-connection
							// message, and any other code is put into the text, so ErrorCode 1234
							// produces a message containing 1234.
							if(jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888")){ 
									if(json.getString("ErrorCode").equals("8888"))
										jsonEBSResponseCode = json.getString("ResponseCode");
								BackErrorFlag = false;
							}
							else if(jsonResponse.equals("SOK099")){
								BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
							}
							else 
								BackErrorMsg = "حدث خطأ رقم  " + jsonResponse + " الرجاء الاتصال ب 5550";
					} 
					else {
						BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
					} 
						
				} catch (Exception e) {
					e.printStackTrace();
					TryCatchErrorMsg = e.toString();
					BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX17 الرجاء الاتصال ب 5550";				
				}
			}
			else{
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}
			// The result travels through the activity fields, not through the return value.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the progress dialog
			pDialog.dismiss();
					
			//Log any exception to the local error log.
			if (!TryCatchErrorMsg.equals("")){
				// The entry stores the EX17 code, the current time, the class name, the phone
				// number, the device id and the exception text.
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "EX17", pubMethod.getCurrentDateTime(), getClass().getName(), PublicPhoneNumber, DeviceID, TryCatchErrorMsg);			
			}
			
			// BackErrorFlag starts each request true and is cleared only for a recognised ErrorCode. Being
			// offline, a null response, an exception or any other code all land here, and each of
			// those paths sets BackErrorMsg first.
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
			}
			else if (jsonResponse.equals("9999")){
				pubMethod.showMessage(context, jsonResponseStatus).show();
			}
			else if (jsonResponse.equals("8888")){//EBS returns error code.
				// An empty string from getEBSResponseMessage means the code has no mapped text, so
				// a generic message is shown with the code after an E, for example (E51) for code
				// 51.
				String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
				if(EBSResponseMessage.equals(""))
					pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء 5550 ").show();
				else
					pubMethod.showMessage(context, EBSResponseMessage).show();
			}
			else {				
				// For 0000, only this status shows the success toast and closes the activity; any
				// other status shows nothing and leaves the screen open.
				if(jsonResponseStatus.equals("EBS_REGISTER_SUCCESSFULLY")){
					pubMethod.showCustomToast(context, "تم طلب بطاقة علينا بنجاح", 1).show();
					finish();
				}
			}					
		}				
	}
}
