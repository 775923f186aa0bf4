/*
 * The amount comes from the intent. The card number is typed in, the expiry is set through
 * DatePickerFragment, and the PIN is read from the SoftPinPad fragment. The pay button checks
 * these inputs in order and then calls pay. pay reads the first local account row for terminal and
 * merchant data, saves the sale as an unpaid local invoice, and passes card, merchant and invoice
 * details in a Bundle to PaymentConfirmationInvoices. InvoiceNo and InvoiceSeq are shared across
 * pay calls, so the same invoice is reused for as long as this activity instance lives.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Charges a customer's card for the calculated amount: the sale is stored as the merchant's
 * unpaid invoice and paid through PaymentConfirmationInvoices.
 */
public class MerchantCardPayment extends Activity {
    Context context = this;
    MainCmd mc;
    PublicMethods pubMethod;
    DataBaseOperations dop;
    Cursor cr;
    Bundle IncomingBundle;
    TextView AmountValue, ExpDateValue;
    EditText CardNoValue, PasswordValue;
    FrameLayout SoftPinPadFrame;
    Button cmdPay;
    /**
     * InvoiceNo and InvoiceSeq stay empty until a local invoice has been saved. Once they are
     * non-empty, pay skips the insert.
     */
    String Amount, InvoiceNo = "", InvoiceSeq = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_card_payment);
        // The layout must contain the MainCmd fragment, because its help icon is changed here and
        // handleResponse forwards clicks to it.
        mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.help.setImageResource(R.drawable.help_r);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pubMethod = new PublicMethods();
        dop = new DataBaseOperations(context);
        AmountValue = (TextView) findViewById(R.id.InvoiceAmountValue);
        ExpDateValue = (TextView) findViewById(R.id.ExpDateValue);
        CardNoValue = (EditText) findViewById(R.id.CardNoValue);
        PasswordValue = (EditText) findViewById(R.id.PasswordValue);
        SoftPinPadFrame = (FrameLayout) findViewById(R.id.SoftPinPadFrame);
        cmdPay = (Button) findViewById(R.id.cmdPay);
        // MerchantCalc sends InvoiceAmount, MerchantCalc_Stack PaymentAmount
        IncomingBundle = getIntent().getExtras();
        Amount = IncomingBundle.getString("InvoiceAmount");
        if (Amount == null) {
            Amount = IncomingBundle.getString("PaymentAmount");
        }
        AmountValue.setText(Amount);

        ExpDateValue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker writes its result straight into ExpDateValue through the host's
                // findViewById, so no result needs handling here.
                new DatePickerFragment().show(getFragmentManager(), "Date Picker");
            }
        });
        PasswordValue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the password field only shows the pin pad. The PIN that is actually sent
                // is the SoftPinPad fragment's PinValue, not this EditText's text.
                SoftPinPadFrame.setVisibility(View.VISIBLE);
            }
        });
        cmdPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The PIN is read fresh from the pin pad fragment on every tap, so it reflects the
                // latest entry.
                String Pin = ((SoftPinPad) getFragmentManager().findFragmentById(R.id.SoftPinPadFragment)).PinValue;
                if (CardNoValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رقم البطاقة", 2).show();
                    CardNoValue.requestFocus();
                } else if (ExpDateValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال تاريخ إنتهاء البطاقة", 2).show();
                } else if (Pin.equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال الرقم السري للانترنت", 2).show();
                    SoftPinPadFrame.setVisibility(View.VISIBLE);
                } else {
                    pay(Pin);
                }
            }
        });
    }

    void pay(String Pin) {
        cr = dop.getAccounts(dop);
        // Only the first account row is used. The cursor stays open until after PhoneNumber is
        // read for entityId further down.
        cr.moveToFirst();
        String TerminalID = cr.getString(cr.getColumnIndex("TerminalID"));
        String TerminalNo = cr.getString(cr.getColumnIndex("TerminalNo"));
        String MerchantID = cr.getString(cr.getColumnIndex("MerchantID"));
        String MerchantName = cr.getString(cr.getColumnIndex("MerchantName"));
        String ServiceProviderID = cr.getString(cr.getColumnIndex("ServiceProviderID"));
        int PrivateCommission = cr.getInt(cr.getColumnIndex("PrivateCommission"));
        int CommissionType = cr.getInt(cr.getColumnIndex("CommissionType"));
        // The sale is recorded once; a retry after a refused payment pays the same invoice
        if (InvoiceNo.equals("")) {
            // The invoice sequence is 1 when the terminal has no invoice yet, and otherwise
            // MaxInvID plus 1. For example, a MaxInvID of 41 gives 42.
            int DBLastInvoiceID = 1;
            Cursor crInv = dop.getLastInvoiceID(dop, TerminalID);
            if (crInv.moveToFirst()) {
                DBLastInvoiceID = crInv.getInt(crInv.getColumnIndex("MaxInvID")) + 1;
            }
            crInv.close();
            // The invoice number is built by DataBaseOperations from the terminal number and this
            // sequence.
            String No = dop.getNewInvoiceNo(dop, TerminalNo, DBLastInvoiceID);
            String CurrentDate = pubMethod.getCurrentDateTime();
            // The invoice is stored with type 1, an empty description, payer phone "0", Paid 0, an
            // empty pay date, voucher "0", status 1 and read flag 1. If the insert fails, a toast
            // is shown and pay returns. InvoiceNo stays empty in that case, so the next tap tries
            // the insert again.
            if (!pubMethod.insertInvoiceLocal(dop, context, TerminalID, MerchantID, MerchantName, ServiceProviderID,
                    TerminalNo, 1, Float.parseFloat(Amount), CurrentDate, "", No, "0", 0, "", "0", 1, 1,
                    PrivateCommission, CommissionType)) {
                pubMethod.showCustomToast(context, "خطأ في حفظ الفاتورة", 2).show();
                return;
            }
            // These fields are set only after a successful insert. That is what makes later taps
            // reuse this invoice.
            InvoiceNo = No;
            InvoiceSeq = "" + DBLastInvoiceID;
        }
        Bundle OutGoingBundle = new Bundle();
        OutGoingBundle.putString("CardPAN", CardNoValue.getText().toString());
        OutGoingBundle.putString("CardExpDate", ExpDateValue.getText().toString());
        OutGoingBundle.putString("CardPassword", Pin);
        OutGoingBundle.putString("CardAuth", "00");
        // entityId is the phone number from the account row, read from the cursor that is still
        // open.
        OutGoingBundle.putString("entityId", cr.getString(cr.getColumnIndex("PhoneNumber")));
        OutGoingBundle.putString("PaymentAmount", Amount);
        OutGoingBundle.putString("OrgName", MerchantName);
        OutGoingBundle.putString("InvoiceNo", InvoiceNo);
        OutGoingBundle.putString("MerchantID", MerchantID);
        OutGoingBundle.putString("InvoiceDesc", "");
        OutGoingBundle.putString("ServiceProviderID", ServiceProviderID);
        OutGoingBundle.putString("PrivateCommission", "" + PrivateCommission);
        OutGoingBundle.putString("CommissionType", "" + CommissionType);
        OutGoingBundle.putString("InvoiceSeq", InvoiceSeq);
        OutGoingBundle.putString("InvoiceType", "Terminal");
        // The cursor is closed only here, after its last read.
        cr.close();
        // This activity stays in the back stack. Returning from confirmation and tapping pay again
        // sends the same InvoiceNo and InvoiceSeq.
        startActivity(new Intent(context, PaymentConfirmationInvoices.class).putExtras(OutGoingBundle));
    }

    /**
     * Passes the clicked view to the MainCmd fragment's getAction, which decides what happens.
     */
    public void handleResponse(View v) {
        mc.getAction(v);
    }
}
