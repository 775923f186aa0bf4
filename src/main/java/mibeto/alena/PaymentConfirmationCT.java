/*
 * Shows a confirmation screen for a card transfer built from the extras passed in, and sends the
 * transfer to the server when OK is pressed. onCreate fills the text views from the incoming
 * Bundle and reads the stored public key from local settings. The OK button starts CardTransfer,
 * which encrypts the card password with that key, posts a JSON message and leaves the reply in
 * activity fields. onPostExecute reads those fields to choose one outcome: an error dialog, a
 * message, a suspended or verify screen, or logging the transaction and opening the receipt. The
 * activity and its task share these fields, so the task relies on onCreate having set
 * IncomingBundle, EBSPublicKey and the views first.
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
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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

public class PaymentConfirmationCT extends Activity
{
	/**
	 * Filled in onCreate and read back by doInBackground, which takes the sender PAN, amount and
	 * receiver from these views rather than from the bundle.
	 */
	TextView ServiceNameValue,RecieverNoLabel,RecieverNoValue,AmountValue,SenderNoValue;
	Button cmdOk,cmdBack;
	private ProgressDialog pDialog;
	/**
	 * Kept so the inner task can build dialogs, database helpers and intents against this
	 * activity.
	 */
	Context context=this;
	Bundle IncomingBundle,OutGoingBundle,OutgoingBundle;
	Cursor cr,crAcc,crPK;
	DataBaseOperations dop;
	PublicMethods pubMethod;
	Dialog dialog;
	Intent toReceipt;
	// JSON parser class
	JSONParser jsonParser = new JSONParser();
	JSONArray offices = null;
	JSONArray AddedInfo = null;
	
	/**
	 * Created once per activity, so each run puts the same keys again and overwrites the values
	 * from any earlier attempt.
	 */
	JSONObject OutGoingJson=new JSONObject();
	/**
	 * Non-empty only when the request threw; onPostExecute then writes an error log row.
	 */
	String TryCatchErrorMsg="";
	String BackErrorMsg="";
	/**
	 * True means onPostExecute shows BackErrorMsg in a dialog; each run resets it to true and
	 * clears it only for an accepted error code.
	 */
	boolean BackErrorFlag=true;
	String DeviceID="";
	String MainJsonChoice="CardTransfer";
	/**
	 * The starting value matches none of the codes onPostExecute tests.
	 */
	String jsonResponse="099";
	String jsonResponseStatus="";
	String jsonEBSResponseCode="";
	String msg="";
	String PublicPhoneNumber="";
	String PublicAccountID="";
	String StrVoucherNumber="";
	String StrVoucherCode="";
	String EBSPublicKey="";
	/**
	 * This group is filled from the reply only on a successful status and is then passed to
	 * insertTransLog.
	 */
	String TransID="";
	String TransDate="";
	String AccountID="";
	String TransCat="";
	String TransAmount="";
	String UUID="";
	String TransDesc="";
	String PayeeName="";
	String VoucherNo="";
	String PasswordLabel="\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
	String PublicMainCardPAN="";
	String uuid="";
	String EncryptedPass="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView adds content, so these calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_confirmation_ct);
		// The command fragment comes from this layout; only its logout icon is changed here.
		MainCmd mc = (MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.logout.setImageResource(R.drawable.logout_r);
		//To disable Thread Error
		if (android.os.Build.VERSION.SDK_INT > 9)
		{
      		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      		StrictMode.setThreadPolicy(policy);
		}
		//Get The Android Settings Provider (Device ID)
		DeviceID = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		
	    // The launching intent must carry extras; every later lookup of card, amount and phone
	    // values reads this bundle.
	    IncomingBundle=getIntent().getExtras();   
	    PublicPhoneNumber=IncomingBundle.getString("PublicPhoneNumber");
	    pubMethod=new PublicMethods();   
	    
	    ServiceNameValue=(TextView)findViewById(R.id.ServiceNameValue);
	    RecieverNoLabel=(TextView)findViewById(R.id.RecieverNoLabel);
	    RecieverNoValue=(TextView)findViewById(R.id.RecieverNoValue);
		AmountValue=(TextView)findViewById(R.id.InvoiceAmountValue);
		SenderNoValue=(TextView)findViewById(R.id.SenderNoValue);
		
		// For the fixed service name of transfers to people without cards, the receiver rows are
		// hidden, but doInBackground still sends the hidden view's text as toCard.
		if(IncomingBundle.getString("ServiceNameValue").equals("تحويل الأموال لغير أصحاب البطاقات"))
		{
			RecieverNoLabel.setVisibility(View.GONE);
			RecieverNoValue.setVisibility(View.GONE);
		}
		
		ServiceNameValue.setText(IncomingBundle.getString("ServiceNameValue"));
		RecieverNoValue.setText(IncomingBundle.getString("RecieverNoValue"));
		AmountValue.setText(IncomingBundle.getString("InvoiceAmountValue"));
		SenderNoValue.setText(IncomingBundle.getString("SenderNoValue"));
		
		dop=new DataBaseOperations(getApplicationContext());
		crPK=dop.getAlenaSettings(dop);
		
		// With no settings row, EBSPublicKey keeps its initial empty value and is passed to the
		// encryption call as it is.
		if(crPK!=null && crPK.getCount()>0)
		{
			crPK.moveToFirst();
			EBSPublicKey=crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
		}
		
		cmdOk=(Button)findViewById(R.id.cmdOk);
		cmdOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A fresh task is created per click because an AsyncTask instance can run only
				// once.
				new CardTransfer().execute();
			}
		});
		
		cmdBack=(Button)findViewById(R.id.cmdBack);
		cmdBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			   // Leaves without sending anything.
			   finish();			
			}
		});
	}
	
	/**
	 * Asks for confirmation first; only on yes is the same view handed to the command fragment's
	 * getAction, otherwise the dialog just closes.
	 */
	public void handleResponse(final View v)
    {
		new AlertDialog.Builder(this)
        .setTitle("تنبيه")
        .setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
        .setPositiveButton("نعم", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	MainCmd mc = (MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
            	mc.getAction(v);
            }
        })
        .setNegativeButton("لا", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
               dialog.dismiss();
            }
        })
        .setIcon(R.drawable.ic_launcher)
        .show();
   }
	
	@Override
    public void onBackPressed() 
    {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);

		// When this screen is the only activity in the current task, back opens MainActivity
		// instead of leaving the app.
		if (taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) 
		{
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			super.onBackPressed();
		}
    }
	
	public boolean isOnline()
	{
		//Check if connected to internet, output accordingly
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no active network, so the null check
	    // comes before isConnected.
	    if (netInfo != null && netInfo.isConnected()) 
	    {
	        return true;
	    }
	    return false;
	}
	
	@Override
	protected void onRestart()
	{
		//Go back to the splash screen when the allowed time difference is exceeded
		if(!pubMethod.AllowedDifference(context))
		{
			Intent intent=new Intent(context,SplashScreen.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(intent);
    		finish();
		}
		super.onRestart();
	}
	
	//Async Task To Send The Card Transfer Request To The Server
	class CardTransfer extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Held in a field so onPostExecute can dismiss it; not cancelable, so it stays up for
			// the whole request.
			pDialog = new ProgressDialog(PaymentConfirmationCT.this, ProgressDialog.THEME_HOLO_DARK);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
		}

		@Override
		protected String doInBackground(String... param)
		{
			// Reset on every run so an earlier failure cannot leak into this result.
			BackErrorFlag=true;
			TryCatchErrorMsg="";
			 //Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            try
            {
            	//Encrypt The Card Password
				uuid=pubMethod.getUUID();
            	EncryptedPass=pubMethod.EBS_RSA_Encryption(uuid, IncomingBundle.getString("CardPassword"), EBSPublicKey);
            	// Line breaks and surrounding spaces are removed so the encrypted text is a single
            	// line inside the JSON string.
            	EncryptedPass=EncryptedPass.replace("\n", "");
            	EncryptedPass=EncryptedPass.trim();
            	
            	OutGoingJson.put("DeviceID", DeviceID);
				OutGoingJson.put("UUID", uuid);
				OutGoingJson.put("MainJsonChoice", IncomingBundle.getString("MainJsonChoice"));
				OutGoingJson.put("authenticationType", IncomingBundle.getString("CardAuthTV"));
				OutGoingJson.put("AccountID", IncomingBundle.getString("PublicAccountID"));
				OutGoingJson.put("entityId", IncomingBundle.getString("PublicPhoneNumber"));
				OutGoingJson.put("PAN", SenderNoValue.getText().toString());
				OutGoingJson.put("expDate", IncomingBundle.getString("ExpDateValue"));
				// The same encrypted password is sent under both keys.
				OutGoingJson.put("userPassword",EncryptedPass);
				OutGoingJson.put("IPIN",EncryptedPass);
				// The amount is sent as a number parsed from the displayed text, e.g. "150.5"
				// becomes 150.5.
				OutGoingJson.put("PaymentAmount",Float.parseFloat(AmountValue.getText().toString()));
				OutGoingJson.put("toCard",RecieverNoValue.getText().toString());
				OutGoingJson.put("voucherNumber",IncomingBundle.getString("PublicPhoneNumber"));
				
				msg=OutGoingJson.toString();
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
            
			// The whole JSON travels as the single form field "msg".
			params.add(new BasicNameValuePair("msg", msg));
    		// Both checks must pass; otherwise only the network error message is set and the flag
    		// stays true.
    		if(isOnline() && pubMethod.CheckServerConnection())
    		{
    			try 
                {
    				// Getting JSON from URL
    	        	JSONObject json = jsonParser.makeHttpRequest("https://www.transfer-service.example/api/05CardTransfer.php", "POST", params);
    	        	//Get all Key Values from the JSON
                 	if (json != null)
                 	{ 
                 		jsonResponse=json.getString("ErrorCode");
                 		jsonResponseStatus=json.getString("ResponseStatusAndroid");
                 		
                 		// These five codes clear the error flag, and onPostExecute routes each
                 		// one; any other code keeps the flag true.
                 		if(jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888") || jsonResponse.equals("1111") || jsonResponse.equals("2222") )
                 		{
                 			// A missing key in these reads throws JSONException into the catch
                 			// below, so the flag stays true and the EX13 message is shown.
                 			if(jsonResponseStatus.equals("VOUCHER_GENERATED_SUCCESSFULLY") || jsonResponseStatus.equals("CARD_TRANSFER_SUCCESSFUL"))
                 			{
                 				TransID=json.getString("TransID");
                 		    	TransDate=json.getString("TransDate");
                 		    	AccountID=json.getString("TranAccountID");
                 		    	TransCat=json.getString("TransCat");
                 		    	TransAmount=json.getString("TransAmount");
                 		    	UUID=json.getString("UUID");
                 		    	TransDesc=json.getString("TransDesc");
                 		    	PayeeName=json.getString("PayeeName");
                 		    	VoucherNo=json.getString("VoucherNo");
                 			}
                 			
                 			if(jsonResponseStatus.equals("VOUCHER_GENERATED_SUCCESSFULLY"))
                 			{
                 				StrVoucherNumber=json.getString("VoucherNumber");
                 		    	StrVoucherCode=json.getString("VoucherCode");
                 			}
                 			
                 			// Only this code carries the extra ResponseCode that onPostExecute
                 			// turns into a message.
                 			if(jsonResponse.equals("8888"))
                 			{
                 				jsonEBSResponseCode=json.getString("ResponseCode");
                 			}
                 			
                 			BackErrorFlag=false;
                 		}
                 		else if(jsonResponse.equals("SOK099"))
                 		{
                 			BackErrorMsg="عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                 		}
                 		else
                 		{
                 			// The server code is put into the text, e.g. "1234" yields a message
                 			// naming error 1234.
                 			BackErrorMsg="حدث خطأ رقم  "+jsonResponse+" الرجاء الاتصال ب 5555";
                 		}
                 	}
                 	else
                 	{
                 		BackErrorMsg="عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
                 	}
    	        }
    	        catch(Exception e)
    	        {	
    	        	e.printStackTrace();
    	        	TryCatchErrorMsg=e.toString();
    	        	BackErrorMsg="عفواً.. حدث خطأ عام رقم EX13 الرجاء الاتصال ب 5555";
    	        }
    		}
    		else
           	{
           		BackErrorMsg="خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
           	}	
			// The result is unused; everything reaches onPostExecute through the activity fields.
			return null;
		}

		@Override
		protected void onPostExecute(String file_url)
		{
			pDialog.dismiss();
			
			if(!TryCatchErrorMsg.equals(""))
			{
				//try to insert the error log details to the local Error Log Table
				dop=new DataBaseOperations(context);
				// this is the task, so the logged class name is
				// mibeto.alena.PaymentConfirmationCT$CardTransfer, not the activity.
				dop.insertErrorLog(dop,"EX13",pubMethod.getCurrentDateTime(),this.getClass().getName(),PublicPhoneNumber,DeviceID,TryCatchErrorMsg);
			}
			
			// Checks run in a fixed order: the flag first, then the codes, then the statuses. A
			// 9999 reply with status CARD_TRANSFER_SUCCESSFUL takes the 9999 branch, and a 0000
			// reply with any other status matches no branch and leaves the screen as it is.
			if (BackErrorFlag)
			{
				final Dialog dialog=new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog);
				dialog.setCancelable(false);
				TextView text=(TextView) dialog.findViewById(R.id.text);
				ImageView image=(ImageView)dialog.findViewById(R.id.image);
				text.setText(BackErrorMsg);
				image.setImageResource(R.drawable.ic_launcher);
					 
				Button dialogButton=(Button) dialog.findViewById(R.id.dialogButtonOK);
				//if button is clicked, close the custom dialog
				dialogButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.show(); 
			}
			else if (jsonResponse.equals("9999"))
			{
				// For 9999 the status text itself is shown as the message.
				pubMethod.showMessage(context,jsonResponseStatus).show();	
			}
			else if (jsonResponse.equals("1111"))
			{
				//Suspended Account
				dop=new DataBaseOperations(context);
				// The suspended state is stored locally before the suspended screen replaces the
				// task.
				dop.SetAccountSuspended(dop);
			       
				Intent intent=new Intent(PaymentConfirmationCT.this,AdminSuspended.class);
				OutGoingBundle=new Bundle();
				OutGoingBundle.putString("CustomerPhone", IncomingBundle.getString("PublicPhoneNumber"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtras(OutGoingBundle);
				startActivity(intent);
				finish();
			}
			else if (jsonResponse.equals("2222"))
			{
				//Account Need To Be Verified
				dop=new DataBaseOperations(context);
				// Stores the needs-verification flag as 1, then opens WhatToDo with FromNeedVerify
				// set to "y" so that screen knows why it was opened.
				dop.SetAccountNeedToBeVerified(dop,1);
			       
				Intent intent=new Intent(PaymentConfirmationCT.this,WhatToDo.class);
				OutGoingBundle=new Bundle();
				OutGoingBundle.putString("CustomerPhone", IncomingBundle.getString("PublicPhoneNumber"));
				OutGoingBundle.putString("FromNeedVerify", "y");
				intent.putExtras(OutGoingBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
			else if (jsonResponse.equals("8888"))
			{
				//Get Message according to EBS response code
				String EBSResponseMessage=pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
				if(EBSResponseMessage.equals(""))
				{
					pubMethod.showMessage(context,"عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء 5555 ").show();
				}
				else
				{
					pubMethod.showMessage(context,EBSResponseMessage).show();		
				}
			}
			else if (jsonResponseStatus.equals("CARD_TRANSFER_SUCCESSFUL"))
			{
				// Logs the transaction locally, then opens the receipt for TransID and closes this
				// screen.
				pubMethod.showCustomToast(context,"تم التحويل بنجاح",1).show();
				//try to insert
				dop=new DataBaseOperations(context);
				dop.insertTransLog(dop,TransID, TransDate, AccountID, TransCat, TransAmount, UUID, TransDesc, PayeeName, VoucherNo);
				OutgoingBundle=new Bundle();
				OutgoingBundle.putString("TransID", TransID);
				OutgoingBundle.putString("FinishAll", "yes");
				OutgoingBundle.putString("lang", "ar");
	   			toReceipt=new Intent(context,Receipt.class);
	   			toReceipt.putExtras(OutgoingBundle);
	   			startActivity(toReceipt);
	   			finish();
			}
			else if (jsonResponseStatus.equals("VOUCHER_GENERATED_SUCCESSFULLY"))
			{
				// Same steps as the card transfer branch, using the fields filled from the voucher
				// reply.
				pubMethod.showCustomToast(context,"تم التحويل بنجاح",1).show();
				//try to insert
				dop=new DataBaseOperations(context);
				dop.insertTransLog(dop,TransID, TransDate, AccountID, TransCat, TransAmount, UUID, TransDesc, PayeeName, VoucherNo);
				OutgoingBundle=new Bundle();
				OutgoingBundle.putString("TransID", TransID);
				OutgoingBundle.putString("FinishAll", "yes");
				OutgoingBundle.putString("lang", "ar");
	   			toReceipt=new Intent(context,Receipt.class);
	   			toReceipt.putExtras(OutgoingBundle);
	   			startActivity(toReceipt);
	   			finish();
			}
		}
	}
}
