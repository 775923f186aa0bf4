/*
 * Shows a confirmation screen for an invoice payment and sends that payment to the server when the
 * user presses OK. onCreate fills the labels from the launching intent's extras and reads the
 * account phone number, the account ID and the EBS public key from the local database. The OK
 * button starts PayInvoice, which encrypts the card password, posts a JSON request and parses the
 * reply. The reply is stored in shared fields (jsonResponse, jsonResponseStatus, BackErrorFlag,
 * BackErrorMsg and the Trans* values), and onPostExecute reads them to pick an error dialog, a
 * message, an account-state redirect or the receipt screen. onRestart sends the user back to the
 * splash screen when PublicMethods.AllowedDifference reports false.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

public class PaymentConfirmationInvoices extends Activity {
	
	Context context = this;
	
	TextView OrgNameValue,ServiceValue,CustNameValue,AmountValue,CardValue;
	TextView PrivateCommissionLabel;
	String MainJsonChoice = "";
	PublicMethods pubMethod;
	/**
	 * The starting value "099" is not one of the codes the server-reply branch accepts, so it
	 * never counts as a handled reply.
	 */
	String jsonResponse = "099";
	String jsonResponseStatus = "";
	String jsonEBSResponseCode = "";
	String msg = "";
	Button cmdOk,cmdBack;
	String PublicPhoneNumber = "";
	String PublicAccountID = "";
	String PublicMainCardPAN = "";
	DataBaseOperations dop;
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
	JSONArray offices = null ; 
	JSONArray AddedInfo = null;
	JSONObject OutGoingJson = new JSONObject();
	/**
	 * TryCatchErrorMsg holds the text of an exception from the request, and onPostExecute logs it
	 * when it is non-empty. BackErrorMsg is the text shown in the error dialog.
	 */
	String TryCatchErrorMsg = "",BackErrorMsg = "";
	/**
	 * BackErrorFlag stays true unless the server returns one of the handled codes. It decides
	 * whether onPostExecute shows the error dialog or goes on to the per-code branches.
	 */
	boolean BackErrorFlag = true;
	String DeviceID = "";
	
	Bundle IncomingBundle;
	Bundle OutGoingBundle;
	/**
	 * OutgoingBundle is used only for the receipt extras. OutGoingBundle carries the extras for
	 * the suspended and verification screens.
	 */
	Bundle OutgoingBundle;
	Dialog dialog;
	String EBSPublicKey = "";
	String TransID = "",TransDate = "",AccountID = "",TransCat = "",TransAmount = "",UUID = "",
			TransDesc = "",PayeeName = "",VoucherNo = "";
	String uuid = "";
	String EncryptedPass = "";
	String EncryptedIPIN = "";
	
	Cursor cr;
	Cursor crAcc,crPK;
	
	Intent toReceipt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title must be removed and fullscreen set before setContentView adds the content;
		// requesting a window feature after that is not allowed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_confirmation_invoices);
		
		// The MainCmd fragment is looked up from the inflated layout, so this lookup has to follow
		// setContentView.
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);
		
		// On API levels above 9 the thread policy is set to permit all operations on the current
		// thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// The ANDROID_ID is sent to the server as DeviceID and is also written into error log
		// rows.
		DeviceID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
		pubMethod = new PublicMethods();
		
		IncomingBundle = getIntent().getExtras();
		
		OrgNameValue = (TextView)findViewById(R.id.OrgNameValue);
		ServiceValue = (TextView)findViewById(R.id.ServiceValue);
		CustNameValue = (TextView)findViewById(R.id.CustNameValue);
		AmountValue = (TextView)findViewById(R.id.InvoiceAmountValue);
		CardValue = (TextView)findViewById(R.id.CardValue);
		PrivateCommissionLabel = (TextView)findViewById(R.id.PrivateCommissionLabel);
		
		// The launching intent must supply these extras. CommissionType in particular is
		// dereferenced with equals, so a missing value throws here.
		OrgNameValue.setText(IncomingBundle.getString("OrgName"));
		ServiceValue.setText(IncomingBundle.getString("InvoiceNo"));
		
		AmountValue.setText(IncomingBundle.getString("PaymentAmount"));
		CustNameValue.setText(IncomingBundle.getString("InvoiceDesc"));			
		CardValue.setText(IncomingBundle.getString("CardPAN"));
		
		// The commission notice is shown only when CommissionType is "1". Its text includes the
		// PrivateCommission amount from the extras.
		if(IncomingBundle.getString("CommissionType").equals("1")){
			PrivateCommissionLabel.setText("سيتم إضافة عمولة مقدارها "+IncomingBundle.getString("PrivateCommission")+" جنيه");
		}
		
		//get accounts data //
				dop = new DataBaseOperations(context);
				// Only the first account row is used. If the table is empty, the phone number and
				// account ID stay empty strings and are sent that way.
				crAcc = dop.getAccounts(dop);
				if (crAcc != null && crAcc.getCount()>0) {
					crAcc.moveToFirst();				
					PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));									
					PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
					}
				//---------------//
				
				 //get settings (EBS Public Key) data //
				dop = new DataBaseOperations(getApplicationContext());
				// The EBS public key is read from the first settings row and stays empty if none
				// exists. PayInvoice passes it to the RSA helper.
				crPK = dop.getAlenaSettings(dop);
				if (crPK != null && crPK.getCount()>0) {
					crPK.moveToFirst();
					EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
					}
				//---------------//
				
		
				
		cmdOk = (Button)findViewById(R.id.cmdOk);
		cmdOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// MainJsonChoice must be set before the task runs, because doInBackground sends it
				// in the request as the operation selector.
				MainJsonChoice = "PayInvoice";				
				new PayInvoice().execute();				
			}
		});
		
		
		cmdBack = (Button)findViewById(R.id.cmdBack);
		cmdBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();							
			}
		});
	}
	
	/**
	 * Asks the user to confirm abandoning the current operation. On yes, the clicked view is
	 * handed to the MainCmd fragment's getAction; on no, the dialog just closes.
	 */
	public void handleResponse(final View v) {
		 new AlertDialog.Builder(this).setTitle("تنبيه").setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟") 
		    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		        
		    	  MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		  		  mc.getAction(v); 
		        
		      }
		    })
		    .setNegativeButton("لا", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) { 
		    	  dialog.dismiss();
		      }
		    })
		    .setIcon(R.drawable.ic_launcher)
		    .show();
	}
	
	
	/**
	 * Returns true only when an active network exists and reports itself connected. With no active
	 * network, getActiveNetworkInfo gives null and the result is false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	
	class PayInvoice extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			// The flag and the exception text are reset on each run, so a retry after a failure
			// starts in the error state with no stale log text.
			BackErrorFlag = true;
			TryCatchErrorMsg = "";
			pDialog = new ProgressDialog(PaymentConfirmationInvoices.this, AlertDialog.THEME_HOLO_DARK);

			pDialog.setMessage("جاري الاتصال..");

			pDialog.setIndeterminate(false);

			// The progress dialog cannot be cancelled, so the user cannot act on this screen until
			// onPostExecute dismisses it.
			pDialog.setCancelable(false);

			pDialog.show();


		}

		/**

		 * sends the invoice payment request to the server

		 * */

		protected String doInBackground(String... param) {


			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			JSONObject json = null;	
			
			try {
				
				// A fresh UUID is made for each attempt. It is fed into the encryption and also
				// sent as the UUID field, tying the ciphertext to this request.
				uuid = pubMethod.getUUID();   // generate UUID
				
				// Encrypt entityPass
				EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid, IncomingBundle.getString("CardPassword"), EBSPublicKey);
				// Line breaks and surrounding whitespace are stripped from the encryption result
				// before it goes into the JSON as a single string value.
				EncryptedPass = EncryptedPass.replace("\n", "");		
				EncryptedPass = EncryptedPass.trim();
				
				// Encrypt IPIN
				EncryptedIPIN = pubMethod.EBS_RSA_Encryption(uuid, IncomingBundle.getString("CardPassword"), EBSPublicKey);
				EncryptedIPIN = EncryptedIPIN.replace("\n", "");		
				EncryptedIPIN = EncryptedIPIN.trim();
				
				
				OutGoingJson.put("DeviceID", DeviceID);
				OutGoingJson.put("UUID", uuid);
				OutGoingJson.put("MainJsonChoice", MainJsonChoice);
				OutGoingJson.put("AccountID", PublicAccountID);
				OutGoingJson.put("MerchantID", IncomingBundle.getString("MerchantID"));
				OutGoingJson.put("InvoiceNo", IncomingBundle.getString("InvoiceNo"));
				OutGoingJson.put("InvoiceAmount", IncomingBundle.getString("PaymentAmount"));
				OutGoingJson.put("serviceProviderId", IncomingBundle.getString("ServiceProviderID"));
				OutGoingJson.put("PrivateCommission", IncomingBundle.getString("PrivateCommission"));
				OutGoingJson.put("CommissionType", IncomingBundle.getString("CommissionType"));
				OutGoingJson.put("authenticationType", IncomingBundle.getString("CardAuth"));
				OutGoingJson.put("PAN", IncomingBundle.getString("CardPAN"));
				OutGoingJson.put("IPIN", EncryptedIPIN);
				OutGoingJson.put("expDate", IncomingBundle.getString("CardExpDate"));
				OutGoingJson.put("entityId", IncomingBundle.getString("entityId"));
				OutGoingJson.put("userPassword", EncryptedPass);
				OutGoingJson.put("InvoiceType", IncomingBundle.getString("InvoiceType"));
				OutGoingJson.put("InvoiceSeq", IncomingBundle.getString("InvoiceSeq"));
				
				
				// If a JSONException is thrown above, msg keeps its previous value (empty on the
				// first run) and that value is still sent.
				msg = OutGoingJson.toString();

			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
			// The whole JSON request travels as one form parameter named msg.
			params.add(new BasicNameValuePair("msg",msg));


			// The request is sent only if both the local network check and the server-reachability
			// check pass. If either fails, the same connection error text is set.
			if(isOnline()){
				if(pubMethod.CheckServerConnection()){


					try {   							   
			   			// makeHttpRequest returns null when there is no usable reply, and that
			   			// case is handled by the no-response branch below.
			   			json = jsonParser.makeHttpRequest("https://www.payserver.example/paycon/04Invoices.php", "POST",params);
			   			if (json != null) {
			   				//get final response			
		  					jsonResponse = json.getString("ErrorCode");
		  					jsonResponseStatus = json.getString("ResponseStatusAndroid");
		  					
							// These five codes count as a handled server reply and clear
							// BackErrorFlag. Any other code becomes an error text that shows the
							// code; for example, "5000" yields a message containing 5000.
							if(jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888") 
							 ||jsonResponse.equals("1111") || jsonResponse.equals("2222")){
								
								//if successful
								if(jsonResponseStatus.equals("INVOICE_PAYMENT_SUCCESSFULLY")){									
									TransID = json.getString("TransID");
									TransDate = json.getString("TransDate");
									AccountID = json.getString("TranAccountID");
									TransCat = json.getString("TransCat");
									TransAmount = json.getString("TransAmount");
				            		UUID = json.getString("UUID");
				            		TransDesc = json.getString("TransDesc");
				            		PayeeName = json.getString("PayeeName");
				            		VoucherNo = json.getString("VoucherNo");			            		
								}
								
								// For code 8888 the EBS ResponseCode is kept, and onPostExecute
								// turns it into a message.
								if (jsonResponse.equals("8888")){//EBS error
									jsonEBSResponseCode = json.getString("ResponseCode");
								} 

								BackErrorFlag = false;
								
								
							}else if(jsonResponse.equals("SOK099")){
								BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
							}
							else{
								BackErrorMsg = "حدث خطأ رقم  "+jsonResponse +" الرجاء الاتصال ب 1234";
							}

			   			}else {								    								
							BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
		   				}
			   			   							

					} catch (Exception e) {
						e.printStackTrace();
						TryCatchErrorMsg = e.toString();
						BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX14 الرجاء الاتصال ب 1234";
					}

				}else{
					BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
				}
				
			}else{
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}


			

return null;

}

		@Override
		protected void onPostExecute(String file_url) {


			// The progress dialog is dismissed before any branch, so it closes on both success and
			// failure.
			pDialog.dismiss();
			
			// An error log row is written only when an exception was caught, tagged EX14 with the
			// time, class name, phone number and device ID.
			if(!TryCatchErrorMsg.equals("")){
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "EX14",pubMethod.getCurrentDateTime() ,
						getClass().getName(), PublicPhoneNumber, DeviceID, TryCatchErrorMsg);
			}
			if(BackErrorFlag){ //error
				// This local dialog is separate from the dialog field. It is not cancelable, so
				// only its OK button closes it.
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

				// For code 9999 the server's status text itself is shown to the user.
				pubMethod.showMessage(context,jsonResponseStatus).show();				

			} else if(jsonResponse.equals("1111")){  //suspended

				dop = new DataBaseOperations(context);
				// The account is marked suspended locally before leaving. The new-task and
				// clear-task flags remove this screen and its back stack.
				dop.SetAccountSuspended(dop);
				
				final Intent intent = new Intent(PaymentConfirmationInvoices.this,AdminSuspended.class);
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);	
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);				
				intent.putExtras(OutGoingBundle);
				startActivity(intent);
				finish();

			}else if(jsonResponse.equals("2222")){//need to be verified
				
				dop = new DataBaseOperations(context);
				// The account is flagged as needing verification (value 1). WhatToDo receives
				// FromNeedVerify "y" along with the phone number.
				dop.SetAccountNeedToBeVerified(dop,1);					
			
				
				final Intent i = new Intent(PaymentConfirmationInvoices.this, WhatToDo.class);
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
				OutGoingBundle.putString("FromNeedVerify", "y");				
				i.putExtras(OutGoingBundle);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(i);
				finish();
				

			}else if(jsonResponse.equals("8888")){ //EBS error
				
				// An empty result means there is no mapped text for the code. The fallback message
				// shows the raw code with an E prefix; for example, code 51 appears as (E51).
				String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
				
				if(EBSResponseMessage.equals("")){
					pubMethod.showMessage(context,"عفواً حدث خطأ رقم " 
							+"(E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء 1234 ")
							.show();
				}else{
					pubMethod.showMessage(context,EBSResponseMessage).show();	
				}

			}else if(jsonResponseStatus.equals("INVOICE_PAYMENT_SUCCESSFULLY")){
								
				pubMethod.showCustomToast(context,"تم السداد بنجاح", Toast.LENGTH_LONG).show();

				//update invoice status on device
				dop = new DataBaseOperations(context);
				// The local invoice status is updated before the transaction is logged and the
				// receipt opens.
				dop.updateInvoiceStatus(dop, IncomingBundle.getString("InvoiceNo"), 3);
				
				
				//insert into translog
				dop = new DataBaseOperations(context);	
				dop.insertTransLog(dop, TransID, TransDate, AccountID, TransCat, TransAmount, UUID, 
						TransDesc, PayeeName, VoucherNo);
				dop.close();

				// The receipt gets the transaction ID together with FinishAll "yes" and the
				// language "ar".
				OutgoingBundle = new Bundle();
				OutgoingBundle.putString("TransID", TransID);
				OutgoingBundle.putString("FinishAll", "yes");
				OutgoingBundle.putString("lang", "ar");

				toReceipt = new Intent(context, Receipt.class);
				toReceipt.putExtras(OutgoingBundle);					
				startActivity(toReceipt);
				finish();

			}


}
	}

		
		
		@Override
		 public void onBackPressed() {
		  // getRunningTasks returns the most recent task first, so index 0 is taken to be this
		  // app's current task.
		  ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		  List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

		  // When this screen is the only activity in its task and is on top, back opens
		  // MainActivity instead of leaving the app.
		  if (taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
			
		   Intent intent = new Intent(this,MainActivity.class);
		   startActivity(intent);
		   finish();
		  } else {
		   super.onBackPressed();
		  }
		 }
		
		@Override
		  protected void onRestart() {
			// Nothing happens when AllowedDifference returns true. Otherwise the app restarts at
			// the splash screen with the task cleared, and super.onRestart still runs at the end.
			if (pubMethod.AllowedDifference(context)) {
		   
		  }else{
		  
		   final Intent intent = new Intent(context, SplashScreen.class);
		   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		   startActivity(intent);
		   finish();
		  
		  }
		  super.onRestart();
		 }
}
