/*
 * This screen completes an internet-PIN (IPIN) request for the card whose PAN, expiry and phone
 * number arrive as intent extras. The user enters an OTP and the new IPIN twice. On create, the
 * screen reads the EBS public key from the first local settings row. The OK button runs
 * validations in a fixed order. On success it builds a JSON message in which the IPIN is
 * RSA-encrypted, and posts it through ServerDBoperations. The server's reply comes back through
 * the AsyncResponse callback processFinish, which reports the outcome and closes the screen on
 * success.
 */
package mibeto.alena;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import classes.AsyncResponse;
import classes.ServerDBoperations;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateIPinCompletion extends Activity implements AsyncResponse {
    Context context = this;
    EditText OTPValue, IPINValue, ReIPINValue;
    PublicMethods pubMethod;
    DataBaseOperations dop;
    Cursor cr;
    /**
     * All four values start empty. If the settings cursor is null or has no rows, EBSPublicKey
     * stays "". EBS_RSA_Encryption then cannot build a key and returns "".
     */
    String PAN = "", ExpDate = "", PublicPhoneNumber = "", EBSPublicKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_ipin_completion);
        // This relaxes the thread policy on API levels above 9, so StrictMode does not flag disk
        // or network work done on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pubMethod = new PublicMethods();
        PAN = getIntent().getStringExtra("PAN");
        ExpDate = getIntent().getStringExtra("ExpDate");
        PublicPhoneNumber = getIntent().getStringExtra("PhoneNo");
        ((TextView) findViewById(R.id.PANValue)).setText(PAN);
        OTPValue = (EditText) findViewById(R.id.OTPValue);
        IPINValue = (EditText) findViewById(R.id.IPINValue);
        ReIPINValue = (EditText) findViewById(R.id.ReIPINValue);

        dop = new DataBaseOperations(context);
        cr = dop.getAlenaSettings(dop);
        // Only the first settings row is used. Any later rows are ignored.
        if (cr != null && cr.moveToFirst())
            EBSPublicKey = cr.getString(cr.getColumnIndex("EBSPublicKey"));

        findViewById(R.id.cmdOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: OTP empty, IPIN empty, IPIN not all digits, and
                // the two entries differing. Only the first failing check shows its toast and
                // moves focus. The request is sent only when all four pass.
                String ipin = IPINValue.getText().toString();
                if (OTPValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رمز التحقق", 2).show();
                    OTPValue.requestFocus();
                } else if (ipin.equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال الرقم السري الجديد", 2).show();
                    IPINValue.requestFocus();
                } else if (!pubMethod.isNumeric(ipin)) {
                    pubMethod.showCustomToast(context, "يجب أن لا يحتوي الرقم السري على رموز", 2).show();
                    IPINValue.requestFocus();
                } else if (!ipin.equals(ReIPINValue.getText().toString())) {
                    pubMethod.showCustomToast(context, "الرقمان السريان غير متطابقين", 2).show();
                    // On a mismatch, both PIN fields are cleared, so the user has to type the new
                    // PIN twice again.
                    IPINValue.setText("");
                    ReIPINValue.setText("");
                    IPINValue.requestFocus();
                } else {
                    // One UUID is used twice: it is sent in the UUID field and also prefixed to
                    // the IPIN before encryption.
                    String uuid = pubMethod.getUUID();
                    List<NameValuePair> params = new ArrayList<>();
                    JSONObject OutGoingJson = new JSONObject();
                    try {
                        OutGoingJson.put("MainJsonChoice", "doGenerateCompletionIPIN");
                        OutGoingJson.put("UUID", uuid);
                        OutGoingJson.put("PAN", PAN);
                        OutGoingJson.put("ExpDate", ExpDate);
                        // The first character of the phone number is replaced by "249". For
                        // example, "0912345678" becomes "249912345678".
                        OutGoingJson.put("PhoneNo", "249" + PublicPhoneNumber.substring(1));
                        OutGoingJson.put("OTP", OTPValue.getText().toString());
                        OutGoingJson.put("IPIN", pubMethod.EBS_RSA_Encryption(uuid, ipin, EBSPublicKey));
                        params.add(new BasicNameValuePair("msg", OutGoingJson.toString()));
                        // ServerDBoperations posts the JSON as the single form field "msg". The
                        // reply is handed back to processFinish on this activity.
                        new ServerDBoperations(GenerateIPinCompletion.this, GenerateIPinCompletion.class, "https://www.server.example/api/18GenerateIPIN.php", params).execute();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The reply is parsed twice. First the outer object is read. If isError is true, ErrorMsg is
     * shown. Otherwise the Result field holds a JSON string that is parsed again to read
     * ErrorCode. Only "0000" shows the success toast and finishes the screen. Any other code
     * leaves the screen open with no message.
     */
    public void processFinish(String result, Class<?> cls) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getBoolean("isError")) {
                pubMethod.showMessage(context, jsonObject.getString("ErrorMsg")).show();
            } else if (new JSONObject(jsonObject.getString("Result")).getString("ErrorCode").equals("0000")) {
                pubMethod.showCustomToast(context, "تم إنشاء الرقم السري بنجاح", 1).show();
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
