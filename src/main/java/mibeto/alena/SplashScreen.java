/*
 * Runs at app start: it rebuilds the security question table, starts error logging, and after a
 * two-second delay decides which screen to open. The delayed task reads the stored account row and
 * opens Registration when there is none. Otherwise it starts a sync when a network is connected
 * and compares the installed version with the version fields from the settings table. It then
 * either shows a blocking update dialog or routes to verification, registration, the need-verify
 * screen, the suspension screen or login, depending on account columns. The fields cr and dop, and
 * the version values, are shared by onCreate, the delayed task and onDestroy.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashScreen extends Activity {


    /**
     * Delay in milliseconds before the routing task runs, so 2000 gives a two-second splash.
     */
    private static int SPLASH_TIME_OUT = 2000;
    Intent intent;
    Context context = this;
    Sync sync;
    DataBaseOperations dop = null;
    /**
     * cr holds the account row and crSettings the settings row that feed the routing decisions.
     */
    Cursor cr = null,
            crPK,
            crSettings;
    PublicMethods pubMethod;
    Bundle OutGoingBundle;
    String EBSPublicKey = "";
    /**
     * The current version comes from the package manager, and the last and remove versions come
     * from the settings table. They all feed CompareVersions and stay 0 or empty when the settings
     * table has no row.
     */
    int CurrentVersionCode = 0;
    String CurrentVersionName = "";
    int LastVersionCode = 0;
    String LastVersionName = "";
    int RemoveVersionCode = 0;
    ErrorLogging MyErrorLogging = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            pubMethod = new PublicMethods();
            // The title is removed and the fullscreen flags are set before super.onCreate and
            // setContentView, because window features must be requested before content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_splash_screen);

            // Above API 9 the thread policy permits everything, so later disk or network calls on
            // the main thread draw no StrictMode penalty.
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            //Insert Security Questions
            dop = new DataBaseOperations(context);
            // A new DataBaseOperations is created before each group of calls. This account cursor
            // is replaced by the one read in the delayed task.
            cr = dop.getAccounts(dop);
            dop = new DataBaseOperations(context);
            // The question table is cleared first, and then ids 1 to 4 are inserted with fixed
            // texts on every launch.
            dop.deleteSecurityQuestions(dop);
            dop = new DataBaseOperations(context);
            dop.insertSecurityQuestions(dop, "1", "\u0645\u0643\u0627\u0646 \u0645\u064a\u0644\u0627\u062f \u0627\u0644\u0623\u0645\u061f");
            dop.insertSecurityQuestions(dop, "2", "\u0623\u0633\u062a\u0627\u0630\u0643 \u0627\u0644\u0645\u0641\u0636\u0644 \u0641\u064a \u0627\u0644\u0645\u062f\u0631\u0633\u0629\u061f");
            dop.insertSecurityQuestions(dop, "3", "\u0623\u0648\u0644 \u0643\u062a\u0627\u0628 \u0642\u0631\u0623\u062a\u0647\u061f");
            dop.insertSecurityQuestions(dop, "4", "\u0634\u062e\u0635 \u0623\u062b\u0631 \u0641\u064a \u062d\u064a\u0627\u062a\u0643\u061f");

            // Error logging is set up with this context before any routing takes place.
            MyErrorLogging = new ErrorLogging();
            MyErrorLogging.MainErrorLog(context);


            // An intent carrying EXIT set to true closes the splash before the delayed task is
            // posted, so no routing happens.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
                return;
            }


            // The Handler is created on the main thread, so run executes there once
            // SPLASH_TIME_OUT milliseconds have passed.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over

                    dop = new DataBaseOperations(context);
                    cr = dop.getAccounts(dop);
                    // An account row decides the path. A null or empty cursor falls to the final
                    // branch and opens Registration.
                    if (cr != null && cr.getCount() > 0) {
                        cr.getCount();
                        // The cursor must be on the first row before the later getString calls
                        // read account columns.
                        cr.moveToFirst();
                        // Sync runs only when a network is active and connected. The version check
                        // and routing below run either way.
                        if (isOnline()) {
                            // Start Calling Sync Method
                            sync = new Sync();
                            sync.MainSync(context);
                        }

                        // The installed version code and name come from this app's own
                        // PackageInfo.
                        PackageInfo pInfo = null;
                        try {
                            pInfo = getPackageManager().getPackageInfo(
                                    getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        CurrentVersionCode = pInfo.versionCode;
                        CurrentVersionName = pInfo.versionName;

                        dop = new DataBaseOperations(context);
                        crSettings = dop.getAlenaSettings(dop);
                        // Without a settings row, the last and remove versions keep the values the
                        // fields already hold, 0 and empty text on a fresh instance.
                        if (crSettings != null && crSettings.getCount() > 0) {
                            crSettings.moveToFirst();

                            EBSPublicKey = crSettings.getString(crSettings.getColumnIndex("EBSPublicKey"));
                            LastVersionCode = crSettings.getInt(crSettings.getColumnIndex("LastVersionCode"));
                            LastVersionName = crSettings.getString(crSettings.getColumnIndex("LastVersionName"));
                            RemoveVersionCode = crSettings.getInt(crSettings.getColumnIndex("RemoveVersionCode"));
                        }

                        // The result code picks the path: 3 forces the user out, 2 offers the
                        // update link, and any other value continues to account routing.
                        final int result = pubMethod.CompareVersions(context,
                                CurrentVersionCode, CurrentVersionName,
                                LastVersionCode, LastVersionName,
                                RemoveVersionCode);

                        // The dialog is built for every result but is shown only in the 3 and 2
                        // branches. Each of those branches sets its own layout and looks up text
                        // and image again.
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setContentView(R.layout.custom_dialog);
                        TextView text = (TextView) dialog
                                .findViewById(R.id.text);
                        ImageView image = (ImageView) dialog
                                .findViewById(R.id.image);
                        // The dialog cannot be cancelled, and its one button finishes this
                        // activity, so this branch never reaches account routing.
                        if (result == 3) { // Must Update
                            dialog.setContentView(R.layout.custom_dialog);
                            dialog.setCancelable(false);
                            text = (TextView) dialog.findViewById(R.id.text);
                            image = (ImageView) dialog.findViewById(R.id.image);

                            text.setText("\u064a\u0648\u062c\u062f \u062a\u062d\u062f\u064a\u062b \u0647\u0627\u0645 \u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u060c \u0644\u0627 \u0628\u062f \u0645\u0646 \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0623\u0648\u0644\u0627\u064b");
                            image.setImageResource(R.drawable.ic_launcher);

                            Button dialogButton = (Button) dialog
                                    .findViewById(R.id.dialogButtonOK);
                            // if button is clicked, close this activity
                            dialogButton
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    });

                            dialog.show();

                        } else if (result == 2) { // Should
                            // Uses the link layout and relabels the button. The button opens the
                            // app's store page through ACTION_VIEW and then finishes, so this
                            // branch also skips account routing.
                            dialog.setContentView(R.layout.custom_dialog_link);
                            dialog.setCancelable(false);

                            text = (TextView) dialog.findViewById(R.id.text);
                            image = (ImageView) dialog.findViewById(R.id.image);

                            text.setText("\u064a\u0648\u062c\u062f \u062a\u062d\u062f\u064a\u062b \u0647\u0627\u0645  \u0644\u0644\u062a\u0637\u0628\u064a\u0642.");
                            image.setImageResource(R.drawable.ic_launcher);

                            Button dialogButton = (Button) dialog
                                    .findViewById(R.id.dialogButtonOK);
                            dialogButton.setText("\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b");
                            // if button is clicked, open the store page and close this activity
                            dialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri
                                            .parse("https://play.google.com/store/apps/details?id=mibeto.alena"));
                                    startActivity(i);
                                    finish();
                                }
                            });

                            dialog.show();
                        } else {

                            // An empty AccountID sends the stored profile fields on to Verfication
                            // or Registration in OutGoingBundle.
                            if (cr.getString(cr.getColumnIndex("AccountID")).equals("")) {
                                String UUID = pubMethod.getUUID();

                                OutGoingBundle = new Bundle();
                                OutGoingBundle.putString("CustomerNameValue", cr.getString(cr.getColumnIndex("CustomerName")));
                                OutGoingBundle.putString("CustomerPhoneValue", cr.getString(cr.getColumnIndex("PhoneNumber")));
                                // passwordValue is the part of DeviceID after the first comma, so
                                // abc,1234 gives 1234. With no comma, indexOf returns -1 and
                                // substring(0) keeps the whole string.
                                OutGoingBundle.putString("passwordValue", cr.getString(cr.getColumnIndex("DeviceID")).substring(cr.getString(cr.getColumnIndex("DeviceID")).indexOf(",") + 1));
                                // The numeric question id is turned into text by concatenating an
                                // empty string.
                                OutGoingBundle.putString("securityQuestion", cr.getInt(cr.getColumnIndex("SecurityQuestionID")) + "");
                                // The same answer is sent twice under two keys: once passed
                                // through encryptMd5 and once through EncodeArabicChars.
                                OutGoingBundle.putString("RoboSecurityQuestionAnswer", pubMethod.encryptMd5(cr.getString(cr.getColumnIndex("SecurityQuestionAnswer"))));
                                OutGoingBundle.putString("securityQuestionAnswer", pubMethod.EncodeArabicChars(cr.getString(cr.getColumnIndex("SecurityQuestionAnswer"))));
                                OutGoingBundle.putString("UUID", UUID);

                                // A NeedVerify value of 500 opens Verfication. Any other value
                                // opens Registration with DataFound set to 1.
                                if (cr.getString(cr.getColumnIndex("NeedVerify")).equals("500")) {
                                    intent = new Intent(context, Verfication.class);
                                    intent.putExtras(OutGoingBundle);
                                    startActivity(intent);
                                } else {
                                    OutGoingBundle.putString("DataFound", "1");
                                    intent = new Intent(context, Registration.class);
                                    intent.putExtras(OutGoingBundle);
                                    startActivity(intent);
                                }
                            } else if (cr.getString(cr.getColumnIndex("NeedVerify")).equals("1")) {
                                intent = new Intent(SplashScreen.this, WhatToDo.class);
                                OutGoingBundle = new Bundle();
                                OutGoingBundle.putString("CustomerPhone", cr.getString(cr.getColumnIndex("PhoneNumber")));
                                OutGoingBundle.putString("FromNeedVerify", "y");
                                intent.putExtras(OutGoingBundle);
                                startActivity(intent);
                            } else if (cr.getString(cr.getColumnIndex("AdminSuspended")).equals("1")) {
                                intent = new Intent(SplashScreen.this, AdminSuspended.class);
                                OutGoingBundle = new Bundle();
                                OutGoingBundle.putString("CustomerPhone", cr.getString(cr.getColumnIndex("PhoneNumber")));
                                intent.putExtras(OutGoingBundle);
                                startActivity(intent);
                            } else {
                                intent = new Intent(SplashScreen.this, UserLogin.class);
                                startActivity(intent);
                            }
                            // close this activity
                            finish();
                        }
                    } else {
                        // With no account row, Registration opens with no extras and the splash
                        // closes.
                        intent = new Intent(SplashScreen.this, Registration.class);
                        startActivity(intent);
                        // close this activity
                        finish();
                    }
                }
            }, SPLASH_TIME_OUT);
        } catch (Exception ex) {
            // Any exception during setup is only printed. If it happens before postDelayed, no
            // routing task is scheduled and the splash stays on screen.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the account cursor and the database helper currently held in the fields, guarding
        // against either being null.
        super.onDestroy();
        if (cr != null) cr.close();
        if (dop != null) dop.close();
    }

    /**
     * Returns true only when there is an active network and it reports itself connected. A null
     * network info counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
