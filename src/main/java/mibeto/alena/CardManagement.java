/*
 * Lists the saved cards from DataBaseOperations and offers buttons that lead to adding a card,
 * requesting a virtual card, generating an IPIN and changing an IPIN. onCreate builds five
 * parallel lists and wires the buttons. Each onStart clears the lists and FillList reloads them,
 * so a card added or edited in AddCard shows on return. Tapping a row reopens AddCard with that
 * card's ID. The cursor and database helper are shared fields that FillList reopens and onDestroy
 * closes.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class CardManagement extends Activity {
	Context context = this;
	TextView cmdAddCard;
	List<String> CardID;
	List<String> CardName;
	List<String> CardPAN;
	List<String> CardExpDate;
	List<String> CardDefault;
	ListView CardsList;
	CardsAdapter myAdapter;
	Bundle OutGoingBundle;
	Intent ToCardDetailsIntent;
	TextView cmdRequestVirtualCard, cmdGenerateIPIN, cmdChangeIPIN;
	DataBaseOperations dop = null;
	PublicMethods pubMethod;

	Cursor cr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide Title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_management);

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
		CardID = new ArrayList<String>();
		CardName = new ArrayList<String>();
		CardPAN = new ArrayList<String>();
		CardExpDate = new ArrayList<String>();
		CardDefault = new ArrayList<String>();
		CardsList = (ListView) findViewById(R.id.CardsList);
		cmdAddCard = (TextView) findViewById(R.id.cmdAddCard);

		cmdAddCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opened without extras, unlike the row click below, which passes a CardID.
				startActivity(new Intent(context, AddCard.class));
			}
		});
		
		cmdRequestVirtualCard = (TextView) findViewById(R.id.cmdRequestVirtualCard);

		cmdRequestVirtualCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RequestAlenaVirtualCard.class));
			}
		});
		
		cmdGenerateIPIN = (TextView) findViewById(R.id.cmdGenerateIPIN);

		cmdGenerateIPIN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, GenerateIPIN.class));
			}
		});

		cmdChangeIPIN = (TextView) findViewById(R.id.cmdChangeIPIN);

		cmdChangeIPIN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ChangeIPIN.class));
			}
		});
	}

	/**
	 * what should be done on destroying the activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cr.close();
		dop.close();
	}

	@Override
	protected void onStart() {
		ClearList();
		FillList();
		super.onStart();
	}

	/**
	 * Returns true only when an active network exists and is connected; no active network yields
	 * false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public void FillList() {
		// The previous cursor and helper are closed and a new helper is opened on every fill, so
		// no handle from an earlier visit stays open.
		if (cr != null) cr.close();
		dop.close();
		dop = new DataBaseOperations(context);
		cr = dop.getCards(dop);
		// here we will fill in the list only if we have values
		if (cr != null && cr.getCount() > 0) {
			cr.moveToFirst(); // move to first row in the cursor
			// Each row appends to all five lists in the same order, keeping one position per card;
			// the DefaultCard column feeds CardDefault.
			do {
				CardID.add(cr.getString(cr.getColumnIndex("CardID")));
				CardName.add(cr.getString(cr.getColumnIndex("CardName")));
				CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
				CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
				CardDefault.add(cr.getString(cr
						.getColumnIndex("DefaultCard")));
			} while (cr.moveToNext()); // loop until no more rows

			// CardsAdapter holds these same list objects, so later clears and reloads change what
			// it shows.
			myAdapter = new CardsAdapter(context, CardID, CardName, CardPAN,
					CardExpDate, CardDefault);
			CardsList.setAdapter(myAdapter);
			CardsList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapter,
								View view, int position, long id) {

							OutGoingBundle = new Bundle();
							// CardID is the only extra; AddCard is the same screen the add button
							// opens without one.
							OutGoingBundle.putString("CardID",
									CardID.get(position));
							ToCardDetailsIntent = new Intent(context,
									AddCard.class);
							ToCardDetailsIntent.putExtras(OutGoingBundle);
							startActivity(ToCardDetailsIntent);
						} // end of onItemClick
					}); // end of ListItemListener

		}
	} // end of FillList

	/**
	 * <p>
	 * To empty the list values
	 */
	public void ClearList() {
		CardID.clear();
		CardName.clear();
		CardPAN.clear();
		CardExpDate.clear();
		CardDefault.clear();
		// The adapter shares these lists, so it must be told they changed; otherwise the ListView
		// may read positions that no longer exist.
		if (myAdapter != null) myAdapter.notifyDataSetChanged();
	}

	/** Main Cmd Section - Manage all commands required */
	public void handleResponse(View view) {
		// Hands the clicked view to the MainCmd fragment of this layout.
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);
		mc.getAction(view);
	}

	@Override
	public void onBackPressed() {
		ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

		// Entry 0 of getRunningTasks is the most recent task. When this activity is its only and
		// top one, back goes to MainActivity rather than closing the app.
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

		// If PublicMethods.AllowedDifference returns false, SplashScreen starts in a fresh task
		// that replaces this one, and this activity finishes.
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
