/*
 * Shows the stored transaction log for one category, chosen by the TransCat extra, as a list whose
 * rows open a receipt screen. onCreate reads the category, builds five parallel string lists and
 * sets an Arabic title. Each onStart clears those lists and FillList reloads them from
 * DataBaseOperations, so the screen refreshes whenever it becomes visible again. The database
 * helper and cursor are shared fields that FillList reopens and onDestroy closes. Back navigation
 * and restarts can redirect to MainActivity or SplashScreen.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CTLog extends Activity {
	Context context = this;
	List<String> TransID;
	List<String> PayeeName;
	List<String> TransDate;
	List<String> TransAmount;
	List<String> VoucherNo;
	ListView CTLogList;
	CTLogAdapter myAdapter;
	Bundle OutGoingBundle, IncomingBundle;
	Intent ToReceiptIntent;
	DataBaseOperations dop = null;
	PublicMethods pubMethod;
	Cursor cr;
	TextView PageTitle;
	int TransCat;
	int TransLogCounter = 0;
	String LogTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide Title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ctlog);

		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);

		mc.logout.setImageResource(R.drawable.logout_r);

		// allow network access on the main thread
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		pubMethod = new PublicMethods();
		dop = new DataBaseOperations(context);

		IncomingBundle = this.getIntent().getExtras();
		// Categories 0 to 3, 5 and 6 get a title below; any other value, such as 4, leaves
		// LogTitle empty.
		TransCat = Integer.parseInt(IncomingBundle.getString("TransCat"));
		TransID = new ArrayList<String>();
		PayeeName = new ArrayList<String>();
		TransDate = new ArrayList<String>();
		TransAmount = new ArrayList<String>();
		VoucherNo = new ArrayList<String>();
		CTLogList = (ListView) findViewById(R.id.CTLogList);
		PageTitle = (TextView) findViewById(R.id.PageTitle);
		if(TransCat==0){
			LogTitle = "سجل شراء الخدمات العامة";
		}else if(TransCat==1){
			LogTitle = "سجل سداد رسوم المؤسسات";
		}else if(TransCat==2){
			LogTitle = "سجل خدمة تحويل الأموال";
		}else if(TransCat==3){
			LogTitle = "سجل الصدقات وأعمال الخير";
		}else if(TransCat==5){
			LogTitle = "سجل سداد فواتير علينا";
		}else if(TransCat==6){
			LogTitle = "سجل سداد إيصالات الحكومة";
		}
		PageTitle.setText(LogTitle);
	} // end of onCreate

	/**
	 * what should be done on destroying the activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cr.close();
		dop.close();
	}

	public void FillList() {
		// The previous cursor and helper are closed before reopening, so repeated onStart calls do
		// not keep earlier handles open.
		if (cr != null) cr.close();
		dop.close();
		dop = new DataBaseOperations(context);
		cr = dop.getTransLog(dop,TransCat);
		// here we will fill in the list only if we have values
		if (cr != null && cr.getCount() > 0) {
			TransLogCounter = cr.getCount();
			cr.moveToFirst(); // move to first row in the cursor
			// One entry per row is appended to each list in the same order, so a position indexes
			// the same transaction in all five lists.
			do {
				TransID.add(cr.getString(cr.getColumnIndex("TransID")));
				PayeeName.add(cr.getString(cr.getColumnIndex("PayeeName")));
				TransDate.add(cr.getString(cr.getColumnIndex("TransDate")));
				TransAmount.add(cr.getString(cr
						.getColumnIndex("TransAmount")));
				VoucherNo.add(cr.getString(cr.getColumnIndex("VoucherNo")));
			} while (cr.moveToNext()); // loop until no more rows

			// The adapter keeps these same list objects, so ClearList empties what it shows; a new
			// adapter is set on every fill.
			myAdapter = new CTLogAdapter(context, TransID, PayeeName, TransDate,
					TransAmount, VoucherNo);
			CTLogList.setAdapter(myAdapter);
			CTLogList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapter,
								View view, int position, long id) {

							// Only the clicked row's TransID identifies the transaction; lang is
							// ar in both branches and FinishAll is no.
							OutGoingBundle = new Bundle();
							OutGoingBundle.putString("TransID",
									TransID.get(position));
							OutGoingBundle.putString("FinishAll", "no");

							if (TransCat == 0) {
								OutGoingBundle.putString("lang", "ar");
							} else {
								OutGoingBundle.putString("lang", "ar");
							}
							ToReceiptIntent = new Intent(context,
									Receipt.class);
							ToReceiptIntent.putExtras(OutGoingBundle);
							startActivity(ToReceiptIntent);
						} // end of onItemClick
					}); // end of ListItemListener

		}else{
			// With no rows, one placeholder row carries the not-found message in the name column,
			// and its empty TransID makes CTLogAdapter hide the date.
			TransID.add("");
			PayeeName.add("عفواً لا يوجد "+LogTitle);
			TransDate.add("");
			TransAmount.add("");
			VoucherNo.add("");
			
			myAdapter = new CTLogAdapter(context, TransID, PayeeName, TransDate,
					TransAmount, VoucherNo);
			CTLogList.setAdapter(myAdapter);
			
		}
	} // end of FillList

	/**
	 * <p>
	 * To empty the list values
	 */
	public void ClearList() {
		TransID.clear();
		PayeeName.clear();
		TransDate.clear();
		TransAmount.clear();
		VoucherNo.clear();
	}

	/** Main Cmd Section - Manage all commands required */
	public void handleResponse(View view) {
		// Forwards the clicked view to the MainCmd fragment in this layout, which decides the
		// action.
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);
		mc.getAction(view);
	}

	@Override
	public void onBackPressed() {
		// getRunningTasks lists the most recent task first, so entry 0 is this task. If this
		// activity is its only one, back opens MainActivity instead of leaving the app.
		ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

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
	protected void onStart() {
		// Clearing before filling keeps rows from the last visit from being appended a second
		// time.
		ClearList();
		FillList();
		super.onStart();
	} // end of onStart

	@Override
	protected void onRestart() {

		// When PublicMethods.AllowedDifference returns false, the whole task is cleared and
		// restarted from SplashScreen, and this activity finishes.
		if (!pubMethod.AllowedDifference(context)) {
			Intent mainIntent = new Intent(context, SplashScreen.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mainIntent);

			finish();
		}

		super.onRestart();
	}
}
