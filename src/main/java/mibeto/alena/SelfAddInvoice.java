/*
 * Lists the invoices billed to the phone number of the first stored account and opens
 * InvoicePayments for the tapped one. onCreate wires the tap handler. onStart rebuilds five
 * parallel lists from the database and hands four of them to InvoicesAdapter. The tap handler
 * reads the number and sequence at the tapped position, so every list must be filled row by row in
 * the same order.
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
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The invoices addressed to the user's phone; a tap opens InvoicePayments.
 */
public class SelfAddInvoice extends Activity {
    Context context = this;
    MainCmd mc;
    DataBaseOperations dop;
    Cursor cr;
    ListView InvoicesList;
    List<String> InvoiceNo, MerchantName, InvoiceDate, InvoiceStatus, InvoiceSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_add_invoice);
        // The shared MainCmd fragment supplies the home button image, and handleResponse hands
        // views to its getAction.
        mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.home.setImageResource(R.drawable.home_r);
        // Lifts StrictMode thread checks so that disk or network calls on the main thread, such as
        // the database reads here, are not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        dop = new DataBaseOperations(context);
        InvoicesList = (ListView) findViewById(R.id.InvoicesList);
        InvoicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The placeholder row adds no sequence entry, so this bound makes a tap on it do
                // nothing.
                if (position < InvoiceSeq.size()) {
                    Bundle OutGoingBundle = new Bundle();
                    OutGoingBundle.putString("InvoiceNo", InvoiceNo.get(position));
                    OutGoingBundle.putString("InvoiceSeq", InvoiceSeq.get(position));
                    startActivity(new Intent(context, InvoicePayments.class).putExtras(OutGoingBundle));
                }
            }
        });
    }

    // Reloaded on every start, so a paid invoice shows its new status on return
    @Override
    protected void onStart() {
        super.onStart();
        InvoiceNo = new ArrayList<String>();
        MerchantName = new ArrayList<String>();
        InvoiceDate = new ArrayList<String>();
        InvoiceStatus = new ArrayList<String>();
        InvoiceSeq = new ArrayList<String>();
        // With no stored account, the number stays empty and is still passed to the invoice query.
        String PhoneNumber = "";
        cr = dop.getAccounts(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            PhoneNumber = cr.getString(cr.getColumnIndex("PhoneNumber"));
        }
        cr = dop.getPayerInvoices(dop, PhoneNumber);
        while (cr.moveToNext()) {
            InvoiceNo.add(cr.getString(cr.getColumnIndex("InvoiceNo")));
            MerchantName.add(cr.getString(cr.getColumnIndex("MerchantName")));
            // Despite its name, this list holds amount and date joined. A stored amount of 150 and
            // date D give "150.0 / D", since getFloat prints a decimal.
            InvoiceDate.add(cr.getFloat(cr.getColumnIndex("InvoiceAmount")) + " / " + cr.getString(cr.getColumnIndex("InvoiceDate")));
            InvoiceStatus.add(cr.getString(cr.getColumnIndex("Status")));
            InvoiceSeq.add(cr.getString(cr.getColumnIndex("Sequence")));
        }
        cr.close();
        if (InvoiceNo.size() == 0) {
            // Placeholder row: the adapter shows it alone when the second column is "-"
            InvoiceNo.add("عفواً ليس لديك فواتير");
            MerchantName.add("-");
            InvoiceDate.add("-");
            InvoiceStatus.add("-");
        }
        InvoicesList.setAdapter(new InvoicesAdapter(context, InvoiceNo, MerchantName, InvoiceDate, InvoiceStatus));
    }

    public void handleResponse(View v) {
        mc.getAction(v);
    }
}
