/*
 * Works on one invoice row through DataBaseOperations. onCreate wires the form and then branches:
 * given an invoice number, it loads that row and turns the form into a read-only view whose button
 * only closes it. Otherwise OK validates the payer phone and amount and calls saveInvoice, which
 * reads the account row, picks the terminal's next invoice ID and inserts the row through
 * PublicMethods. The cr cursor field is reused by both paths, and each path closes it.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The merchant's invoice: a new one (optionally with the InvoiceAmount extra), or the one named
 * by the InvoiceNo extra, shown and marked read.
 */
public class AddInvoice extends Activity {
    Context context = this;
    MainCmd mc;
    PublicMethods pubMethod;
    DataBaseOperations dop;
    Cursor cr;
    Bundle IncomingBundle;
    TextView InvoiceNoValue, InvoiceDateValue;
    EditText PayerPhoneValue, AmountValue, InvoiceDescValue;
    Button cmdOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_invoice);
        mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        // The fragment exists only after setContentView, so this must stay below it.
        mc.help.setImageResource(R.drawable.help_r);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pubMethod = new PublicMethods();
        dop = new DataBaseOperations(context);
        InvoiceNoValue = (TextView) findViewById(R.id.InvoiceNoValue);
        InvoiceDateValue = (TextView) findViewById(R.id.InvoiceDateValue);
        PayerPhoneValue = (EditText) findViewById(R.id.PayerPhoneValue);
        AmountValue = (EditText) findViewById(R.id.InvoiceAmountValue);
        InvoiceDescValue = (EditText) findViewById(R.id.InvoiceDescValue);
        cmdOk = (Button) findViewById(R.id.cmdOk);
        // Null when the activity starts with no extras; both checks below guard against that.
        IncomingBundle = getIntent().getExtras();

        if (IncomingBundle != null && IncomingBundle.getString("InvoiceNo") != null) {
            // Existing invoice: shown read-only, and marked read by the merchant
            cr = dop.getInvoiceByNo(dop, IncomingBundle.getString("InvoiceNo"));
            // An unknown InvoiceNo leaves the fields as laid out, yet the row is still marked read
            // and the form still locked.
            if (cr.moveToFirst()) {
                InvoiceNoValue.setText(cr.getString(cr.getColumnIndex("InvoiceNo")));
                InvoiceDateValue.setText(cr.getString(cr.getColumnIndex("InvoiceDate")));
                PayerPhoneValue.setText(cr.getString(cr.getColumnIndex("PayerPhone")));
                AmountValue.setText(cr.getString(cr.getColumnIndex("InvoiceAmount")));
                InvoiceDescValue.setText(cr.getString(cr.getColumnIndex("InvoiceDesc")));
            }
            cr.close();
            dop.SetInvoiceMerchantRead(dop, IncomingBundle.getString("InvoiceNo"));
            PayerPhoneValue.setEnabled(false);
            AmountValue.setEnabled(false);
            InvoiceDescValue.setEnabled(false);
            cmdOk.setText("رجوع");
            cmdOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            // Returns before the new-invoice listener is set, so the button keeps only the finish
            // handler.
            return;
        }
        if (IncomingBundle != null && IncomingBundle.getString("InvoiceAmount") != null) {
            // Prefills the amount but leaves it editable.
            AmountValue.setText(IncomingBundle.getString("InvoiceAmount"));
        }
        cmdOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty phone or amount shows an error toast and focuses that field; the amount
                // is then parsed by Float.parseFloat in saveInvoice, which throws on text it
                // cannot parse.
                if (PayerPhoneValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رقم هاتف الدافع", 2).show();
                    PayerPhoneValue.requestFocus();
                } else if (AmountValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال المبلغ", 2).show();
                    AmountValue.requestFocus();
                } else {
                    saveInvoice();
                }
            }
        });
    }

    // Numbered as MerchantCalc numbers the cash invoice, and stored unpaid (Paid 0, Status 1)
    void saveInvoice() {
        // The account row supplies terminal, merchant and commission values; cr stays open until
        // after the insert because its columns are read inside that call.
        cr = dop.getAccounts(dop);
        cr.moveToFirst();
        String TerminalID = cr.getString(cr.getColumnIndex("TerminalID"));
        String TerminalNo = cr.getString(cr.getColumnIndex("TerminalNo"));
        // Stays 1 if the query returns no row; otherwise it is MaxInvID + 1, so 41 gives 42, which
        // getNewInvoiceNo combines with TerminalNo.
        int DBLastInvoiceID = 1;
        Cursor crInv = dop.getLastInvoiceID(dop, TerminalID);
        if (crInv.moveToFirst()) {
            DBLastInvoiceID = crInv.getInt(crInv.getColumnIndex("MaxInvID")) + 1;
        }
        crInv.close();
        String CurrentDate = pubMethod.getCurrentDateTime();
        // Arguments are positional, and the literal flags fill slots defined by
        // insertInvoiceLocal, so their order must be kept when the call changes.
        boolean insertResult = pubMethod.insertInvoiceLocal(dop, context, TerminalID,
                cr.getString(cr.getColumnIndex("MerchantID")), cr.getString(cr.getColumnIndex("MerchantName")),
                cr.getString(cr.getColumnIndex("ServiceProviderID")), TerminalNo, 1,
                Float.parseFloat(AmountValue.getText().toString()), CurrentDate, InvoiceDescValue.getText().toString(),
                dop.getNewInvoiceNo(dop, TerminalNo, DBLastInvoiceID), PayerPhoneValue.getText().toString(),
                0, "", "", 1, 0, cr.getInt(cr.getColumnIndex("PrivateCommission")), cr.getInt(cr.getColumnIndex("CommissionType")));
        cr.close();
        // On failure the form stays open with its input so the user can try again.
        if (insertResult) {
            pubMethod.showCustomToast(context, "تم إنشاء وحفظ الفاتورة بنجاح", 1).show();
            finish();
        } else {
            pubMethod.showCustomToast(context, "خطأ في حفظ الفاتورة", 2).show();
        }
    }

    /**
     * Forwards a view click to MainCmd.getAction.
     */
    public void handleResponse(View v) {
        mc.getAction(v);
    }
}
