/*
 * Confirms a charity payment and sends it to a payment server. onCreate fills the summary from the
 * incoming bundle, reads the phone number, account ID and server public key from the local
 * database, and wires the two buttons. Pressing OK sets MainJsonChoice and starts OrgPayment,
 * which encrypts the card password, builds one JSON message, posts it and stores the reply in the
 * activity's fields. onPostExecute then reads those fields to show an error, redirect to a
 * suspension or verification screen, or log the transaction and open the receipt.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmationCharity extends Activity {
	
	// Variables and Objects 
		Context context = this;		
		/**
		 * Helper object created in onCreate; OrgPayment and onRestart depend on it being set
		 * first.
		 */
		PublicMethods pubMethod ; // General public methods 
		/**
		 * IncomingBundle holds every card and service value that both the screen and the outgoing
		 * JSON read; OutGoingBundle carries extras to the suspension and verification screens.
		 */
		Bundle IncomingBundle , OutGoingBundle ;
		TextView OrgNameValue , ServiceValue , AmountValue , CardValue;
		TextView PrivateCommissionLabel;
		Button cmdOk , cmdBack;
		Dialog dialog;
		
		/**
		 * Set to "SetPayment" by the OK button just before OrgPayment runs, and sent as a JSON
		 * field.
		 */
		String MainJsonChoice = "" ;
		
		JSONParser jsonParser = new JSONParser() ;
		/**
		 * jsonResponse starts at "099", which is not in the accepted list, so a run with no parsed
		 * reply keeps BackErrorFlag true.
		 */
		String jsonResponse = "099" , jsonResponseStatus = "" , jsonEBSResponseCode = "";
		JSONArray  offices = null , AddedInfo = null;
		/**
		 * Created in onPreExecute and dismissed first thing in onPostExecute.
		 */
		private ProgressDialog pDialog;
		/**
		 * A single object kept for the activity's life; each run puts the same keys again, so old
		 * values are replaced rather than added.
		 */
		JSONObject OutGoingJson = new JSONObject();
		
		DataBaseOperations dop ;
		
		String msg = "";
		
		/**
		 * TryCatchErrorMsg is non-empty only after an exception in the request block and triggers
		 * an error-log row; BackErrorMsg is the text shown in the error dialog.
		 */
		String TryCatchErrorMsg = "" , BackErrorMsg = "";
		/**
		 * Reset to true before every request and cleared only when the server returns one of the
		 * accepted codes.
		 */
		boolean BackErrorFlag = true;
		
		/**
		 * Stay empty strings when the accounts table has no rows.
		 */
		String PublicPhoneNumber = "" , PublicAccountID = "" , PublicMainCardPAN = "";
		
		String DeviceID = "" , EBSPublicKey = "";
		
		// Success variables 
		String TransID = "" ,TransDate = "" , AccountID = "" , TransCat = "" , TransAmount = "" ,
				UUID = "" , TransDesc = "" , PayeeName = "" ,VoucherNo = "" ,AbstractCustomerNo = "" ; 
		
	 	/**
	 	 * cr is never assigned here; crAcc and crPK read the first row of the accounts and
	 	 * settings tables.
	 	 */
	 	Cursor cr,crAcc,crPK;
	 	
	 	Intent toReceipt;
	 	/**
	 	 * Receipt extras; a separate field from OutGoingBundle, whose name differs only in letter
	 	 * case.
	 	 */
	 	Bundle OutgoingBundle;
	 	
	 	/**
	 	 * A new uuid is generated on each request and also serves as input to the password
	 	 * encryption.
	 	 */
	 	String uuid = ""; String EncryptedPass = "";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these calls come ahead of
		// the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_confirmation_charity);
		 
		
		// Set the button image 
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		 // The MainCmd fragment has to be in this layout, or the cast result is null and this line
		 // throws.
		 mc.logout.setImageResource(R.drawable.logout_r);
		
		// Allow network calls on the main thread 
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		   }
		
		// The device's ANDROID_ID, sent as DeviceID and written to the error log.
		DeviceID = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID);
		
		// Public methods class
		pubMethod = new PublicMethods();
		
		// Receiving bundle from incoming activity 
		IncomingBundle = this.getIntent().getExtras();
		
		// Assian the text views 
		OrgNameValue = (TextView) findViewById ( R.id.OrgNameValue);
		ServiceValue = (TextView) findViewById ( R.id.ServiceValue);
		AmountValue = (TextView) findViewById ( R.id.InvoiceAmountValue);
		CardValue = (TextView) findViewById ( R.id.CardValue);		
		// Only changed when CommissionType is "1"; otherwise it keeps the layout's own text.
		PrivateCommissionLabel = (TextView) findViewById(R.id.PrivateCommissionLabel);
		// Set text of the text views 
		OrgNameValue.setText(IncomingBundle.getString("OrgName"));
		ServiceValue .setText(IncomingBundle.getString("ServiceName"));
		AmountValue .setText(IncomingBundle.getString("PaymentAmount"));
		CardValue .setText(IncomingBundle.getString("CardPAN"));
		
		// Show commission label when the commission type is 1 
		if(IncomingBundle.getString("CommissionType").equals("1")){
			// The label text is built around the PrivateCommission value from the bundle.
			PrivateCommissionLabel.setText("سيتم إضافة عمولة مقدارها " + IncomingBundle.getString("PrivateCommission")
					+ " جنيه");	
		}
		
		
		// Get phone number and account ID from accounts table 
		dop = new DataBaseOperations(context);
		// Only the first row is read, even if the cursor returns more.
		crAcc = dop.getAccounts(dop);
		if (crAcc != null && crAcc.getCount() > 0){
			crAcc.moveToFirst();			
			PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber")); 
			PublicAccountID =  crAcc.getString(crAcc.getColumnIndex("AccountID")); 			
		}
		
		// Get EBS Public Key 
		dop = new DataBaseOperations(getApplicationContext());
		crPK = dop.getAlenaSettings(dop);
		if (crPK != null && crPK.getCount() > 0){
			crPK.moveToFirst();
			// Empty when the settings table has no row, and that empty key is then passed to the
			// encryption call.
			EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
		}
		
		// cmdOK 
		cmdOk = (Button) findViewById(R.id.cmdOk);
		cmdOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Must be set before execute() because doInBackground puts this value into the
				// message.
				MainJsonChoice = "SetPayment";
				new OrgPayment().execute();
			}
		});
		
		// cmdBack 
		cmdBack = (Button) findViewById(R.id.cmdBack);
		cmdBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Closes only this screen, with no confirmation.
				finish();
			}
		});
	}
	
	// Buttons Handlers 	
	public void handleResponse(View v) 
	{
	 	   // Asks for confirmation; if the user agrees, the same clicked view is passed to the
	 	   // MainCmd fragment's getAction, and if not, the dialog just closes.
	 	   AlertDialog.Builder alert = new AlertDialog.Builder(this);
		   alert.setTitle("تنبيه");
		   alert.setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟");
		   alert.setPositiveButton("نعم", new DialogInterface.OnClickListener() 
		   {
		   @Override
		   public void onClick(DialogInterface dialog, int whichButton) {
		    	// User clicked OK button
		    	MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		    	mc.getAction(v);
		   }
		   });
		   alert.setNegativeButton("لا", new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int whichButton) {
		          // Canceled.
		    	 dialog.dismiss();
		   }
		   });    
		   alert.setIcon(R.drawable.ic_launcher);
		   alert.show();	
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager)
	getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // False when there is no active network at all, as well as when one exists but is not
	    // connected.
	    return netInfo !=null && netInfo.isConnected();
	}
	 
	@Override
	public void onBackPressed() {
	           
	        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

	        // Only the first task in the list is examined below.
	        List<RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE); 

	        // When this screen is the only activity in the top task, back opens MainActivity
	        // instead of leaving the app with nothing behind it.
	        if(taskList.get(0).numActivities == 1 && 
	                taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
	            Intent i=new Intent(this, MainActivity.class);
	    	  	startActivity(i);
	    	  	finish();                 
	        }

	        else 
	        {
	            super.onBackPressed(); 
	        }       
	    
	}
	
	@Override
	protected void onRestart() 
	{
		// Go back to the splash screen when the allowed time difference is exceeded
		if (!pubMethod.AllowedDifference(context))
	  	 {
	  		 // The new-task and clear-task flags remove this screen and the rest of the stack, so
	  		 // back cannot return here.
	  		 Intent intent = new Intent(context, SplashScreen.class);
	  		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	  		 startActivity(intent);
	  		 finish();  	
	 	 }
		   // super.onRestart still runs even after finish has been called above.
		   super.onRestart();
	}
	
	 // Sends the charity payment in the background 
	class OrgPayment extends AsyncTask<String, String, String> {
		 
       // Before starting background thread Show Progress Bar Dialog
       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           pDialog = new ProgressDialog(PaymentConfirmationCharity.this ,AlertDialog.THEME_HOLO_DARK);
           pDialog.setMessage("جاري الاتصال..");
           pDialog.setIndeterminate(false);
           pDialog.setCancelable(false);
           pDialog.show();
           // Both error states are reset so a retry does not inherit the previous run's result.
           BackErrorFlag = true;
           TryCatchErrorMsg = "";
       }
 
      @Override
      protected String doInBackground(String... param) {

     // Building Parameters
     List<NameValuePair> params = new ArrayList<NameValuePair>();    
     
     	try {
     		
     		// RSA encryption 
     		 uuid = pubMethod.getUUID();
     		 
     		 		 
     		 // The card password from the bundle is encrypted with the uuid and the stored public
     		 // key.
     		 EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid, IncomingBundle.getString("CardPassword"), EBSPublicKey);
     		 
     		// Any line breaks and surrounding whitespace are removed so the encrypted text goes
     		// into the JSON as one clean value.
     		EncryptedPass = EncryptedPass.replace("\n", "");
     		 
     		 EncryptedPass = EncryptedPass.trim();
     		
     		OutGoingJson.put("DeviceID", DeviceID);
     		OutGoingJson.put("UUID", uuid);
     		OutGoingJson.put("MainJsonChoice", MainJsonChoice);
     		OutGoingJson.put("AccountID", PublicAccountID); 
    		OutGoingJson.put("DbName", IncomingBundle.getString("DbName"));
    		OutGoingJson.put("OrgID", IncomingBundle.getString("OrgID"));
    		OutGoingJson.put("ApplicationID", IncomingBundle.getString("ApplicationID"));
    		OutGoingJson.put("ServiceID", IncomingBundle.getString("ServiceID"));
    		OutGoingJson.put("serviceProviderId", IncomingBundle.getString("serviceProviderId"));
    		 
    		OutGoingJson.put("PrivateCommission", IncomingBundle.getString("PrivateCommission"));
    		OutGoingJson.put("CommissionType", IncomingBundle.getString("CommissionType"));
    		OutGoingJson.put("PaymentAmount", IncomingBundle.getString("PaymentAmount")); 
    		OutGoingJson.put("authenticationType", IncomingBundle.getString("CardAuth"));
    		OutGoingJson.put("PAN", IncomingBundle.getString("CardPAN"));
    		OutGoingJson.put("IPIN", EncryptedPass); 
    		OutGoingJson.put("expDate", IncomingBundle.getString("CardExpDate")); 
    		OutGoingJson.put("entityId", IncomingBundle.getString("entityId"));
    		// The same encrypted value is sent under both IPIN and userPassword.
    		OutGoingJson.put("userPassword", EncryptedPass);  
    		OutGoingJson.put("AddedInfo", IncomingBundle.getString("AddedInfo"));
    		OutGoingJson.put("CustomerNo", IncomingBundle.getString("CustomerNo"));
    		 
    		// If a JSONException is thrown above, msg keeps its earlier value, which is empty on
    		// the first run.
    		msg =   OutGoingJson.toString();   
		
             } 
     	
             catch (JSONException e) {				 
			e.printStackTrace();		
             } 
     	 
     	// The whole request is sent as a single form field named msg.
     	params.add(new BasicNameValuePair("msg", msg));		 
			 
     	 // Both the local network check and the server check must pass, or only the connection
     	 // message is set.
     	 if(isOnline() && pubMethod.CheckServerConnection()) {
             try {
            	
                     JSONObject json = jsonParser.makeHttpRequest(
                    		 "https://www.payhost.example/paycon/11CharityPayments.php" , "POST", params);
                 
                     if(json != null){
                    
                         // getString throws when a key is missing, which sends control to the
                         // catch block below, so BackErrorFlag stays true and the EX12 message is
                         // shown.
                         jsonResponse = json.getString("ErrorCode");                     
                       
                         jsonResponseStatus = json.getString("ResponseStatusAndroid");					  
                         
                         // The five accepted codes all clear BackErrorFlag; onPostExecute then
                         // tells them apart by code and status.
                         if ((jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888") || jsonResponse.equals("1111")  || jsonResponse.equals("2222") ))
                             
                         {    
                                     
                                     // Transaction fields are copied only for this status;
                                     // onPostExecute uses them for the log row and the receipt.
                                     if(jsonResponseStatus.equals("CHARITY_PAYMENT_SUCCESSFULLY")){	 
                                    	 TransID = json.getString("TransID");
                                    	 TransDate = json.getString("TransDate");
                                    	 AccountID = json.getString("TranAccountID");
                                    	 TransCat =  json.getString("TransCat");
                                    	 TransAmount = json.getString("TransAmount");
                                    	 UUID =json.getString("UUID");
                                    	 TransDesc = json.getString("TransDesc");
                                    	 PayeeName = json.getString("PayeeName");
                                    	 VoucherNo = json.getString("VoucherNo");
    
                                     }
                                     
                                     if(jsonResponse.equals("8888")){
                                         // Only code 8888 carries a separate ResponseCode, which
                                         // is later turned into a message.
                                         jsonEBSResponseCode = json.getString("ResponseCode");
                                     }
                                     
                                     BackErrorFlag = false;                                   
                         }
                         else{
                             if(jsonResponse.equals("SOK099")){ 
                                 BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                             }
                             else{
                                 // Any other code is shown to the user inside the message; for
                                 // example, a reply with code 5001 puts "5001" into the text.
                                 BackErrorMsg = "حدث خطأ رقم  " + jsonResponse + " الرجاء الاتصال ب 2835"; 
                             }
                         }
                     
                     
                     }		else{
                         BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
                      }
             } 
             catch (Exception e){	        	 
          		 e.printStackTrace();
          		TryCatchErrorMsg = e.toString();			
          		BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX12 الرجاء الاتصال ب 2835";	        			
             	} 
     				          
     			}
     		else{
    			BackErrorMsg ="خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
    		}
		 
             // The return value is unused; onPostExecute works from the fields set above.
             return null;
       }

       @SuppressWarnings("deprecation")
       protected void onPostExecute(String file_url) {
           
       	   pDialog.dismiss();
           
       	// An exception during the request writes an EX12 row to the error log, together with the
       	// class name, phone number and device ID.
       	if(!TryCatchErrorMsg.equals("")){
       		dop = new DataBaseOperations(context);
       		dop.insertErrorLog(dop, "EX12", pubMethod.getCurrentDateTime(), getClass().getName(),
       				PublicPhoneNumber, DeviceID, TryCatchErrorMsg);	
       	}
       	   
       	   if(BackErrorFlag){
       		   	
       			// A non-cancelable dialog, so the user has to press its OK button to close it.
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
       	   else 
       	   {
       		// Code 9999 shows the server's status text directly.
       		if(jsonResponse.equals("9999")){
       	        	pubMethod.showMessage(context, jsonResponseStatus).show(); 
       		} 
       		else if(jsonResponse.equals("1111")){
       	        	
       			dop = new DataBaseOperations(context);
       			// The account is marked suspended locally before moving to the suspension screen.
       			dop.SetAccountSuspended(dop);
       			
       	        	Intent intent = new Intent(PaymentConfirmationCharity.this, AdminSuspended.class);
       	        	OutGoingBundle = new Bundle();
       	        	OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
       	        	// Clearing the task means back cannot return to the payment screens.
       	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
       	        	intent.putExtras(OutGoingBundle);
       	        	startActivity(intent);
       	        	finish();
       	        	
       		} 
       		else if(jsonResponse.equals("2222")){
       	        	
       			dop = new DataBaseOperations(context);
       			// The account is marked as needing verification (flag 1), and FromNeedVerify tells
       			// WhatToDo where the user came from.
       			dop.SetAccountNeedToBeVerified(dop , 1);
       			
       			Intent intent = new Intent(PaymentConfirmationCharity.this, WhatToDo.class);
       	        OutGoingBundle = new Bundle();
       	        OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
       	        OutGoingBundle.putString("FromNeedVerify", "y");
       	        intent.putExtras(OutGoingBundle);
       	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
       	        startActivity(intent);
       	        finish();
       	        	
       		} 
       		else if(jsonResponse.equals("8888")){
       	        	
       			// If no message is found for the code, a generic text with the code is used; for
       			// example, code 51 would be shown as "(E51)".
       			String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
       	        	
       			if(EBSResponseMessage.equals("")){
       				pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+")"
       						+ " الرجاء الاتصال بخدمة العملاء 2835 ").show();
       			}else 
       			{
       				pubMethod.showMessage(context, EBSResponseMessage).show();
       			}
       	        	
       		} 
       		else if(jsonResponseStatus.equals("CHARITY_PAYMENT_SUCCESSFULLY")){
       	        	
       			// Toast with layout 
       			pubMethod.showCustomToast(context, "تم السداد بنجاح", 1).show();
       				
       			dop = new DataBaseOperations(context);
       			// The transaction is logged locally before the receipt opens, and the database is
       			// then closed.
       			dop.insertTransLog(dop, TransID, TransDate, AccountID,TransCat,
       					TransAmount, UUID ,TransDesc , PayeeName , VoucherNo);
       			dop.close();
       				
       			// Open the receipt
       			OutgoingBundle = new Bundle();
       			OutgoingBundle.putString("TransID", TransID);
       			// Passed to the receipt screen together with the transaction ID and the language
       			// code "ar".
       			OutgoingBundle.putString("FinishAll", "yes");
       			OutgoingBundle.putString("lang", "ar");
       				
       			toReceipt = new Intent(context , Receipt.class);
       			toReceipt.putExtras(OutgoingBundle);
       			startActivity(toReceipt);
       			// This screen is closed so back from the receipt does not return to a completed
       			// payment.
       			finish();
       				
       		}
       			   			
       	   }	
       	   
       }
	}
}
