/*
 * Shows the account home screen. It is a full-screen page whose header shows a customer name and
 * phone number, taken from the launching intent's extras or, without extras, from the first row
 * DataBaseOperations returns. Each of its rows opens another activity, and the six record rows
 * share one Intent aimed at CTLog, differing only in the TransCat string they put into it. The
 * database helper and the optional cursor are opened in onCreate and closed in onDestroy.
 * onBackPressed makes leaving the task's last activity land on MainActivity.
 */
package mibeto.alena;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class MyArea extends Activity {
	Bundle IncomingBundle, OutGoingBundle;
	TextView TitleOne, TitleTwo;
	PublicMethods pubMethod;
	Cursor cr;
	Context context = this;
	RelativeLayout Home, myCards, changePassword, checckBalance, PSRecord,
			orgsRecord, invoicesRecord, transfersRecord, charityRecord,
			e15Record;
	DataBaseOperations dop = null;
	Intent toLog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these calls stay ahead of
		// it; together they drop the title bar and hide the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_area);
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);
		// The MainCmd fragment belongs to this layout, so it can only be looked up after
		// setContentView; its myArea image is swapped to mark this screen as current.
		mc.myArea.setImageResource(R.drawable.my_area_r);
		// From API 10 on, every thread-policy check is lifted, so disk or network work on the main
		// thread, such as the account query below, is not reported by StrictMode.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		pubMethod = new PublicMethods();
		dop = new DataBaseOperations(context);
		toLog = new Intent(context, CTLog.class);
		TitleOne = (TextView) findViewById(R.id.TitleOne);
		TitleTwo = (TextView) findViewById(R.id.TitleTwo);
		IncomingBundle = getIntent().getExtras();
		if (IncomingBundle != null) {

			// String concatenation turns a missing extra into the text null rather than throwing.
			TitleOne.setText("" + IncomingBundle.getString("CustomerName"));
			TitleTwo.setText("" + IncomingBundle.getString("PhoneNumber"));
		} else {
			dop = new DataBaseOperations(context);
			// Without extras, the header comes from the first stored account row, if there is one;
			// the cursor stays in cr so onDestroy can close it.
			cr = dop.getAccounts(dop);
			// An empty result leaves both titles with whatever text the layout gives them.
			if (cr.moveToFirst()) {
				TitleOne.setText(""
						+ cr.getString(cr.getColumnIndex("CustomerName")));
				TitleTwo.setText(""
						+ cr.getString(cr.getColumnIndex("PhoneNumber")));
			}
		}

		myCards = (RelativeLayout) findViewById(R.id.myCards);
		changePassword = (RelativeLayout) findViewById(R.id.changePassword);
		checckBalance = (RelativeLayout) findViewById(R.id.checckBalance);
		PSRecord = (RelativeLayout) findViewById(R.id.PSRecord);
		orgsRecord = (RelativeLayout) findViewById(R.id.orgsRecord);
		invoicesRecord = (RelativeLayout) findViewById(R.id.invoicesRecord);
		transfersRecord = (RelativeLayout) findViewById(R.id.transfersRecord);
		e15Record = (RelativeLayout) findViewById(R.id.e15Record);
		charityRecord = (RelativeLayout) findViewById(R.id.charityRecord);
		myCards.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, CardManagement.class));
			}
		});
		changePassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ChangePassword.class));
			}
		});
		checckBalance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, CheckBalance.class));
			}
		});
		PSRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// toLog is one Intent shared by all record rows and putExtras merges into it, so
				// each tap overwrites TransCat; for example, PSRecord then orgsRecord sends 0 and
				// then 1 to CTLog.
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("TransCat", "0");
				toLog.putExtras(OutGoingBundle);
				startActivity(toLog);

			}
		});
		orgsRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("TransCat", "1");
				toLog.putExtras(OutGoingBundle);
				startActivity(toLog);
			}
		});
		invoicesRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("TransCat", "5");
				toLog.putExtras(OutGoingBundle);
				startActivity(toLog);

			}
		});
		transfersRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("TransCat", "2");
				toLog.putExtras(OutGoingBundle);
				startActivity(toLog);

			}
		});
		e15Record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("TransCat", "6");
				toLog.putExtras(OutGoingBundle);
				startActivity(toLog);

			}
		});
		charityRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("TransCat", "3");
				toLog.putExtras(OutGoingBundle);
				startActivity(toLog);
			}
		});
		findViewById(R.id.validateVoucher).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ValidateVoucher.class));
			}
		});
		
	}

	protected void onDestroy() {
		super.onDestroy();
		// cr is only assigned when the activity started without extras, while dop is always
		// created in onCreate.
		if (cr != null) {
			cr.close();
		}
		dop.close();
	}

	/**
	 * Forwards the clicked view to the MainCmd fragment, whose getAction decides what the click
	 * does.
	 */
	public void handleResponse(View v) {
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);
		mc.getAction(v);
	}

	// When this is the only activity left in the task, go to the main screen instead of leaving the app
	public void onBackPressed() {
		ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskList = mngr
				.getRunningTasks(Integer.MAX_VALUE);
		// getRunningTasks lists the most recent task first, so index 0 is this task; both
		// conditions must hold, so a single-activity task topped by another class still takes the
		// default path.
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

}
