/*
 * Runs one server call as an `AsyncTask` whose delegate must be an `Activity` that implements
 * `AsyncResponse`. `onPreExecute` shows a progress dialog. `doInBackground` checks connectivity,
 * posts the params, maps the reply's `ErrorCode` to an outcome and builds the envelope.
 * `onPostExecute` dismisses the dialog and passes the envelope and `cls` back. Several codes write
 * a row to a local error log through `DataBaseOperations`, and codes 1111 and 2222 mark the
 * account locally and replace the task with another screen. The `SingleAccount` singleton supplies
 * the phone number and device id used in log rows and redirects.
 */
package classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import mibeto.alena.AdminSuspended;
import mibeto.alena.DataBaseOperations;
import mibeto.alena.JSONParser;
import mibeto.alena.PublicMethods;
import mibeto.alena.WhatToDo;

/**
 * Runs one POST request off the UI thread and hands the delegate a JSON envelope of isError,
 * ErrorMsg and Result.
 */
public class ServerDBoperations extends AsyncTask<String, String, String> {
    private Context context;
    private Activity activity;
    private String url;
    /**
     * Filled as `doInBackground` reads the reply; `jsonResponse` is also written to the error log
     * by the catch block, so it may still be empty there.
     */
    String jsonResponse = "", jsonResponseStatus = "", jsonEBSResponseCode = "", ErrorMsg = "";
    private List<NameValuePair> params;
    JSONParser jsonParser;
    JSONObject OutGoingJson;
    /**
     * Starts true; only code 0000, or code 8888 with response 307, 308 or 309, clears it.
     */
    boolean isError = true;
    PublicMethods pubMethod;
    private Class<?> cls;
    private AsyncResponse delegate;
    private ProgressDialog pDialog;
    Bundle OutGoingBundle;
    DataBaseOperations dop;
    SingleAccount singleAccount;

    /**
     * The delegate is cast to both `Context` and `Activity`, so anything that is not an `Activity`
     * throws `ClassCastException` here.
     */
    public ServerDBoperations(AsyncResponse delegate, Class<?> cls, String url, List<NameValuePair> params) {
        this.delegate = delegate;
        this.cls = cls;
        this.url = url;
        this.params = params;
        context = (Context) delegate;
        activity = (Activity) delegate;
        pubMethod = new PublicMethods();
        jsonParser = new JSONParser();
        OutGoingJson = new JSONObject();
        dop = new DataBaseOperations(context);
        OutGoingBundle = new Bundle();

        singleAccount =  SingleAccount.getSingleAccount();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Not cancelable, so it blocks the screen until `onPostExecute` dismisses it.
        pDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        pDialog.setMessage("جاري الاتصال..");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        // Stays empty unless a success path copies the whole reply JSON into it; that text then
        // becomes the envelope's `Result` string.
        String Result = "";
        try {
            if (isOnline()) {
                if (pubMethod.CheckServerConnection()) {
                    // A null reply skips every branch and yields an envelope with `isError` true
                    // and an empty `ErrorMsg`.
                    JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
                    if (json != null) {
                        // `getString` throws `JSONException` when a key is missing, and the catch
                        // block turns that into the generic EX099 envelope.
                        jsonResponse = json.getString("ErrorCode");
                        jsonResponseStatus = json.getString("ResponseStatusAndroid");
                        // The error-log calls in this branch and the next store the server's
                        // status text; the final else stores the composed message instead.
                        if (jsonResponse.equals("SOK099")) {
                            ErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                            dop.insertErrorLog(dop,jsonResponse,pubMethod.getCurrentDateTime(),context.getClass().getName(),singleAccount.getPublicPhoneNumber(),singleAccount.getDeviceID(),jsonResponseStatus);
                        }else if (jsonResponse.equals("JS099") || jsonResponse.equals("EX099") || jsonResponse.equals("NR099")) {
                            ErrorMsg = "عفواً.. حدث خطأ عام رقم " + jsonResponse + " الرجاء الاتصال ب 5555";
                            dop.insertErrorLog(dop,jsonResponse,pubMethod.getCurrentDateTime(),context.getClass().getName(),singleAccount.getPublicPhoneNumber(),singleAccount.getDeviceID(),jsonResponseStatus);
                        }else if (jsonResponse.equals("8888")) {
                            jsonEBSResponseCode = json.getString("ResponseCode");
                            if (jsonEBSResponseCode.equals("307") || jsonEBSResponseCode.equals("308") || jsonEBSResponseCode.equals("309")) {
                                isError = false;
                                Result = json.toString();
                            }
                            // Runs for success codes too, so the delegate can get `isError` false
                            // together with a non-empty message.
                            ErrorMsg = pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                            // Fallback when the lookup yields nothing; for example, `ResponseCode`
                            // 51 produces a message containing "(E51)".
                            if(ErrorMsg.equals(""))
                                ErrorMsg = "عفواً حدث خطأ رقم (E" + jsonEBSResponseCode + ") الرجاء الاتصال بخدمة العملاء 5555 ";
                        }else if (jsonResponse.equals("1111")) {
                            // Marks the account suspended, opens `AdminSuspended` with the phone
                            // number on a cleared task and finishes the caller. `ErrorMsg` stays
                            // empty, and the delegate still receives an envelope with `isError`
                            // true.
                            dop.SetAccountSuspended(dop);
                            Intent intent = new Intent(activity, AdminSuspended.class);
                            OutGoingBundle.putString("CustomerPhone", singleAccount.getPublicPhoneNumber());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtras(OutGoingBundle);
                            activity.startActivity(intent);
                            activity.finish();
                        }else if (jsonResponse.equals("2222")) {
                            // Flags the account as needing verification and opens `WhatToDo` with
                            // the phone number and `FromNeedVerify` set to y, clearing the task as
                            // in the 1111 branch.
                            dop.SetAccountNeedToBeVerified(dop, 1);
                            Intent intent = new Intent(activity, WhatToDo.class);
                            OutGoingBundle.putString("CustomerPhone",singleAccount.getPublicPhoneNumber());
                            OutGoingBundle.putString("FromNeedVerify", "y");
                            intent.putExtras(OutGoingBundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        } else if (jsonResponse.equals("9999")) {
                            // Shows the server's own status text and writes no log row.
                            ErrorMsg = jsonResponseStatus;
                        }else if (jsonResponse.equals("0000")) {
                            isError = false;
                            Result = json.toString();
                        }else{
                            ErrorMsg = "حدث خطأ رقم  " + jsonResponse + " الرجاء الاتصال ب 5555";
                            dop.insertErrorLog(dop,jsonResponse,pubMethod.getCurrentDateTime(),context.getClass().getName(),singleAccount.getPublicPhoneNumber(),singleAccount.getDeviceID(),ErrorMsg);
                        }
                    }
                } else
                    ErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
            } else
                ErrorMsg = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";

            // Every path that reaches here wraps the outcome the same way, so the delegate always
            // parses one shape.
            OutGoingJson.put("isError", isError);
            OutGoingJson.put("ErrorMsg", ErrorMsg);
            OutGoingJson.put("Result", Result);
            Result = OutGoingJson.toString();

        }catch (Exception e) {
            e.printStackTrace();
            dop.insertErrorLog(dop,jsonResponse,pubMethod.getCurrentDateTime(),context.getClass().getName(),singleAccount.getPublicPhoneNumber(),singleAccount.getDeviceID(),e.toString());
            // The delegate still gets an error envelope, e.g. when a reply lacks a field read above.
            Result = "{\"isError\":true,\"ErrorMsg\":\"عفواً.. حدث خطأ عام رقم EX099 الرجاء الاتصال ب 5555\",\"Result\":\"\"}";
        }
        return Result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (pDialog.isShowing())
            pDialog.dismiss();
        // Runs on the UI thread and calls the delegate even after a redirect branch has finished
        // its activity.
        delegate.processFinish(result, cls);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // `getActiveNetworkInfo` returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }


}
