/*
 * Finishes immediately when started with the extra EXIT set to true; otherwise it stays open,
 * showing nothing.
 */
package mibeto.alena;

import android.app.Activity;
import android.os.Bundle;

public class LastActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXIT", false)) finish();
    }
}
