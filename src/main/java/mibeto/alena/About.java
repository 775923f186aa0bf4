/*
 * Shows the installed app's label and version on a full-screen page that embeds the shared MainCmd
 * fragment, whose about icon is swapped to about_r.
 */
package mibeto.alena;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class About extends Activity {
    MainCmd mc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before setContentView, since requestWindowFeature
        // fails once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The fragment comes from the layout, so it can be found only after setContentView.
        mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.about.setImageResource(R.drawable.about_r);
        // Lets this thread run network and disk work without StrictMode violations.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        try {
            // Both values come from the installed package; NameNotFoundException is only logged,
            // leaving the fields as the layout set them.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.AppNameValue)).setText(pInfo.applicationInfo.loadLabel(getPackageManager()));
            ((TextView) findViewById(R.id.VersionValue)).setText("الإصدار " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a view click to MainCmd.getAction.
     */
    public void handleResponse(View v) {
        mc.getAction(v);
    }
}
