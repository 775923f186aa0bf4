/*
 * Adds a new card or edits, deletes or makes default a stored one, keeping it in the local
 * database through DataBaseOperations and posting changes to a remote service. When the launching
 * intent carries a CardID, the form is filled from that stored row and the delete and set-default
 * buttons are made visible; otherwise the form starts empty for a new card. Saving validates the
 * fields, rejects a name or number already used by another card, writes the row locally, then runs
 * AddAppCards to post the same data as JSON. The activity and task share state through fields:
 * click handlers set MainJsonChoice and MyCardID before execute, doInBackground fills the response
 * fields, BackErrorFlag and BackErrorMsg, and onPostExecute reads them to show errors, redirect
 * the account flow or finish.
 */
package mibeto.alena;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.provider.Settings.Secure;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCard extends Activity {

	EditText CardNameValue, CardNoValue;
	TextView ExpDateValue;
	Button cmdOk, cmdDelete, cmdSetDefault;
	/**
	 * crAccount supplies the phone number, crCard the row being edited, and cr the full card list
	 * scanned for duplicates on save.
	 */
	Cursor crAccount, cr, crCard;
	Context context = this;
	/**
	 * True when the edited card's MainCard column is "1"; it locks the name and expiry fields and
	 * blocks deletion.
	 */
	boolean MainCard = false;

	JSONParser jsonParser = new JSONParser();
	private ProgressDialog pDialog;
	JSONArray orgs = null;
	/**
	 * One JSON object reused across requests; each run of AddAppCards overwrites the same six keys
	 * before serialising it.
	 */
	JSONObject OutGoingJson = new JSONObject();
	PublicMethods pubMethod;

	Bundle IncomingBundle;
	Bundle OutGoingBundle;
	DataBaseOperations dop;

	String msg = "";
	String MainJsonChoice = "";
	String PublicPhoneNumber = "";
	/**
	 * Written by AddAppCards.doInBackground and read in onPostExecute: jsonResponse holds the
	 * reply's ErrorCode, jsonResponseStatus its ResponseStatusAndroid text, and
	 * jsonEBSResponseCode the ResponseCode read only for code 8888.
	 */
	String jsonResponse = "099", jsonResponseStatus = "", jsonEBSResponseCode = "";
	/**
	 * Id sent to the server: the incoming CardID when editing, or the MaxCardID read back after a
	 * local insert.
	 */
	String MyCardID = "";
	String DeviceID = "";
	String TryCatchErrorMsg = "";
	String BackErrorMsg = "";
	/**
	 * Set to true at the start of each request and cleared only when the reply carries one of the
	 * five accepted codes; while it is true, onPostExecute shows BackErrorMsg, which every failing
	 * path assigns.
	 */
	boolean BackErrorFlag = true;

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, because Android refuses
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_card);
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);
		mc.logout.setImageResource(R.drawable.logout_r);

		// Lifts the thread policy so disk and network work on the main thread does not throw on
		// API levels above 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		IncomingBundle = this.getIntent().getExtras();
		DeviceID = Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);
		pubMethod = new PublicMethods();
		dop = new DataBaseOperations(context);
		// The phone number comes from the first account row; with no account row it stays empty
		// and is sent that way.
		crAccount = dop.getAccounts(dop);
		if (crAccount != null && crAccount.getCount() > 0) {
			crAccount.moveToFirst();
			PublicPhoneNumber = crAccount.getString(crAccount
					.getColumnIndex("PhoneNumber"));
		}

		CardNameValue = (EditText) findViewById(R.id.CardNameValue);
		CardNoValue = (EditText) findViewById(R.id.CardNoValue);
		ExpDateValue = (TextView) findViewById(R.id.ExpDateValue);

		cmdOk = (Button) findViewById(R.id.cmdOk);
		cmdDelete = (Button) findViewById(R.id.cmdDelete);
		cmdSetDefault = (Button) findViewById(R.id.cmdSetDefault);

		// Edit mode fills the form from the stored card and makes the delete and set-default
		// buttons visible.
		if (IncomingBundle != null
				&& IncomingBundle.getString("CardID") != null) {
            MyCardID = IncomingBundle.getString("CardID");
			dop = new DataBaseOperations(context);
			crCard = dop.getCard(dop, IncomingBundle.getString("CardID"));
			crCard.moveToFirst();

			if (crCard.getString(crCard.getColumnIndex("MainCard")).equals("1")) {
				MainCard = true;
				CardNameValue.setEnabled(false);
				ExpDateValue.setEnabled(false);
				ExpDateValue.setClickable(false);
			}

			CardNameValue.setText(crCard.getString(crCard
					.getColumnIndex("CardName")));
			CardNoValue.setText(crCard.getString(crCard
					.getColumnIndex("CardPAN")));
			ExpDateValue.setText(crCard.getString(crCard
					.getColumnIndex("CardExpDate")));
			cmdDelete.setVisibility(View.VISIBLE);
			cmdSetDefault.setVisibility(View.VISIBLE);
		}

		ExpDateValue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "Date Picker");
			}
		});

		cmdOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation checks name, number and expiry date in that order and stops at the
				// first empty or invalid field, showing a toast and focusing that field.
				if (CardNameValue.getText().toString().equals("")) {
					pubMethod.showCustomToast(context,
							"الرجاء إدخال اسم البطاقة", 2).show();
					CardNameValue.requestFocus();
				} else {
					// The number must be numeric with at least 16 characters and has no upper
					// bound, so a 19-digit number passes while "1234" fails the length test.
					if (CardNoValue.getText().toString().equals("")
							|| CardNoValue.getText().toString().length() < 16
							|| !pubMethod.isNumeric(CardNoValue.getText()
									.toString())) {
						pubMethod.showCustomToast(context,
								"الرجاء إدخال رقم بطاقة صحيح", 2).show();
						CardNoValue.requestFocus();
					} else {
						if (ExpDateValue.getText().toString().equals("")) {
							pubMethod.showCustomToast(context,
									"الرجاء إدخال تاريخ انتهاء البطاقة", 2)
									.show();
							ExpDateValue.requestFocus();
						} else {

							String CardName = CardNameValue.getText()
									.toString();
							String CardPAN = CardNoValue.getText().toString();
							boolean CardInfoExist = false;
							// DefaultCard stays 1 only when no card is stored yet, so the first
							// card saved is inserted with 1; any existing row drops it to 0.
							int DefaultCard = 1;
							dop = new DataBaseOperations(context);
							cr = dop.getCards(dop);
							if (cr != null && cr.getCount() > 0) {
								DefaultCard = 0;
								cr.moveToFirst();
								do {
									// When editing, the card's own row is skipped; in a do-while,
									// continue still evaluates cr.moveToNext(), so the scan
									// advances.
									if (IncomingBundle != null && cr.getString(cr.getColumnIndex("CardID")).equals(IncomingBundle.getString("CardID"))) continue;
									// A name match is tested before a number match, and the first
									// hit ends the scan, so only one duplicate message is shown.
									if (CardName.equals(cr.getString(cr
											.getColumnIndex("CardName")))) {
										CardInfoExist = true;
										pubMethod
												.showCustomToast(
														context,
														"عفوا اسم البطاقة موجود مسبقا",
														2).show();
										CardNameValue.requestFocus();
										break;
									} else if (CardPAN.equals(cr.getString(cr
											.getColumnIndex("CardPAN")))) {
										CardInfoExist = true;
										pubMethod
												.showCustomToast(
														context,
														"عفوا رقم البطاقة موجود مسبقا",
														2).show();
										CardNameValue.requestFocus();
										break;
									}
								} while (cr.moveToNext());
							}

							if (CardInfoExist == false) {
								long result;
								// Editing updates the existing row; a new card is inserted with
								// CardID "0" and its assigned id is then read back as MaxCardID
								// for the server request.
								if (IncomingBundle != null
										&& IncomingBundle.getString("CardID") != null) {
									String MyCardID = IncomingBundle
											.getString("CardID");
									result = dop.updateCard(dop, MyCardID,
											CardNoValue.getText().toString(),
											CardNameValue.getText().toString(),
											ExpDateValue.getText().toString());

								} else {
									result = dop.insertCard(dop, "0",
											CardNoValue.getText().toString(),
											CardNameValue.getText().toString(),
											ExpDateValue.getText().toString(),
											"00", 0, DefaultCard, 0);

									if (result > 0) {
										dop = new DataBaseOperations(context);
										Cursor crLastCard = dop
												.getLastCard(dop);
										if (crLastCard != null
												&& crLastCard.getCount() > 0) {
											crLastCard.moveToFirst();
											MyCardID = crLastCard
													.getString(crLastCard
															.getColumnIndex("MaxCardID"));
										}
									}
								}

								// Both the update and the insert path send InsertCard to the
								// server; a failed local write shows an error and sends nothing.
								if (result > 0) {
									MainJsonChoice = "InsertCard";
									new AddAppCards().execute();
								} else {
									pubMethod.showCustomToast(context,
											"خطأ في حفظ البطاقة", 2).show();
								}
							}
						}
					}
				}
			}
		});

		cmdDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming only starts the request; the local row is removed in onPostExecute
				// once the server reports success.
				if (MainCard == false) {
					new AlertDialog.Builder(context)
							.setTitle("تنبيه")
							.setMessage("هل تريد حذف البطاقة؟")
							.setPositiveButton("نعم",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											MainJsonChoice = "DeleteCard";
											new AddAppCards().execute();
										}
									})
							.setNegativeButton("لا",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).setIcon(R.drawable.ic_launcher).show();
				} else {
					pubMethod.showMessage(context,
							"لا يمكنك حذف  بطاقة علينا الافتراضية").show();
				}
			}
		});

		cmdSetDefault.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Setting the default card is local only: no request is sent, and the screen
				// closes right after the database call.
				new AlertDialog.Builder(context)
						.setTitle("تنبيه")
						.setMessage("هل تريد تعيين هذه البطاقة كبطاقة افتراضية؟")
						.setPositiveButton("نعم",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dop = new DataBaseOperations(context);
										dop.setDefaultCard(
												dop,
												IncomingBundle
														.getString("CardID"));

										pubMethod
												.showCustomToast(context,
														"تمت العملية بنجاح", 1)
												.show();
										finish();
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
		});

	}

	/**
	 * Passes the clicked view to the MainCmd fragment's getAction.
	 */
	public void handleResponse(View v) {
		MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(
				R.id.MainCmdFragment);
		mc.getAction(v);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am
				.getRunningTasks(Integer.MAX_VALUE);
		// When this activity is the only one in the top task, MainActivity is started before
		// finishing, so Back lands on it instead of closing the task.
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

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return netInfo != null && netInfo.isConnected();
	}

	@Override
	protected void onRestart() {
		// When AllowedDifference returns false, the app restarts at SplashScreen with the task
		// cleared.
		if (!pubMethod.AllowedDifference(context)) {
			Intent intent = new Intent(context, SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		super.onRestart();
	}

	/**
	 * Posts the card JSON for the current MainJsonChoice, blocking the screen with a
	 * non-cancelable progress dialog until onPostExecute dismisses it.
	 */
	class AddAppCards extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AddCard.this,
					ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("جاري الاتصال..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// Clearing these per run keeps an earlier failure from carrying into this one.
			BackErrorFlag = true;
			TryCatchErrorMsg = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				OutGoingJson.put("PhoneNumber", PublicPhoneNumber);
				OutGoingJson.put("MainJsonChoice", MainJsonChoice);
				OutGoingJson.put("CardID", MyCardID);
				OutGoingJson.put("CardName", CardNameValue.getText()
						.toString());
				OutGoingJson.put("CardNo", CardNoValue.getText().toString());
				OutGoingJson.put("CardExpDate", ExpDateValue.getText()
						.toString());
			} catch (JSONException e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
			// The whole JSON object travels as a single form field named msg.
			msg = OutGoingJson.toString();
			params.add(new BasicNameValuePair("msg", msg));

			// No request is made unless a connected network exists and CheckServerConnection
			// passes; otherwise only the network error message is set.
			if (isOnline() && pubMethod.CheckServerConnection()) {
				try {

					JSONObject json = jsonParser.makeHttpRequest(
							"https://api.cardapp.example/service/20AddAppCards.php",
							"POST", params);

					if (json != null) {
						jsonResponse = json.getString("ErrorCode");
						jsonResponseStatus = json
								.getString("ResponseStatusAndroid");
						// These five codes count as handled replies and are dispatched in
						// onPostExecute; only 8888 also needs the extra ResponseCode.
						if (jsonResponse.equals("0000")
								|| jsonResponse.equals("9999")
								|| jsonResponse.equals("8888")
								|| jsonResponse.equals("1111")
								|| jsonResponse.equals("2222")) {
							if (jsonResponse.equals("8888")) {
								jsonEBSResponseCode = json
										.getString("ResponseCode");
							}
							BackErrorFlag = false;
						} else {
							// Any other code leaves the flag set, and apart from SOK099 the
							// message includes the code itself.
							if (jsonResponse.equals("SOK099")) {
								BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
							} else {

								BackErrorMsg = "حدث خطأ رقم  " + jsonResponse
										+ " الرجاء الاتصال ب 1234";
							}
						}
					} else {
						BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
					}
				} catch (Exception e) {
					e.printStackTrace();
					TryCatchErrorMsg = e.toString();
					BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX01 الرجاء الاتصال ب 1234";
				}
			} else {
				BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
			}

			// The return value is unused; every result reaches onPostExecute through the shared
			// fields.
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();

			// a new card that the server did not store leaves the phone too, so a retry can store it
			if (MainJsonChoice.equals("InsertCard")
					&& (IncomingBundle == null || IncomingBundle.getString("CardID") == null)
					&& (BackErrorFlag || !jsonResponseStatus.equals("INSERT_CARD_SUCCESSFULLY"))) {
				dop = new DataBaseOperations(context);
				dop.deleteCard(dop, MyCardID);
			}

			// A caught exception is stored in the local error log under tag AC01 with the phone
			// number and device id.
			if (!TryCatchErrorMsg.equals("")) {
				dop = new DataBaseOperations(context);
				dop.insertErrorLog(dop, "AC01", pubMethod.getCurrentDateTime(),
						this.getClass().getName(), PublicPhoneNumber, DeviceID,
						TryCatchErrorMsg);
			}

			// Failures show a non-cancelable custom dialog that only its OK button closes.
			if (BackErrorFlag == true) {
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
			} else {
				// Reaching here means one of the five accepted codes; 9999 shows the server's
				// status text as is.
				if (jsonResponse.equals("9999")) {
					pubMethod.showMessage(context, jsonResponseStatus).show();
				} else if (jsonResponse.equals("1111")) {
					dop = new DataBaseOperations(context);
					dop.SetAccountSuspended(dop);

					Intent intent = new Intent(AddCard.this,
							AdminSuspended.class);
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("CustomerPhone",
							PublicPhoneNumber);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtras(OutGoingBundle);
					startActivity(intent);

					finish();
				} else if (jsonResponse.equals("2222")) {
					dop = new DataBaseOperations(context);
					dop.SetAccountNeedToBeVerified(dop, 1);
					Intent intent = new Intent(AddCard.this, WhatToDo.class);
					OutGoingBundle = new Bundle();
					OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
					OutGoingBundle.putString("FromNeedVerify", "y");
					intent.putExtras(OutGoingBundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else if (jsonResponse.equals("8888")) {
					String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
					if(EBSResponseMessage.equals("")){
						pubMethod.showMessage(
								context,
								"عفواً حدث خطأ رقم (E"
										+ jsonEBSResponseCode
										+ ") الرجاء الاتصال بخدمة العملاء 1234 ").show();
					}
					else{
						pubMethod.showMessage(context, EBSResponseMessage).show();
					}
				} else {
					// Reached for 0000: the status text decides the outcome, and any other status
					// leaves the screen open with no message.
					if (jsonResponseStatus.equals("INSERT_CARD_SUCCESSFULLY")) {
						pubMethod.showCustomToast(context, "تم الحفظ بنجاح", 1)
								.show();
						finish();
					} else if (jsonResponseStatus
							.equals("DELETE_CARD_SUCCESSFULLY")) {
						// The local row is removed only after the server confirms the delete,
						// using the incoming CardID.
						dop = new DataBaseOperations(context);
						dop.deleteCard(dop,
								IncomingBundle.getString("CardID"));
						pubMethod.showCustomToast(context, "تم الحذف بنجاح", 1)
								.show();
						finish();
					}
				}
			}
		}
	}
}
