/*
 * Shows a merchant's invoices from the local database and lets the user filter them, open one, add
 * one, or pull new ones from a server. onStart reads the first account row to choose between a
 * customer view and the merchant list. FillList queries invoices into four parallel lists that
 * feed an InvoicesAdapter, and ClearList must run before it because FillList only appends. The
 * filter dialog builds SQL fragments in FromTo, To, No and Value for FillList(3). The Invoices
 * task sends the account to the server, stores returned invoices and the response date, then
 * reloads the month view or moves to another screen depending on the returned code.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also serves as the MyDialoge communicator; its OnDilogMsg callback has an empty
 * body.
 */
public class Merchant extends Activity implements MyDialoge.comunicator
{
	// ################## DIALOG FILTER and DATE ##############
	static final int DATE_DIALOG_ID_FROM = 0;
	static final int DATE_DIALOG_ID_TO = 1;
	// -------------------- Defining vars ------------------------
	Context context = this;
	/**
	 * Cursor shared by onStart, FillList and onDestroy; each query replaces the reference, and
	 * onDestroy closes only the last one.
	 */
	Cursor cr;
	/**
	 * Recreated in several methods; onDestroy closes whichever instance was assigned last.
	 */
	DataBaseOperations dop = null;
	TextView TitleOne, TitleTwo, TitleTwoMerchant, TitleDash, TitleFive, TitleDash2, TitleFour, TitleDash3;
	RelativeLayout notMerchant, MainInvoicesFilter, InvoicesListLayout;
	LinearLayout AddInvoiceLayout;
	JSONParser jsonParser = new JSONParser();
	JSONArray orgs = null;
	/**
	 * One object reused across task runs; each run overwrites the same four keys before
	 * serialising it.
	 */
	JSONObject OutGoingJson = new JSONObject();
	ListView InvoicesList;
	RadioGroup InvoicesFilterRadioGroup;
	RadioButton AddFilters, All, ForMonth;
	private ProgressDialog pDialog;
	// ------------------- DIalog Vars -----------------------
	Dialog MyFilterDialog;
	CheckBox chInvoiceAmount, chInvoiceNo, chInvoiceTo, chInvoiceFromTo;
	EditText InvoiceAmountValue, InvoiceNoValue, InvoiceToValue;
	Button dialogButtonOk, dialogButtonCancel;
	/**
	 * Picked date shared by both pickers: reset to today whenever the filter dialog opens, and
	 * overwritten by either date-set listener.
	 */
	int pYear, pMonth, pDay;
	RelativeLayout two;
	TextView fromValue, cmdAddInvoice, cmdUpdateInvoices, ToValue;
	// ---------------- Adapter Variables -------------
	List<String> InvoiceNo;
	List<String> InvoicePayerPhone;
	List<String> InvoiceDate;
	List<String> InvoiceStatus;
	Intent ToInvoiceDetailsIntent;
	InvoicesAdapter myAdapter;
	// ---------------------- JSON Vars ------------------------
	String msg = "", MainJsonChoice = "", jsonResponse = "-",
			jsonResponseStatus = "", jsonEBSResponseCode = "";
	// --------------- Other Variables ------------------------------
	PublicMethods pubMethod;
	/**
	 * Filter fragments default to a single space, so an unused filter adds nothing when it is
	 * concatenated into the query.
	 */
	String PublicMerchantID = "", PublicPhoneNumber = "", DeviceID = "",
			FromTo = " ", To = " ", Value = " ", No = " ", ResponseDate = "",
			TryCatchErrorMsg = "", BackErrorMsg = "";
	Bundle IncomingBundle, OutGoingBundle;
	/**
	 * Read from the MerchantFromMain intent extra in onStart.
	 */
	int FromMain = 2;
	/**
	 * Set to true before every request and cleared only when the server returns one of the
	 * accepted codes, so onPostExecute can tell a failed update.
	 */
	boolean BackErrorFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ########## Removing TitleBar and Setting Full Screen ################
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// ##########################################################
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_merchant);
		//------------------- Get the MainCmdFragment -----------------------
		MainCmd mc = (MainCmd)
				   getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		// The fragment is declared in the layout, so it can only be looked up after
		// setContentView.
		mc.help.setImageResource(R.drawable.help_r);
		// ------------------ Some features To Help in handling JSON and Strict Mode ------------------------
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// --------- Getting DeviceID -----------------
		DeviceID = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ----------------- Getting all object variables ---------------------
		TitleOne = (TextView) findViewById(R.id.TitleOne);
		TitleTwo = (TextView) findViewById(R.id.TitleTwo);
		TitleTwoMerchant = (TextView) findViewById(R.id.TitleTwoMerchant);
		TitleDash = (TextView) findViewById(R.id.TitleDash);
		TitleFive = (TextView) findViewById(R.id.TitleFive);
		TitleDash2 = (TextView) findViewById(R.id.TitleDash2);
		TitleFour = (TextView) findViewById(R.id.TitleFour);
		TitleDash3 = (TextView) findViewById(R.id.TitleDash3);
		notMerchant = (RelativeLayout) findViewById(R.id.notMerchant);
		AddInvoiceLayout = (LinearLayout) findViewById(R.id.AddInvoiceLayout);
		MainInvoicesFilter = (RelativeLayout) findViewById(R.id.MainInvoicesFilter);
		InvoicesListLayout = (RelativeLayout) findViewById(R.id.InvoicesListLayout);
		InvoicesFilterRadioGroup = (RadioGroup) findViewById(R.id.InvoicesFilterRadioGroup);
		// ----------- set up to dynamically fill Invoices LIst -----------
		InvoiceNo = new ArrayList<String>();
		InvoicePayerPhone = new ArrayList<String>();
		InvoiceDate = new ArrayList<String>();
		InvoiceStatus = new ArrayList<String>();
		InvoicesList = (ListView) findViewById(R.id.InvoicesList);
		cmdAddInvoice = (TextView) findViewById(R.id.cmdAddInvoice);
		cmdAddInvoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ToAddInvoiceActivity = new Intent(context,
						AddInvoice.class);
				startActivity(ToAddInvoiceActivity);
			}
		});
		cmdUpdateInvoices = (TextView) findViewById(R.id.cmdUpdateInvoices);
		cmdUpdateInvoices.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is tagged with this choice, and doInBackground stores invoices only
				// when the reply carries the matching status.
				MainJsonChoice = "GetUnReadMobileMerchantInvoices";
				new Invoices().execute();
			}
		});
		// ------------------- Filter Button -----------------------
		AddFilters = (RadioButton) findViewById(R.id.AddFilters);
		AddFilters.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ----------------- Start INvoices Filter Dialog ---------------------
				MyFilterDialog = new Dialog(context);
				MyFilterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				MyFilterDialog.setContentView(R.layout.invoices_filter);
				// ---------------- Check Boxes Definition --------------
				chInvoiceAmount = (CheckBox) MyFilterDialog
						.findViewById(R.id.chInvoiceAmount);
				chInvoiceNo = (CheckBox) MyFilterDialog
						.findViewById(R.id.chInvoiceNo);
				chInvoiceTo = (CheckBox) MyFilterDialog
						.findViewById(R.id.chInvoiceTo);
				chInvoiceFromTo = (CheckBox) MyFilterDialog
						.findViewById(R.id.chInvoiceFromTo);
				// ----------- EditText Definition ----------------
				InvoiceAmountValue = (EditText) MyFilterDialog
						.findViewById(R.id.InvoiceAmountValue);
				InvoiceNoValue = (EditText) MyFilterDialog
						.findViewById(R.id.InvoiceNoValue);
				InvoiceToValue = (EditText) MyFilterDialog
						.findViewById(R.id.InvoiceToValue);
				// ----------------- DateFrom Values Definition ------------------------
				fromValue = (TextView) MyFilterDialog
						.findViewById(R.id.fromValue);
				ToValue = (TextView) MyFilterDialog.findViewById(R.id.ToValue);
				two = (RelativeLayout) MyFilterDialog.findViewById(R.id.two);
				// ------------ Show FROM DATE OPTION -----------------------------
				fromValue.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(DATE_DIALOG_ID_FROM);
					}
				});
				// -------------- Get Current Date --------------------------------------------------------
				final Calendar cal = Calendar.getInstance();
				pYear = cal.get(Calendar.YEAR);
				pMonth = cal.get(Calendar.MONTH);
				pDay = cal.get(Calendar.DAY_OF_MONTH);
				// ----------- last preparing before use day and month (Month is 0 based, just add 1)
				String myMonth = "" + (pMonth + 1);
				if (myMonth.length() == 1)
					myMonth = "0" + myMonth;
				ToValue.setText(new StringBuilder()
						.append(pYear).append("-").append(myMonth).append("-")
						.append(pDay < 10 ? "0" : "").append(pDay));
				fromValue.setText(new StringBuilder()
						.append(pYear).append("-").append(myMonth).append("-")
						.append(pDay < 10 ? "0" : "").append(pDay));
				ToValue.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(DATE_DIALOG_ID_TO);
					}
				});
				// Each checkbox shows its input and focuses it when checked, and hides it again
				// when unchecked.
				chInvoiceAmount.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (chInvoiceAmount.isChecked()) {
							InvoiceAmountValue.setVisibility(View.VISIBLE);
							InvoiceAmountValue.requestFocus();
						} else if (!chInvoiceAmount.isChecked()) {
							InvoiceAmountValue.setVisibility(View.GONE);
						}
					}
				});
				chInvoiceNo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (chInvoiceNo.isChecked()) {
							InvoiceNoValue.setVisibility(View.VISIBLE);
							InvoiceNoValue.requestFocus();
						} else if (!chInvoiceNo.isChecked()) {
							InvoiceNoValue.setVisibility(View.GONE);
						}
					}
				});
				chInvoiceTo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (chInvoiceTo.isChecked()) {
							InvoiceToValue.setVisibility(View.VISIBLE);
							InvoiceToValue.requestFocus();
						} else if (!chInvoiceTo.isChecked()) {
							InvoiceToValue.setVisibility(View.GONE);
						}
					}
				});
				chInvoiceFromTo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (chInvoiceFromTo.isChecked()) {
							two.setVisibility(View.VISIBLE);
						} else if (!chInvoiceFromTo.isChecked()) {
							two.setVisibility(View.GONE);
						}
					}
				});
				// ------------------- Cmd CANCEL -------------------------------
				dialogButtonCancel = (Button) MyFilterDialog
						.findViewById(R.id.dialogButtonCancel);
				// if button is clicked, close the custom dialog
				dialogButtonCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyFilterDialog.dismiss();
					}
				});
				// ------------------------ Cmd OK ------------------------------
				dialogButtonOk = (Button) MyFilterDialog
						.findViewById(R.id.dialogButtonOk);
				// validate the inputs, build the filter and close the custom dialog
				dialogButtonOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in order: phone number (non-empty and at least 10
						// characters), then invoice number, then amount. The first failure shows a
						// toast and focuses that field, and the dialog stays open.
						if (chInvoiceTo.isChecked()
								&& (InvoiceToValue.getText().toString()
										.equals("") || InvoiceToValue.getText()
										.toString().length() < 10)) {
							Toast toast = pubMethod
									.showCustomToast(
											context,
											"الرجاء التأكد من صحة رقم الهاتف",
											2);
							toast.show();
							InvoiceToValue.requestFocus();
						} else if (chInvoiceNo.isChecked()
								&& (InvoiceNoValue.getText().toString()
										.equals(""))) {
							Toast toast = pubMethod
									.showCustomToast(context,
											"الرجاء التأكد من صحة رقم الفاتورة",
											2);
							toast.show();
							InvoiceNoValue.requestFocus();
						} else if (chInvoiceAmount.isChecked()
								&& (InvoiceAmountValue.getText().toString()
										.equals(""))) {
							Toast toast = pubMethod
									.showCustomToast(context,
											"الرجاء التأكد من صحة قيمة الفاتورة",
											2);
							toast.show();
							InvoiceAmountValue.requestFocus();
						} else {
							// Each checked filter becomes " AND column = 'value' ", with the value
							// quoted by sqlEscapeString. Appending " 23:59:59" to the end date
							// lets an invoice stamped later that day still pass the <= text
							// comparison.
							if (chInvoiceFromTo.isChecked()) {
								FromTo = " AND InvoiceDate >= "
										+ DatabaseUtils.sqlEscapeString(fromValue.getText().toString())
										+ " AND InvoiceDate <= "
										+ DatabaseUtils.sqlEscapeString(ToValue.getText().toString() + " 23:59:59") + " ";
							} else if (!chInvoiceFromTo.isChecked()) {
								FromTo = " ";
							}
							if (chInvoiceTo.isChecked()) {
								To = " AND PayerPhone = "
										+ DatabaseUtils.sqlEscapeString(InvoiceToValue.getText().toString())
										+ " ";
							} else if (!chInvoiceTo.isChecked()) {
								To = " ";
							}
							if (chInvoiceNo.isChecked()) {
								No = " AND InvoiceNo = "
										+ DatabaseUtils.sqlEscapeString(InvoiceNoValue.getText().toString())
										+ " ";
							} else if (!chInvoiceNo.isChecked()) {
								No = " ";
							}
							if (chInvoiceAmount.isChecked()) {
								Value = " AND InvoiceAmount = "
										+ DatabaseUtils.sqlEscapeString(InvoiceAmountValue.getText()
												.toString()) + " ";
							} else if (!chInvoiceAmount.isChecked()) {
								Value = " ";
							}
							// The dialog closes only after a successful validation; the list is
							// then rebuilt from scratch using the custom filter.
							MyFilterDialog.dismiss();
							ClearList();
							FillList(3);
						}
					}
				});
				MyFilterDialog.show();
				// ----------------- End INvoices Filter Dialog ---------------------
			}
		});
		// ------------------- All Button -----------------------
		All = (RadioButton) findViewById(R.id.All);
		// Radio buttons map to FillList modes: All uses 2 (every invoice) and ForMonth uses 1 (the
		// last month).
		All.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearList();
				FillList(2);
			}
		});
		// ------------------- All This MONTH -----------------------
		ForMonth = (RadioButton) findViewById(R.id.ForMonth);
		ForMonth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearList();
				FillList(1);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The pickers open at pYear/pMonth/pDay. Any other id returns null, so no dialog is
		// created.
		switch (id) {
		case DATE_DIALOG_ID_FROM:
			// open datepicker dialog with the current picked date
			return new DatePickerDialog(this, fromDateSetListener,
					pYear, pMonth, pDay);
		case DATE_DIALOG_ID_TO:
			return new DatePickerDialog(this, toDateSetListener, pYear,
					pMonth, pDay);
		}
		return null;
	}

	// the callback received when the user "sets" the date in the dialog
	OnDateSetListener fromDateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			pYear = year;
			pMonth = month;
			pDay = day;
			// Month is 0 based, just add 1
			String myMonth = "" + (pMonth + 1);
			if (myMonth.length() == 1)
				myMonth = "0" + myMonth;
			fromValue.setText(new StringBuilder()
					.append(pYear).append("-").append(myMonth).append("-")
					.append(pDay < 10 ? "0" : "").append(pDay));
		}
	};
	
	// the callback received when the user "sets" the date in the dialog
	OnDateSetListener toDateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			pYear = year;
			pMonth = month;
			pDay = day;
			// Month is 0 based, just add 1
			String myMonth = "" + (pMonth + 1);
			if (myMonth.length() == 1)
				myMonth = "0" + myMonth;
			ToValue.setText(new StringBuilder()
					.append(pYear).append("-").append(myMonth).append("-")
					.append(pDay < 10 ? "0" : "").append(pDay));
		}
	};

	/**
	 * Closes the cursor and database helper that were assigned last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cr.close();
		dop.close();
	}

	/**
	 * Runs on every start, including a return from AddInvoice, so the account is reread and the
	 * list reloaded each time. A MerchantID of "0" switches to the customer layout.
	 */
	@Override
	protected void onStart() {
		dop = new DataBaseOperations(this.context);
		pubMethod = new PublicMethods();
		cr = dop.getAccounts(dop);
		if (cr != null && cr.getCount() > 0) {
			cr.moveToFirst();
			PublicMerchantID = cr.getString(cr.getColumnIndex("MerchantID"));
			PublicPhoneNumber = cr.getString(cr.getColumnIndex("PhoneNumber"));
			if (PublicMerchantID.equals("0"))
			{
				TitleOne.setText("" + cr.getString(cr.getColumnIndex("CustomerName")));
				TitleTwo.setText(""	+ cr.getString(cr.getColumnIndex("PhoneNumber")));
				TitleDash2.setVisibility(View.GONE);
				TitleFour.setVisibility(View.GONE);
				TitleDash3.setVisibility(View.GONE);
				MainInvoicesFilter.setVisibility(View.GONE);
			} else {
				TitleOne.setText("التاجر");
				TitleDash.setText(" : ");
				TitleTwo.setText("");
				TitleTwoMerchant.setText("" + cr.getString(cr.getColumnIndex("MerchantName")));
				// A null LastMerchantUpdate leaves ResponseDate at its earlier value, which starts
				// as an empty string.
				if (cr.getString(cr.getColumnIndex("LastMerchantUpdate")) != null)
					ResponseDate = cr.getString(cr.getColumnIndex("LastMerchantUpdate"));
				TitleFive.setText(ResponseDate);
			}
		}
		// The merchant sections are hidden and only the notMerchant panel shows when the ID is
		// "0"; otherwise the list is filled.
		if (PublicMerchantID.equals("0"))
		{
			notMerchant.setVisibility(View.VISIBLE);
			AddInvoiceLayout.setVisibility(View.GONE);
			InvoicesFilterRadioGroup.setVisibility(View.GONE);
			InvoicesListLayout.setVisibility(View.GONE);
		} else // -- Take action dpending on who send user (MainActivity or
				// AddInvoice pages) ----------------------------
		{
			// getInt yields 0 when the key is absent. Either value of MerchantFromMain leads to
			// the month view.
			IncomingBundle = getIntent().getExtras();
			FromMain = IncomingBundle.getInt("MerchantFromMain");
			if (FromMain == 99) {
				ClearList();
				FillList(1);
			} else {
				ClearList();
				FillList(1);
			}
		}
		super.onStart();
	}

	/**
	 * Mode 1 loads invoices since one month ago, mode 2 loads all of the merchant's invoices, and
	 * mode 3 applies the dialog's fragments. Rows are appended, so callers run ClearList first or
	 * entries are duplicated.
	 */
	public void FillList(int filter) {
		// ---------------- Preparing for Date ----------------------------------
		Calendar cal = Calendar.getInstance();
		// Calendar clamps the day when it steps back a month: the 31st of a month whose previous
		// month has 30 days becomes the 30th. %tF then formats it as yyyy-MM-dd with US digits.
		cal.add(Calendar.MONTH, -1);
		String SinceMonthDate = String.format(java.util.Locale.US, "%tF", cal);
		dop = new DataBaseOperations(context);
		if (filter == 1) {
			cr = dop.getMerchantInvoicesSinceMonth(dop,	Integer.parseInt(PublicMerchantID), SinceMonthDate);
		} else if (filter == 2) {
			cr = dop.getMerchantInvoices(dop, Integer.parseInt(PublicMerchantID));
		} else if (filter == 3) {
			cr = dop.getFilteredInvoices(dop, Integer.parseInt(PublicMerchantID), FromTo, To, No, Value);
			// This string shows the shape of the filtered query for console output only; the
			// cursor itself comes from getFilteredInvoices.
			String query = "SELECT * FROM Invoices " + "WHERE Status != 4 AND MerchantID = " + Integer.parseInt(PublicMerchantID) 
					+ " " + FromTo + " " + To + " " + No + " " + Value + " ORDER BY InvoiceDate DESC, InvoiceNo DESC";
			System.out.print(query);
		}
		if (cr != null && cr.getCount() > 0) {
			cr.moveToFirst();
			do {
				// --------------- adding all invoices of the merchant -----------
				InvoiceNo.add(cr.getString(cr.getColumnIndex("InvoiceNo")));
				InvoicePayerPhone.add(cr.getString(cr.getColumnIndex("PayerPhone")));
				InvoiceDate.add(cr.getFloat(cr.getColumnIndex("InvoiceAmount")) + " / "
								+ cr.getString(cr.getColumnIndex("InvoiceDate")));
				InvoiceStatus.add(cr.getString(cr.getColumnIndex("Status")));
			} while (cr.moveToNext());
			myAdapter = new InvoicesAdapter(context, InvoiceNo,
					InvoicePayerPhone, InvoiceDate, InvoiceStatus);
			InvoicesList.setAdapter(myAdapter);
			// --------------- Click LIsting ----------------------
			InvoicesList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v,
						int position, long id) {
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("InvoiceNo",
							InvoiceNo.get(position));
					ToInvoiceDetailsIntent = new Intent(context, AddInvoice.class);
					ToInvoiceDetailsIntent.putExtras(OutGoingBundle);
					startActivity(ToInvoiceDetailsIntent);
				}
			});
		} else // -- No invoices found --> fill with a placeholder row
		{
			// One placeholder row with dashes keeps all four lists the same length, so the adapter
			// still shows a message when nothing matches.
			InvoiceNo.add("عفواً ليس لديك فواتير");
			InvoicePayerPhone.add("-");
			InvoiceDate.add("-");
			InvoiceStatus.add("-");
			myAdapter = new InvoicesAdapter(context, InvoiceNo,
					InvoicePayerPhone, InvoiceDate, InvoiceStatus);
			InvoicesList.setAdapter(myAdapter);
		}
	}

	/**
	 * Empties all four lists; the adapter built from them is replaced on the next FillList.
	 */
	public void ClearList() {
		InvoiceNo.clear();
		InvoicePayerPhone.clear();
		InvoiceDate.clear();
		InvoiceStatus.clear();
	}

	/**
	 * Passes the clicked view to the command fragment's getAction, which decides what the click
	 * does.
	 */
	public void handleResponse(View v) {		
		MainCmd mc = (MainCmd)
				   getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.getAction(v);
	}
	// ------------------------- Handling Back Button -----------------------------------------
		@SuppressWarnings("deprecation")
		@Override
		public void onBackPressed() {
			// If this activity is the only one in the top task, MainActivity is started before
			// finishing so Back does not leave the app; otherwise the default behaviour applies.
			ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

			if (taskList.get(0).numActivities == 1
					&& taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				this.finish();
			} else {
				super.onBackPressed();
			}
		}

		@Override
		protected void onRestart() {
			// ----------------- Check for System Date Modifications ------------------
			if (!pubMethod.AllowedDifference(context)) {
				Intent intent = new Intent(context, SplashScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
			super.onRestart();
		}

	@Override
	public void OnDilogMsg(String msg) {
	}

	/**
	 * Refresh task: onPreExecute resets state and blocks the screen with a progress dialog,
	 * doInBackground talks to the server and writes the database, and onPostExecute reacts to the
	 * code on the UI thread.
	 */
	class Invoices extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resetting these keeps values from an earlier run from triggering logging or code
			// branches in this one.
			BackErrorFlag = true;
			TryCatchErrorMsg = "";
			jsonResponse = "-";
			pDialog = new ProgressDialog(Merchant.this,
					AlertDialog.THEME_HOLO_DARK);
			pDialog.setMessage("جاري الاتصال..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				// The account's phone number is sent under entityId, alongside the merchant ID and
				// device ID.
				OutGoingJson.put("MainJsonChoice", MainJsonChoice);
				OutGoingJson.put("MerchantID", PublicMerchantID);
				OutGoingJson.put("DeviceID", DeviceID);
				OutGoingJson.put("entityId", PublicPhoneNumber);
			} catch (JSONException e) {
				Toast toast = Toast.makeText(context, e.toString(),
						Toast.LENGTH_LONG);
				toast.show();
			}
			msg = OutGoingJson.toString();
			params.add(new BasicNameValuePair("msg", msg));
			// ----- Check for Connectivity Before Starting The Process ------------------
			if (isOnline() && pubMethod.CheckServerConnection()) {
				try {
					JSONObject json = jsonParser
							.makeHttpRequest(
									"https://www.merchant-service.example/api/invoices.php" ,
									"GET", params);
					if (json != null) {
						jsonResponse = json.getString("ErrorCode");
						jsonResponseStatus = json
								.getString("ResponseStatusAndroid");
						// Five codes count as handled replies and clear BackErrorFlag; any other
						// code only builds an error message.
						if (jsonResponse.equals("0000")
								|| jsonResponse.equals("9999")
								|| jsonResponse.equals("8888")
								|| jsonResponse.equals("1111")
								|| jsonResponse.equals("2222")) {
							// Only this status stores invoices. A ResponseCount of "0" skips the
							// array but still records the response date.
							if (jsonResponseStatus
									.equals("GET_UNREAD_MERCHANT_INVOICES_SUCCESSFULLY")) {
								// ------- Handle Invoices if Found (Count != 0) ------------
								if (!json.getString("ResponseCount").equals(
										"0")) {
									JSONArray invoicelogs = json
											.getJSONArray("Invoice");
									for (int i = 0; i < invoicelogs.length(); i++) {
										JSONObject invoicelog = invoicelogs
												.getJSONObject(i);
										// Deleting the invoice if its Status is 3 and its payment is not read yet
										if (Integer.parseInt(invoicelog
												.getString("Status")) == 3
												&& Integer.parseInt(invoicelog
														.getString("PaymentRead")) == 0) {
											dop = new DataBaseOperations(
													context);
											dop.deleteInvoice(
													dop,
													invoicelog
															.getString("InvoiceNo"));
										}
										// Inserting The Invoice
										dop = new DataBaseOperations(
												context);
										// Numeric fields arrive as strings and are parsed here. A
										// non-numeric value throws into the catch, which stops the
										// loop, keeps invoices already inserted, and skips saving
										// the response date.
										dop.insertInvoice(
												dop,
												1, // as Merchant
												invoicelog
														.getString("InvoiceNo"),
												invoicelog
														.getString("InvoiceDate"),
												invoicelog
														.getString("MerchantID"),
												invoicelog
														.getString("MerchantName"),
												invoicelog
														.getString("ServiceProviderID"),
												Float.parseFloat(invoicelog
														.getString("InvoiceAmount")),
												invoicelog
														.getString("PayerPhone"),
												Integer.parseInt(invoicelog
														.getString("Status")),
												invoicelog
														.getString("InvoiceDesc"),
												invoicelog
														.getString("VoucherNo"),
												invoicelog
														.getString("PayDate"),
												Integer.parseInt(invoicelog
														.getString("InvoiceRead")),
												Integer.parseInt(invoicelog
														.getString("PaymentRead")),
												Integer.parseInt(invoicelog
														.getString("MerchantRead")),
												Integer.parseInt(invoicelog
														.getString("Sequence")),
												Integer.parseInt(invoicelog
														.getString("PrivateCommission")),
												Integer.parseInt(invoicelog
														.getString("CommissionType")));
									}
								}// --- Ending Handling Invoices -----------
								// Saved as the merchant's last update time, and later shown in
								// TitleFive by onPostExecute.
								ResponseDate = json.getString("ResponseDate");
								// ---- Seting ResponseDate --------------------------
								dop = new DataBaseOperations(context);
								dop.SetMerchantLastUpdate(dop, ResponseDate);
							}
							// Only code 8888 carries a ResponseCode; onPostExecute turns it into a
							// message.
							if (jsonResponse.equals("8888")) {
								jsonEBSResponseCode = json.getString("ResponseCode");
							}
							BackErrorFlag = false;
						} else {
							if (jsonResponse.equals("SOK099")) {
								BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
							} else {
								BackErrorMsg = "حدث خطأ رقم  " + jsonResponse
										+ " الرجاء الاتصال ب 5550";
							}
						}
					}
					else {
						BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
					}

				} catch (Exception e) {
					e.printStackTrace();
					TryCatchErrorMsg = e.toString();
					BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX08 الرجاء الاتصال ب 5550";
				}
			} else {
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}
			// The result is passed through fields rather than the return value.
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// The list is always reloaded in month mode, so the matching radio button is checked
			// to match.
			ForMonth.setChecked(true); // back to the month filter button
			// --------------- Log it as EX08 and continue the program normally --------------
			if (BackErrorFlag) {
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "EX08", pubMethod
						.getCurrentDateTime(), this.getClass().getName(),
						PublicPhoneNumber, DeviceID, TryCatchErrorMsg);
				Toast toast = pubMethod
						.showMessage(
								context,
								"لا يمكن تحديث الفواتير.. الرجاء مراجعة الشبكة");
				toast.show();
				ClearList();
				FillList(1);
			}
			// Exception text takes priority over the code branches. Otherwise 9999 shows the
			// server's status text, 1111 and 2222 update the account and open another screen in a
			// cleared task, and 8888 shows a mapped message.
			if (!TryCatchErrorMsg.equals("")) {
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "EX08", pubMethod
						.getCurrentDateTime(), this.getClass().getName(),
						PublicPhoneNumber, DeviceID, TryCatchErrorMsg);
			} else if (jsonResponse.equals("9999")) {
				Toast toast = pubMethod.showMessage(context,
						jsonResponseStatus);
				toast.show();
			} else if (jsonResponse.equals("1111")) {
				dop = new DataBaseOperations(context);
				dop.SetAccountSuspended(dop);
				Intent intent = new Intent(Merchant.this, AdminSuspended.class);
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtras(OutGoingBundle);
				startActivity(intent);
				finish();
				// -------------- Go To WHat To Do --------------
			} else if (jsonResponse.equals("2222")) {
				// ------- mark the local account as needing verification
				dop = new DataBaseOperations(context);
				dop.SetAccountNeedToBeVerified(dop, 1);
				Intent intent = new Intent(Merchant.this, WhatToDo.class);
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
				OutGoingBundle.putString("FromNeedVerify", "y");
				intent.putExtras(OutGoingBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else if (jsonResponse.equals("8888")) {
				// An empty mapping falls back to a generic message with the code prefixed by E, so
				// code 51 appears as (E51).
				String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
				if (EBSResponseMessage.equals("")) {
					Toast toast = pubMethod
							.showMessage(context,
									"عفواً حدث خطأ رقم (E" + jsonEBSResponseCode
											+ ") الرجاء الاتصال بخدمة العملاء 5550 ");
					toast.show();
				} else {
					Toast toast = pubMethod.showMessage(context, EBSResponseMessage);
					toast.show();
				}
			}
			// Runs after every branch, so the title date and month list refresh even when the code
			// is unknown.
			TitleFive.setText(ResponseDate);
			ClearList();
			FillList(1);
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; a null
	 * NetworkInfo means no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		return false;
	}
}
