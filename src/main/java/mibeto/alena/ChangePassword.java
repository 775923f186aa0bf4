/*
 * Changes the account's four-digit password. onCreate loads the stored phone, md5 password and
 * security question from the account row, and the EBS public key from settings. The OK listener
 * checks the current password against the stored md5, validates the new one and starts
 * UserChangePassword. That task posts a JSON request whose new password and answer are
 * RSA-encrypted under the EBS key, records the outcome in the activity's string fields and
 * BackErrorFlag, and onPostExecute acts on them: it shows a message, suspends, asks for
 * re-verification, or stores the new hash and closes.
 */
package mibeto.alena;

import android.app.Activity;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChangePassword extends Activity {
    Context context = this;
    EditText CurrentPasswordValue, NewPasswordValue, ReNewPasswordValue;
    DataBaseOperations dop;
    Cursor cr;
    PublicMethods pubMethod;
    JSONParser jsonParser = new JSONParser();
    private ProgressDialog pDialog;
    /**
     * Filled in onCreate; they stay empty when the account or settings row is missing, and are
     * sent that way.
     */
    String DeviceID = "", EBSPublicKey = "", PublicPhoneNumber = "", StoredPassword = "", SecQuesID = "", SecQuesAnswer = "";
    /**
     * jsonResponse starts at 099, so a run that never reaches the server leaves it unchanged;
     * onPostExecute reads it only when BackErrorFlag is false.
     */
    String jsonResponse = "099", jsonResponseStatus = "", jsonEBSResponseCode = "", BackErrorMsg = "";
    /**
     * True means the task failed and BackErrorMsg holds the text to show.
     */
    boolean BackErrorFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // ANDROID_ID identifies this device in the request.
        DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        pubMethod = new PublicMethods();
        CurrentPasswordValue = (EditText) findViewById(R.id.CurrentPasswordValue);
        NewPasswordValue = (EditText) findViewById(R.id.NewPasswordValue);
        ReNewPasswordValue = (EditText) findViewById(R.id.ReNewPasswordValue);

        dop = new DataBaseOperations(context);
        // Only the first account row is read.
        cr = dop.getAccounts(dop);
        if (cr != null && cr.moveToFirst()) {
            PublicPhoneNumber = cr.getString(cr.getColumnIndex("PhoneNumber"));
            StoredPassword = cr.getString(cr.getColumnIndex("Password"));
            SecQuesID = "" + cr.getInt(cr.getColumnIndex("SecurityQuestionID"));
            SecQuesAnswer = cr.getString(cr.getColumnIndex("SecurityQuestionAnswer"));
        }
        cr = dop.getAlenaSettings(dop);
        if (cr != null && cr.moveToFirst())
            EBSPublicKey = cr.getString(cr.getColumnIndex("EBSPublicKey"));

        findViewById(R.id.cmdOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: empty current, current md5
                // not matching, empty new, non-numeric new, length not 4, empty confirmation, then
                // mismatch.
                String current = CurrentPasswordValue.getText().toString(), pass = NewPasswordValue.getText().toString();
                if (current.equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال كلمة المرور الحالية", 2).show();
                    CurrentPasswordValue.requestFocus();
                } else if (!pubMethod.encryptMd5(current).equals(StoredPassword)) {
                    pubMethod.showCustomToast(context, "كلمة المرور الحالية غير صحيحة", 2).show();
                    CurrentPasswordValue.requestFocus();
                } else if (pass.equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال كلمة المرور الجديدة", 2).show();
                    NewPasswordValue.requestFocus();
                } else if (!pubMethod.isNumeric(pass)) {
                    pubMethod.showCustomToast(context, "يجب أن لا تحتوي كلمة مرور علينا على رموز", 2).show();
                    NewPasswordValue.requestFocus();
                } else if (pass.length() != 4) {
                    pubMethod.showCustomToast(context, "كلمة المرور أقل من 4 أرقام", 2).show();
                    NewPasswordValue.requestFocus();
                } else if (ReNewPasswordValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إعادة إدخال كلمة المرور الجديدة", 2).show();
                    ReNewPasswordValue.requestFocus();
                } else if (!pass.equals(ReNewPasswordValue.getText().toString())) {
                    pubMethod.showCustomToast(context, "كلمتا المرور غير متطابقتين", 2).show();
                    // For example, new 1234 with confirmation 1243 clears both fields so they are
                    // typed again.
                    NewPasswordValue.setText("");
                    ReNewPasswordValue.setText("");
                    NewPasswordValue.requestFocus();
                } else {
                    // A new task each time, since an AsyncTask instance runs only once.
                    new UserChangePassword().execute();
                }
            }
        });
    }

    /**
     * False when there is no active network or it is not connected.
     */
    public boolean isOnline() {
        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    class UserChangePassword extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
            pDialog = new ProgressDialog(ChangePassword.this, ProgressDialog.THEME_HOLO_DARK);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // Assumes failure until one of the known codes arrives.
            BackErrorFlag = true;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // onPostExecute reads this field again to store the hash, so it must not change while
            // the task runs; the blocking dialog ensures that.
            String pass = NewPasswordValue.getText().toString();
            try {
                // Registration stores the answer as typed; a restored account holds the server's md5 of it.
                String RoboAnswer = SecQuesAnswer.matches("[0-9a-f]{32}") ? SecQuesAnswer : pubMethod.encryptMd5(SecQuesAnswer);
                // The same UUID is sent and passed to both EBS_RSA_Encryption calls.
                String UUID = pubMethod.getUUID();
                JSONObject OutGoingJson = new JSONObject();
                OutGoingJson.put("UUID", UUID);
                OutGoingJson.put("DeviceID", DeviceID);
                // The request carries the security question and answer; the current password
                // checked in onClick is not sent.
                OutGoingJson.put("MainJsonChoice", "UserForgetPassword");
                OutGoingJson.put("PhoneNo", PublicPhoneNumber);
                // The server gets the new password twice: RSA-encrypted under the EBS key, and as
                // its md5.
                OutGoingJson.put("newUserPassword", pubMethod.EBS_RSA_Encryption(UUID, pass, EBSPublicKey));
                OutGoingJson.put("newRoboPassword", pubMethod.encryptMd5(pass));
                OutGoingJson.put("securityQuestion", SecQuesID);
                // The answer passes through EncodeArabicChars only before RSA encryption;
                // RoboAnswer is computed on the raw text.
                OutGoingJson.put("securityQuestionAnswer", pubMethod.EBS_RSA_Encryption(UUID, pubMethod.EncodeArabicChars(SecQuesAnswer), EBSPublicKey));
                OutGoingJson.put("RoboSecurityQuestionAnswer", RoboAnswer);
                params.add(new BasicNameValuePair("msg", OutGoingJson.toString()));

                // Both a connected network and CheckServerConnection must pass before posting.
                if (isOnline() && pubMethod.CheckServerConnection()) {
                    JSONObject json = jsonParser.makeHttpRequest("https://www.service-host.example/backend/12ForgetPassword.php", "POST", params);
                    if (json != null) {
                        jsonResponse = json.getString("ErrorCode");
                        jsonResponseStatus = json.getString("ResponseStatusAndroid");
                        // These five codes clear BackErrorFlag for onPostExecute to handle. The
                        // flag is cleared last, so an exception in any getString, including
                        // ResponseCode for 8888, keeps it true.
                        if (jsonResponse.equals("0000") || jsonResponse.equals("9999") || jsonResponse.equals("8888") || jsonResponse.equals("1111") || jsonResponse.equals("2222")) {
                            if (jsonResponse.equals("8888"))
                                jsonEBSResponseCode = json.getString("ResponseCode");
                            BackErrorFlag = false;
                        } else if (jsonResponse.equals("SOK099")) {
                            BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                        } else {
                            BackErrorMsg = "حدث خطأ رقم  " + jsonResponse + " الرجاء الاتصال ب 1234";
                        }
                    } else {
                        BackErrorMsg = "عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
                    }
                } else {
                    BackErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
                }
            } catch (Exception e) {
                e.printStackTrace();
                BackErrorMsg = "عفواً.. حدث خطأ عام الرجاء الاتصال ب 1234";
            }
            // The result is unused; outcomes travel through the activity's fields.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            dop = new DataBaseOperations(context);
            // Order matters: failure first, then 9999 shows the server's status text, then 1111,
            // 2222 and 8888; 0000 falls through to the status check.
            if (BackErrorFlag) {
                pubMethod.showMessage(context, BackErrorMsg).show();
            } else if (jsonResponse.equals("9999")) {
                pubMethod.showMessage(context, jsonResponseStatus).show();
            } else if (jsonResponse.equals("1111")) {
                // Marks the account suspended locally, then clears the task so AdminSuspended
                // becomes its root and Back cannot return here.
                dop.SetAccountSuspended(dop);
                Intent intent = new Intent(context, AdminSuspended.class);
                intent.putExtra("CustomerPhone", PublicPhoneNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (jsonResponse.equals("2222")) {
                // Flags the account for verification; WhatToDo receives the phone and
                // FromNeedVerify set to y.
                dop.SetAccountNeedToBeVerified(dop, 1);
                Intent intent = new Intent(context, WhatToDo.class);
                intent.putExtra("CustomerPhone", PublicPhoneNumber);
                intent.putExtra("FromNeedVerify", "y");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (jsonResponse.equals("8888")) {
                String EBSResponseMessage = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                // An EBS code with no known message gives an empty string, so the fallback names
                // the code instead; for example, code 51 shows E51.
                pubMethod.showMessage(context, EBSResponseMessage.equals("") ? "عفواً حدث خطأ رقم (E" + jsonEBSResponseCode + ") الرجاء الاتصال بخدمة العملاء 1234 " : EBSResponseMessage).show();
            } else if (jsonResponseStatus.equals("USER_PASSWORD_RESET_SUCCESSFUL")) {
                // Stores the md5 of the new password, the same form onClick compares against.
                dop.updateAccountPassword(dop, pubMethod.encryptMd5(NewPasswordValue.getText().toString()));
                pubMethod.showCustomToast(context, "تم تغيير كلمة المرور بنجاح", 1).show();
                finish();
            }
        }
    }
}
