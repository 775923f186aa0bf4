/*
 * Shows the CustomerPhone extra and a button that calls a fixed support number. The button checks
 * CALL_PHONE through PublicMethods.checkPermission with request code 0 and calls at once when that
 * returns true; a grant later reported to onRequestPermissionsResult with code 0 also starts the
 * call.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AdminSuspended extends Activity {
    Context context = this;
    PublicMethods pubMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_suspended);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pubMethod = new PublicMethods();
        ((TextView) findViewById(R.id.CustomerPhoneValue)).setText(getIntent().getStringExtra("CustomerPhone"));
        findViewById(R.id.cmdCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pubMethod.checkPermission(AdminSuspended.this, context, Manifest.permission.CALL_PHONE, 0, "إجراء المكالمات"))
                    callSupport();
            }
        });
    }

    void callSupport() {
        try {
            // ACTION_CALL places the call directly; a missing handler's ActivityNotFoundException
            // is only logged.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5555")));
        } catch (ActivityNotFoundException e) {
            Log.e("Calling a Phone Number", "Call failed", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for code 0, the code passed to checkPermission, starts the call; a denial
        // does nothing.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            callSupport();
    }
}
