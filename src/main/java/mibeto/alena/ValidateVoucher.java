/*
 * Lets a user check a voucher number and phone number against a remote service, then shows the
 * returned transaction details or reacts to the service's status code. The Ok button checks the
 * inputs and starts the Validate background task. A contact picker, reached through showContacts,
 * onRequestPermissionsResult and onActivityResult, can fill the phone field. Validate builds a
 * JSON message from the device ID, both inputs and the stored account phone, and sends it as a GET
 * request. It stores the reply in activity fields, which onPostExecute then reads to show an error
 * dialog or a message, fill the details panel, or switch to another screen. BackErrorFlag,
 * BackErrorMsg, TryCatchErrorMsg and jsonResponse carry state from the background phase to the UI
 * phase of each run.
 */
package mibeto.alena;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateVoucher extends Activity  implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Refers to the activity itself, so anonymous listeners and the Validate task can hand it to
     * toasts, dialogs and DataBaseOperations.
     */
    Context context = this ;
    /**
     * Request code for the contact picker; onActivityResult acts only on results that carry this
     * code.
     */
    public final static int PICK_CONTACT = 0 ;
    EditText VoucherNoValue , PhoneNoValue ;
    TextView UUIDValue , ApplicationIDValue , OriginalTranTypeValue , DateValue , ResponseValue , PANValue , tranAmountValue ;
    Button cmdOk , cmdNew ;
    RelativeLayout UUIDLayout , NewLayout ;
    Cursor crAcc ;
    DataBaseOperations dop ;
    /**
     * DeviceID comes from Settings.Secure.ANDROID_ID and PublicPhoneNumber from the first stored
     * account row. Both stay empty when unavailable, and both are still sent with every request.
     */
    String DeviceID = "" , PublicPhoneNumber = "" ;




    private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();
    JSONObject json = null ;
    JSONArray offices = null ;
    JSONArray AddedInfo = null;

    /**
     * Reused by every Validate run: each run puts the same five keys, which replaces the previous
     * values before the object is serialised into msg.
     */
    JSONObject OutGoingJson = new JSONObject();




    String  MainJsonChoice = ""  ;
    String AccountID = "" , AbstractCustomerNo  = "" , msg = "" ;
    /**
     * Written by doInBackground from the reply's ErrorCode and ResponseStatusAndroid, plus
     * ResponseCode for code 8888 only; onPostExecute branches on them.
     */
    String jsonResponse = "" , jsonResponseStatus = "" , jsonEBSResponseCode= "" ;
    /**
     * Set only when a reply reports GET_UUID_SUCCESSFULLY, so they keep the previous run's values
     * until a later successful reply replaces them.
     */
    String  tranAmountFormAlena = "" ,  PANFromAlena = "" ,  ResponseFromAlena =  ""
            ,   UUIDFromAlena = "" ,   OriginalTranTypeValueFromAlena  = "" ,  ApplicationIDFromAlena = "" , DateFromAlena = "" ;

    PublicMethods pubMethod ;
    String cNumber = "";

    Dialog dialog ;
    String  BackErrorMsg = "" ;
    boolean BackErrorFlag = true ;
    Bundle OutGoingBundle;
    /**
     * Holds the exception text from a failed request. When it is non-empty, onPostExecute writes
     * an EX20 row to the local error log.
     */
    String TryCatchErrorMsg = "" ;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, because the window
        // rejects feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_voucher);
        // Swaps the logout icon on the shared command fragment; this assumes the fragment with id
        // MainCmdFragment is part of this layout.
        MainCmd mc =   (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.logout.setImageResource(R.drawable.logout_r);
        // On API levels above 9, this allows all operations on the main thread, including network
        // and disk access.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        DeviceID =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        dop = new DataBaseOperations(context);
        // Only the first account row is read. With no rows, PublicPhoneNumber stays empty.
        crAcc = dop.getAccounts(dop);
        if (crAcc != null && crAcc.getCount() > 0) {
            crAcc.moveToFirst();
            PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
        }
        pubMethod = new PublicMethods();
        VoucherNoValue = (EditText) findViewById(R.id.VoucherNoValue);
        PhoneNoValue = (EditText) findViewById(R.id.PhoneNoValue);
        ResponseValue = (TextView) findViewById(R.id.ResponseValue);
        ApplicationIDValue = (TextView) findViewById(R.id.ApplicationIDValue);
        UUIDValue = (TextView) findViewById(R.id.UUIDValue);
        DateValue = (TextView) findViewById(R.id.DateValue);
        OriginalTranTypeValue = (TextView) findViewById(R.id.OriginalTranTypeValue);
        PANValue = (TextView) findViewById(R.id.PANValue);
        tranAmountValue = (TextView) findViewById(R.id.tranAmountValue);

        UUIDLayout = (RelativeLayout) findViewById(R.id.UUIDLayout);
        NewLayout = (RelativeLayout) findViewById(R.id.NewLayout);
        cmdOk = (Button) findViewById(R.id.cmdOk);
        cmdOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, focusing the field at fault:
                // empty voucher, then a voucher length other than 8, then a phone that is empty,
                // shorter than 10 or rejected by pubMethod.isNumeric. For example, voucher
                // "1234567" fails the length check, while an 8-character voucher with phone
                // "0912345678" reaches the request.
                if (VoucherNoValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context , "الرجاء إدخال رقم الإشعار"  , 2).show();
                    VoucherNoValue.requestFocus();
                }
                else if(VoucherNoValue.getText().toString().length() != 8){
                    pubMethod.showCustomToast(context , "رقم الإشعار غير صحيح"  , 2).show();
                    VoucherNoValue.requestFocus();
                }
                else if (PhoneNoValue.getText().toString().equals("") || PhoneNoValue.getText().toString().length() < 10 || ! pubMethod.isNumeric(PhoneNoValue.getText().toString()) )
                {
                    pubMethod.showCustomToast(context , "رقم الهاتف غير صحيح"  , 2).show();
                    PhoneNoValue.requestFocus();
                }
                else{
                    // MainJsonChoice has to be set before execute, because doInBackground copies
                    // it into the request message.
                    MainJsonChoice = "CheckVoucher" ;
                    new Validate().execute();
                }
            }
        });

        cmdNew = (Button) findViewById(R.id.cmdNew);
        cmdNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the form: both inputs and the UUID and transaction-type texts are
                // cleared, and both result panels are hidden. The other detail texts are
                // overwritten on the next successful check.
                VoucherNoValue.setText("");
                PhoneNoValue.setText("");
                UUIDValue.setText("");
                OriginalTranTypeValue.setText("");
                UUIDLayout.setVisibility(View.GONE);
                NewLayout.setVisibility(View.GONE);
            }
        });

    }

    public void showContacts(View view){
        // Passes request code 0, the same value onRequestPermissionsResult checks. When
        // checkPermission returns false nothing opens here; the picker opens later only if a
        // result for code 0 reports a grant.
        boolean perGranted = pubMethod.checkPermission(this , context  ,
                android.Manifest.permission.READ_CONTACTS, 0 , "قراءة قائمة الهاتف") ;
        if (perGranted){
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Received permission result for the contacts permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Contacts permission has been granted, the contact picker can be opened
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only PICK_CONTACT results are handled. Any result code other than RESULT_OK, such as a
        // cancelled pick, leaves the phone field unchanged.
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {


                    Uri contactData = data.getData();
                    // Reads the picked contact's own row to get its _ID and HAS_PHONE_NUMBER
                    // values.
                    Cursor c = managedQuery(contactData, null, null, null,
                            null);

                    if (c.moveToFirst()) {
                        String id = c
                                .getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER is read as a string and compared with "1"; contacts
                        // without a number leave the phone field unchanged.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Finds phone data rows by CONTACT_ID and reads only the first one;
                            // data1 is the number column of a phone row.
                            Cursor phones = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id},
                                    null);
                            phones.moveToFirst();
                            cNumber = phones.getString(phones.getColumnIndex("data1"));
                            phones.close();

                            // Normalise long numbers to a local form: drop dashes, keep the last 9 digits behind a leading 0
                            if (cNumber.length() > 10) {
                                cNumber = cNumber.replace("-", "");
                                cNumber = "0" + cNumber.substring((cNumber.length() - 9), cNumber.length());
                            }
                            PhoneNoValue.setText(cNumber);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and forwards the click to getAction on the
     * shared MainCmd fragment.
     */
    public void handleResponse(View v){
        MainCmd mc =   (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.getAction(v);
    }

    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // getRunningTasks lists the most recent task first. If this activity is the only one in
        // that task, back would empty the task, so MainActivity is started and this activity
        // finished instead.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        if(taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName()))
        {
            Intent intent = new Intent(this ,MainActivity.class  );
            startActivity(intent);
            finish();
        }
        else{
            super.onBackPressed();
        }

    }

    /**
     * Returns true only when there is an active network that reports itself connected; no active
     * network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onRestart() {
        // When the activity comes back to the foreground and pubMethod.AllowedDifference returns
        // false, the task is cleared and SplashScreen starts in its place.
        if (!pubMethod.AllowedDifference(context)){
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }

    /**
     * Runs the voucher check in three phases. onPreExecute shows a non-cancelable progress dialog.
     * doInBackground sends the request and stores the outcome in activity fields. onPostExecute
     * dismisses the dialog and acts on those fields. The String result is always null; all results
     * travel through the fields.
     */
    class Validate extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ValidateVoucher.this  , AlertDialog.THEME_HOLO_DARK);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected String doInBackground(String... Key) {
            // Resets the error state for each run. Every path that leaves BackErrorFlag true also
            // sets BackErrorMsg, so the dialog never shows an earlier run's message.
            BackErrorFlag = true ;
            TryCatchErrorMsg = "" ;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            try {
                OutGoingJson.put("DeviceID" , DeviceID);
                OutGoingJson.put("MainJsonChoice", MainJsonChoice);
                OutGoingJson.put("VoucherNo" , VoucherNoValue.getText().toString());
                OutGoingJson.put("PhoneNo" , PhoneNoValue.getText().toString());
                OutGoingJson.put("entityId", PublicPhoneNumber);
                // If a put throws, msg keeps its previous value (empty on the first run), and the
                // request is still sent.
                msg = OutGoingJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.add(new BasicNameValuePair("msg", msg));
            // Both the local network check and pubMethod.CheckServerConnection must pass.
            // Otherwise no request is made and the connection error message is set.
            if (isOnline() && pubMethod.CheckServerConnection()) {
                try {
                    // The whole JSON message travels as the single msg parameter of a GET request;
                    // a null result counts as no response.
                    json = jsonParser.makeHttpRequest("https://www.voucher-service.example/alenacon/17CheckAlenaVoucher.php", "GET", params);
                    if (json != null) {
                        jsonResponse = json.getString("ErrorCode");
                        jsonResponseStatus = json.getString("ResponseStatusAndroid");
                        // Codes 0000, 9999, 8888, 1111 and 2222 count as handled replies and clear
                        // BackErrorFlag. Any other code ends in the error dialog: SOK099 gets its
                        // own message, and every other code is echoed inside the text.
                        if  (jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888") || jsonResponse.equals("1111") || jsonResponse.equals("2222") ){
                            // A missing key makes getString throw before the flag is cleared, so
                            // the run ends in the catch block with the EX20 message and the
                            // dialog.
                            if (jsonResponseStatus.equals("GET_UUID_SUCCESSFULLY")){
                                ApplicationIDFromAlena = json.getString("ApplicationID");
                                UUIDFromAlena = json.getString("UUID");
                                DateFromAlena = json.getString("TransDate");
                                OriginalTranTypeValueFromAlena = json.getString("originalTranType");
                                PANFromAlena = json.getString("PAN");
                                tranAmountFormAlena = json.getString("tranAmount");
                            }
                            if (jsonResponse.equals("8888")){
                                jsonEBSResponseCode = json.getString("ResponseCode");
                            }
                            // BackErrorFlag starts each run true and is cleared only here, so the
                            // null-response, offline and exception paths all end in the error
                            // dialog.
                            BackErrorFlag = false ;
                        }
                        else{
                            if(jsonResponse.equals("SOK099")){
                                BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى" ;
                            }
                            else{
                                BackErrorMsg = "حدث خطأ رقم  " + jsonResponse + " الرجاء الاتصال ب 1234" ;
                            }
                        }
                    }
                    else {
                        BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى" ;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    TryCatchErrorMsg = e.toString() ;
                    BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX20 الرجاء الاتصال ب 1234" ;
                }
            }
            else {
                BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The progress dialog is dismissed first, whatever the outcome.
            pDialog.dismiss();
            // Writes any exception text to the log with code EX20, the current time, this task
            // class's name, the account phone and the device ID, before anything is shown to the
            // user.
            if (!TryCatchErrorMsg.equals("")) {
                dop = new DataBaseOperations(context);
                dop.insertErrorLog(dop, "EX20", pubMethod.getCurrentDateTime(), getClass().getName(), PublicPhoneNumber, DeviceID, TryCatchErrorMsg);
            }
            if (BackErrorFlag){
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(false);
                TextView text = (TextView) dialog.findViewById(R.id.text);
                ImageView image = (ImageView) dialog.findViewById(R.id.image);
                text.setText(BackErrorMsg);
                image.setImageResource(R.drawable.ic_launcher);
                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else{
                // For a handled reply, the code picks the action. 9999 shows the server's status
                // text. 1111 marks the account suspended and opens AdminSuspended. 2222 flags the
                // account for verification and opens WhatToDo. 8888 maps ResponseCode to a
                // message. The remaining code, 0000, falls through to the details display.
                if (jsonResponse.equals("9999")){
                    pubMethod.showMessage(context, jsonResponseStatus).show();
                }
                else  if(jsonResponse.equals("1111")) {
                    dop = new DataBaseOperations(context);
                    dop.SetAccountSuspended(dop);
                    Intent intent = new Intent(ValidateVoucher.this, AdminSuspended.class);
                    OutGoingBundle = new Bundle();
                    OutGoingBundle.putString("CustomerPhone" , PublicPhoneNumber);
                    // NEW_TASK together with CLEAR_TASK removes the current task's activities, so
                    // back cannot return to this screen; finish ends this instance as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(OutGoingBundle);
                    startActivity(intent);
                    finish();
                }
                else  if(jsonResponse.equals("2222")){
                    dop = new DataBaseOperations(context);
                    dop.SetAccountNeedToBeVerified(dop, 1);
                    Intent intent = new Intent(ValidateVoucher.this, WhatToDo.class);
                    OutGoingBundle = new Bundle();
                    OutGoingBundle.putString("CustomerPhone" , PublicPhoneNumber);
                    OutGoingBundle.putString("FromNeedVerify" , "y");

                    intent.putExtras(OutGoingBundle);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                }
                else  if(jsonResponse.equals("8888")){
                    // An empty lookup means the code has no mapped text, so the raw code is shown
                    // with an E prefix. For example, ResponseCode 51 with no mapping appears as
                    // (E51).
                    String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                    if (EBSResponseMessage.equals("")) {
                        pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E" + jsonEBSResponseCode + ") الرجاء الاتصال بخدمة العملاء 1234 ").show();
                    } else {
                        pubMethod.showMessage(context, EBSResponseMessage).show();
                    }
                }
                else{
                    // For code 0000, the details appear only when the status is
                    // GET_UUID_SUCCESSFULLY; any other status leaves the screen unchanged.
                    if (jsonResponseStatus.equals("GET_UUID_SUCCESSFULLY")){
                            UUIDLayout.setVisibility(View.VISIBLE);
                            ApplicationIDValue.setText("Application ID : " + ApplicationIDFromAlena);
                            UUIDValue.setText("Original UUID : " + UUIDFromAlena);
                            DateValue.setText("Date : " + DateFromAlena );
                            OriginalTranTypeValue.setText("Original Transaction Type : " + OriginalTranTypeValueFromAlena);
                            // PAN and amount rows become visible only when the server sent a
                            // non-empty value, and are hidden otherwise.
                            if (! PANFromAlena.equals("")){
                                PANValue.setVisibility(View.VISIBLE);
                                PANValue.setText("Card PAN: " + PANFromAlena);
                            } else {
                                PANValue.setVisibility(View.GONE);
                            }
                            if (!tranAmountFormAlena.equals("")) {
                                tranAmountValue.setVisibility(View.VISIBLE);
                                tranAmountValue.setText("Amount: " + tranAmountFormAlena);
                            } else {
                                tranAmountValue.setVisibility(View.GONE);
                            }

                            ResponseValue.setText("المعاملة صحيحة");
                            NewLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
