/*
 * Lets a user pick or type a card number, expiry date and password, then asks a remote service for
 * that card's balance and shows either the balance or an error. onCreate loads the phone number, a
 * public key and the main card PAN from the local database, wires the form, and validates input
 * before starting a ChBalance task. ChBalance encrypts the password, posts a JSON request, and
 * stores the response code, status and balance in activity fields. onPostExecute then reads those
 * fields to pick a dialog, a redirect or the balance display. showCards fills the form from stored
 * cards, and onRestart can send the user back to the splash screen.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

/**
 * Fields are shared between the UI callbacks and ChBalance: the task writes jsonResponse,
 * jsonResponseStatus, Balance, BackErrorMsg and TryCatchErrorMsg in the background, and
 * onPostExecute reads them afterwards, so each inquiry overwrites the previous one's values.
 */
public class CheckBalance extends Activity{

    Context context = this;
    Dialog dialog ;
    DataBaseOperations dop ;
    Cursor cr,crAcc,crPK;
    PublicMethods pubMethod ;
    JSONParser jsonParser = new JSONParser();
    private ProgressDialog pDialog;
    JSONArray offices = null ;
    JSONArray AddedInfo = null ;
    JSONObject OutGoingJson = new JSONObject() ;
    String TryCatchErrorMsg = "";
    String BackErrorMsg = "";
    /**
     * True means onPostExecute shows the error dialog with BackErrorMsg; every path in
     * doInBackground that leaves it true also assigns BackErrorMsg.
     */
    boolean BackErrorFlag = true;
    String DeviceID = "" ;
    String EBSPublicKey = "";
    /**
     * Holds the ErrorCode of the last response; its starting value matches none of the codes
     * onPostExecute branches on.
     */
    String jsonResponse = "099" ;
    String jsonResponseStatus = "" ;
    String jsonEBSResponseCode = "";
    String msg = "";
    Button cmdOk ;
    EditText CardNameValue,CardNoValue,CardPasswordValue ;
    TextView CardPasswordLabel,ExpDateValue,CardAuthTV,BalanceValue  ;
    RelativeLayout CardPasswordLayout,BalanceLayout ;
    RelativeLayout inquiryLayout ;
    Button cmdInquiry ;

    /**
     * Parallel lists filled by showCards in cursor order, so index i in each list, and row i of
     * the dialog, refer to the same stored card.
     */
    List<String> CardID ;
    List<String> CardPAN ;
    List<String> CardName ;
    List<String> CardExpDate ;
    List<String> CardAuth ;
    String PublicMainCardPAN = "";
    String PublicMainCardPassword = "00";
    String PublicPhoneNumber = "" ;

    String Balance = "";

    /**
     * The text watcher switches this label depending on whether the typed number is the main card,
     * and the inquiry validation reuses it in its prompt.
     */
    String PasswordLabel = "الرقم السري للإنترنت";
    String uuid = "";
    String EncryptedPass = "" ;

    @SuppressWarnings({ "unused", "unchecked" })
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // requestWindowFeature must run before setContentView, or Android throws; here it also
        // precedes super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_balance);
        // The MainCmd fragment comes from the layout just inflated, so this lookup only works
        // after setContentView.
        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.logout.setImageResource(R.drawable.logout_r);
        // On API levels above 9 the thread policy is replaced with one that permits all
        // operations, so StrictMode reports no violations on this thread.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        dop =new DataBaseOperations(context);
        // The first account row supplies the phone number that is sent as entityId, logged with
        // errors and passed to the suspension and verification screens; with no row it stays
        // empty.
        crAcc = dop.getAccounts(dop);
        if(crAcc != null && crAcc.getCount() > 0 ) {
            crAcc.moveToFirst();
            PublicPhoneNumber =  crAcc.getString(crAcc.getColumnIndex("PhoneNumber")) ;
        }

        dop =new DataBaseOperations(getApplicationContext());
        // The stored public key is what EBS_RSA_Encryption receives in ChBalance; if no settings
        // row exists it stays empty.
        crPK = dop.getAlenaSettings(dop);
        if(crPK != null && crPK.getCount() > 0 ) {
            crPK.moveToFirst();
            EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
        }

        dop =new DataBaseOperations(context);
        // Only the main card's PAN is kept; the text watcher compares typed numbers against it.
        cr = dop.getMainCard(dop);
        if(cr != null && cr.getCount() > 0 ) {
            cr.moveToFirst();
            PublicMainCardPAN = cr.getString(cr.getColumnIndex("CardPAN")) ;
        }
        pubMethod = new PublicMethods() ;
        CardPasswordLabel = (TextView)findViewById(R.id.CardPasswordLabel);
        CardNameValue = (EditText)findViewById(R.id.CardNameValue);
        CardNoValue = (EditText)findViewById(R.id.CardNoValue);
        ExpDateValue = (TextView)findViewById(R.id.ExpDateValue);
        CardAuthTV = (TextView)findViewById(R.id.CardAuthTV);
        CardPasswordValue = (EditText)findViewById(R.id.CardPasswordValue);
        cmdOk = (Button)findViewById(R.id.cmdOk);
        CardPasswordLayout = (RelativeLayout)findViewById(R.id.CardPasswordLayout);
        inquiryLayout = (RelativeLayout)findViewById(R.id.inquiryLayout);
        cmdInquiry = (Button)findViewById(R.id.cmdInquiry);
        BalanceLayout = (RelativeLayout)findViewById(R.id.BalanceLayout);
        BalanceValue = (TextView)findViewById(R.id.BalanceValue) ;

        // Tapping the expiry field shows DatePickerFragment instead of letting the user type a
        // date.
        ExpDateValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
            }
        });

        TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // On every change the typed number is compared with the main card PAN: an exact match
            // sets authentication type 11 and the other password label, while anything else, even
            // one digit off, sets 00. The value in CardAuthTV is what the request sends as
            // authenticationType.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(CardNoValue.getText().toString().equals(PublicMainCardPAN)){
                    CardAuthTV.setText("11");
                    PasswordLabel = "كلمة مرور علينا" ;
                }else{
                    CardAuthTV.setText("00");
                    PasswordLabel = "الرقم السري للانترنت" ;
                }
                CardPasswordLabel.setText(PasswordLabel);
            }
            public void afterTextChanged(Editable s) {}
        };
        CardNoValue.addTextChangedListener(mTextEditorWatcher);

        cmdInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any balance from an earlier inquiry is hidden before validation starts.
                BalanceLayout.setVisibility(View.GONE);
                // Checks run in order and stop at the first failure: a number shorter than 16
                // characters, an empty expiry, then an empty password. For example, a 15-digit
                // number shows only the first toast even if the other fields are empty. A new
                // ChBalance starts only when all three pass.
                if(CardNoValue.getText().toString().equals("") || CardNoValue.getText().length() < 16) {
                    pubMethod.showCustomToast(context,"الرجاء إدخال رقم بطاقة صحيح",2).show();
                    CardNoValue.requestFocus();
                }else if(ExpDateValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال تاريخ انتهاء البطاقة", 2).show();
                    ExpDateValue.requestFocus();
                }else if(CardPasswordValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال "+PasswordLabel, 2).show();
                    CardPasswordValue.requestFocus();
                }else{
                    new ChBalance().execute();
                }
            }
        });
    }

    /**
     * Rebuilds the five card lists from the database each time the dialog opens, so choosing row i
     * copies card i's PAN, expiry date and authentication type into the form.
     */
    public void showCards(View view) {
        final Dialog dialogMain = new Dialog(context);
        dialogMain.setContentView(R.layout.alena_list);
        dialogMain.setTitle("بطاقاتي");
        final ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.myList);
        CardID = new ArrayList<String>();
        CardPAN = new ArrayList<String>();
        CardName = new ArrayList<String>();
        CardExpDate = new ArrayList<String>();
        CardAuth = new ArrayList<String>();
        // The adapter wraps the CardName list itself, so rows added to that list after this line
        // are what the dialog displays.
        final ArrayAdapter<String> cardAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_list_item_1, CardName);
        dialogCompList.setAdapter(cardAdapter);
        dop = new DataBaseOperations(context);
        cr = dop.getCards(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            do {
                CardID.add(cr.getString(cr.getColumnIndex("CardID")));
                CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
                // Display text is the card name followed by its PAN in parentheses.
                CardName.add(cr.getString(cr.getColumnIndex("CardName")) + " ("+ cr.getString(cr.getColumnIndex("CardPAN")) + ")");
                CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
                CardAuth.add(cr.getString(cr.getColumnIndex("AuthenticationType")));
            } while (cr.moveToNext());

            dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Bundle CardBundle = new Bundle() ;
                    CardBundle.putInt("CardID",Integer.parseInt(CardID.get(position)));
                    CardNoValue.setText(CardPAN.get(position));
                    ExpDateValue.setText(CardExpDate.get(position));
                    // CardNoValue.setText above has already fired the text watcher, which set
                    // CardAuthTV from the PAN comparison; this line runs afterwards, so the card's
                    // stored authentication type wins, while the password label keeps the
                    // watcher's choice.
                    CardAuthTV.setText(CardAuth.get(position));
                    // The password and old balance are cleared so the newly chosen card needs a
                    // fresh entry.
                    CardPasswordValue.setText("");
                    BalanceValue.setText("");
                    dialogMain.dismiss();
                }
            });
        } else {
            // With no stored cards a single placeholder row is shown, and tapping it just closes
            // the dialog.
            CardName.add("عفواً لا توجد بطاقات");
            dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    dialogMain.dismiss();
                }
            });

        }
        dialogMain.show();
    }

    /**
     * Runs one inquiry. Results reach the UI thread through activity fields rather than the String
     * result, which doInBackground always returns as null.
     */
    class ChBalance extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pDialog = new ProgressDialog(CheckBalance.this,ProgressDialog.THEME_HOLO_DARK);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // Reset on each run so an earlier outcome does not carry over; jsonResponse,
            // jsonResponseStatus and Balance are not reset and keep their last values until a
            // response overwrites them.
            BackErrorFlag = true;
            TryCatchErrorMsg = "";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            try {
                // The same fresh UUID goes into the encryption call and into the request's UUID
                // field.
                uuid = pubMethod.getUUID() ;
                EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid,CardPasswordValue.getText().toString(),EBSPublicKey);
                // Line breaks and surrounding whitespace are stripped from the encrypted text
                // before it is placed in the JSON.
                EncryptedPass = EncryptedPass.replace("\n","");
                EncryptedPass = EncryptedPass.trim();
                OutGoingJson.put("UUID",uuid);
                OutGoingJson.put("DeviceID",DeviceID);
                OutGoingJson.put("authenticationType",CardAuthTV.getText().toString());
                OutGoingJson.put("entityId",PublicPhoneNumber);
                OutGoingJson.put("userPassword",EncryptedPass);
                OutGoingJson.put("PAN",CardNoValue.getText().toString());
                OutGoingJson.put("expDate",ExpDateValue.getText().toString());
                // The same encrypted value is sent as both userPassword and IPIN.
                OutGoingJson.put("IPIN",EncryptedPass);
                // OutGoingJson is a field reused across inquiries, so each put replaces the
                // earlier run's value under the same key.
                msg = OutGoingJson.toString();
            } catch (JSONException e) {
                Toast.makeText(context,e.toString()+"Check Balance ",Toast.LENGTH_LONG).show();
            }

            // The whole JSON body travels as a single POST parameter named msg.
            params.add(new BasicNameValuePair("msg", msg));
            // The request is sent only when a network is connected and CheckServerConnection
            // returns true; otherwise the connection message is set and BackErrorFlag stays true.
            if(isOnline() && pubMethod.CheckServerConnection() ){
                try{
                    JSONObject json = jsonParser.makeHttpRequest(
                            "https://service.example/api/08BalanceInquiry.php",
                            "POST", params);

                    if(json != null){
                        Log.e("MyJson", json.toString());
                        // getString throws if ErrorCode or ResponseStatusAndroid is missing, which
                        // lands in the catch below and produces the EX05 message.
                        jsonResponse = json.getString("ErrorCode");
                        jsonResponseStatus = json.getString("ResponseStatusAndroid");
                        // Five codes count as handled: 0000, 9999, 8888, 1111 and 2222. SOK099
                        // gets its own weak-connection text, and any other code, for example 1234,
                        // yields a message that contains that code.
                        if(!jsonResponse.equals("0000") && !jsonResponse.equals("9999") && !jsonResponse.equals("8888") && !jsonResponse.equals("1111") && !jsonResponse.equals("2222")){
                            if(jsonResponse.equals("SOK099"))
                                BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                            else
                                BackErrorMsg = "حدث خطأ رقم  "+ jsonResponse+" الرجاء الاتصال ب 5550";
                        }else{
                            if(jsonResponse.equals("0000")) {
                                // Balance is read only for 0000; onPostExecute later cuts the
                                // number out of this text.
                                Balance = json.getString("Balance");
                            }
                            if(jsonResponse.equals("8888")) {
                                // For 8888 the inner ResponseCode is kept so onPostExecute can
                                // look up a message for it.
                                jsonEBSResponseCode = json.getString("ResponseCode");
                            }
                            BackErrorFlag = false ;
                        }
                    }else{
                        BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    TryCatchErrorMsg = e.toString() ;
                    BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX05 الرجاء الاتصال ب 5550";
                }
            }else{
                BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first so it never stays over an error dialog or a
            // new screen.
            pDialog.dismiss();
            // Exception text caught in the background is written to the local error log under EX05
            // before anything is shown to the user.
            if(!TryCatchErrorMsg.equals("")) {
                dop = new DataBaseOperations(context);
                dop.insertErrorLog(dop,"EX05",pubMethod.getCurrentDateTime(),getClass().getName()
                        ,PublicPhoneNumber,DeviceID,TryCatchErrorMsg) ;
            }
            // BackErrorFlag starts each inquiry true and is cleared only for one of the five listed codes. That
            // means the code-specific branches below run only after such a response was received.
            if(BackErrorFlag){
                final Dialog dialog = new Dialog( context);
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
            }else if(jsonResponse.equals("9999")){
                // 9999: the server's status text is shown as the message.
                pubMethod.showMessage(context, jsonResponseStatus).show() ;
            }else if(jsonResponse.equals("1111")) {
                // 1111: the account is marked suspended locally, and the task stack is replaced by
                // AdminSuspended, which receives the phone number.
                dop = new DataBaseOperations(context);
                dop.SetAccountSuspended(dop);
                Intent intent = new Intent(CheckBalance.this, AdminSuspended.class);
                OutGoingBundle = new Bundle();
                OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtras(OutGoingBundle);
                startActivity(intent);
                finish();
            } else if(jsonResponse.equals("2222")){
                // 2222: the account is flagged as needing verification, and the stack is replaced
                // by WhatToDo, which receives the phone number and FromNeedVerify set to y.
                dop = new DataBaseOperations(context);
                dop.SetAccountNeedToBeVerified(dop, 1);
                Intent intent = new Intent(CheckBalance.this, WhatToDo.class);
                OutGoingBundle = new Bundle();
                OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
                OutGoingBundle.putString("FromNeedVerify","y");
                intent.putExtras(OutGoingBundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }else if(jsonResponse.equals("8888")) {
                // An empty lookup result means there is no known text for the inner code, so a
                // generic message is shown with the code prefixed by E; for example, code 51
                // appears as (E51).
                String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                if(EBSResponseMessage.equals("")) {
                    pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء 5550 ").show();
                }else {
                    pubMethod.showMessage(context, EBSResponseMessage).show();
                }
            } else if( jsonResponseStatus.equals("BALANCE_INQUIRY_SUCCESSFUL")){
                BalanceLayout.setVisibility(View.VISIBLE);
                // keep the text after the second ':' and drop the closing brace
                String finalBalance = Balance.substring(Balance.indexOf(":")+1);
                // For a Balance of a:b:120.50}, the first cut leaves b:120.50}, the second leaves
                // 120.50}, and removing the brace gives 120.50. With no colon, indexOf returns -1
                // and the text is kept whole.
                finalBalance = finalBalance.substring(finalBalance.indexOf(":")+1).replace("}","");
                BalanceValue.setText(finalBalance);
                System.out.println();
                // The soft keyboard is hidden so it does not cover the balance just shown.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(BalanceValue.getWindowToken(), 0);
            }
        }
    }

    public void handleResponse(View v) {
        // Forwards the clicked view to the MainCmd fragment in this layout, which decides the
        // action.
        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.getAction(v);
    }

    public boolean isOnline() {
        // Reports only whether an active network is connected; whether the server can be reached
        // is checked separately by CheckServerConnection.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        // The first task in the list is taken as the current one: if this activity is its only
        // activity and sits on top, Back opens MainActivity instead of leaving the app; otherwise
        // the default Back behaviour runs.
        if (taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName()))
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Created anew by the 1111 and 2222 branches to carry the phone number to the next screen.
     */
    Bundle OutGoingBundle ;
    @Override
    protected void onRestart() {
        // Each time the activity comes back from being stopped, AllowedDifference decides whether
        // it may continue; if it returns false, the task is cleared and the splash screen starts.
        if(!pubMethod.AllowedDifference(context)){
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }

}
