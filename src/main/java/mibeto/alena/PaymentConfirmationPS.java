/*
 * Shows the details of a payment passed in through the intent extras and, when the user confirms,
 * sends that payment to the server. The Payment background task encrypts the card password, builds
 * one JSON request from the bundle and the displayed views, and posts it. It reads the server's
 * ErrorCode and status into fields. onPostExecute then reads those fields on the UI thread and
 * does one of these: shows an error dialog or message, marks the account suspended or needing
 * verification, or logs the transaction and opens the receipt. The fields written in
 * doInBackground are the only channel between the two halves of the task.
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
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmationPS extends Activity {

	/**
	 * These views are filled once in onCreate from the incoming bundle. AmountValue, CustNameValue
	 * and CardValue are read back as text when the request is built, so the values displayed are
	 * the values sent.
	 */
	TextView OrgNameValue, ServiceLabel, ServiceValue,CustNameValue,AmountValue,TitleTwo,TitleThree,CardValue,
	PrivateCommissionLabel,CustNameLabel,SubServiceLabel,SubServiceValue;
	RelativeLayout TitleThreeLayout;
	Cursor cr,crPK;
	DataBaseOperations dop;
	PublicMethods pubMethod;
	Intent toReceipt;
	Bundle IncomingBundle,OutGoingBundle,OutgoingBundle;
	Context context = this;
	Button cmdOk,cmdBack;
	Cursor crAcc;
	/**
	 * jsonResponse starts as "099", and only a server reply replaces it.
	 */
	String MainJsonChoice="",jsonResponse = "099",jsonResponseStatus="",jsonEBSResponseCode="",msg = "";
	String PublicPhoneNumber="",PublicAccountID="";
	JSONParser jsonParser = new JSONParser();
	JSONArray offices = null,AddedInfo=null;
	JSONObject OutGoingJson = new JSONObject();
	String TryCatchErrorMsg="",BackErrorMsg="";
	/**
	 * BackErrorFlag is set to true before each request and cleared only when the server returns
	 * one of the accepted ErrorCode values. E15Payment is set once in onCreate.
	 */
	boolean BackErrorFlag=true,E15Payment=false;
	private ProgressDialog pDialog;
	String DeviceID="";
	Dialog dialog;
	/**
	 * These are filled only from a reply whose ResponseStatusAndroid is PAYMENT_SUCCESSFULLY. They
	 * are then written to the local transaction log, and TransID goes on to the receipt.
	 */
	String EBSPublicKey="",TransID="",TransDate="",AccountID="",TransCat="",TransAmount="",
	UUID="",TransDesc="",PayeeName="",VoucherNo="";
	/**
	 * uuid is regenerated on every request; it is both an input to the encryption and the UUID
	 * field of the outgoing JSON.
	 */
	String uuid="",EncryptedPass="",EncryptedIPIN="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//will hide the title
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN); // hide status bar
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_confirmation_ps);

		// The MainCmd fragment comes from the layout, so it can be found only after
		// setContentView.
		MainCmd mc= (MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);

		//the line below is to pass the strict mode to the internet
		if (Build.VERSION.SDK_INT > 9) {
			// permitAll lets this thread do network and disk work without StrictMode flagging it.
			StrictMode.ThreadPolicy policy = 
			new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		//DeviceID
		DeviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		
		pubMethod = new PublicMethods();
		// The extras are expected to be present, and ApplicationID, HaveSub, CommissionType and
		// payeeId must all be set. Calling equals on a missing key would throw
		// NullPointerException.
		IncomingBundle = this.getIntent().getExtras();
		MainJsonChoice = "Payment";
		
		OrgNameValue = (TextView)findViewById(R.id.OrgNameValue);
		ServiceLabel = (TextView)findViewById(R.id.ServiceLabel);
		ServiceValue = (TextView)findViewById(R.id.ServiceValue);
		SubServiceLabel = (TextView)findViewById(R.id.SubServiceLabel);
		SubServiceValue = (TextView)findViewById(R.id.SubServiceValue);
		CustNameValue = (TextView)findViewById(R.id.CustNameValue);
		AmountValue = (TextView)findViewById(R.id.InvoiceAmountValue);
		CardValue = (TextView)findViewById(R.id.CardValue);
		PrivateCommissionLabel = (TextView)findViewById(R.id.PrivateCommissionLabel);
		CustNameLabel = (TextView)findViewById(R.id.CustNameLabel);
		TitleTwo = (TextView)findViewById(R.id.TitleTwo);
		TitleThree = (TextView)findViewById(R.id.TitleThree);
		TitleThreeLayout = (RelativeLayout)findViewById(R.id.TitleThreeLayout);
		CustNameLabel.setText(IncomingBundle.getString("CustCodeDesc")+" : ");//مثلا : رقم الهاتف*
		TitleTwo.setText(IncomingBundle.getString("OrgTypeName"));
		// For example, an ApplicationID of "0" shows OrgName in the service row, and any other
		// value shows ServiceName.
		if (IncomingBundle.getString("ApplicationID").equals("0")) 
			ServiceValue.setText(IncomingBundle.getString("OrgName")); // لما يكون خدمة عامة
		else
			ServiceValue.setText(IncomingBundle.getString("ServiceName")); // لما يكون خدمة خاصة
		
		if (IncomingBundle.getString("HaveSub").equals("1")) {
			// The sub-service row shows only when "HaveSub" is "1".
			SubServiceLabel.setVisibility(View.VISIBLE);
			SubServiceValue.setVisibility(View.VISIBLE);
		}
		
		// The key is optional, so it is null-checked first. Only the exact string "E15Payment"
		// sets the flag, which later makes a failed connection hand the outgoing JSON to
		// pubMethod.sendSms.
		if (IncomingBundle.getString("E15Payment")!=null) {
			if (IncomingBundle.getString("E15Payment").equals("E15Payment")) {
				E15Payment=true;
			}
		}
		
		SubServiceLabel.setText(IncomingBundle.getString("SubServiceLabel")+" : ");
		SubServiceValue.setText(IncomingBundle.getString("SubServiceName"));
		TitleThree.setText(IncomingBundle.getString("OrgName"));
		CustNameValue.setText(IncomingBundle.getString("ToPhone"));
		AmountValue.setText(IncomingBundle.getString("PaymentAmount"));
		CardValue.setText(IncomingBundle.getString("CardPAN"));
		// Only CommissionType "1" shows the commission note, which includes the PrivateCommission
		// value from the bundle.
		if (IncomingBundle.getString("CommissionType").equals("1")) {
			PrivateCommissionLabel.setText("سيتم إضافة عمولة مقدارها "+IncomingBundle.getString("PrivateCommission")+" جنيه");
		}
		
		// For this one payeeId the third title row, which holds OrgName, is hidden.
		if (IncomingBundle.getString("payeeId").equals("0010050001")) 
			TitleThreeLayout.setVisibility(View.GONE);
		
		dop = new DataBaseOperations(context);
		// Only the first account row is used. If the cursor is null or empty, PublicPhoneNumber
		// and PublicAccountID keep their initial values, and those values are what the request and
		// any error log receive.
		crAcc = dop.getAccounts(dop);
		if (crAcc!=null) {
			if (crAcc.getCount()>0) {
				crAcc.moveToFirst();
				PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
				PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
			}
        }
		
		dop = new DataBaseOperations(getApplicationContext());
        // EBSPublicKey is read the same way; it is the key that every encryption in doInBackground
        // uses.
        crPK = dop.getAlenaSettings(dop);
        if (crPK!=null) {
			if (crPK.getCount()>0) {
				crPK.moveToFirst();
				EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
			}
        }
        
        //========================================= 
        
        cmdOk = (Button)findViewById(R.id.cmdOk);
        cmdOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A new Payment is created on each tap because an AsyncTask instance can be
				// executed only once.
				new Payment().execute();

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
	
	//Here for the Action Buttons
	public void handleResponse(View v) {
		// Called from the layout's action buttons. The user must confirm that the current
		// operation will be cancelled, and only then is the clicked view forwarded to
		// MainCmd.getAction.
		new AlertDialog.Builder(this)
        .setTitle("تنبيه")
        .setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
    			MainCmd mc= (MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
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
     * Returns true only when there is an active network that reports itself connected; a null
     * network counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        return netInfo != null && netInfo.isConnected();
    }
    
    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The first entry in the list is taken as the task this activity runs in.
        List < ActivityManager.RunningTaskInfo > taskList = am.getRunningTasks(Integer.MAX_VALUE);

        // If this activity is alone in its task, going back would leave the app, so MainActivity
        // is started instead and this screen finishes.
        if (taskList.get(0).numActivities == 1 &&
                taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            // This Activity is the only one in the stack.
        	Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			
        } else {
            // There are other activities in the stack.
            super.onBackPressed();
        }
    }
	
	@Override
    protected void onRestart() { //to check if the phone time or month changed
		// When AllowedDifference returns false, the app restarts at SplashScreen in a fresh task.
		// CLEAR_TASK drops the whole back stack, and this screen finishes.
		if (!pubMethod.AllowedDifference(context)) {
       		Intent intent = new Intent(context, SplashScreen.class);
       	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
       	    startActivity(intent);
	 		finish();
		}
		super.onRestart();
	}
	
	//================= BackGround Processes =====================
	
	class Payment extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner cannot be cancelled, so it blocks the screen until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(PaymentConfirmationPS.this, ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            // This clears the state left by an earlier run. BackErrorMsg needs no reset, because
            // every path that leaves BackErrorFlag true assigns it.
            BackErrorFlag = true;
            TryCatchErrorMsg = "";
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			try {
				
				// IPIN and userPassword are both made from the bundle's CardPassword. Each is
				// encrypted with this uuid and EBSPublicKey, then has its newlines removed and is
				// trimmed before it goes into the JSON.
				uuid = pubMethod.getUUID();
				EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid, IncomingBundle.getString("CardPassword"),EBSPublicKey);
				EncryptedPass = EncryptedPass.replace("\n", "");
				EncryptedPass=EncryptedPass.trim();
				EncryptedIPIN = pubMethod.EBS_RSA_Encryption(uuid, IncomingBundle.getString("CardPassword"),EBSPublicKey);
				EncryptedIPIN = EncryptedIPIN.replace("\n", "");
				EncryptedIPIN=EncryptedIPIN.trim();
				
				// OutGoingJson is a field that persists across runs, so each put replaces the
				// value an earlier tap left under the same key.
				OutGoingJson.put("DeviceID", DeviceID);
		        OutGoingJson.put("UUID", uuid);
				OutGoingJson.put("MainJsonChoice", MainJsonChoice);
				OutGoingJson.put("AccountID", PublicAccountID);
				
				OutGoingJson.put("tranAmount", AmountValue.getText().toString());
				OutGoingJson.put("ToPhone", CustNameValue.getText().toString());
				OutGoingJson.put("payeeId", IncomingBundle.getString("payeeId"));
				OutGoingJson.put("PAN", CardValue.getText().toString());
				OutGoingJson.put("IPIN", EncryptedIPIN);
				OutGoingJson.put("expDate", IncomingBundle.getString("CardExpDate"));
				OutGoingJson.put("entityId", IncomingBundle.getString("entityId"));
				OutGoingJson.put("userPassword", EncryptedPass);
				OutGoingJson.put("authenticationType", IncomingBundle.getString("CardAuth"));
				OutGoingJson.put("AddedInfo", IncomingBundle.getString("AddedInfo"));
				OutGoingJson.put("SubServiceID", IncomingBundle.getString("SubServiceID"));
				OutGoingJson.put("ServiceID", IncomingBundle.getString("ServiceID"));
				if (IncomingBundle.getString("InvoiceNo")!=null) OutGoingJson.put("InvoiceNo", IncomingBundle.getString("InvoiceNo"));
	
				// The whole request is sent as a single form field named msg.
				msg = OutGoingJson.toString();
				
			 } catch (JSONException e) {
				e.printStackTrace();
			}
			
			params.add(new BasicNameValuePair("msg", msg));

			if (isOnline()) {
				// The server check runs only when a network is up. Each failure branch sets the
				// same connection message.
				if (pubMethod.CheckServerConnection()) { // to check if we can contact the server
					try {
		
						// Getting JSON from URL
						JSONObject json = jsonParser.makeHttpRequest(
								"https://payments.example/api/02PublicPayments.php", "POST", params);
		
						if (json != null) {

							// getString throws JSONException when a key is missing. The catch
							// below turns that into the general EX15 message and an error log
							// entry.
							jsonResponse = json.getString("ErrorCode");
							jsonResponseStatus = json.getString("ResponseStatusAndroid");
							
							// These five codes count as a handled reply: each clears BackErrorFlag
							// and is routed in onPostExecute. Any other code becomes an error
							// dialog that includes the code, except SOK099, which gets its own
							// weak-connection message.
							if (jsonResponse.equals("0000") || jsonResponse.equals("9999")
									 || jsonResponse.equals("8888") || jsonResponse.equals("1111")
									 || jsonResponse.equals("2222")) {
								
								// The transaction details are parsed only on this status, so a
								// handled code with any other status leaves them unchanged.
								if (jsonResponseStatus.equals("PAYMENT_SUCCESSFULLY")) {
									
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
								
								// Only 8888 carries an EBS ResponseCode, which onPostExecute turns
								// into a message.
								if (jsonResponse.equals("8888")) jsonEBSResponseCode = json.getString("ResponseCode");

								BackErrorFlag = false;

							} else {								
								if (jsonResponse.equals("SOK099"))	
									BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
								else
									BackErrorMsg = "حدث خطأ رقم  "+jsonResponse+" الرجاء الاتصال ب 2835";									
							}
		
						} else {							
							BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
						}
		
					} catch (Exception e) {
						e.printStackTrace();
						// A non-empty TryCatchErrorMsg makes onPostExecute write an error log row
						// tagged EX15.
						TryCatchErrorMsg = e.toString();
						BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX15 الرجاء الاتصال ب 2835";
					}

				} else {
					BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
					
					// The outgoing JSON goes to sendSms only when the server is unreachable and
					// the payment came in flagged as E15Payment.
					if (E15Payment) { //if failure payment from E15 to Alena
						pubMethod.sendSms(context,OutGoingJson);
					}
				}
			} else {
				//No Internet Message here
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
				
				if (E15Payment) { //if failure payment from E15 to Alena
					pubMethod.sendSms(context,OutGoingJson);
				}
			}

		// The result is unused; every outcome travels through the fields.
		return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			// Runs on the UI thread after doInBackground, so the views and activity can be used
			// here.
			pDialog.dismiss();
			
			if (!TryCatchErrorMsg.equals(""))  {
    			//Insert Error Log
    			dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop,"EX15",pubMethod.getCurrentDateTime(),getClass().getName(),PublicPhoneNumber,DeviceID,TryCatchErrorMsg);
			}

			// The error dialog cannot be cancelled; only its OK button closes it.
			if (BackErrorFlag) {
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
				if (jsonResponse.equals("9999")) {
					pubMethod.showMessage(context,jsonResponseStatus).show();
				} else if (jsonResponse.equals("1111")) {
					//Save the account as not active in the Local DB
					dop = new DataBaseOperations(context);
					dop.SetAccountSuspended(dop);
					
					// NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to
					// payment screens from the suspension screen.
					Intent intent = new Intent(PaymentConfirmationPS.this, AdminSuspended.class);
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtras(OutGoingBundle);
					startActivity(intent);
					finish();
				} else if (jsonResponse.equals("2222")) {
					//Mark the account as needing verification in the Local DB
					dop = new DataBaseOperations(context);
					dop.SetAccountNeedToBeVerified(dop,1);

					Intent intent = new Intent(PaymentConfirmationPS.this, WhatToDo.class);
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
					OutGoingBundle.putString("FromNeedVerify", "y");
					intent.putExtras(OutGoingBundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else if (jsonResponse.equals("8888")) {
					// An empty mapping falls back to a generic message with the raw code prefixed
					// by E; for example, ResponseCode 51 is shown as "(E51)".
					String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
					if (EBSResponseMessage.equals("")) {
						pubMethod.showMessage(context,"عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء 2835 ").show();
					} else {
						pubMethod.showMessage(context,EBSResponseMessage).show();
					}
				} else {
					if (jsonResponseStatus.equals("PAYMENT_SUCCESSFULLY")) {
						pubMethod.showCustomToast(context,"تم السداد بنجاح", Toast.LENGTH_LONG).show();
						
						//Insert the transactions to DB
						dop = new DataBaseOperations(context);
		    	        // The transaction is stored locally before the receipt opens, and the
		    	        // database helper is closed afterwards.
		    	        dop.insertTransLog(dop,TransID,TransDate,AccountID,TransCat,TransAmount,UUID,TransDesc,PayeeName,VoucherNo);
		    	        dop.close();

		    	        OutgoingBundle = new Bundle();		    	 
		    	        OutgoingBundle.putString("TransID",TransID);
		    	        OutgoingBundle.putString("FinishAll","yes");
		    	        // These four payeeIds get an English receipt; every other payee gets
		    	        // Arabic.
		    	        if (IncomingBundle.getString("payeeId").equals("0010010002")|| IncomingBundle.getString("payeeId").equals("0010010004")
		    	        		|| IncomingBundle.getString("payeeId").equals("0010010006")|| IncomingBundle.getString("payeeId").equals("0010020001"))
		    	        	OutgoingBundle.putString("lang","en");
		    	        else
		    	        	OutgoingBundle.putString("lang","ar");
		    	        
		    	        toReceipt = new Intent(context, Receipt.class);
		    	        toReceipt.putExtras(OutgoingBundle);
		    	        startActivity(toReceipt);
		    	        
						// The screen finishes so that going back from the receipt cannot reach
						// this confirmation and submit the payment again.
						finish();
					}
				}
		}
	}
    
}
