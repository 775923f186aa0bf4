/*
 * Shows a payment that another screen has already prepared, then submits it to the payment server
 * when the user confirms. The payment and card details arrive as intent extras. onCreate copies
 * them to the labels and loads the stored account and public key from the local database.
 * Confirming starts OrgPayment, whose background stage encrypts the card password, builds one JSON
 * request and posts it. The background stage records the reply in fields of the activity, which
 * onPostExecute reads to choose one of several outcomes: an error dialog, a server message, the
 * suspension or verification screen, an EBS message, or a saved transaction followed by the
 * receipt.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extras bundle is read by key in both onCreate and the task, so the activity assumes every
 * key it reads was supplied by the caller.
 */
public class PaymentConfirmation extends Activity {
	Context context=this;

	Button cmdBack;
	Button cmdOk;
	Cursor cr;
	Cursor crAcc;
	Cursor crPK; 
	DataBaseOperations dop;
	Bundle IncomingBundle;
	Bundle OutGoingBundle;
	Intent toReceipt;
	Bundle OutgoingBundle;
        
        
        
	String MainJsonChoice = ""; 
	/**
	 * Starts at a value that is not one of the five codes the task accepts, so before any reply it
	 * matches none of the post-execute branches.
	 */
	String jsonResponse = "099";
	String jsonResponseStatus ="";
	String jsonEBSResponseCode = "";

	String msg = "";
	String PublicPhoneNumber = "";
	String PublicAccountID = "";
	String PublicMainCardPAN = "";

	TextView OrgNameValue;
        TextView ServiceValue;
        TextView CustNameValue;
        TextView AmountValue;
        TextView CardValue;
        TextView PrivateCommissionLabel;
   
    
	PublicMethods pubMethod;

	private ProgressDialog pDialog;

	JSONParser jsonParser = new JSONParser();
	JSONArray offices = null;
	JSONArray AddedInfo = null;
	JSONObject OutGoingJson = new JSONObject();

	String TryCatchErrorMsg = "";
	String BackErrorMsg = "";
	/**
	 * Set to true at the start of every run and cleared only when the server answers with an
	 * accepted code; while it is true, onPostExecute shows BackErrorMsg instead of acting on the
	 * reply.
	 */
	boolean BackErrorFlag = true;
	String DeviceID = "";

	String EBSPublicKey = "";
	String TransID ="";
	String TransDate = "";
	String AccountID = "";
	String TransCat ="";
	String TransAmount ="";
	String UUID ="";
	String TransDesc ="";
	String PayeeName ="";
	String VoucherNo ="";
	String AbstractCustomerNo ="";
	String uuid = "";
	String EncryptedPass = "";

	Dialog dialog;

	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flags come before setContentView, because Android
		// rejects a window feature requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_confirmation);

		// The cast assumes the layout hosts a MainCmd fragment at this id; only its logout icon is
		// changed here.
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);
		
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// This Android ID is sent as DeviceID in every request and is written into error-log rows.
		DeviceID = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		pubMethod = new PublicMethods();

		IncomingBundle = getIntent().getExtras();
		
		OrgNameValue = (TextView)findViewById(R.id.OrgNameValue); 
		ServiceValue = (TextView)findViewById(R.id.ServiceValue); 
		CustNameValue = (TextView)findViewById(R.id.CustNameValue); 
	        AmountValue = (TextView)findViewById(R.id.InvoiceAmountValue); 
		CardValue = (TextView)findViewById(R.id.CardValue); 
		PrivateCommissionLabel = (TextView)findViewById(R.id.PrivateCommissionLabel); 
		
		OrgNameValue.setText(IncomingBundle.getString("OrgName"));
		ServiceValue.setText(IncomingBundle.getString("ServiceName"));
		CustNameValue.setText(IncomingBundle.getString("CustomerName"));
		AmountValue.setText(IncomingBundle.getString("PaymentAmount"));

		CardValue.setText(IncomingBundle.getString("CardPAN"));
		
		// A CommissionType of "1" is the only value that fills the commission notice, with the
		// PrivateCommission extra placed inside the sentence; any other value leaves the label as
		// the layout sets it.
		if(IncomingBundle.getString("CommissionType").equals("1")){
	                 PrivateCommissionLabel.setText("سيتم إضافة عمولة مقدارها " + IncomingBundle.getString("PrivateCommission") + " جنيه");	
		}

		//the default account
		dop = new DataBaseOperations(context);
		// Only the first account row is used; if the cursor is null or empty, the phone number and
		// account ID stay empty strings and are sent that way.
		crAcc = dop.getAccounts(dop);
		if(crAcc != null && crAcc.getCount()>0){
			crAcc.moveToFirst();
			PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
			PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
		}

		//the default alena public key
		dop = new DataBaseOperations(getApplicationContext());
		// The key loaded here is later used to encrypt the card password; with no settings row,
		// EBSPublicKey stays empty and is passed on unchanged.
		crPK = dop.getAlenaSettings(dop);
		if(crPK != null && crPK.getCount()>0){
			crPK.moveToFirst();
			EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
		}
		
		cmdOk = (Button) findViewById(R.id.cmdOk);
		// Each click starts a new OrgPayment; its results land in shared activity fields, so those
		// fields describe the latest run that finished.
		cmdOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainJsonChoice = "SetPayment";
				new OrgPayment().execute();

			}
		});

		cmdBack = (Button) findViewById(R.id.cmdBack);
		cmdBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                                
                                finish();
				
			}
		});
	}

	public void handleResponse(final View v) {
		new AlertDialog.Builder(this)
				.setTitle("تنبيه")
				.setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
				.setPositiveButton(
						"نعم",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								MainCmd mc = (MainCmd) getFragmentManager()
										.findFragmentById(R.id.MainCmdFragment);
								mc.getAction(v);
							}
						})
				.setNegativeButton("لا",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setIcon(R.drawable.ic_launcher).show();
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; with no active
	 * network it returns false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * When this is the only activity in the top task and is also its top activity, back opens
	 * MainActivity before finishing; otherwise the default back handling applies.
	 */
	public void onBackPressed() {
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
		if (taskList.get(0).numActivities == 1
				&& taskList.get(0).topActivity.getClassName().equals(
						this.getClass().getName())) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onRestart() {
		// If AllowedDifference returns false, the whole task is cleared and SplashScreen starts as
		// a new task while this screen finishes.
		if (!pubMethod.AllowedDifference(context)) {
			Intent intent = new Intent(context, SplashScreen.class);
			intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TASK
					| intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			this.finish();
		}
		super.onRestart();
	}
	/**
	 * The stages run in order: onPreExecute shows a progress dialog on the UI thread that cannot
	 * be cancelled, doInBackground builds and posts the request off the UI thread, and
	 * onPostExecute dismisses the dialog and acts on the fields set by the background stage. The
	 * parameters are unused, and doInBackground always returns null.
	 */
	class OrgPayment extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(PaymentConfirmation.this,
					ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("جاري الاتصال..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			// Both fields outlive a single run, so they are reset here; otherwise a second attempt
			// would inherit the error state of the first.
			BackErrorFlag = true;
			TryCatchErrorMsg = "";
		}

		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				//generate unique ID then encrypt the password
				uuid = pubMethod.getUUID();
				EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid, IncomingBundle.getString("CardPassword"), EBSPublicKey);
				EncryptedPass = EncryptedPass.replace("\n","");
				EncryptedPass = EncryptedPass.trim();
                                // The CleanText result, not the raw extra, is what is sent as
                                // CustomerNo.
                                AbstractCustomerNo=  pubMethod.CleanText(IncomingBundle.getString("CustomerNo"));
								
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
				OutGoingJson.put("CustomerNo", AbstractCustomerNo);
				OutGoingJson.put("CustomerName", IncomingBundle.getString("CustomerName"));
				OutGoingJson.put("PaymentAmount", IncomingBundle.getString("PaymentAmount"));
				OutGoingJson.put("authenticationType", IncomingBundle.getString("CardAuth"));
				OutGoingJson.put("PAN", IncomingBundle.getString("CardPAN"));
				// The same encrypted value is sent under both IPIN and userPassword.
				OutGoingJson.put("IPIN", EncryptedPass);
				OutGoingJson.put("expDate",IncomingBundle.getString("CardExpDate"));
				OutGoingJson.put("entityId",IncomingBundle.getString("entityId"));
				OutGoingJson.put("userPassword", EncryptedPass);
				OutGoingJson.put("AddedInfo", IncomingBundle.getString("AddedInfo"));

				// If any put throws, msg keeps its previous value, which is empty on the first
				// run, and that value is still posted.
				msg = OutGoingJson.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			params.add(new BasicNameValuePair("msg", msg));

			// The request is sent only when a network is connected and CheckServerConnection
			// passes; otherwise the connection message is set and BackErrorFlag stays true.
			if (isOnline() && pubMethod.CheckServerConnection()) {
				try {
					JSONObject json = jsonParser
							.makeHttpRequest(
									"https://www.payments-server.example/alenacon/03OrgsPayments.php",
											"POST", params);

					// check json success tag
					if (json != null) {
						// Both keys must be present; a missing key throws a JSONException, which
						// the outer catch turns into the EX11 message and a logged exception text.
						jsonResponse = json.getString("ErrorCode");
						jsonResponseStatus = json.getString("ResponseStatusAndroid");

						// The server's answer is acted on only for 0000, 9999, 8888, 1111 or 2222;
						// any other code becomes an error message, with SOK099 getting its own
						// text and every other code quoted inside the generic text.
						if (!jsonResponse.equals("0000")
								&& !jsonResponse.equals("9999")
								&& !jsonResponse.equals("8888")
								&& !jsonResponse.equals("1111")
								&& !jsonResponse.equals("2222")){

							if (jsonResponse.equals("SOK099")) {
								BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
							}
							else {
								BackErrorMsg = "حدث خطأ رقم  "
										+ jsonResponse
										+ " الرجاء الاتصال ب 2835";

							}
						} else {
							
							if (json != null)
							{
								// Transaction fields are read only for the
								// ORG_PAYMENT_SUCCESSFULLY status; if any field is missing, the
								// exception moves the run to the catch and BackErrorFlag stays
								// true.
								if(jsonResponseStatus.equals("ORG_PAYMENT_SUCCESSFULLY")){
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
								
							}
							// For 8888 the separate ResponseCode is kept, so that onPostExecute
							// can look up its message.
							if (jsonResponse.equals("8888"))
								jsonEBSResponseCode = json
										.getString("ResponseCode");

							BackErrorFlag = false;
						}
					} else {
						// This branch is reached when the parser returned null instead of an
						// object.
						BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The exception text is kept so onPostExecute writes an error-log row;
					// BackErrorMsg is the text the user sees.
					TryCatchErrorMsg = e.toString();
					BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX11 الرجاء الاتصال ب 2835";
				}
			} else {
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();

			// A non-empty TryCatchErrorMsg means the request threw; the row is logged under EX11
			// with the time, the phone number, the device ID and the class name, and because this
			// refers to the task, that name is the inner OrgPayment class.
			if (!TryCatchErrorMsg.equals("")) {
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "EX11", pubMethod.getCurrentDateTime(),
						this.getClass().getName(), PublicPhoneNumber, DeviceID,
						TryCatchErrorMsg);
			}

			// The error dialog's only button dismisses it, so the user stays on this screen and
			// can confirm again.
			if (BackErrorFlag) {
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog);
				dialog.setCancelable(false);

				TextView text = (TextView) dialog.findViewById(R.id.text);
				ImageView image = (ImageView) dialog.findViewById(R.id.image);
				text.setText(BackErrorMsg);
				image.setImageResource(R.drawable.ic_launcher);

				Button dialogButton = (Button) dialog
						.findViewById(R.id.dialogButtonOK);
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			} else if (jsonResponse.equals("9999")) {
				
						// For 9999 the status text returned by the server is shown as the message.
						pubMethod.showMessage(context, jsonResponseStatus).show();
				
			} else if (jsonResponse.equals("1111")) {
				// For 1111 the account is marked suspended locally, then AdminSuspended opens with
				// the phone number in a new task that clears the back stack.
				dop = new DataBaseOperations(context);
				dop.SetAccountSuspended(dop);
					Intent intent = new Intent(PaymentConfirmation.this, AdminSuspended.class);
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
					intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TASK
							| intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(OutGoingBundle);
					startActivity(intent);
					finish();

			} else if (jsonResponse.equals("2222")) {
				// For 2222 the account is flagged with value 1, then WhatToDo opens with the phone
				// number and FromNeedVerify set to "y", again clearing the task.
				dop = new DataBaseOperations(context);
				
				dop.SetAccountNeedToBeVerified(dop, 1);

					Intent intent = new Intent(PaymentConfirmation.this, WhatToDo.class);
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
					OutGoingBundle.putString("FromNeedVerify", "y");
					intent.putExtras(OutGoingBundle);
					intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TASK
							| intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
			} 

			else if (jsonResponse.equals("8888")) {

				// An empty result means no text is known for the code, so a generic message
				// quoting it as E followed by the code is shown instead.
				String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);

				if (EBSResponseMessage.equals(""))
					pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E"+ jsonEBSResponseCode +") الرجاء الاتصال بخدمة العملاء 2835 ").show();
				else
					pubMethod.showMessage(context, EBSResponseMessage).show();


			}
			
			else if (jsonResponseStatus.equals("ORG_PAYMENT_SUCCESSFULLY")) {
			
			// Only code 0000 can get here, since every other accepted code was handled above, and
			// it also needs the success status; a 0000 with any other status matches no branch.
			pubMethod.showCustomToast(context,"تم السداد بنجاح", 1).show();
			
                        //save transLog
                        dop = new DataBaseOperations(context);
                        // The transaction is saved to the local log before the receipt opens, and
                        // the database helper is closed afterwards.
                        dop.insertTransLog(dop, 
                        TransID,
                        TransDate,
                        AccountID,
                        TransCat,
                        TransAmount,
                        UUID,
                        TransDesc,
                        PayeeName,
                        VoucherNo);

                        dop.close();
                        
                        // Receipt receives only the transaction ID, FinishAll set to "yes" and
                        // lang set to "ar"; finish then removes this screen after Receipt starts.
                        OutgoingBundle = new Bundle();
                        OutgoingBundle.putString("TransID",TransID);
                        OutgoingBundle.putString("FinishAll","yes");
                        OutgoingBundle.putString("lang","ar");
                        //and go to the receipt activity.
                        toReceipt = new Intent(context, Receipt.class);
                        toReceipt.putExtras(OutgoingBundle);
                        startActivity(toReceipt);
                        finish();
  
			}
			
		
		}


	}
}
