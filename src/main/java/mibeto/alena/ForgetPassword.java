/*
 * Lets a user reset a four-digit numeric password by choosing a security question from the local
 * database, answering it, and sending both to a remote endpoint. onStart first loads the stored
 * phone number and public key, which the UserForgetPassword task later puts into the request. The
 * task runs its request off the main thread, records the returned codes in shared fields, and
 * onPostExecute then picks a dialog, a local database update or a new screen from them. Tapping
 * the label starts a phone call once the call permission is granted, either at once or from the
 * permission callback.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassword extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Points at the activity itself, so the anonymous listeners and the inner task can use it
     * wherever a Context is needed.
     */
    Context context = this;
    EditText NewPasswordValue, ReNewPasswordValue, SecurityQuestionAnswerValue;
    Button cmdOk;
    /**
     * EBSPublicKey is read in onStart and used for both RSA encryptions; msg holds the serialized
     * JSON request that is posted as the "msg" parameter.
     */
    String EBSPublicKey = "", msg = "";
    Dialog dialog;
    DataBaseOperations dop;
    Cursor cr, crPK;
    ArrayAdapter<String> arrayAdapter;
    String DeviceID = "", StrAccountID = "";
    Bundle OutGoingBundle;
    TextView SecurityQuestionID, SecurityQuestionValue, forgotPasswordLabel;
    List<String> SecQuesID, SecQuesText;
    /**
     * jsonResponse and jsonResponseStatus are written by doInBackground and read by onPostExecute,
     * so they carry the server's result from one thread to the other.
     */
    String MainJsonChoice = "", jsonResponse = "099", jsonResponseStatus = "", jsonEBSResponseCode = "", PublicPhoneNumber = "";
    private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();
    JSONArray offices = null;
    JSONArray AddedInfo = null;
    JSONObject OutGoingJson = new JSONObject();
    PublicMethods pubMethod;
    int QuesCounter = 0;
    String TryCatchErrorMsg = "", BackErrorMsg = "";
    /**
     * Starts as true and is reset to true before each request; only a recognised server code
     * clears it, and while it is true onPostExecute shows BackErrorMsg instead of acting on the
     * response.
     */
    boolean BackErrorFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this and the fullscreen
        // flag come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Sent with every request to identify this device.
        DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        pubMethod = new PublicMethods();
        SecurityQuestionID = (TextView) findViewById(R.id.SecurityQuestionID);
        SecurityQuestionValue = (TextView) findViewById(R.id.SecurityQuestionValue);
        forgotPasswordLabel = (TextView) findViewById(R.id.forgotPasswordLabel);
        NewPasswordValue = (EditText) findViewById(R.id.NewPasswordValue);
        ReNewPasswordValue = (EditText) findViewById(R.id.ReNewPasswordValue);
        SecurityQuestionAnswerValue = (EditText) findViewById(R.id.SecurityQuestionAnswerValue);
        SecurityQuestionValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are rebuilt on each tap, so repeated taps do not stack duplicate
                // questions; if the cursor is null or empty, no dialog is shown.
                SecQuesID = new ArrayList<String>();
                SecQuesText = new ArrayList<String>();
                dop = new DataBaseOperations(context);
                cr = dop.getSecurityQuestions(dop);
                if (cr != null && cr.getCount() > 0) {
                    cr.moveToFirst();
                    do {
                        SecQuesID.add(cr.getString(cr.getColumnIndex("SecQuesID")));
                        SecQuesText.add(cr.getString(cr.getColumnIndex("SecQuesText")));
                    } while (cr.moveToNext());

                    final Dialog dialogMain = new Dialog(context);
                    dialogMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogMain.setContentView(R.layout.my_list);
                    ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.MyList);
                    dialogCompList.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, SecQuesText));
                    dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                            // The same position indexes both lists, because each cursor row adds
                            // its ID and its text in the same order; the hidden ID is what gets
                            // sent as securityQuestion.
                            SecurityQuestionID.setText("" + SecQuesID.get(position));
                            SecurityQuestionValue.setText("" + SecQuesText.get(position));
                            dialogMain.dismiss();
                        }
                    });
                    dialogMain.show();

                }
            }
        });
        forgotPasswordLabel.setOnClickListener(this);
        cmdOk = (Button) findViewById(R.id.cmdOk);
        cmdOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure stops the rest. For example "123"
                // fails the length check, and "12a4" passes the length check but then fails the
                // numeric check.
                if (NewPasswordValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال كلمة المرور الجديدة", 2).show();
                    NewPasswordValue.requestFocus();
                } else if (NewPasswordValue.getText().toString().length() != 4) {
                    pubMethod.showCustomToast(context, "كلمة المرور أقل من 4 أرقام", 2).show();
                    NewPasswordValue.requestFocus();
                } else if (!pubMethod.isNumeric(NewPasswordValue.getText().toString())) {
                    pubMethod.showCustomToast(context, "يجب أن لا تحتوي كلمة مرور علينا على رموز", 2).show();
                    NewPasswordValue.requestFocus();
                } else if (ReNewPasswordValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إعادة إدخال كلمة المرور الجديدة", 2).show();
                    ReNewPasswordValue.requestFocus();
                } else if (!NewPasswordValue.getText().toString().equals(ReNewPasswordValue.getText().toString())) {
                    pubMethod.showCustomToast(context, "كلمتا المرور غير متطابقتين", 2).show();
                    NewPasswordValue.setText("");
                    ReNewPasswordValue.setText("");
                    NewPasswordValue.requestFocus();
                } else if (SecurityQuestionValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال سؤال الاسترجاع", 2).show();
                } else if (SecurityQuestionAnswerValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال جواب سؤال الاسترجاع", 2).show();
                    SecurityQuestionAnswerValue.requestFocus();
                } else {
                    // This value picks both the extra JSON fields and the endpoint inside the
                    // task.
                    MainJsonChoice = "UserForgetPassword";
                    new UserForgetPassword().execute();
                }
            }
        });
    }

    /**
     * The network check is one of two gates tested before the request is sent; the other is the
     * server check in doInBackground.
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
    protected void onStart() {

        // Only the first account row is read. If there is none, PublicPhoneNumber stays empty and
        // is still sent.
        dop = new DataBaseOperations(context);
        cr = dop.getAccounts(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            PublicPhoneNumber = cr.getString(cr.getColumnIndex("PhoneNumber"));
        }

        dop = new DataBaseOperations(getApplicationContext());
        // The key comes from the first settings row; with no row, EBSPublicKey remains an empty
        // string.
        crPK = dop.getAlenaSettings(dop);
        if (crPK != null && crPK.getCount() > 0) {
            crPK.moveToFirst();
            EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
        }

        // Because onStart runs before the user can press OK, the phone number and key are already
        // loaded when the task reads them.
        super.onStart();
    }

    @Override
    protected void onRestart() {
        // When AllowedDifference reports false on return to this screen, the task stack is cleared
        // and the app restarts at SplashScreen.
        if (!pubMethod.AllowedDifference(context)) {
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }

    //--------------------------------------------  START PERMISSION FOR CALL  -----------------------------------------------------
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forgotPasswordLabel) {
            Intent callIntent;
            try {
                // Request code 0 must match the case in onRequestPermissionsResult. If permission
                // is not yet granted, nothing is dialled here and the call is placed from that
                // callback instead.
                boolean perGranted = pubMethod.checkPermission(this, context, Manifest.permission.CALL_PHONE, 0, "إجراء المكالمات");
                if (perGranted) {
                    callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:1234"));
                    startActivity(callIntent);
                }
            } catch (ActivityNotFoundException activityException) {
                Log.e("Calling a Phone Number", "Call failed", activityException);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty grantResults array means the request was interrupted, so the call is
                // placed only when the first result is an explicit grant.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:1234"));
                    startActivity(callIntent);
                }
                break;
            }
        }
    }
   //--------------------------------------------  END PERMISSION FOR CALL  -----------------------------------------------------

    class UserForgetPassword extends AsyncTask<String, String, String> {

        /**
         * Resets the per-run error state so that a failure from an earlier attempt does not carry
         * over into this one.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ForgetPassword.this, ProgressDialog.THEME_HOLO_DARK);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            // The progress dialog cannot be cancelled, which blocks further taps until
            // onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
            BackErrorFlag = true;
            TryCatchErrorMsg = "";
        }

        @Override
        protected String doInBackground(String... param) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            try {

                // One UUID is generated per request; it is sent as a field and also passed to both
                // RSA encryptions of this request.
                String UUID = pubMethod.getUUID();

                // OutGoingJson is a field reused across attempts, and put overwrites each key, so
                // a retry replaces the values instead of adding to them.
                OutGoingJson.put("UUID", UUID);
                OutGoingJson.put("DeviceID", DeviceID);
                OutGoingJson.put("MainJsonChoice", MainJsonChoice);
                OutGoingJson.put("PhoneNo", PublicPhoneNumber);

                if (MainJsonChoice.equals("UserForgetPassword")) {

                    OutGoingJson.put("newUserPassword", pubMethod.EBS_RSA_Encryption(UUID, NewPasswordValue.getText().toString(), EBSPublicKey));
                    OutGoingJson.put("newRoboPassword", pubMethod.encryptMd5(NewPasswordValue.getText().toString()));
                    OutGoingJson.put("securityQuestion", SecurityQuestionID.getText().toString());
                    // The answer is passed through EncodeArabicChars before RSA encryption, while
                    // its MD5 copy on the next line is hashed from the raw text.
                    OutGoingJson.put("securityQuestionAnswer", pubMethod.EBS_RSA_Encryption(UUID, pubMethod.EncodeArabicChars(SecurityQuestionAnswerValue.getText().toString()), EBSPublicKey));
                    OutGoingJson.put("RoboSecurityQuestionAnswer", pubMethod.encryptMd5(SecurityQuestionAnswerValue.getText().toString()));
                }

                // If a put throws JSONException, msg keeps whatever value it had before, which is
                // an empty string on the first attempt.
                msg = OutGoingJson.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.add(new BasicNameValuePair("msg", msg));

            // Both connectivity checks must pass; otherwise only the network error message is set
            // and the flag stays true.
            if (isOnline() && pubMethod.CheckServerConnection()) {

                try {

                    JSONObject json = null;

                    if (MainJsonChoice.equals("UserForgetPassword")) {
                        json = jsonParser.makeHttpRequest("https://www.service-host.example/backend/12ForgetPassword.php", "POST", params);
                    }

                    if (json != null) {

                        jsonResponse = json.getString("ErrorCode");
                        jsonResponseStatus = json.getString("ResponseStatusAndroid");

                        // These five codes count as handled responses and clear the error flag.
                        // Code 8888 also carries a second ResponseCode that onPostExecute
                        // translates.
                        if (jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888") || jsonResponse.equals("1111") || jsonResponse.equals("2222")) {
                            if (jsonResponse.equals("8888")) {
                                jsonEBSResponseCode = json.getString("ResponseCode");
                            }
                            BackErrorFlag = false;
                        } else if (jsonResponse.equals("SOK099")) {
                            BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                        } else {
                            BackErrorMsg = "حدث خطأ رقم  " + jsonResponse + " الرجاء الاتصال ب 1234";
                        }
                    } else {
                        BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    TryCatchErrorMsg = e.toString();
                    BackErrorMsg = "عفواً.. حدث خطأ عام رقم EX07 الرجاء الاتصال ب 1234";
                }
            } else {
                BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
            }
            // The result value is not used; onPostExecute relies only on the shared fields.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // Logging happens before the result is handled, so a caught exception is recorded even
            // though the user only sees the error dialog.
            if(!TryCatchErrorMsg.equals("")){
                dop = new DataBaseOperations(context);
                dop.insertErrorLog(dop, "EX07", pubMethod.getCurrentDateTime(), getClass().getName(), PublicPhoneNumber, DeviceID, TryCatchErrorMsg);
            }

            if (BackErrorFlag) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                // The dialog cannot be dismissed by back or outside taps; only its OK button
                // closes it.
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
                pubMethod.showMessage(context, jsonResponseStatus).show();
            } else if (jsonResponse.equals("1111")) {
                // Code 1111 marks the local account suspended, then replaces the whole task with
                // AdminSuspended and passes the phone number along.
                dop = new DataBaseOperations(context);
                dop.SetAccountSuspended(dop);
                Intent intent = new Intent(ForgetPassword.this, AdminSuspended.class);
                OutGoingBundle = new Bundle();
                OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtras(OutGoingBundle);
                startActivity(intent);
                finish();
            } else if (jsonResponse.equals("2222")) {
                dop = new DataBaseOperations(context);
                // Code 2222 flags the account as needing verification and opens WhatToDo with
                // FromNeedVerify set, again clearing the task.
                dop.SetAccountNeedToBeVerified(dop,1);
                Intent intent = new Intent(ForgetPassword.this, WhatToDo.class);
                OutGoingBundle = new Bundle();
                OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
                OutGoingBundle.putString("FromNeedVerify", "y");
                intent.putExtras(OutGoingBundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (jsonResponse.equals("8888")) {
                // Code 8888 maps the secondary code to a message; an empty mapping falls back to a
                // generic text that includes the code prefixed with E.
                String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                if (EBSResponseMessage.equals(""))
                    pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E" + jsonEBSResponseCode + ") الرجاء الاتصال بخدمة العملاء 1234 ").show();
                else
                    pubMethod.showMessage(context, EBSResponseMessage).show();
            } else if (jsonResponseStatus.equals("USER_PASSWORD_RESET_SUCCESSFUL")) {
                dop = new DataBaseOperations(context);
                // The local copy is updated with the same MD5 form that was sent as
                // newRoboPassword, and then the user is sent to UserLogin.
                dop.updateAccountPassword(dop, pubMethod.encryptMd5(NewPasswordValue.getText().toString()));
                pubMethod.showCustomToast(context, "تم تغيير كلمة المرور بنجاح", 1).show();
                startActivity(new Intent(context,UserLogin.class));
                finish();
            }
        }
    }
}
