/*
 * Shows a QR code built from the merchant ID and invoice amount passed in, and titles the screen
 * with the stored merchant name. onCreate joins the two extras as "MerchantID|InvoiceAmount" for
 * PublicMethods.generateQrCode. onStart rereads the first stored account each time the screen
 * starts, then closes the cursor and database. onRestart sends the user to SplashScreen in a new,
 * cleared task when pubMethod.AllowedDifference returns false.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MerchantQrPayment extends Activity {
    TextView MerchantNameLabel;
    Context context = this;
    /**
     * Account Information Variable
     */
    String PublicPhoneNumber = "", PublicMerchantID = "", PublicAccountID = "";
    /**
     * Database Operations  Variable
     */
    DataBaseOperations dop;
    Cursor crAcc;
    Bundle IncomingBundle;
    PublicMethods pubMethod;
    ImageView QrImage;
    Bitmap QrBitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_qr_payment);
        // The fragment exists only after setContentView has inflated its layout.
        MainCmd mc = (MainCmd) (getFragmentManager().findFragmentById(R.id.MainCmdFragment));
        mc.help.setImageResource(R.drawable.help_r);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        MerchantNameLabel = (TextView) findViewById(R.id.PageTitle);
        // This screen expects extras. getExtras() returns null when the intent carries none, and
        // the getString calls below would then throw.
        IncomingBundle = getIntent().getExtras();
        pubMethod = new PublicMethods();

        // For example, MerchantID "7" with InvoiceAmount "25" encodes "7|25"; a missing key adds
        // the text "null" to the string.
        QrBitmap = pubMethod.generateQrCode(IncomingBundle.getString("MerchantID")+"|"+IncomingBundle.getString("InvoiceAmount"));
        // When generateQrCode returns null, the image view is left as the layout defines it.
        if (QrBitmap != null) {
            QrImage = (ImageView) findViewById(R.id.QrImage);
            QrImage.setImageBitmap(QrBitmap);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        /**
         * Define Database Operations Object
         */
        dop = new DataBaseOperations(context);
        pubMethod = new PublicMethods();
        crAcc = dop.getAccounts(dop);
        if (crAcc != null && crAcc.getCount() > 0) {
            crAcc.moveToFirst();


            PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
            PublicMerchantID = crAcc.getString(crAcc.getColumnIndex("MerchantID"));
            PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
            // A MerchantID of "0" leaves the PageTitle text unchanged. Any other ID shows the
            // MerchantName column.
            if (!PublicMerchantID.equals("0")) {
                MerchantNameLabel.setText("" + crAcc.getString(crAcc.getColumnIndex("MerchantName")));
            }
        }
        // The cursor and database are reopened on every onStart, so closing them here keeps each
        // start self-contained.
        crAcc.close();
        dop.close();
    }
    @Override
    public void onBackPressed() {
        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
        if (taskList.get(0).numActivities == 1 &&
                taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onRestart() {
        // pubMethod is set in onCreate and again in onStart, and both run before any onRestart.
        // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK makes SplashScreen the root of a fresh task.
        if (pubMethod.AllowedDifference(context) == false) {
            Intent CheckSecondIntent = new Intent(context, SplashScreen.class);
            CheckSecondIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(CheckSecondIntent);
            finish();
        }
        super.onRestart();
    }
}
