/*
 * Shows the card payment form that sits between a payment request and its confirmation screen.
 * onCreate reads the account, the main card and the default card through DataBaseOperations. It
 * fills the card number and expiry from the default card and sets the authentication code and
 * password label from that card's AuthenticationType. A text watcher keeps the code, label and
 * card name in step with whether the typed number equals the main card, and showCards lets the
 * user pick a stored card from a dialog. The OK button checks the three inputs and sends them to
 * one of four confirmation activities, chosen by the incoming PublicChecker extra, along with
 * fields copied from the incoming extras.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PaymentInfo extends Activity {
    Context context = this;
    Intent OutGoingIntent;
    Bundle IncomingBundle, OutGoingBundle;
    /**
     * Filled once in onCreate and left empty when the matching row is missing. PublicMainCardPAN
     * is what the watcher compares against, PublicPhoneNumber is sent as entityId, and
     * PublicAccountID is sent only on the invoice route.
     */
    String DefaultCardPAN = "", DefaultCardExpDate = "", PublicPhoneNumber = "", PublicAccountID = "",
            PublicMainCardPAN = "", PublicMainCardName = "";
    /**
     * Text shown above the password field and reused in the empty-password toast. onCreate, the
     * watcher and a card pick all overwrite it.
     */
    String PasswordLabel = "الرقم السري للإنترنت";
    Button cmdOk;
    /**
     * CardAuthTV holds the "00" or "11" code that the OK button sends as CardAuth, so its text is
     * data, not only display.
     */
    TextView ExpDateValue, CardAuthTV, CardPasswordLabel, CardNameValue;
    EditText CardNoValue, PasswordValue;
    /**
     * crAcc and crDef are closed in onCreate. cr ends up holding whichever cursor was opened last,
     * by onCreate or by showCards, and onDestroy closes that one.
     */
    Cursor cr, crDef, crAcc;
    /**
     * Parallel lists filled by showCards, where index i of each describes the same card, so the
     * clicked list position indexes all five.
     */
    List<String> CardID;
    List<String> CardPAN;
    List<String> CardName;
    List<String> CardExpDate;
    List<String> CardAuth;
    DataBaseOperations dop;
    PublicMethods pubMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are set before super.onCreate and setContentView, because a feature
        // requested after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_info);
        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.logout.setImageResource(R.drawable.logout_r);
        // On API levels above 9 the main-thread StrictMode policy is replaced with one that
        // permits all operations on the UI thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        IncomingBundle = getIntent().getExtras();
        pubMethod = new PublicMethods();
        dop = new DataBaseOperations(context);
        CardNoValue = (EditText) findViewById(R.id.CardNoValue);
        PasswordValue = (EditText) findViewById(R.id.PasswordValue);
        ExpDateValue = (TextView) findViewById(R.id.ExpDateValue);
        CardAuthTV = (TextView) findViewById(R.id.CardAuthTV);
        CardPasswordLabel = (TextView) findViewById(R.id.CardPasswordLabel);
        CardNameValue = (TextView) findViewById(R.id.CardName);
        dop = new DataBaseOperations(context);
        crAcc = dop.getAccounts(dop);
        // With no account row, the phone number and account ID stay empty strings and are sent
        // that way.
        if (crAcc != null && crAcc.getCount() > 0) {
            crAcc.moveToFirst();
            PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
            PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
        }
        crAcc.close();

        dop = new DataBaseOperations(context);
        cr = dop.getMainCard(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            PublicMainCardPAN = cr.getString(cr.getColumnIndex("CardPAN"));
            PublicMainCardName = cr.getString(cr.getColumnIndex("CardName"));
        }
        dop = new DataBaseOperations(context);
        crDef = dop.getDefaultCard(dop);
        if (crDef != null && crDef.getCount() > 0) {
            crDef.moveToFirst();
            DefaultCardPAN = crDef.getString(crDef.getColumnIndex("CardPAN"));
            DefaultCardExpDate = crDef.getString(crDef.getColumnIndex("CardExpDate"));
            // An AuthenticationType other than "00" or "11" leaves CardAuthTV at its layout text
            // and PasswordLabel at its initial value. The label is still written below.
            if (crDef.getString(crDef.getColumnIndex("AuthenticationType")).equals("00")) {
                CardAuthTV.setText("00");
                PasswordLabel = "الرقم السري للانترنت";
            } else if (crDef.getString(crDef.getColumnIndex("AuthenticationType")).equals("11")) {
                CardAuthTV.setText("11");
                PasswordLabel = "كلمة مرور علينا";
            }
            CardPasswordLabel.setText(PasswordLabel);
        }
        crDef.close();
        // These fields are filled before the watcher is attached, so this text does not fire it
        // and the code and label taken from the default card stay in place.
        CardNoValue.setText(DefaultCardPAN);
        ExpDateValue.setText(DefaultCardExpDate);
        TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on each keystroke and on each setText, including the one a showCards pick
            // makes. It compares the whole text, so a partly typed main-card number takes the else
            // branch until it matches exactly.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The main card uses authentication type "11", any other card "00"
                if (CardNoValue.getText().toString().equals(PublicMainCardPAN)) {
                    CardAuthTV.setText("11");
                    PasswordLabel = "كلمة مرور علينا";
                    CardNameValue.setText(PublicMainCardName);
                } else {
                    CardAuthTV.setText("00");
                    PasswordLabel = "الرقم السري للانترنت";
                    CardNameValue.setText("");
                }
                CardPasswordLabel.setText(PasswordLabel);
            }

            public void afterTextChanged(Editable s) {
            }
        };
        CardNoValue.addTextChangedListener(mTextEditorWatcher);
        cmdOk = (Button) findViewById(R.id.cmdOk);
        // The expiry is a TextView, so it is not typed. Tapping it shows DatePickerFragment under
        // the tag "Date Picker".
        ExpDateValue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
            }
        });
        cmdOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in this order: card number, expiry, password. The first empty field
                // gets a toast and focus, and nothing is sent. The password toast appends the
                // current PasswordLabel, so it names whichever credential the label shows.
                if (CardNoValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رقم البطاقة", 2).show();
                    CardNoValue.requestFocus();
                } else if (ExpDateValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال تاريخ إنتهاء البطاقة", 2).show();
                    ExpDateValue.requestFocus();
                } else if (PasswordValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال " + PasswordLabel, 2).show();
                    PasswordValue.requestFocus();
                } else {
                    // Fields shared by every route are the entered card data, the auth code, the
                    // account phone as entityId, and the amount and organisation name from the
                    // incoming extras.
                    OutGoingBundle = new Bundle();
                    OutGoingBundle.putString("CardPAN", CardNoValue.getText().toString());
                    OutGoingBundle.putString("CardExpDate", ExpDateValue.getText().toString());
                    OutGoingBundle.putString("CardPassword", PasswordValue.getText().toString());
                    OutGoingBundle.putString("CardAuth", CardAuthTV.getText().toString());
                    OutGoingBundle.putString("entityId", PublicPhoneNumber);
                    OutGoingBundle.putString("PaymentAmount", IncomingBundle.getString("PaymentAmount"));
                    OutGoingBundle.putString("OrgName", IncomingBundle.getString("OrgName"));
                    // PublicChecker decides both which extra fields are copied and which activity
                    // opens. For example, "AlenaInvoices" copies the invoice fields and opens
                    // PaymentConfirmationInvoices.
                    if (IncomingBundle.getString("PublicChecker").equals("OrgPayment")) {
                        OutGoingBundle.putString("DbName", IncomingBundle.getString("DbName"));
                        OutGoingBundle.putString("OrgID", IncomingBundle.getString("OrgID"));
                        OutGoingBundle.putString("ApplicationID", IncomingBundle.getString("ApplicationID"));
                        OutGoingBundle.putString("ServiceID", IncomingBundle.getString("ServiceID"));
                        OutGoingBundle.putString("serviceProviderId", IncomingBundle.getString("serviceProviderId"));
                        OutGoingBundle.putString("PrivateCommission", IncomingBundle.getString("PrivateCommission"));
                        OutGoingBundle.putString("CommissionType", IncomingBundle.getString("CommissionType"));
                        OutGoingBundle.putString("CustomerNo", IncomingBundle.getString("CustomerNo"));
                        OutGoingBundle.putString("AddedInfo", IncomingBundle.getString("AddedInfo"));
                        OutGoingBundle.putString("CustomerName", IncomingBundle.getString("CustomerName"));
                        OutGoingBundle.putString("ServiceName", IncomingBundle.getString("ServiceName"));
                        OutGoingIntent = new Intent(context, PaymentConfirmation.class);
                    } else if (IncomingBundle.getString("PublicChecker").equals("PublicService")) {
                        OutGoingBundle.putString("MainJsonChoice", IncomingBundle.getString("MainJsonChoice"));
                        OutGoingBundle.putString("AccountID", IncomingBundle.getString("AccountID"));
                        OutGoingBundle.putString("ToPhone", IncomingBundle.getString("ToPhone"));
                        OutGoingBundle.putString("payeeId", IncomingBundle.getString("payeeId"));
                        OutGoingBundle.putString("CustCodeDesc", IncomingBundle.getString("CustCodeDesc"));
                        OutGoingBundle.putString("OrgTypeName", IncomingBundle.getString("OrgTypeName"));
                        OutGoingBundle.putString("SubServiceID", IncomingBundle.getString("SubServiceID"));
                        OutGoingBundle.putString("SubServiceName", IncomingBundle.getString("SubServiceName"));
                        OutGoingBundle.putString("ServiceName", IncomingBundle.getString("ServiceName"));
                        OutGoingBundle.putString("ServiceID", IncomingBundle.getString("ServiceID"));
                        // On this route CustomerNo is filled from the ToPhone extra rather than
                        // from an incoming CustomerNo.
                        OutGoingBundle.putString("CustomerNo", IncomingBundle.getString("ToPhone"));
                        OutGoingBundle.putString("SubServiceLabel", IncomingBundle.getString("SubServiceLabel"));
                        OutGoingBundle.putString("PrivateCommission", IncomingBundle.getString("PrivateCommission"));
                        OutGoingBundle.putString("CommissionType", IncomingBundle.getString("CommissionType"));
                        OutGoingBundle.putString("ApplicationID", IncomingBundle.getString("ApplicationID"));
                        OutGoingBundle.putString("HaveSub", IncomingBundle.getString("HaveSub"));
                        // InvoiceNo is copied only when the caller supplied one, so otherwise the
                        // key is absent from the outgoing extras.
                        if (IncomingBundle.getString("InvoiceNo") != null) {
                            OutGoingBundle.putString("InvoiceNo", IncomingBundle.getString("InvoiceNo"));
                        }
                        OutGoingIntent = new Intent(context, PaymentConfirmationPS.class);
                    } else if (IncomingBundle.getString("PublicChecker").equals("AlenaInvoices")) {
                        OutGoingBundle.putString("InvoiceNo", IncomingBundle.getString("InvoiceNo"));
                        OutGoingBundle.putString("MerchantID", IncomingBundle.getString("MerchantID"));
                        OutGoingBundle.putString("PayerPhone", IncomingBundle.getString("PayerPhone"));
                        OutGoingBundle.putString("InvoiceDesc", IncomingBundle.getString("InvoiceDesc"));
                        OutGoingBundle.putString("ServiceProviderID", IncomingBundle.getString("ServiceProviderID"));
                        OutGoingBundle.putString("PrivateCommission", IncomingBundle.getString("PrivateCommission"));
                        OutGoingBundle.putString("CommissionType", IncomingBundle.getString("CommissionType"));
                        OutGoingBundle.putString("InvoiceSeq", IncomingBundle.getString("InvoiceSeq"));
                        OutGoingBundle.putString("InvoiceType", IncomingBundle.getString("InvoiceType"));
                        // AccountID here is the account ID read from the local database in
                        // onCreate, not an incoming extra.
                        OutGoingBundle.putString("AccountID", PublicAccountID);
                        OutGoingIntent = new Intent(context, PaymentConfirmationInvoices.class);
                    } else if (IncomingBundle.getString("PublicChecker").equals("CharityPayments")) {
                        OutGoingBundle.putString("DbName", IncomingBundle.getString("DbName"));
                        OutGoingBundle.putString("OrgID", IncomingBundle.getString("OrgID"));
                        OutGoingBundle.putString("ApplicationID", IncomingBundle.getString("ApplicationID"));
                        OutGoingBundle.putString("ServiceID", IncomingBundle.getString("ServiceID"));
                        OutGoingBundle.putString("serviceProviderId", IncomingBundle.getString("serviceProviderId"));
                        OutGoingBundle.putString("PrivateCommission", IncomingBundle.getString("PrivateCommission"));
                        OutGoingBundle.putString("CommissionType", IncomingBundle.getString("CommissionType"));
                        OutGoingBundle.putString("AddedInfo", IncomingBundle.getString("AddedInfo"));
                        OutGoingBundle.putString("ServiceName", IncomingBundle.getString("ServiceName"));
                        OutGoingBundle.putString("CustomerNo", IncomingBundle.getString("CustomerNo"));
                        OutGoingIntent = new Intent(context, PaymentConfirmationCharity.class);
                    }
                    // The intent chosen by the matching branch carries the whole bundle to its
                    // confirmation screen.
                    OutGoingIntent.putExtras(OutGoingBundle);
                    startActivity(OutGoingIntent);
                }
            }
        });
    }
    /**
     * Click handler that asks the user to confirm cancelling the current operation. On yes it
     * passes the same tapped view to MainCmd.getAction, so the fragment acts on the original tap;
     * on no it only closes the dialog.
     */
    public void handleResponse(View v) {
        new AlertDialog.Builder(this).setTitle("تنبيه")
                .setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
                        mc.getAction(v);
                    }
                })
                .setNegativeButton("لا", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(R.drawable.ic_launcher).show();
    }
    /**
     * getRunningTasks lists the current task first. When this activity is the only one in that
     * task and on top, back opens MainActivity and finishes this screen, so the user lands on the
     * main screen instead of leaving the app. Otherwise normal back handling applies.
     */
    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
        if (taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Closes the most recently created DataBaseOperations and whichever cursor cr holds at that
     * point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dop.close();
        cr.close();
    }
    /**
     * On return from the background, if PublicMethods.AllowedDifference returns false, the app
     * restarts at SplashScreen in a new task. The clear-task flag removes this activity and every
     * other one in the old task.
     */
    @Override
    protected void onRestart() {
        if (!pubMethod.AllowedDifference(context)) {
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }
    /**
     * Click handler that lists every stored card in a dialog and, on a pick, copies that card's
     * number, expiry, auth code and name into the form. The lists are rebuilt on each call, so
     * repeated opens do not duplicate rows.
     */
    public void showCards(View view) {
        final Dialog dialogMain = new Dialog(context);
        dialogMain.setContentView(R.layout.alena_list);
        dialogMain.setTitle("بطاقاتي");
        final ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.myList);
        CardID = new ArrayList<String>();
        CardPAN = new ArrayList<String>();
        CardName = new ArrayList<String>();
        CardExpDate = new ArrayList<String>();
        CardAuth = new ArrayList<String>();
        // The adapter is built on the CardName list itself, so rows added to that list below
        // appear without creating a new adapter.
        ArrayAdapter<String> cardAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, CardName);
        dialogCompList.setAdapter(cardAdapter);
        dop = new DataBaseOperations(context);
        cr = dop.getCards(dop);
        if (cr != null && cr.getCount() > 0) {
            cr.moveToFirst();
            do {
                CardID.add(cr.getString(cr.getColumnIndex("CardID")));
                CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
                // Row text is "Name (PAN)". For example, name "Gold" and PAN "1234" give "Gold
                // (1234)", which the click handler cuts back to the name.
                CardName.add(cr.getString(cr.getColumnIndex("CardName")) + " (" + cr.getString(cr.getColumnIndex("CardPAN")) + ")");
                CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
                CardAuth.add(cr.getString(cr.getColumnIndex("AuthenticationType")));
            } while (cr.moveToNext());
            dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    Bundle CardBundle = new Bundle();
                    CardBundle.putInt("CardID", Integer.parseInt(CardID.get(position)));
                    // Setting the number fires the watcher, which sets the code, label and name
                    // from the main-card check. The next lines then overwrite the code and name
                    // with this card's stored values, so the label comes from the watcher while
                    // the code comes from the database.
                    CardNoValue.setText(CardPAN.get(position));
                    ExpDateValue.setText(CardExpDate.get(position));
                    CardAuthTV.setText(CardAuth.get(position));
                    // Keeps the text up to the first "(", so "Gold (1234)" becomes "Gold " with
                    // its trailing space.
                    CardNameValue.setText(CardName.get(position).substring(0, CardName.get(position).indexOf("(")));
                    dialogMain.dismiss();
                }
            });
        } else {
            // With no cards, a single message row is shown, and tapping it only closes the dialog.
            CardName.add("عفواً لا توجد بطاقات");
            dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    dialogMain.dismiss();
                }
            });
        }
        dialogMain.show();
    }
}
