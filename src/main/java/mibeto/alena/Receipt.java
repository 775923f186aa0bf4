/*
 * Shows one transaction as a receipt. It reads the row for the TransID extra and writes each
 * column as a "label: value" line in English or Arabic, chosen by the "lang" extra, into a single
 * TextView. The Close button ends the screen. When the FinishAll extra is "yes", it first returns
 * to MainActivity with the stack above it cleared.
 */
package mibeto.alena;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class Receipt extends Activity {
    Context context = this;
    DataBaseOperations dop;
    Cursor cr;
    Bundle IncomingBundle;
    /**
     * The loop below pairs Cols, ArLabels and EnLabels by index, so all three must keep the same
     * length and order. For example, index 4 prints the Amount label followed by the TransAmount
     * column.
     */
    static final String[] Cols = {"TransID", "TransDate", "PayeeName", "TransDesc", "TransAmount", "VoucherNo", "UUID", "AccountID"};
    static final String[] ArLabels = {"رقم العملية", "التاريخ", "المستفيد", "البيان", "المبلغ", "رقم الإشعار", "الرقم المرجعي", "رقم الحساب"};
    static final String[] EnLabels = {"Transaction No", "Date", "Payee", "Description", "Amount", "Voucher No", "Reference", "Account ID"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView runs, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        IncomingBundle = getIntent().getExtras();
        // Any lang value other than "en", including a missing one, selects the Arabic labels.
        boolean en = "en".equals(IncomingBundle.getString("lang"));
        String[] labels = en ? EnLabels : ArLabels;
        ((TextView) findViewById(R.id.ReceiptTitle)).setText(en ? "Receipt" : "إيصال");
        StringBuilder text = new StringBuilder();
        dop = new DataBaseOperations(context);
        cr = dop.getOneTransLog(dop, IncomingBundle.getString("TransID"));
        // With no matching row, the text stays empty and the receipt shows no lines.
        if (cr != null && cr.moveToFirst()) {
            for (int i = 0; i < Cols.length; i++)
                text.append(labels[i]).append(": ").append(cr.getString(cr.getColumnIndex(Cols[i]))).append("\n");
            cr.close();
        }
        ((TextView) findViewById(R.id.ReceiptValue)).setText(text.toString());
        Button cmdClose = (Button) findViewById(R.id.cmdClose);
        cmdClose.setText(en ? "Close" : "إغلاق");
        cmdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("yes".equals(IncomingBundle.getString("FinishAll"))) {
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP removes the activities above an existing MainActivity, so the user
                    // lands there rather than on the screens that led to the receipt.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });
    }
}
