/*
 * Lets the user pay an organisation for a service. onCreate copies the organisation and service
 * details from the launching intent's extras into text views. The continue button either runs the
 * PrePayment background task to look up the customer, or opens PaymentInfo directly. PrePayment
 * builds its JSON request from those views and activity fields, and leaves the reply in shared
 * fields that onPostExecute reads to show an error, redirect the account, or fill the customer
 * panel. The pay button then checks the typed amount against the service's pay rule and the
 * looked-up amounts, so the lookup must finish before paying. It then hands everything to
 * PaymentInfo in a bundle.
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
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgsPayments extends Activity {

	Context context = this;
	TextView PageTitle, TitleOne, TitleTwo, TitleThree, NoLabel
			, MyServiceValue, MyServiceID, MyServiceProviderID, MyPrivateCommission
			, MyCommissionType, MyServicesCounter, MyCustCodeDesc, InfoNameValue, InfoRequiredAmountValue
			, InfoTotalRequiredValue, MyServicePayRule, about_charity;
	/**
	 * MainJsonChoice picks which request doInBackground builds. jsonResponse starts at "099", a
	 * code doInBackground does not accept. PayCustomerName, RequiredAmount and TotalAmount carry
	 * the lookup result from the background thread to onPostExecute.
	 */
	String OrgName, ApplicationID, OrgID, OrgTypeName, MainJsonChoice = "", jsonResponse = "099"
			, jsonResponseStatus = "", jsonEBSResponseCode = "", msg = "", PayCustomerName = "", RequiredAmount = ""
			, TotalAmount = "";
	EditText NoValue, AmountToBePaidValue;
	RelativeLayout ServiceLayout, NoLayout, InfoEdu, aboutCharityLayout;
	LinearLayout AmountLayout, cmdLayout;
	List<String> ServicePayRule, ServiceID, ServiceProviderID, PrivateCommission,
	CommissionType, ServiceName, CustCodeDesc;
	int OrgTypeID, ServicesCounter;
	MyListAdapter adapter;
	Button cmdOk, cmdNew, cmdPay;
	Bundle IncomingBundle, OutGoingBundle;
	Intent OutGoingIntent;
	JSONParser jsonParser = new JSONParser();
	/**
	 * AddedInfo holds the lookup's AddedInfo array; the pay button joins it into one string for
	 * PaymentInfo.
	 */
	JSONArray offices = null, AddedInfo = null;
	/**
	 * The same OutGoingJson object is reused on every lookup, and each put replaces the earlier
	 * value under the same key.
	 */
	JSONObject OutGoingJson = new JSONObject();
	DataBaseOperations dop;
	Cursor crAcc;
	private ProgressDialog pDialog;
	Dialog dialog;
	PublicMethods pubMethod;
	String PublicPhoneNumber = "", DeviceID = "", AbstractCustomerNo = "";
	String TryCatchErrorMsg = "", BackErrorMsg = "";
	/**
	 * True means the last request failed. onPreExecute sets it back to true, and only an accepted
	 * response code clears it, so any path that never clears it ends in the error dialog.
	 */
	boolean BackErrorFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, which is why this
		// runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orgs_payments);

		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);

		// Permits all operations on the UI thread, including disk and network access, for API
		// levels above 9.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The ANDROID_ID value goes into each lookup request and into error log rows.
		DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		pubMethod = new PublicMethods();

		// The launching intent must carry these extras. OrgTypeID is read as an int and the rest
		// as strings.
		IncomingBundle = getIntent().getExtras();
		OrgID = IncomingBundle.getString("OrgID");
		ApplicationID = IncomingBundle.getString("ApplicationID");
		OrgName = IncomingBundle.getString("OrgName");
		OrgTypeID = IncomingBundle.getInt("OrgTypeID");
		OrgTypeName =  IncomingBundle.getString("OrgTypeName");

		NoValue = (EditText) findViewById(R.id.NoValue);
		AmountToBePaidValue = (EditText) findViewById(R.id.AmountToBePaidValue);
		PageTitle = (TextView) findViewById(R.id.PageTitle);
		TitleOne = (TextView) findViewById(R.id.TitleOne);
		TitleTwo = (TextView) findViewById(R.id.TitleTwo);
		TitleThree = (TextView) findViewById(R.id.TitleThree);
		MyServiceID = (TextView) findViewById(R.id.ServiceID);
		MyServiceProviderID = (TextView) findViewById(R.id.ServiceProviderID);
		MyPrivateCommission = (TextView) findViewById(R.id.PrivateCommission);
		MyCommissionType = (TextView) findViewById(R.id.CommissionType);
		MyServiceValue = (TextView) findViewById(R.id.ServiceValue);
		MyServicePayRule = (TextView) findViewById(R.id.ServicePayRule);
		NoLabel = (TextView) findViewById(R.id.NoLabel);
		InfoNameValue = (TextView) findViewById(R.id.InfoNameValue);
		InfoRequiredAmountValue = (TextView) findViewById(R.id.InfoRequiredAmountValue);
		InfoTotalRequiredValue = (TextView) findViewById(R.id.InfoTotalRequiredValue);
		about_charity = (TextView) findViewById(R.id.about_charity);
		ServiceLayout = (RelativeLayout) findViewById(R.id.ServiceLayout);
		NoLayout = (RelativeLayout) findViewById(R.id.NoLayout);
		InfoEdu = (RelativeLayout) findViewById(R.id.InfoEdu);
		aboutCharityLayout = (RelativeLayout) findViewById(R.id.aboutCharityLayout);
		AmountLayout = (LinearLayout) findViewById(R.id.AmountLayout);
		cmdLayout = (LinearLayout) findViewById(R.id.cmdLayout);

		dop = new DataBaseOperations(context);
		// Takes the phone number from the first account row. If there are no rows it stays "", and
		// that empty value is then sent as entityId and written to logs.
		crAcc = dop.getAccounts(dop);
		if (crAcc != null && crAcc.getCount() > 0) {
			crAcc.moveToFirst();
			PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
		}

		// Prefixing "" turns a missing extra into the text "null" instead of passing null to
		// setText.
		TitleTwo.setText("" + OrgTypeName);
		TitleThree.setText("" + OrgName);

		// The description panel is shown only when OrgName is neither the text "null" nor empty.
		if (!IncomingBundle.getString("OrgName").equals("null") && IncomingBundle.getString("OrgName").length() != 0) {
			aboutCharityLayout.setVisibility(View.VISIBLE);
			about_charity.setText(IncomingBundle.getString("OrgDesc"));
		}

		// A SpecialServiceID of "0" means no special service, so the plain ServiceID is used. Both
		// the lookup request and the pay bundle read the ID from this view.
		if (!IncomingBundle.getString("SpecialServiceID").equals("0")) {
			MyServiceID.setText(IncomingBundle.getString("SpecialServiceID"));
		} else {
			MyServiceID.setText(IncomingBundle.getString("ServiceID"));
		}

		MyServiceValue.setText(IncomingBundle.getString("ServiceName"));
		MyServiceProviderID.setText(IncomingBundle.getString("ServiceProviderID"));
		MyPrivateCommission.setText(IncomingBundle.getString("PrivateCommission"));
		MyCommissionType.setText(IncomingBundle.getString("CommissionType"));
		MyServicePayRule.setText(IncomingBundle.getString("ServicePayRule"));
		NoLabel.setText(IncomingBundle.getString("CustCodeDesc"));
		NoValue.setText("");
		NoLayout.setVisibility(View.VISIBLE);
		cmdLayout.setVisibility(View.VISIBLE);

		// handle continue button
		cmdOk = (Button) findViewById(R.id.cmdOk);
		cmdOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty number field gets a toast that names the field's label. A PSSelect of 8
				// runs the server lookup; any other value opens PaymentInfo with no extras.
				if (!NoValue.getText().toString().equals("")) {
					AbstractCustomerNo = pubMethod.CleanText(NoValue.getText().toString());
					if (IncomingBundle.getInt("PSSelect") == 8) {
						MainJsonChoice = "GetCustomer";
						new PrePayment().execute();
					} else {
						startActivity(new Intent(context, PaymentInfo.class));
					}
				} else {
					pubMethod.showCustomToast(context, "الرجاء إدخال " + NoLabel.getText().toString(), 2).show();
					NoValue.requestFocus();
				}
			}
		});

		// handle cancel button
		cmdNew = (Button) findViewById(R.id.cmdNew);
		cmdNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With more than one service the picker is reset to its "choose" state and the IDs
				// to "0". Otherwise only the buttons are shown again.
				if (ServicesCounter > 1) {
					NoLayout.setVisibility(View.GONE);
					MyServiceValue.setText("اختر الخدمة");
					ServiceLayout.setClickable(true);
					MyServiceID.setText("0");
					MyServiceProviderID.setText("0");
					MyPrivateCommission.setText("0");
					MyCommissionType.setText("0");
					cmdLayout.setVisibility(View.GONE);
				} else {
					cmdLayout.setVisibility(View.VISIBLE);
				}
				// Hiding the info panel and re-enabling the number field undoes the locks that a
				// successful lookup applied, so a new lookup can run.
				InfoEdu.setVisibility(View.GONE);
				AmountToBePaidValue.setText("");
				NoValue.setEnabled(true);
				NoValue.setText("");
			}
		});

		// validate the amount and continue to the payment screen
		cmdPay = (Button) findViewById(R.id.cmdPay);
		cmdPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Empty or non-numeric text, zero or a negative amount gets the "greater than
					// zero" toast.
					if (!AmountToBePaidValue.getText().toString().equals("") && pubMethod.isNumeric(AmountToBePaidValue.getText().toString()) && Integer.parseInt(AmountToBePaidValue.getText().toString()) > 0) {
						// Rule "1" accepts only an exact text match with the required or total
						// value. For example, with 100 and 500, "100" passes but "0100" and "300"
						// fail. Rule "2" accepts the inclusive range, so 50 fails and 500 passes.
						// Any other rule, including "0", only rejects amounts above the total. Any
						// exception, such as a parse failure on empty info fields, is caught below
						// and the click does nothing.
						if (MyServicePayRule.getText().toString().equals("1") && !AmountToBePaidValue.getText().toString().equals(InfoRequiredAmountValue.getText().toString())
								&& !AmountToBePaidValue.getText().toString().equals(InfoTotalRequiredValue.getText().toString())) {
							pubMethod.showCustomToast(context, "الرجاء إدخال إحدى القيمتين", 2).show();
							AmountToBePaidValue.setText("");
							AmountToBePaidValue.requestFocus();
						} else if (MyServicePayRule.getText().toString().equals("2") && (Integer.parseInt(AmountToBePaidValue.getText().toString()) < Integer.parseInt(InfoRequiredAmountValue.getText().toString())
								|| Integer.parseInt(AmountToBePaidValue.getText().toString()) > Integer.parseInt(InfoTotalRequiredValue.getText().toString()))) {
							pubMethod.showCustomToast(context, "الرجاء إدخال مبلغ بين القيمتين", 2).show();
							AmountToBePaidValue.setText("");
							AmountToBePaidValue.requestFocus();
						} else if (Integer.parseInt(AmountToBePaidValue.getText().toString()) > Integer.parseInt(InfoTotalRequiredValue.getText().toString())) {
							pubMethod.showCustomToast(context, "الرجاء عدم تجاوز القيمة الكلية", 2).show();
							AmountToBePaidValue.setText("");
							AmountToBePaidValue.requestFocus();
						} else {
							AbstractCustomerNo = pubMethod.CleanText(NoValue.getText().toString());
							OutGoingBundle = new Bundle();
							OutGoingBundle.putString("PublicChecker", "OrgPayment");
							OutGoingBundle.putString("DbName", IncomingBundle.getString("OrgDBName"));
							OutGoingBundle.putString("OrgID", OrgID);
							OutGoingBundle.putString("ApplicationID", ApplicationID);
							OutGoingBundle.putString("ServiceID", MyServiceID.getText().toString());
							OutGoingBundle.putString("serviceProviderId", MyServiceProviderID.getText().toString());
							OutGoingBundle.putString("PrivateCommission", MyPrivateCommission.getText().toString());
							OutGoingBundle.putString("CommissionType", MyCommissionType.getText().toString());
							OutGoingBundle.putString("CustomerNo", NoValue.getText().toString());
							OutGoingBundle.putString("PaymentAmount", AmountToBePaidValue.getText().toString());
							OutGoingBundle.putString("CustomerName", InfoNameValue.getText().toString());
							OutGoingBundle.putString("OrgName", OrgName);
							OutGoingBundle.putString("ServiceName", MyServiceValue.getText().toString());
							// With more than one element, each element is followed by a comma, so
							// ["a","b"] gives "a,b,". A single element gives "a". An empty array
							// makes getString(0) throw, which leaves the string "".
							String MyAddedInfo = "";
							try {
								if (AddedInfo.length() > 1) {
									for (int x = 0; x < AddedInfo.length(); x++) {
										MyAddedInfo += AddedInfo.getString(x) + ",";
									}
								} else {
									MyAddedInfo += AddedInfo.getString(0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							OutGoingBundle.putString("AddedInfo", MyAddedInfo);

							OutGoingIntent = new Intent(context, PaymentInfo.class);
							OutGoingIntent.putExtras(OutGoingBundle);
							startActivity(OutGoingIntent);
						}
					} else {
						pubMethod.showCustomToast(context, "الرجاء إدخال مبلغ أكبر من الصفر", 2).show();
						AmountToBePaidValue.setText("");
						AmountToBePaidValue.requestFocus();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Runs the customer lookup off the UI thread. onPreExecute resets the error state on the UI
	 * thread, doInBackground writes the reply into activity fields, and onPostExecute reads them
	 * back on the UI thread.
	 */
	class PrePayment extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(OrgsPayments.this, ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("جاري الاتصال..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			BackErrorFlag = true;
			TryCatchErrorMsg = "";
		}

		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only the GetCustomer choice builds a new msg; any other choice would send whatever
			// msg held before.
			if (MainJsonChoice.equals("GetCustomer")) {
				try {
					OutGoingJson.put("MainJsonChoice", MainJsonChoice);
					OutGoingJson.put("DbName", IncomingBundle.getString("OrgDBName"));
					OutGoingJson.put("OrgID", OrgID);
					OutGoingJson.put("ApplicationID", ApplicationID);
					OutGoingJson.put("ServiceID", MyServiceID.getText().toString());
					OutGoingJson.put("CustomerNo", AbstractCustomerNo);
					OutGoingJson.put("DeviceID", DeviceID);
					OutGoingJson.put("entityId", PublicPhoneNumber);

					msg = OutGoingJson.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The whole JSON text travels as one "msg" parameter of a GET request.
			params.add(new BasicNameValuePair("msg", msg));
			// Check For Internet Connection
			if (isOnline() && pubMethod.CheckServerConnection()) {
				try {
					JSONObject json = jsonParser.makeHttpRequest("https://www.orgpay.example/service/03OrgsPayments.php", "GET", params);
					if (json != null) {
						jsonResponse = json.getString("ErrorCode");
						jsonResponseStatus = json.getString("ResponseStatusAndroid");

						// These five codes clear BackErrorFlag. The customer fields are filled
						// only when the status is GET_CUSTOMER_SUCCESSFULLY, and they come from
						// the first element of MyPayCustomer.
						if (jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888") || jsonResponse.equals("1111") || jsonResponse.equals("2222")) {
							if (json != null && jsonResponseStatus.equals("GET_CUSTOMER_SUCCESSFULLY")) {
								offices = json.getJSONArray("MyPayCustomer");
								JSONObject c = offices.getJSONObject(0);
								PayCustomerName = c.getString("PayCustomerName");
								RequiredAmount = c.getString("RequiredAmount");
								TotalAmount = c.getString("TotalAmount");
								AddedInfo = c.getJSONArray("AddedInfo");
							}
							// ResponseCode is read only for 8888; onPostExecute turns it into a
							// message through getEBSResponseMessage.
							if (jsonResponse.equals("8888")) {
								jsonEBSResponseCode = json.getString("ResponseCode");
							}
							BackErrorFlag = false;
						} else if (jsonResponse.equals("SOK099")) {
							BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
						} else {
							BackErrorMsg = "حدث خطأ رقم  " + jsonResponse + " الرجاء الاتصال ب 5550";
						}
					} else {
						BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A non-empty TryCatchErrorMsg makes onPostExecute write an EX10 row to the
					// error log with the exception text.
					TryCatchErrorMsg = e.toString();
					BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX10 الرجاء الاتصال ب 5550";
				}
			} else {
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// The dialog is dismissed and any error logged before branching. BackErrorFlag is
			// tested first, so a failed request never reaches the response-code branches.
			pDialog.dismiss();
			if (!TryCatchErrorMsg.equals("")) {
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "EX10", pubMethod.getCurrentDateTime(), getClass().getName(), PublicPhoneNumber, DeviceID, TryCatchErrorMsg);
			}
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
			} else if (jsonResponse.equals("9999")) {
				// For 9999 the server's status text itself is shown as the message.
				pubMethod.showMessage(context, jsonResponseStatus).show();
			} else if (jsonResponse.equals("1111")) {
				dop = new DataBaseOperations(context);
				// Marks the local account as suspended before opening AdminSuspended with the
				// phone number.
				dop.SetAccountSuspended(dop);
				Intent intent = new Intent(OrgsPayments.this, AdminSuspended.class);
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
				// NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
				// payment screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtras(OutGoingBundle);
				startActivity(intent);
				finish();
			} else if (jsonResponse.equals("2222")) {
				dop = new DataBaseOperations(context);
				// Marks the local account as needing verification (flag 1). WhatToDo is told
				// through "FromNeedVerify" that it was reached this way.
				dop.SetAccountNeedToBeVerified(dop, 1);
				Intent intent = new Intent(OrgsPayments.this, WhatToDo.class);
				OutGoingBundle = new Bundle();
				OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
				OutGoingBundle.putString("FromNeedVerify", "y");
				intent.putExtras(OutGoingBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else if (jsonResponse.equals("8888")) {
				String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
				// An empty message from getEBSResponseMessage falls back to showing the raw code
				// wrapped as "E" plus the code.
				if (EBSResponseMessage.equals("")) {
					pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E" + jsonEBSResponseCode + ") الرجاء الاتصال بخدمة العملاء 5550 ").show();
				} else {
					pubMethod.showMessage(context, EBSResponseMessage).show();
				}
			} else if (jsonResponseStatus.equals("GET_CUSTOMER_SUCCESSFULLY")) {
				// Shows the looked-up name and amounts in the info panel. The pay button compares
				// against these views.
				InfoNameValue.setText(PayCustomerName.toString());
				InfoRequiredAmountValue.setText(RequiredAmount.toString());
				InfoTotalRequiredValue.setText(TotalAmount.toString());

				InfoEdu.setVisibility(View.VISIBLE);
				cmdLayout.setVisibility(View.GONE);

				// Pay rule "0" fixes the amount at RequiredAmount and disables editing. Any other
				// rule lets the user type an amount.
				if (MyServicePayRule.getText().toString().equals("0")) {
					AmountToBePaidValue.setEnabled(false);
					AmountToBePaidValue.setText(RequiredAmount.toString());
				} else {
					AmountToBePaidValue.setEnabled(true);
				}
				// Locking the service and number keeps the payment tied to the customer just
				// looked up until the cancel button unlocks them.
				ServiceLayout.setClickable(false);
				NoValue.setEnabled(false);
			}
		}
	}

	/**
	 * Asks for confirmation before leaving the current operation. On yes, the tapped view is
	 * passed to the MainCmd fragment's getAction, and on no the dialog just closes.
	 */
	public void handleResponse(final View v) {
		new AlertDialog.Builder(this)
				.setTitle("تنبيه")
				.setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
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
	 * Returns true only when there is an active network and it reports connected; with no active
	 * network it returns false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	@Override
	public void onBackPressed() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);

		// When this activity is the only one in the top task, Back opens MainActivity instead of
		// leaving the app. Otherwise normal back handling applies.
		if (taskList.get(0).numActivities == 1 &&
				taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onRestart()
	{
		// When AllowedDifference returns false, the app restarts at SplashScreen with a cleared
		// task and this activity finishes.
		if (!pubMethod.AllowedDifference(context)) {
			Intent intent = new Intent(context, SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		super.onRestart();
	}
}
