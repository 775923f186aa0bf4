/*
 * Collects a card-to-card transfer or a cardless voucher request, checks that each needed field is
 * filled, and passes everything to PaymentConfirmationCT in a Bundle. onCreate loads the first
 * account's phone number and account ID, the main card's number and the default card, then wires
 * the widgets. A text watcher on the sender card keeps the auth code and password label in step
 * with whether that card is the main card. The PIN is read from the SoftPinPad fragment only at
 * submit time, and showCards lets the user swap the sender card from the stored list.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TransferOperation extends Activity {
    Context context = this;
    MainCmd mc;
    PublicMethods pubMethod;
    DataBaseOperations dop;
    Cursor cr;
    RadioGroup ServiceGroup;
    RadioButton NoCardTransfer;
    LinearLayout RecieverLayout;
    FrameLayout SoftPinPadFrame;
    EditText SenderNoValue, RecieverNoValue, AmountValue, CardPassword;
    TextView ExpDateValue, CardAuthTV, CardPasswordLabel;
    Button cmdOk;
    /**
     * These stay empty when no account or main card is stored, and are then sent to the next
     * screen empty.
     */
    String PublicMainCardPAN = "", PublicPhoneNumber = "", PublicAccountID = "";
    /**
     * Starts as the label for a card other than the main card, matching the watcher's else branch,
     * and is reused in the missing-PIN toast.
     */
    String PasswordLabel = "الرقم السري للانترنت";
    List<String> CardPAN, CardName, CardExpDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_operation);
        mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.home.setImageResource(R.drawable.home_r);
        // Switches off StrictMode's thread checks so the database reads below can run on the main
        // thread unflagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pubMethod = new PublicMethods();
        ServiceGroup = (RadioGroup) findViewById(R.id.ServiceGroup);
        NoCardTransfer = (RadioButton) findViewById(R.id.NoCardTransfer);
        RecieverLayout = (LinearLayout) findViewById(R.id.RecieverLayout);
        SoftPinPadFrame = (FrameLayout) findViewById(R.id.SoftPinPadFrame);
        SenderNoValue = (EditText) findViewById(R.id.SenderNoValue);
        RecieverNoValue = (EditText) findViewById(R.id.RecieverNoValue);
        AmountValue = (EditText) findViewById(R.id.InvoiceAmountValue);
        CardPassword = (EditText) findViewById(R.id.CardPassword);
        ExpDateValue = (TextView) findViewById(R.id.ExpDateValue);
        CardAuthTV = (TextView) findViewById(R.id.CardAuthTV);
        CardPasswordLabel = (TextView) findViewById(R.id.CardPasswordLabel);

        dop = new DataBaseOperations(context);
        cr = dop.getAccounts(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            PublicPhoneNumber = cr.getString(cr.getColumnIndex("PhoneNumber"));
            PublicAccountID = cr.getString(cr.getColumnIndex("AccountID"));
        }
        cr = dop.getMainCard(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            PublicMainCardPAN = cr.getString(cr.getColumnIndex("CardPAN"));
        }
        // The main card is paid with the Alena password (11), any other card with its IPIN (00)
        SenderNoValue.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Compares the whole field with the main card number on every change. If no main card
            // is stored, PublicMainCardPAN is empty, so clearing the field also switches to code
            // 11.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SenderNoValue.getText().toString().equals(PublicMainCardPAN)) {
                    CardAuthTV.setText("11");
                    PasswordLabel = "كلمة مرور علينا";
                } else {
                    CardAuthTV.setText("00");
                    PasswordLabel = "الرقم السري للانترنت";
                }
                CardPasswordLabel.setText(PasswordLabel);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // The watcher is registered before this setText, so filling in the default card also sets
        // CardAuthTV and the password label. In the opposite order, they would keep their layout
        // values until the user edits the field.
        cr = dop.getDefaultCard(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            SenderNoValue.setText(cr.getString(cr.getColumnIndex("CardPAN")));
            ExpDateValue.setText(cr.getString(cr.getColumnIndex("CardExpDate")));
        }

        ServiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A cardless transfer needs no receiver, so the field is hidden, and the submit
                // check and the Bundle skip it in that case too.
                RecieverLayout.setVisibility(checkedId == R.id.NoCardTransfer ? View.GONE : View.VISIBLE);
            }
        });
        ExpDateValue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerFragment().show(getFragmentManager(), "Date Picker");
            }
        });
        // The pad hides itself on Enter; touching the field brings it back
        CardPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoftPinPadFrame.setVisibility(View.VISIBLE);
            }
        });

        cmdOk = (Button) findViewById(R.id.cmdOk);
        cmdOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean NoCard = NoCardTransfer.isChecked();
                // The real digits are kept by the pad; the field only shows stars
                String Pin = ((SoftPinPad) getFragmentManager().findFragmentById(R.id.SoftPinPadFragment)).PinValue;
                // Checks run in this order, and the first empty field stops the chain with a
                // toast: sender card, expiry, receiver (only for transfers with a card), amount,
                // then PIN.
                if (SenderNoValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رقم البطاقة", 2).show();
                    SenderNoValue.requestFocus();
                } else if (ExpDateValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال تاريخ إنتهاء البطاقة", 2).show();
                } else if (!NoCard && RecieverNoValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رقم بطاقة المستلم", 2).show();
                    RecieverNoValue.requestFocus();
                } else if (AmountValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال المبلغ", 2).show();
                    AmountValue.requestFocus();
                } else if (Pin.equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال " + PasswordLabel, 2).show();
                    // Shows the pad again so the missing PIN can be entered.
                    SoftPinPadFrame.setVisibility(View.VISIBLE);
                } else {
                    Bundle OutGoingBundle = new Bundle();
                    // The service name sent is the visible text of the checked radio button.
                    OutGoingBundle.putString("ServiceNameValue", ((RadioButton) findViewById(ServiceGroup.getCheckedRadioButtonId())).getText().toString());
                    OutGoingBundle.putString("RecieverNoValue", NoCard ? "" : RecieverNoValue.getText().toString());
                    OutGoingBundle.putString("InvoiceAmountValue", AmountValue.getText().toString());
                    OutGoingBundle.putString("SenderNoValue", SenderNoValue.getText().toString());
                    OutGoingBundle.putString("CardPassword", Pin);
                    // The chosen service also sets MainJsonChoice: GenerateVoucher without a card,
                    // CardTransfer with one. CardAuthTV carries the 11 or 00 code set by the
                    // watcher.
                    OutGoingBundle.putString("MainJsonChoice", NoCard ? "GenerateVoucher" : "CardTransfer");
                    OutGoingBundle.putString("CardAuthTV", CardAuthTV.getText().toString());
                    OutGoingBundle.putString("PublicAccountID", PublicAccountID);
                    OutGoingBundle.putString("PublicPhoneNumber", PublicPhoneNumber);
                    OutGoingBundle.putString("ExpDateValue", ExpDateValue.getText().toString());
                    startActivity(new Intent(context, PaymentConfirmationCT.class).putExtras(OutGoingBundle));
                }
            }
        });
    }

    /**
     * Hands the clicked view to the MainCmd fragment's getAction.
     */
    public void handleResponse(View v) {
        mc.getAction(v);
    }

    // The saved cards, as PaymentInfo lists them; a pick fills the sender card and its expiry
    public void showCards(View view) {
        final Dialog dialogMain = new Dialog(context);
        dialogMain.setContentView(R.layout.alena_list);
        dialogMain.setTitle("بطاقاتي");
        ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.myList);
        // The lists are rebuilt on each call, so a newly stored card shows up the next time the
        // dialog opens.
        CardPAN = new ArrayList<String>();
        CardName = new ArrayList<String>();
        CardExpDate = new ArrayList<String>();
        cr = dop.getCards(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            // moveToFirst above lets this do-while read the first row before advancing.
            do {
                CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
                CardName.add(cr.getString(cr.getColumnIndex("CardName")) + " (" + cr.getString(cr.getColumnIndex("CardPAN")) + ")");
                CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
            } while (cr.moveToNext());
        } else {
            // Only CardName gets the message while CardPAN stays empty, so the position check
            // below turns a tap on it into a plain dismiss.
            CardName.add("عفواً لا توجد بطاقات");
        }
        dialogCompList.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, CardName));
        dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                if (position < CardPAN.size()) {
                    SenderNoValue.setText(CardPAN.get(position));
                    ExpDateValue.setText(CardExpDate.get(position));
                }
                dialogMain.dismiss();
            }
        });
        dialogMain.show();
    }
}
