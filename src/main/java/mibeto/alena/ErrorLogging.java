/*
 * Reads the stored account and every stored error-log row from the local database and packs the
 * rows into one JSON request. That request is sent in the background as a single "msg" parameter
 * over HTTP GET. MainErrorLog fills the shared fields that the ErrorLogProcess task later reads,
 * such as params, DeviceID and PublicPhoneNumber, and then starts the task itself. On a "0000"
 * reply the task calls updateErrorLog. If the request throws or returns null, onPostExecute
 * records the failure as a new error-log row with code EL01.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogging extends Activity {
    Dialog dialog;
    DataBaseOperations dop;
    PublicMethods pubMethod;
    Cursor cr, crLog;
    Context ErrorLoggingContext = this;
    String msg = "";
    String AccountID = "";
    String PublicPhoneNumber = "";
    String StrDeviceID = "";
    String StrAccountPassword = "";
    String StrPublicKey = "";
    String StrPublicKeyDate = "";
    String StrAdminSuspended = "";
    String StrMerchantID = "";
    String StrMerchantName = "";
    String StrServiceProviderID = "";
    String StrLastLogin = "";
    String jsonResponse = "099";
    String jsonResponseStatus = "";
    JSONParser jsonParser = new JSONParser();
    JSONObject OutGoingJson = new JSONObject();
    String VersionName = "";
    String StrPrivateCommission = "0";
    String StrCommissionType = "0";
    int VersionCode = 0;
    int RemoveVersionCode = 0;
    int NecCommission = 0;
    String TryCatchErrorMsg = "";
    String BackErrorMsg = "";
    boolean BackErrorFlag = true;

    int cDay;
    int cMonth;
    int cYear;
    JSONObject OneErrorLog = new JSONObject();
    JSONObject AllErrorLogs = new JSONObject();
   /**
    * The instance fields ErrorLogArray and params are never cleared, so each instance should run
    * MainErrorLog only once. A second call re-appends earlier rows and adds another msg pair.
    */
   List<NameValuePair> params = new ArrayList<NameValuePair>();
    JSONArray ErrorLogArray = new JSONArray();
   String DeviceID = "";
   public  void MainErrorLog(Context context){
        // The context is kept so the background task can open the database later, after this
        // method has returned.
        this.ErrorLoggingContext = context;
        pubMethod = new PublicMethods();

        // This Android secure ID is used only for the failure row written in onPostExecute. Each
        // row that is sent carries its own stored DeviceID instead.
        DeviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);


        dop = new DataBaseOperations(context);
        cr = dop.getAccounts(dop);
        cr.moveToFirst();

        // Only the first account row supplies the phone number that is stamped on a failure row.
        if (cr != null && cr.getCount() > 0) {
            AccountID = cr.getString(cr.getColumnIndex("AccountID"));
            PublicPhoneNumber = cr.getString(cr.getColumnIndex("PhoneNumber"));
        }
        cr.close();

        dop = new DataBaseOperations(context);
        crLog = dop.getErrorLogs(dop);
        crLog.moveToFirst();
       Log.i("devlog", "devlog : " +crLog.getCount());
        if (crLog != null && crLog.getCount() > 0) {
            try {
                do{
                    // A new object is needed for each row because JSONArray.put keeps the
                    // reference. Reusing one object would leave every array entry showing the last
                    // row.
                    OneErrorLog = new JSONObject();

                    // The integer ID is sent as a string, so a value of 7 becomes "7".
                    OneErrorLog.put("ErrorLogID", "" + (crLog.getInt(crLog.getColumnIndex("ErrorLogID"))));
                    OneErrorLog.put("ErrorCode", crLog.getString(crLog.getColumnIndex("ErrorCode")));
                    OneErrorLog.put("ErrorLogDate", (crLog.getString(crLog.getColumnIndex("ErrorLogDate"))));
                    OneErrorLog.put("ErrorLogClass", (crLog.getString(crLog.getColumnIndex("ErrorLogClass"))));
                    OneErrorLog.put("PhoneNumber", (crLog.getString(crLog.getColumnIndex("PhoneNumber"))));
                    OneErrorLog.put("DeviceID", (crLog.getString(crLog.getColumnIndex("DeviceID"))));
                    OneErrorLog.put("ErrorLogDesc", (crLog.getString(crLog.getColumnIndex("ErrorLogDesc"))));

                    ErrorLogArray.put(OneErrorLog);
                }while(crLog.moveToNext());

                // The resulting payload has the shape
                // {"MainJsonChoice":"InsertErrorLog","ErrorLogs":[{...},...]}.
                AllErrorLogs.put("MainJsonChoice", "InsertErrorLog");
                AllErrorLogs.put("ErrorLogs", ErrorLogArray);

                msg = AllErrorLogs.toString();

                params.add(new BasicNameValuePair("msg", msg));

                // The task starts only when at least one log row exists, and only after params has
                // been filled, since doInBackground sends params as it stands.
                new ErrorLogProcess().execute();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        crLog.close();

    }



    class ErrorLogProcess extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
        @Override
        protected String doInBackground(String... args) {

                try {
                    // getting JSON from URL
                    JSONObject json = jsonParser.makeHttpRequest("https://www.service.example/backend/21ErrorLogging.php", "GET", params);
                    if (json != null) {
                        // A missing ErrorCode or ResponseStatusAndroid key makes getString throw,
                        // which is caught below and treated as a failure.
                        jsonResponse = json.getString("ErrorCode");
                        jsonResponseStatus = json.getString("ResponseStatusAndroid");


                         // Any code other than "0000" leaves the stored logs untouched and sets no
                         // failure message, so no EL01 row is written in that case.
                         if(jsonResponse.equals("0000")){
                            dop = new DataBaseOperations(ErrorLoggingContext);
                            // No row IDs are passed, so which rows change is decided entirely
                            // inside updateErrorLog.
                            dop.updateErrorLog(dop);
                        }
                    }
                    else {
                        TryCatchErrorMsg ="JSON is NULL";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TryCatchErrorMsg = e.toString();
                }

                return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // TryCatchErrorMsg starts empty and is set only by a null reply or a caught exception.
            // Inside this inner task, getClass().getName() names ErrorLogProcess, not the outer
            // class.
            if(!TryCatchErrorMsg.equals("")){
                dop = new DataBaseOperations(ErrorLoggingContext);
                dop.insertErrorLog(dop,"EL01",pubMethod.getCurrentDateTime(),getClass().getName(),PublicPhoneNumber,DeviceID, TryCatchErrorMsg);
            }
        }
    }



}
