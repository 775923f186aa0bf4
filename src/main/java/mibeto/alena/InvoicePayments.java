/*
 * Shows one stored invoice and hands it on for payment. onCreate looks the invoice up in the local
 * database by the number passed in the launching intent, copies each column into string fields and
 * mirrors them into the screen's text views. The Pay button reads those same string fields to fill
 * the bundle it sends to PaymentInfo, so it relies on onCreate having loaded them first. Back
 * navigation and restarts can send the user to MainActivity or SplashScreen instead of the normal
 * flow.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class InvoicePayments extends Activity{

	Cursor cr;
	TextView MerchatID;
	LinearLayout AmountLayout, cmdLayout;
	int ServicesCounter;
	RelativeLayout ServiceLayout, NoLayout, InfoEdu, InvoicePayDateLayout, InvoicePayVoucherLayout;
	Button cmdPay, cmdNew, cmdOk;
	TextView PageTitle;
	TextView TitleThree, ServiceProviderIDTV, PrivateCommissionTV, CommissionTypeTV;
	/**
	 * Starts empty rather than null, so the status checks in onCreate and the Pay handler can call
	 * equals even when no invoice was loaded.
	 */
	String InvoiceStatus = "";
	EditText NoValue, AmountToBePaidValue;
	String InvoiceID = "", AbstractCustomerNo = "";
	Context context = this;
	DataBaseOperations dop;
	PublicMethods pubMethod;
	
	//Commission for payments that have commission expected
	String PrivateCommission = "";
	String CommissionType = "";
	String ServiceProviderID = "";
	/**
	 * Filled from the cursor in onCreate and read again by the Pay handler; they keep their empty
	 * defaults when no invoice number arrives.
	 */
	String InvoiceNo = "", InvoiceDate = "", InvoiceSeq = "";
	String PayerPhone = "", InvoiceDesc = "", InvoiceAmount = "", VoucherNo = "",
			PayDate = "";
	
	TextView InvoiceNoValue, InvoiceDateValue, PayerPhoneValue, InvoiceDescValue, InvoiceAmountValue;
	
	TextView InvoicePayDateValue, InvoicePayVoucherValue;
	Intent OutGoingIntent;
	String MerchantName = "";
	Bundle OutGoingBundle, IncomingBundle;
	Dialog dialog;
	String MerchantID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the title bar and fullscreen
		// flags are set ahead of inflating the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_payments);
		// The command fragment exists only after setContentView inflates the layout, so it is
		// looked up afterwards; here it only swaps the logout icon image.
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);
		
		if (android.os.Build.VERSION.SDK_INT > 9) 
        {
            // On API levels above 9 the thread policy is replaced by one that permits every
            // operation, so disk work on the main thread, such as the database query below, is not
            // flagged by StrictMode.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
		
		pubMethod = new PublicMethods();
		
		IncomingBundle = getIntent().getExtras();

		NoValue = (EditText) findViewById (R.id.NoValue);
		
		AmountToBePaidValue = (EditText) findViewById(R.id.AmountToBePaidValue);
		
		PageTitle = (TextView) findViewById(R.id.PageTitle);
		TitleThree = (TextView) findViewById(R.id.TitleThree);
		
		InvoiceNoValue = (TextView) findViewById(R.id.InvoiceNoValue);
		InvoiceDateValue = (TextView) findViewById(R.id.InvoiceDateValue);
		PayerPhoneValue = (TextView) findViewById(R.id.PayerPhoneValue);
		InvoiceDescValue = (TextView) findViewById(R.id.InvoiceDescValue);
		InvoiceAmountValue= (TextView) findViewById(R.id.InvoiceAmountValue);
		ServiceProviderIDTV = (TextView) findViewById(R.id.ServiceProviderID);
		PrivateCommissionTV = (TextView) findViewById(R.id.PrivateCommission);
		CommissionTypeTV = (TextView) findViewById(R.id.CommissionType);
		MerchatID = (TextView) findViewById(R.id.MerchatID);
		InvoicePayDateValue = (TextView) findViewById(R.id.InvoicePayDateValue);
		InvoicePayVoucherValue = (TextView) findViewById(R.id.InvoicePayVoucherValue);
		
		ServiceLayout = (RelativeLayout) findViewById(R.id.ServiceLayout);
		NoLayout = (RelativeLayout) findViewById(R.id.NoLayout);
		
		InfoEdu = (RelativeLayout) findViewById(R.id.InfoEdu);
		InvoicePayDateLayout = (RelativeLayout) findViewById(R.id.InvoicePayDateLayout);
		InvoicePayVoucherLayout = (RelativeLayout) findViewById(R.id.InvoicePayVoucherLayout);
		
		AmountLayout = (LinearLayout) findViewById(R.id.AmountLayout);

		cmdLayout = (LinearLayout) findViewById(R.id.cmdLayout); 

		// With no extras or an empty invoice number nothing is loaded, so the detail views stay as
		// inflated and every invoice field keeps its empty default.
		if (IncomingBundle == null || IncomingBundle.getString("InvoiceNo").equals(""))
		{
			
		}
		else
		{
			dop = new DataBaseOperations(context);
			// Only the first row of the result is read, so if several rows share the number the
			// others are ignored.
			cr = dop.getInvoiceByNo(dop, IncomingBundle.getString("InvoiceNo"));
			if (cr != null && cr.getCount() > 0)
			{
				cr.moveToFirst();
				InvoiceNo = cr.getString(cr.getColumnIndex("InvoiceNo"));
				MerchantName = cr.getString(cr.getColumnIndex("MerchantName"));
				InvoiceDate = cr.getString(cr.getColumnIndex("InvoiceDate"));
				PayerPhone = cr.getString(cr.getColumnIndex("PayerPhone"));
				InvoiceDesc = cr.getString(cr.getColumnIndex("InvoiceDesc"));
				InvoiceAmount = cr.getString(cr.getColumnIndex("InvoiceAmount"));
				ServiceProviderID = cr.getString(cr.getColumnIndex("ServiceProviderID"));
				PrivateCommission = cr.getString(cr.getColumnIndex("PrivateCommission"));
				CommissionType = cr.getString(cr.getColumnIndex("CommissionType"));
				MerchantID = cr.getString(cr.getColumnIndex("MerchantID"));
				InvoiceStatus= cr.getString(cr.getColumnIndex("Status"));
				PayDate = cr.getString(cr.getColumnIndex("PayDate"));
				VoucherNo = cr.getString(cr.getColumnIndex("VoucherNo"));
				InvoiceSeq = cr.getString(cr.getColumnIndex("Sequence"));
				
				TitleThree.setText(MerchantName);
				
				InvoiceNoValue.setText(InvoiceNo);
				InvoiceDateValue.setText(InvoiceDate);
				PayerPhoneValue.setText(PayerPhone);
				InvoiceDescValue.setText(InvoiceDesc);
				InvoiceAmountValue.setText(InvoiceAmount);
				ServiceProviderIDTV.setText(ServiceProviderID);
				PrivateCommissionTV.setText(PrivateCommission);
				CommissionTypeTV.setText(CommissionType);
				
				MerchatID.setText(MerchantID);
				
				// Status "3": invoice already paid, show its pay date and voucher
				if (InvoiceStatus.equals("3"))
				{
					// The pay date and voucher rows are made visible only in this branch; for any
					// other status they keep the visibility the layout gives them.
					InvoicePayDateLayout.setVisibility(LinearLayout.VISIBLE);
					InvoicePayVoucherLayout.setVisibility(LinearLayout.VISIBLE);
					
					InvoicePayDateValue.setText(PayDate);
					InvoicePayVoucherValue.setText(VoucherNo);
				}
			}
		}
		
		cmdPay = (Button) findViewById(R.id.cmdPay);
		cmdPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A paid invoice only gets a toast here; any other status, including the empty
				// default, goes on to PaymentInfo.
				if (InvoiceStatus.equals("3"))
				{
					pubMethod.showCustomToast(context, "هذه الفاتورة مسددة مسبقاً", Toast.LENGTH_LONG).show();
				}
				else
				{
				   try
				   {
						OutGoingBundle= new Bundle();
						
				   		// PublicChecker and InvoiceType are the same constants for every invoice
				   		// sent from here; the invoice amount is passed under the key PaymentAmount
				   		// and the merchant name under OrgName.
				   		OutGoingBundle.putString("PublicChecker", "AlenaInvoices"); 
				   		OutGoingBundle.putString("InvoiceNo", InvoiceNo);
				   		OutGoingBundle.putString("MerchantID", MerchantID);
				   		OutGoingBundle.putString("OrgName", MerchantName);
				   		
				   		OutGoingBundle.putString("ServiceProviderID", ServiceProviderID);
				   		OutGoingBundle.putString("PrivateCommission", PrivateCommission);
				   		OutGoingBundle.putString("CommissionType", CommissionType);
				   		OutGoingBundle.putString("PayerPhone", PayerPhone);
				   		OutGoingBundle.putString("PaymentAmount", InvoiceAmount);
				   		OutGoingBundle.putString("InvoiceDate", InvoiceDate);
				   		OutGoingBundle.putString("InvoiceDesc", InvoiceDesc);
				   		OutGoingBundle.putString("InvoiceType", "Normal");
				   		OutGoingBundle.putString("InvoiceSeq", InvoiceSeq);
				   		
				   		OutGoingIntent = new Intent(context, PaymentInfo.class);
				   		OutGoingIntent.putExtras(OutGoingBundle);
				   		startActivity(OutGoingIntent);
					    
				   }
				   catch(Exception ex)
				   {
					   // Any failure while building or starting the intent is shown as a toast
					   // with the exception text instead of ending the activity.
					   Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
				   }
				}
				
			}
		});
		
	}

	/**
	 * Asks for confirmation before acting on a view: the positive button passes the same view to
	 * MainCmd.getAction, while the negative one only closes the dialog and leaves the current
	 * screen as it is.
	 */
	public void handleResponse(final View v)
	{
		new AlertDialog.Builder(this)
		.setTitle("تنبيه").setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
		.setPositiveButton("نعم", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
				mc.getAction(v);
			}
		}).setNegativeButton("لا", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		}).setIcon(R.drawable.ic_launcher).show();
		
		
	}

	@Override
	public void onBackPressed() {
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first entry, the most recent task, is inspected below.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);

		// If this activity is alone in its task, plain back would leave the app, so MainActivity
		// is started and this one finished; otherwise the default back navigation applies.
		if(taskList.get(0).numActivities == 1 && 
				taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onRestart() {
		// When AllowedDifference returns false, the app restarts from SplashScreen in a fresh task
		// with the existing task cleared, and this activity is finished.
		if(!pubMethod.AllowedDifference(context)) {
			Intent intent = new Intent(context, SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		super.onRestart();
		
	}

}
