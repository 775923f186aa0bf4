/*
 * Runs a two-step phone verification against a registration service, with the network calls made
 * by a background task. When opened with a "Verify" extra, the screen immediately asks the server
 * to send an activation serial. Later the user types that serial and a second request with the
 * CreateAccount choice is sent. Both requests go through the same Activate task, which reads the
 * shared fields MainJsonChoice, EBSPublicKey, DeviceID and IncomingBundle. It writes jsonResponse,
 * jsonResponseStatus, BackErrorFlag and BackErrorMsg, and onPostExecute uses them to pick between
 * an error dialog, a message, local database updates and moving on to WhatToDo or MainActivity.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class Verfication extends Activity implements View.OnClickListener,ActivityCompat.OnRequestPermissionsResultCallback  {
    /**
     * Alias for the activity itself, so the inner listener and AsyncTask classes can reach the
     * database and UI helpers without qualifying this.
     */
    Context context =  this;
    DataBaseOperations dop=null;
    Cursor cr=null;
    JSONParser jsonParser = new JSONParser();
    JSONObject json=null;
    JSONArray orgs = null;
    /**
     * One JSON object is reused by every request, so put overwrites each key with the latest
     * values; "Serial" is only added once a code has been submitted.
     */
    JSONObject OutGoingJson= new JSONObject();
    String UUID="";
    String msg="";
    String DeviceID="";
    String MainJsonChoice="";
    /**
     * Holds the last parsed ErrorCode; it keeps the previous reply's value across runs, because
     * onPreExecute resets only the flag and try/catch message.
     */
    String jsonResponse="099";
    String jsonResponseStatus="";
    String jsonEBSResponseCode="";
    String StrAccountID="";
    String StrCustName="";
    String StrCustomerPassword="";
    String StrCardPAN="";
    String StrCardExpDate="";
    String CurrentDate="";
    String PureCurrentDate="";
    String EBSPublicKey="";
    String TryCatchErrorMsg="";
    String BackErrorMsg="";
    /**
     * True means onPostExecute shows the error dialog; it is reset at the start of every run and
     * cleared only after a reply with code 0000 or 9999 has been processed.
     */
    boolean BackErrorFlag= true;
    int pDay;
    int pMonth;
    int pYear;
    int Year;
    int Month;
    int Day;
    PublicMethods pubMethod;
    Bundle IncomingBundle;
    Bundle OutGoingBundle;
    Intent ToRestore;
    Intent intent;
    EditText SerialValue;
    TextView NoValue,LateSmsAlert;
    Button cmdOk;
    RelativeLayout reSendLayout;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, which is why it precedes
        // super.onCreate and the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verfication);
        // permitAll lifts StrictMode thread checks, so disk and network work on the main thread is
        // not flagged.
        if (Build.VERSION.SDK_INT > 9) {StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();StrictMode.setThreadPolicy(policy);}
        dop = new DataBaseOperations(context);
        IncomingBundle = getIntent().getExtras();
        pubMethod = new PublicMethods();
        DeviceID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        SerialValue = (EditText) findViewById(R.id.SerialValue);
        NoValue = (TextView) findViewById(R.id.NoValue);
        LateSmsAlert = (TextView) findViewById(R.id.LateSmsAlert);
        cmdOk = (Button) findViewById(R.id.cmdOk);
        reSendLayout = (RelativeLayout) findViewById(R.id.reSendLayout);
        // The phone number shown comes from the caller's extras and is also what the requests send
        // as CustomerPhone.
        NoValue.setText(IncomingBundle.getString("CustomerPhoneValue"));
        Calendar cal = Calendar.getInstance();
        pYear = cal.get(Calendar.YEAR);
        pMonth = cal.get(Calendar.MONTH);
        pDay = cal.get(Calendar.DAY_OF_MONTH);
        // Month from Calendar is zero-based, hence the +1; day 7 with month index 0 gives "7/1/"
        // followed by the year and a trailing space.
        CurrentDate = ""+pDay+"/"+(pMonth+1)+"/"+pYear+" ";
        // Same numbers joined with no separators, for example "71" followed by the year, so
        // different days can produce the same string.
        PureCurrentDate = ""+pDay+(pMonth+1)+pYear;
        dop = new DataBaseOperations(context);
        // Only the first settings row is read, for the public key used by EBS_RSA_Encryption in
        // the background task.
        cr = dop.getAlenaSettings(dop);
        if (cr != null && cr.getCount() > 0) {cr.moveToFirst();
            EBSPublicKey = cr.getString(cr.getColumnIndex("EBSPublicKey"));}
        // Arriving with a "Verify" extra starts the serial-sending request at once, before the
        // user has typed anything.
        if(IncomingBundle != null && IncomingBundle.getString("Verify") != null) {
            MainJsonChoice="CreateAndSendSerial";
            new Activate().execute();}
        cmdOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty code shows a toast and refocuses the field without sending anything.
                if (SerialValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رمز التنشيط الذي استقبلته", 2).show();
                    SerialValue.requestFocus();}
                else {MainJsonChoice="CreateAccount";
                    // The OK button is hidden while the request runs so the code can't be
                    // submitted twice; onPostExecute makes it visible again for this choice.
                    new Activate().execute();cmdOk.setVisibility(View.GONE);}
            }
        });
        reSendLayout.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        // If a stored account already has a non-empty AccountID, verification is done, so the
        // screen closes itself each time it becomes visible.
        dop = new DataBaseOperations(context);
        cr = dop.getAccounts(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            if (!cr.getString(cr.getColumnIndex("AccountID")).equals("")){finish();}
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cr.close();
        dop.close();
    }
    @Override
    protected void onRestart() {super.onRestart();}

    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        // When this screen is the only activity in the task, back opens MainActivity instead of
        // leaving the app.
        if (taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            Intent intent = new Intent(this, MainActivity.class);startActivity(intent);finish();}
        else{super.onBackPressed();}
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Online only when an active network exists and reports connected; a null NetworkInfo
        // counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reSendLayout) {
            try {
                // Request code 0 ties this permission check to onRequestPermissionsResult, which
                // places the same call once the user grants it.
                boolean perGranted = pubMethod.checkPermission(this,context, Manifest.permission.CALL_PHONE, 0, "إجراء المكالمات");
                if (perGranted) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:2835"));
                    startActivity(callIntent);
                }
            } catch (ActivityNotFoundException activityException) {
                Log.e("Calling a Phone Number", "Call failed", activityException);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Matches the request code 0 passed to checkPermission in onClick; other codes are
        // ignored.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:2835"));
                startActivity(callIntent);
            }
        }
    }

    /**
     * Builds the request from the shared fields, posts it, and on a successful restore rewrites
     * the local transaction, invoice and card tables from the reply.
     */
    class Activate extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Verfication.this,ProgressDialog.THEME_HOLO_DARK);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            // Per-run reset, so a previous failure's exception text or flag does not leak into
            // this attempt.
            BackErrorFlag=true;TryCatchErrorMsg="";
        }
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            try {
                // A fresh UUID is made for each request and is passed to every EBS_RSA_Encryption
                // call along with the stored public key.
                UUID= pubMethod.getUUID();
                OutGoingJson.put("UUID", UUID);
                OutGoingJson.put("MainJsonChoice",MainJsonChoice);
                OutGoingJson.put("CustomerName", IncomingBundle.getString("CustomerNameValue"));
                OutGoingJson.put("CustomerPhone", IncomingBundle.getString("CustomerPhoneValue"));
                OutGoingJson.put("DeviceID",DeviceID);
                OutGoingJson.put("securityQuestion", IncomingBundle.getString("securityQuestion"));
                OutGoingJson.put("securityQuestionAnswer",pubMethod.EBS_RSA_Encryption(UUID,IncomingBundle.getString("securityQuestionAnswer"),EBSPublicKey));
                OutGoingJson.put("RoboSecurityQuestionAnswer", IncomingBundle.getString("RoboSecurityQuestionAnswer"));
                OutGoingJson.put("passwordValue",pubMethod.EBS_RSA_Encryption(UUID,IncomingBundle.getString("passwordValue"),EBSPublicKey));
                // The password is sent twice: RSA-encrypted with the UUID and public key, and in
                // the encryptMd5 form.
                OutGoingJson.put("RoboPassword",pubMethod.encryptMd5(IncomingBundle.getString("passwordValue")));
                if(MainJsonChoice.equals("CreateAccount")) {OutGoingJson.put("Serial", SerialValue.getText().toString());}
            }
            catch (JSONException e) {Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show();}
            // If building the JSON throws, whatever keys were already added are still sent.
            msg = OutGoingJson.toString();
            params.add(new BasicNameValuePair("msg", msg));
            // Both checks give the same message, and the server check runs only when the device is
            // online; in either case no request is made and the flag stays true.
            if(!isOnline()){BackErrorMsg="خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";}
            else if(!pubMethod.CheckServerConnection()){BackErrorMsg="خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";}
            else{
                try {
                    json = jsonParser.makeHttpRequest("https://www.service.example/api/01Register.php", "POST", params);
                    if(json!= null) {
                        jsonResponse = json.getString("ErrorCode");
                        jsonResponseStatus = json.getString("ResponseStatusAndroid");
                        // Codes 0000 and 9999 both count as handled replies; any other code leaves
                        // the flag set and only fills BackErrorMsg.
                        if(jsonResponse.equals("0000") || jsonResponse.equals("9999")){
                            if (jsonResponseStatus.equals("ACCOUNT_RESTORE_SUCCESSFULLY") || jsonResponseStatus.equals("ACCOUNT_UPDATE_RESTORE_SUCCESSFULLY") || jsonResponseStatus.equals("ACCOUNT_CREATED_SUCCESSFULLY")) {
                                StrAccountID= json.getString("AccountID");
                                StrCustName=json.getString("CustomerName");
                                StrCustomerPassword=json.getString("CustomerPassword");
                                // A newly created account also returns its card PAN and expiry,
                                // which onPostExecute stores as the default card.
                                if (jsonResponseStatus.equals("ACCOUNT_CREATED_SUCCESSFULLY")) {
                                    StrCardPAN=json.getString("PAN");
                                    StrCardExpDate=json.getString("expDate");}
                                // On a restore, each local table is cleared and then refilled from
                                // the reply; a count of "0" skips reading the matching array.
                                if (jsonResponseStatus.equals("ACCOUNT_RESTORE_SUCCESSFULLY") || jsonResponseStatus.equals("ACCOUNT_UPDATE_RESTORE_SUCCESSFULLY")) {
                                    // Replace the local transaction log with the server's copy
                                    dop = new DataBaseOperations(context);dop.DeleteTranslogs(dop);
                                    dop = new DataBaseOperations(context);
                                    if (!json.getString("TransLogCount").equals("0")) {
                                        JSONArray translogs = json.getJSONArray("translog");
                                        for (int i = 0; i < translogs.length(); i++) {
                                            JSONObject translog = translogs.getJSONObject(i);
                                            dop.insertTransLog(dop, translog.getString("TransID"), translog.getString("TransDate"), translog.getString("AccountID"), translog.getString("TransCat"), translog.getString("TransAmount"), translog.getString("UUID"), translog.getString("TransDesc"), translog.getString("PayeeName"), translog.getString("VoucherNo"));
                                        }
                                    }
                                    dop = new DataBaseOperations(context);dop.DeleteInvoices(dop);
                                    dop = new DataBaseOperations(context);
                                    if (!json.getString("InvoicesCount").equals("0")) {
                                        JSONArray invoicelogs = json.getJSONArray("invoicelog");
                                        for (int i = 0; i < invoicelogs.length(); i++) {
                                            JSONObject invoicelog = invoicelogs.getJSONObject(i);
                                            // Numeric fields arrive as strings and are parsed
                                            // here; a non-numeric value throws and ends in the
                                            // EX21 catch below, leaving the restore partly
                                            // applied.
                                            dop.insertInvoice(dop, 1,invoicelog.getString("InvoiceNo"), invoicelog.getString("InvoiceDate"), invoicelog.getString("MerchantID"), invoicelog.getString("MerchantName"), invoicelog.getString("ServiceProviderID"), Float.parseFloat(invoicelog.getString("InvoiceAmount")), invoicelog.getString("PayerPhone"),Integer.parseInt(invoicelog.getString("Status")), invoicelog.getString("InvoiceDesc"), invoicelog.getString("VoucherNo"), invoicelog.getString("PayDate"), Integer.parseInt(invoicelog.getString("InvoiceRead")), Integer.parseInt(invoicelog.getString("PaymentRead")), Integer.parseInt(invoicelog.getString("MerchantRead")), Integer.parseInt(invoicelog.getString("Sequence")), Integer.parseInt(invoicelog.getString("PrivateCommission")), Integer.parseInt(invoicelog.getString("CommissionType")));
                                        }
                                    }
                                    dop = new DataBaseOperations(context);dop.DeleteCards(dop);
                                    dop = new DataBaseOperations(context);
                                    if (!json.getString("CardsCount").equals("0")) {
                                        JSONArray MyCards = json.getJSONArray("MyCards");
                                        for (int i = 0; i < MyCards.length(); i++) {
                                            JSONObject MyCard = MyCards.getJSONObject(i);
                                            // A card with MainCard "1" is stored with maincard 1
                                            // and auth "11", every other card with 0 and "00"; the
                                            // final argument 2 marks server-restored cards, versus
                                            // 0 for the created default card.
                                            int maincard=0;
                                            String auth="00";
                                            if(MyCard.getString("MainCard").equals("1")) {maincard=1;auth="11";}
                                            dop.insertCard(dop,MyCard.getString("CardID"),MyCard.getString("CardPAN"),MyCard.getString("CardName"),MyCard.getString("CardExpDate"),auth,maincard,Integer.parseInt(MyCard.getString("DefaultCard")),2);
                                        }
                                    }
                                }
                            }
                            // Only a 0000 reply that is not a new account carries the key, version
                            // and commission values stored in settings here.
                            if (jsonResponse.equals("0000")) {
                                if (!jsonResponseStatus.equals("ACCOUNT_CREATED_SUCCESSFULLY")) {
                                    dop = new DataBaseOperations(context);
                                    // Version and commission fields are parsed as integers, so a
                                    // missing or non-numeric value throws into the EX21 catch.
                                    dop.insertEBSPublicKey(dop, json.getString("EBSPublicKey"),json.getString("EBSPublicKeyDate"),Integer.parseInt(json.getString("VersionCode")), json.getString("VersionName"),Integer.parseInt(json.getString("RemoveVersionCode")),Integer.parseInt(json.getString("NecCommission")));
                                }
                            }
                        // The flag is cleared for any 0000 or 9999 reply, even when the status is
                        // not one of the three account outcomes above.
                        BackErrorFlag=false;}
                        else {
                            // SOK099 gets a weak-connection message; any other code is echoed
                            // inside the message with the service number.
                            if(jsonResponse.equals("SOK099")){BackErrorMsg="عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";}
                            else{BackErrorMsg="حدث خطأ رقم  "+jsonResponse+" الرجاء الاتصال ب "+"2835";}
                        }
                    }
                    else {BackErrorMsg="عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";}
                }catch(Exception e) {e.printStackTrace();
                     // The exception text is appended to the user message and kept so
                     // onPostExecute can write it to the error log.
                     TryCatchErrorMsg=e.toString();BackErrorMsg="عفواً.. حدث خطأ عام رقم EX21 الرجاء الاتصال ب "+"2835"+TryCatchErrorMsg;
                }
            }
            return null;
        }
        protected void onPostExecute(String file_url) {
            // The late-SMS notice appears after every request, whatever the outcome.
            pDialog.dismiss();LateSmsAlert.setVisibility(View.VISIBLE);
            if(MainJsonChoice.equals("CreateAccount")) {cmdOk.setVisibility(View.VISIBLE);}
            // Only exceptions from the server exchange fill TryCatchErrorMsg, so only they are
            // logged, under the code EX21.
            if(!TryCatchErrorMsg.equals("")){dop=new DataBaseOperations(context);dop.insertErrorLog(dop,"EX21",pubMethod.getCurrentDateTime(),this.getClass().getName(),IncomingBundle.getString("CustomerPhoneValue"),DeviceID,TryCatchErrorMsg);}
            if(BackErrorFlag){
                final Dialog dialog=new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(false);
                TextView text = (TextView)dialog.findViewById(R.id.text);
                ImageView image = (ImageView)dialog.findViewById(R.id.image);
                text.setText(BackErrorMsg);
                image.setImageResource(R.drawable.ic_launcher);
                Button dialogButton = (Button)dialog.findViewById(R.id.dialogButtonOK);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
                        // If this screen is the only activity in the task, the dialog just closes
                        // so the user can retry; otherwise the whole screen finishes.
                        if (taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(context.getClass().getName())) {
                            dialog.dismiss();
                        }
                        else{finish();}
                    }
                });
                dialog.show();
            }
            else{
                if(jsonResponse.equals("0127")){SerialValue.setText("");
                    pubMethod.showMessage(context,"عفواً حدث خطأ رقم ("+jsonResponse+") الرجاء الاتصال ب  "+"2835").show();
                    SerialValue.setGravity(Gravity.RIGHT);SerialValue.setEnabled(false);cmdOk.setClickable(false);
                }
                else if(jsonResponse.equals("9999")){pubMethod.showMessage(context,jsonResponseStatus).show();}
                else if(jsonResponse.equals("8888")){String m;m=pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                    if(m.equals("")){pubMethod.showMessage(context,"عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء "+"2835 ").show();}
                    else{pubMethod.showMessage(context,m).show();}
                }
                else{
                    // A serial was sent: the field hint changes and the account is marked with
                    // value 500 while it waits for the code.
                    if (jsonResponseStatus.equals("SERIAL_SENT_SUCCESSFULLY")) {
                        SerialValue.setHint("الرجاء إدخال رمز التنشيط الذي استقبلته");
                        dop = new DataBaseOperations(context);dop.SetAccountNeedToBeVerified(dop, 500);}
                    else if (jsonResponseStatus.equals("CUSTOMER_FOUND_SUCCESSFULLY")) {
                        // An existing customer was found: the account is marked with 1, and the
                        // phone and password are passed on to WhatToDo.
                        dop = new DataBaseOperations(context);dop.SetAccountNeedToBeVerified(dop, 1);
                        ToRestore = new Intent(context, WhatToDo.class);OutGoingBundle = new Bundle();
                        OutGoingBundle .putString("CustomerPhone", IncomingBundle.getString("CustomerPhoneValue"));
                        OutGoingBundle.putString("passwordValue", IncomingBundle.getString("passwordValue"));ToRestore.putExtras(OutGoingBundle);startActivity(ToRestore);finish();}
                    else if (jsonResponseStatus.equals("ACCOUNT_UPDATE_RESTORE_SUCCESSFULLY") || jsonResponseStatus.equals("ACCOUNT_RESTORE_SUCCESSFULLY") || jsonResponseStatus.equals("ACCOUNT_CREATED_SUCCESSFULLY")) {
                        // Any of the three success statuses stores the returned account details
                        // with this device's ID before moving on to MainActivity.
                        dop = new DataBaseOperations(context);dop.SetAccountVerified(dop, StrAccountID, StrCustName, StrCustomerPassword, DeviceID);
                        // A new account gets a default card with ID "0", auth "11", marked both
                        // main and default, with final argument 0.
                        if (jsonResponseStatus.equals("ACCOUNT_CREATED_SUCCESSFULLY")) {dop.insertCard(dop,"0", StrCardPAN, "بطاقة علينا الإفتراضية", StrCardExpDate,"11", 1, 1, 0);}
                        OutGoingBundle = new Bundle();
                        OutGoingBundle .putString("AccountID", StrAccountID);
                        OutGoingBundle.putString("CustomerName", StrCustName);
                        OutGoingBundle.putString("PhoneNumber",IncomingBundle.getString("CustomerPhoneValue"));
                        // AlertSavePAN "1" is passed to MainActivity along with the account ID,
                        // name and phone number.
                        OutGoingBundle.putString("AlertSavePAN","1");
                        intent = new Intent(context, MainActivity.class);intent.putExtras(OutGoingBundle);startActivity(intent);finish();}
                }
            }
        }
    }
}
