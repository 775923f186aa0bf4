/*
 * Runs one charity payment screen: onCreate fills labels and hidden fields from the launching
 * intent's extras, and a Pay click checks the typed amount before passing the collected values on
 * to PaymentInfo in a new bundle. Extra values travel into TextViews first and are read back from
 * those views on Pay, so the views double as the screen's state. The MainCmd fragment in the
 * layout supplies the logout button and performs commands once handleResponse gets confirmation.
 * onRestart may send the user back to SplashScreen, and onBackPressed opens MainActivity when this
 * screen is alone in its task.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CharityPayments extends Activity{
 Dialog dialog;
 /**
  * Kept so the anonymous click listeners below can reach the activity, since inside them this
  * means the listener.
  */
 Context context = this;
 MyListAdapter adapter;
 String MainJsonChoice ="";
 Button cmdPay;
 int ServicesCounter;
 Bundle OutGoingBundle,IncomingBundle;
 Intent OutGoingIntent;
 String jsonResponse = "099";
 String jsonResponseStatus ="";
 String jsonEBSResponseCode = "";
 String msg = "";
 EditText CustomerNo;
 int OrgTypeID;
 String MoheService = "";
 RelativeLayout ServiceLayout,AmountLayout,cmdLayout,
		 ByQuestionLayout,NoLayout,aboutCharityLayout;
 TextView MyServicesCounter,MyServiceID,MyServiceProviderID,SecurityQuestionID,PageTitle,
 	 TitleOne,TitleTwo,TitleThree,MyPrivateCommission,MyCommissionType,
 	 MyServiceValue,MyServicePayRule,SecurityQuestionValue,ServiceLabel,NoLabel
 	,about_charity,MyCustCodeDesc;
 PublicMethods pubMethod;
 EditText AmountValue;
 List<String> ServiceName;
 List<String> ServiceID;
 List<String> ServiceFees;
 List<String> ServiceProviderID;
 List<String> PrivateCommission;
 List<String> CommissionType;
 List<String> ServicePayRule;
 List<String> SecQuesID,SecQuesText,CustCodeDesc;
 String OrgName, ApplicationID,OrgID,OrgTypeName,HaveCustomer;

 String AbstractCustomerNo = "";
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charity_payments);
		// The layout must contain the MainCmdFragment; if it were absent, mc would be null and the
		// next line would throw.
		MainCmd mc = (MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);
		// Loosens the StrictMode policy for this thread on API levels above 9, so StrictMode does
		// not flag disk or network work done on the UI thread.
		if (Build.VERSION.SDK_INT > 9) 
        { 
          StrictMode.ThreadPolicy policy = 
          new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
          StrictMode.setThreadPolicy(policy); 
        }
		pubMethod = new PublicMethods();
		// The launching intent must carry these extras, and OrgDesc, SpecialServiceID and
		// ServiceValue must not be null, because they are compared with equals below.
		IncomingBundle = this.getIntent().getExtras();
		OrgID = IncomingBundle.getString("OrgID");
		ApplicationID = IncomingBundle.getString("ApplicationID");
		OrgName = IncomingBundle.getString("OrgName");
		OrgTypeID = IncomingBundle.getInt("OrgTypeID");
		OrgTypeName = IncomingBundle.getString("OrgTypeName");
		HaveCustomer = IncomingBundle.getString("HaveCustomer");
		
		AmountValue = (EditText)findViewById(R.id.InvoiceAmountValue);
		CustomerNo = (EditText)findViewById(R.id.CustomerNo);
		PageTitle = (TextView)findViewById(R.id.PageTitle);
		TitleOne = (TextView)findViewById(R.id.TitleOne);
		TitleTwo = (TextView)findViewById(R.id.TitleTwo);
		TitleThree = (TextView)findViewById(R.id.TitleThree);
		MyServiceID = (TextView)findViewById(R.id.ServiceID);
		MyServiceProviderID = (TextView)findViewById(R.id.ServiceProviderID);
		MyPrivateCommission = (TextView)findViewById(R.id.PrivateCommission);
		MyCommissionType = (TextView)findViewById(R.id.CommissionType);
		MyServiceValue = (TextView)findViewById(R.id.ServiceValue);
		MyServicePayRule = (TextView)findViewById(R.id.ServicePayRule);
		about_charity = (TextView)findViewById(R.id.about_charity);
		SecurityQuestionID = (TextView)findViewById(R.id.SecurityQuestionID);
		SecurityQuestionValue = (TextView)findViewById(R.id.SecurityQuestionValue);
		ServiceLabel = (TextView)findViewById(R.id.ServiceLabel);
		NoLabel = (TextView)findViewById(R.id.NoLabel);
		ServiceLayout = (RelativeLayout)findViewById(R.id.ServiceLayout);
		AmountLayout = (RelativeLayout)findViewById(R.id.AmountLayout);
		cmdLayout = (RelativeLayout)findViewById(R.id.cmdLayout);
		aboutCharityLayout = (RelativeLayout)findViewById(R.id.aboutCharityLayout);
		NoLayout = (RelativeLayout)findViewById(R.id.NoLayout);
		ByQuestionLayout = (RelativeLayout)findViewById(R.id.ByQuestionLayout);
		TitleTwo.setText(""+OrgTypeName);
	 	TitleThree.setText(""+OrgName);
		// A literal "null" string or an empty description counts as no description, leaving the
		// about section at its layout default.
		if(!IncomingBundle.getString("OrgDesc").equals("null") && IncomingBundle.getString("OrgDesc").length() != 0) {
			aboutCharityLayout.setVisibility(View.VISIBLE);
			about_charity.setText(IncomingBundle.getString("OrgDesc"));
		}
	 // A SpecialServiceID of "0" means no special service, so the general ServiceID is used; for
	 // example "0" and "14" give 14, while "7" and "14" give 7.
	 if(!IncomingBundle.getString("SpecialServiceID").equals("0")) {
		 MyServiceID.setText(IncomingBundle.getString("SpecialServiceID"));	 
	 } else {
		 MyServiceID.setText(IncomingBundle.getString("ServiceID"));
		 
	 }
	 MyServiceValue.setText(IncomingBundle.getString("ServiceName"));
	 MyServiceProviderID.setText(IncomingBundle.getString("ServiceProviderID"));
	 MyPrivateCommission.setText(IncomingBundle.getString("PrivateCommission"));
	 MyCommissionType.setText(IncomingBundle.getString("CommissionType"));
	 MyServicePayRule.setText(IncomingBundle.getString("ServicePayRule"));
	 // A preset value of "0" leaves the box empty for the user to type an amount; any other value,
	 // such as "25", is filled in.
	 AmountValue.setText(IncomingBundle.getString("ServiceValue").equals("0")?"":IncomingBundle.getString("ServiceValue"));
	 NoLabel.setText(IncomingBundle.getString("CustCodeDesc"));
	 
	 AmountLayout.setVisibility(View.VISIBLE);
	 cmdLayout.setVisibility(View.VISIBLE);	
		cmdPay = (Button)findViewById(R.id.cmdPay);
		cmdPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// The number check runs before parsing, so empty or non-numeric text, like
					// zero or a negative amount, shows the toast and clears the box.
					if (pubMethod.isAmount(AmountValue.getText().toString())
							&& Float.parseFloat(AmountValue.getText().toString()) > 0) {
						// Each field is read back from the views filled in onCreate, so
						// PaymentInfo gets what the screen shows at the moment of the click.
						OutGoingBundle = new Bundle();
						// Names this screen as the origin of the payment request.
						OutGoingBundle.putString("PublicChecker",
								"CharityPayments");
						OutGoingBundle.putString("DbName", IncomingBundle
								.getString("OrgDBName"));
						OutGoingBundle.putString("OrgID", OrgID);
						OutGoingBundle.putString("ApplicationID",
								ApplicationID);
						OutGoingBundle.putString("CustomerNo", CustomerNo
								.getText().toString());
						OutGoingBundle.putString("ServiceID", MyServiceID
								.getText().toString());
						OutGoingBundle.putString("serviceProviderId",
								MyServiceProviderID.getText().toString());
						OutGoingBundle.putString("PrivateCommission",
								MyPrivateCommission.getText().toString());
						OutGoingBundle.putString("CommissionType",
								MyCommissionType.getText().toString());
						OutGoingBundle.putString("PaymentAmount", AmountValue
								.getText().toString());
						OutGoingBundle.putString("OrgName", OrgName);
						OutGoingBundle.putString("ServiceName",
								MyServiceValue.getText().toString());
						// CourseID and CourseName come from the security question views, which
						// onCreate never sets, so they carry whatever text the layout gives them.
						OutGoingBundle.putString("CourseID",
								SecurityQuestionID.getText().toString());
						OutGoingBundle.putString("CourseName",
								SecurityQuestionValue.getText().toString());

						OutGoingIntent = new Intent(context,
								PaymentInfo.class);
						OutGoingIntent.putExtras(OutGoingBundle);
						startActivity(OutGoingIntent);
					} else {
						pubMethod
						.showCustomToast(
								context,
								"الرجاء إدخال قيمة أكبر من الصفر",
								2).show();
						AmountValue.setText("");
						AmountValue.requestFocus();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}// OnClick

		});
	}
	/**
	 * Asks the user to confirm cancelling the current operation; on Yes the tapped view goes to
	 * MainCmd.getAction, and on No the dialog just closes and nothing else happens.
	 */
	public void handleResponse(final View v) {
		new AlertDialog.Builder(this).setTitle("تنبيه")
				.setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")		
				.setPositiveButton("نعم",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								MainCmd mc = (MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
								mc.getAction(v);

							}

						})
				.setNegativeButton("لا",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).setIcon(R.drawable.ic_launcher).show();
	}
	/**
	 * Returns true only when an active network exists and is connected; with no active network
	 * getActiveNetworkInfo gives null and the result is false.
	 */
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
		// When PublicMethods.AllowedDifference fails, the task is cleared and restarted at
		// SplashScreen, and this activity finishes; super.onRestart still runs afterwards, as the
		// framework requires.
		if (!pubMethod.AllowedDifference(context)) {
			Intent intent = new Intent(context, SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		super.onRestart();
	}
	@Override
	public void onBackPressed() {
		
		
		
		ActivityManager mngr = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE );

	    // Only the first entry is examined, which is taken to be the current task.
	    List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

	    // If this screen is the only activity in its task, for example when it is the task's
	    // starting point, Back opens MainActivity instead of leaving the app; otherwise normal
	    // back navigation returns to the previous screen.
	    if(taskList.get(0).numActivities == 1 &&
	            taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
	        Intent intentMain = new Intent(this, MainActivity.class);
			startActivity(intentMain);
			finish();
	    } else {
	    	super.onBackPressed();
	    }
	}
}
