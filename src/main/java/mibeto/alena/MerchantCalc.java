/*
 * Provides a merchant screen with an on-screen calculator whose running total becomes the amount
 * of a locally saved cash invoice, or is handed to card, QR or invoice screens. onStart reads the
 * first stored account row. It either shows a non-merchant panel or fills the merchant and
 * terminal fields and the SingleTerminal instance. All keypad and payment clicks go through
 * onClick: digit keys build the entry field, operator keys fold the entry into valueOne through
 * computeCalculation, and the result line shows the total. The payment dialog built in onCreate
 * sends each choice back to onClick, which reads valueOne and the terminal fields that onStart
 * loaded.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import classes.SingleTerminal;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The activity is the click listener for the keypad, the pay and log layouts, and the four choices
 * inside the payment dialog, so every click ends up in onClick.
 */
public class MerchantCalc extends Activity implements View.OnClickListener {

    SingleTerminal singleTerminal;
    PublicMethods pubMethod;
    int PublicMerchantPrivateCommission;
    int PublicTerminalCanceled ;
    String PublicMerchantName ;
    String PublicTerminalNo ;
    int PublicTerminalType ;
    int PublicTerminalAppType ;
    String PublicTerminalID ;
    String PublicMerchantID ;
    /**
     * The account fields are filled in onStart from the first account row. In the non-merchant
     * case only the phone, account, password, merchant ID, terminal ID and cancel flag are set,
     * and the other fields keep their earlier values.
     */
    String PublicAlenaPassword = "";
    String PublicPhoneNumber = "";
    String PublicServiceProviderID ;
    int PublicMerchantCommissionType ;
    String PublicAccountID = "";
    String EBSTerminalTMK ;
    Cursor cr;
    DataBaseOperations dop;
    TextView ToViewResult , TitleOne , TitleTwo ,  MerchantNameLabel;
    EditText ToCalcValue;
    TextView pin_pad_0, pin_pad_1, pin_pad_2, pin_pad_3, pin_pad_4, pin_pad_5, pin_pad_6, pin_pad_7, pin_pad_8, pin_pad_9, pin_pad_C, pin_pad_DEL, pin_pad_Minus, pin_pad_Plus, pin_pad_Divide, pin_pad_Multiply, pin_pad_Dot, pin_pad_Equals, pin_pad_Mod;

    /**
     * The pattern "#.##########" prints up to ten fraction digits and drops trailing zeros, so 5.0
     * shows as "5" and 2.50 as "2.5".
     */
    private DecimalFormat decimalFormat;
    boolean Sub, Add, Multi, Divid;
    private static final char ADDITION = '+';
    private static final char SUBTRACTION = '-';
    private static final char MULTIPLICATION = '*';
    private static final char DIVISION = '/';
    /**
     * NaN marks "no running total yet". computeCalculation, the C key and the payment choices all
     * test for it, so any reset must go back to NaN and not 0.
     */
    private double valueOne = Double.NaN;
    private double valueTwo;
    Cursor crAcc;
    private double Sum;
    /**
     * Holds the operator pressed last. It starts as the zero char and '=' sets it to 'o'. Neither
     * matches a branch in computeCalculation, so in that state a new entry does not change the
     * total.
     */
    private char CURRENT_ACTION;
    RelativeLayout ChashPayLayout, CardPayLayout, QrPayLayout,InvoicePayLayout, PayLayout, InvoiceLogLayout;
    Dialog dialog;
    RelativeLayout  NotMerchant ;
    LinearLayout MerchantLayout;
    Context context = this;
    Intent OutGoingIntent;
    Bundle OutGoingBundle;
    MainCmd mc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or the platform throws. That is
        // why the title and fullscreen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_calc);

        dialog = new Dialog(context);
        mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.help.setImageResource(R.drawable.help_r);
        // A permit-all thread policy turns off StrictMode checks, such as disk or network access,
        // for the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pubMethod = new PublicMethods();

        OutGoingBundle = new Bundle();

        MerchantNameLabel = (TextView) findViewById(R.id.PageTitle);
        TitleOne = (TextView) findViewById(R.id.TitleOne);
        TitleTwo = (TextView) findViewById(R.id.TitleTwo);
        pin_pad_1 = (TextView) findViewById(R.id.pin_pad_1);
        pin_pad_2 = (TextView) findViewById(R.id.pin_pad_2);
        pin_pad_3 = (TextView) findViewById(R.id.pin_pad_3);
        pin_pad_4 = (TextView) findViewById(R.id.pin_pad_4);
        pin_pad_5 = (TextView) findViewById(R.id.pin_pad_5);
        pin_pad_6 = (TextView) findViewById(R.id.pin_pad_6);
        pin_pad_7 = (TextView) findViewById(R.id.pin_pad_7);
        pin_pad_8 = (TextView) findViewById(R.id.pin_pad_8);
        pin_pad_9 = (TextView) findViewById(R.id.pin_pad_9);
        pin_pad_0 = (TextView) findViewById(R.id.pin_pad_0);
        pin_pad_C = (TextView) findViewById(R.id.pin_pad_C);
        pin_pad_Divide = (TextView) findViewById(R.id.pin_pad_Divide);
        pin_pad_Multiply = (TextView) findViewById(R.id.pin_pad_Multiply);
        pin_pad_DEL = (TextView) findViewById(R.id.pin_pad_DEL);
        pin_pad_Minus = (TextView) findViewById(R.id.pin_pad_Minus);
        pin_pad_Plus = (TextView) findViewById(R.id.pin_pad_Plus);
        pin_pad_Equals = (TextView) findViewById(R.id.pin_pad_Equals);
        pin_pad_Dot = (TextView) findViewById(R.id.pin_pad_Dot);
        pin_pad_Mod = (TextView) findViewById(R.id.pin_pad_Mod);

        // Digit keys share this listener with the operators. onClick tells the operators apart by
        // id and treats any view it does not recognise as a digit whose label is appended.
        pin_pad_1.setOnClickListener(this);
        pin_pad_2.setOnClickListener(this);
        pin_pad_3.setOnClickListener(this);
        pin_pad_4.setOnClickListener(this);
        pin_pad_5.setOnClickListener(this);
        pin_pad_6.setOnClickListener(this);
        pin_pad_7.setOnClickListener(this);
        pin_pad_8.setOnClickListener(this);
        pin_pad_9.setOnClickListener(this);
        pin_pad_0.setOnClickListener(this);
        pin_pad_C.setOnClickListener(this);
        pin_pad_Divide.setOnClickListener(this);
        pin_pad_Multiply.setOnClickListener(this);
        pin_pad_DEL.setOnClickListener(this);
        pin_pad_Minus.setOnClickListener(this);
        pin_pad_Plus.setOnClickListener(this);
        pin_pad_Equals.setOnClickListener(this);
        pin_pad_Dot.setOnClickListener(this);
        pin_pad_Mod.setOnClickListener(this);

        ToViewResult = (TextView) findViewById(R.id.ToViewResult);
        ToCalcValue = (EditText) findViewById(R.id.ToCalcValue);
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keypad is the only intended input, so the system keyboard is hidden for the entry
        // field.
        im.hideSoftInputFromWindow(ToCalcValue.getWindowToken(), 0);
        decimalFormat = new DecimalFormat("#.##########");

        NotMerchant = (RelativeLayout) findViewById(R.id.notMerchant);
        MerchantLayout = (LinearLayout) findViewById(R.id.merchantLayout);


        InvoiceLogLayout = (RelativeLayout) findViewById(R.id.InvoiceLogLayout);
        PayLayout = (RelativeLayout) findViewById(R.id.PayLayout);
        PayLayout.setOnClickListener(this);

        // The dialog is built once and reused. Its four choice layouts are found through the
        // dialog, not the activity, because they live in the pay_type_list layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pay_type_list);
        ChashPayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceOneLayout);
        CardPayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceTwoLayout);
        QrPayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceThreeLayout);
        InvoicePayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceFourLayout);

        ChashPayLayout.setOnClickListener(this);
        CardPayLayout.setOnClickListener(this);
        QrPayLayout.setOnClickListener(this);
        InvoicePayLayout.setOnClickListener(this);
        InvoiceLogLayout.setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The account is reloaded on every start, so changes made on other screens show up when
        // the user returns.
        dop = new DataBaseOperations(context);
        crAcc = dop.getAccounts(dop);

        if (crAcc != null && crAcc.getCount() > 0) {
            crAcc.moveToFirst();
            PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
            PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
            PublicAlenaPassword = crAcc.getString(crAcc.getColumnIndex("Password"));
            PublicMerchantID = crAcc.getString(crAcc.getColumnIndex("MerchantID"));
            PublicTerminalID = crAcc.getString(crAcc.getColumnIndex("TerminalID"));
            PublicTerminalCanceled = crAcc.getInt(crAcc.getColumnIndex("TerminalCanceled"));
            // A merchant ID or terminal ID of "0", or any nonzero cancel flag, hides the merchant
            // panel and shows only the customer name and phone. Otherwise the merchant details are
            // read and shared through SingleTerminal.
            if (PublicMerchantID.equals("0") || PublicTerminalID.equals("0") || PublicTerminalCanceled != 0) {
                TitleOne.setText(crAcc.getString(crAcc.getColumnIndex("CustomerName")));
                TitleTwo.setText(PublicPhoneNumber);
                MerchantLayout.setVisibility(View.GONE);
                NotMerchant.setVisibility(View.VISIBLE);
            }else {
                PublicMerchantName = crAcc.getString(crAcc.getColumnIndex("MerchantName"));
                PublicServiceProviderID = crAcc.getString(crAcc.getColumnIndex("ServiceProviderID"));
                PublicMerchantPrivateCommission = crAcc.getInt(crAcc.getColumnIndex("PrivateCommission"));
                PublicMerchantCommissionType = crAcc.getInt(crAcc.getColumnIndex("CommissionType"));
                PublicTerminalNo = crAcc.getString(crAcc.getColumnIndex("TerminalNo"));
                PublicTerminalType = crAcc.getInt(crAcc.getColumnIndex("TerminalType"));
                PublicTerminalAppType = crAcc.getInt(crAcc.getColumnIndex("TerminalAppType"));
                EBSTerminalTMK = crAcc.getString(crAcc.getColumnIndex("EBSTerminalTMK"));

                MerchantNameLabel.setText(PublicMerchantName);
                singleTerminal = SingleTerminal.getInstance();
                singleTerminal.setSingleTerminal(PublicMerchantID, PublicMerchantName, PublicServiceProviderID, PublicMerchantPrivateCommission, PublicMerchantCommissionType, PublicTerminalID, PublicTerminalNo, PublicTerminalType, PublicTerminalAppType, PublicTerminalCanceled, EBSTerminalTMK);
            }
            }
        }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the command fragment into the bundle under "MainCmdFragment" so it can be restored
        // with the activity.
        if (mc != null) {
            getFragmentManager().putFragment(bundle, "MainCmdFragment", mc);
        }
    }
    /**
     * Folds the entry field into the running total, using the pending operator. Operator keys call
     * it before they store their own operator, so the previous operator is the one applied.
     */
    private void computeCalculation() {
        // Take the String currently in the text area and turn it
        // into a double value.
        if (!Double.isNaN(valueOne)) {

            // The pending operator applies to the running total and the current entry, and the
            // result replaces valueOne. Chained keys therefore work strictly left to right with no
            // precedence: 2 + 3 * 4 gives 5 after '*' and 20 after '='.
            // An entry that does not parse, such as "5%" or "1..5", is dropped and the total stays
            // as it was.
            try {
                valueTwo = Double.parseDouble(ToCalcValue.getText().toString());
            } catch (Exception e) {
                return;
            }

            // Logs the pending operator and both operands before the arithmetic.
            Log.i("CURRENT_ACTION", "CURRENT_ACTION " + CURRENT_ACTION);
            Log.i("valueOne", "valueOne " + valueOne);
            Log.i("valueTwo", "valueTwo " + valueTwo);

            if (CURRENT_ACTION == ADDITION) {
                valueOne = this.valueOne + valueTwo;
            } else if (CURRENT_ACTION == SUBTRACTION) {
                valueOne = this.valueOne - valueTwo;
            } else if (CURRENT_ACTION == MULTIPLICATION) {
                valueOne = this.valueOne * valueTwo;
            } else if (CURRENT_ACTION == DIVISION) {
                // Dividing by zero gives Infinity, and 0/0 gives NaN. The cash choice checks for
                // both before saving.
                valueOne = this.valueOne / valueTwo;
            }

        } else {
            // No first operand yet, so the entered value becomes it.
            try {
                // An entry that cannot be parsed leaves valueOne as NaN, so the next operator key
                // starts over.
                valueOne = Double.parseDouble(ToCalcValue.getText().toString());
            } catch (Exception e) {
            }
        }
    }
    /**
     * Public with a View parameter so a layout can bind it as a click handler. It looks the
     * fragment up again instead of using the field mc.
     */
    public void handleResponse(View v) {
        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.getAction(v);
    }
    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        // When this activity is the only one in its task and on top, back opens MainActivity and
        // finishes this one instead of leaving the app. Otherwise it uses the normal back
        // behaviour.
        if(taskInfo.get(0).numActivities == 1 &&
                taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
            finish();
        }
        else{
            super.onBackPressed();
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.InvoiceLogLayout) {
            Bundle bundle = new Bundle();
            // Passes the flag MerchantFromMain with the value 99 to the Merchant screen.
            bundle.putInt("MerchantFromMain", 99);
            Intent intent = new Intent(this, Merchant.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v.getId() == R.id.PayLayout) {
            dialog.show();
        } else if (v.getId() == R.id.PayChoiceOneLayout) { //Cash invoice
            dialog.dismiss();
            String CurrentDate = pubMethod.getCurrentDateTime();
            // The next invoice ID is the stored maximum for this terminal plus one, so a maximum
            // of 41 gives 42. With no rows or a null cursor it stays 1.
            int DBLastInvoiceID = 1;
            cr = dop.getLastInvoiceID(dop, PublicTerminalID);
            if (cr != null) {
                if (cr.getCount() > 0) {
                    cr.moveToFirst();
                    DBLastInvoiceID = cr.getInt(cr.getColumnIndex("MaxInvID"));
                    DBLastInvoiceID = DBLastInvoiceID+1;
                }
            }

            String InvoiceNo = dop.getNewInvoiceNo(dop, PublicTerminalNo, DBLastInvoiceID);
            // The amount is the total that the result line shows, not the entry field. An invoice
            // therefore holds the total shown after '=' or the last operator; with no total shown
            // (or one divided by zero) nothing is saved.
            boolean insertResult = !Double.isNaN(valueOne) && !Double.isInfinite(valueOne) && pubMethod.insertInvoiceLocal(dop, context, PublicTerminalID, PublicMerchantID, PublicMerchantName, PublicServiceProviderID, PublicTerminalNo, 1, (float) valueOne, CurrentDate, "", InvoiceNo, "0", 1, CurrentDate, "0", 3, 1, PublicMerchantPrivateCommission, PublicMerchantCommissionType);
            if (insertResult) {
                pubMethod.showCustomToast(context, "تم إنشاء وحفظ الفاتورة بنجاح",1).show();
            } else {
                // In this branch insertResult is always false, so the toast text ends with
                // "false".
                pubMethod.showCustomToast(context, "خطأ في حفظ الفاتورة" + insertResult,2).show();
            }

        } else if (v.getId() == R.id.PayChoiceTwoLayout) {
            dialog.dismiss();

            // OutGoingBundle is shared by every payment choice. Keys put by an earlier choice,
            // such as MerchantID from the QR choice, stay in it for later launches.
            // Each choice hands on the total that the result line shows, without a trailing operator
            // sign, or "" while no total is shown.
            OutGoingBundle.putString("InvoiceAmount", Double.isNaN(valueOne) ? "" : decimalFormat.format(valueOne));
            OutGoingIntent = new Intent(context, MerchantCardPayment.class);
            OutGoingIntent.putExtras(OutGoingBundle);
            startActivity(OutGoingIntent);
        } else if (v.getId() == R.id.PayChoiceThreeLayout) {
            dialog.dismiss();
            // Only the QR choice adds MerchantID, but it stays in the shared bundle afterwards.
            OutGoingBundle.putString("MerchantID", PublicMerchantID);
            OutGoingBundle.putString("InvoiceAmount", Double.isNaN(valueOne) ? "" : decimalFormat.format(valueOne));
            OutGoingIntent = new Intent(context, MerchantQrPayment.class);
            OutGoingIntent.putExtras(OutGoingBundle);
            startActivity(OutGoingIntent);

        } else if (v.getId() == R.id.PayChoiceFourLayout) {
            dialog.dismiss();
            OutGoingBundle.putString("InvoiceAmount", Double.isNaN(valueOne) ? "" : decimalFormat.format(valueOne));
            OutGoingIntent = new Intent(context, AddInvoice.class);
            OutGoingIntent.putExtras(OutGoingBundle);
            startActivity(OutGoingIntent);

        } else if (v.getId() == R.id.pin_pad_DEL) {
            if (ToCalcValue.getText().length() != 0) {
                // Removes the last character and moves the cursor to the end of the shorter text,
                // so later input is added at the end.
                ToCalcValue.setText(ToCalcValue.getText().subSequence(0, ToCalcValue.getText().length() - 1));
                ToCalcValue.setSelection(ToCalcValue.length());
            }
        } else if (v.getId() == R.id.pin_pad_C) {
            // With text in the entry, C removes one character. Only on an empty entry does it
            // clear both operands and the result line. Clearing everything from "12+3" therefore
            // takes two presses.
            if (ToCalcValue.getText().length() > 0) {
                CharSequence entry = ToCalcValue.getText();
                ToCalcValue.setText(entry.subSequence(0, entry.length() - 1));
            } else {
                valueOne = Double.NaN;
                valueTwo = Double.NaN;
                ToCalcValue.setText("");
                ToViewResult.setText("");
            }

        } else if (v.getId() == R.id.pin_pad_Plus) {
            // Operator keys act only when something is entered. Pressing '+' twice, or changing
            // the operator after one was chosen, does nothing until a new number is typed.
            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                CURRENT_ACTION = ADDITION;
                Add = true;

                // The result line shows the total with the chosen sign. Trace: "12" then '+' shows
                // "12+"; "3" then '*' folds 12+3 and shows "15*".
                ToViewResult.setText(decimalFormat.format(valueOne) + "+");
                ToCalcValue.setText(null);
            }
        } else if (v.getId() == R.id.pin_pad_Minus) {

            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                CURRENT_ACTION = SUBTRACTION;
                Sub = true;

                ToViewResult.setText(decimalFormat.format(valueOne) + "-");
                ToCalcValue.setText(null);
            }
        } else if (v.getId() == R.id.pin_pad_Divide) {

            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                CURRENT_ACTION = DIVISION;
                Divid = true;

                ToViewResult.setText(decimalFormat.format(valueOne) + "/");
                ToCalcValue.setText(null);
            }
        } else if (v.getId() == R.id.pin_pad_Multiply) {

            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                CURRENT_ACTION = MULTIPLICATION;
                Multi = true;
                ToViewResult.setText(decimalFormat.format(valueOne) + "*");
                ToCalcValue.setText(null);
            }
        } else if (v.getId() == R.id.pin_pad_Equals) {

            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                ToViewResult.setText(decimalFormat.format(valueOne));
                ToCalcValue.setText(null);
                // 'o' matches no operator, so after '=' a new entry followed by an operator key
                // leaves the total as it was. For example, "2+3=" shows 5, and typing 7 then '+'
                // shows "5+".
                CURRENT_ACTION = 'o';
            } else {
                // With an empty entry, '=' only reprints the current total without its trailing
                // sign, so "15*" becomes "15".
                if (ToViewResult.getText().length() != 0) {

                    ToViewResult.setText(decimalFormat.format(valueOne));
                }
            }
        } else if (v.getId() == R.id.pin_pad_Dot) {

            // A dot is only added after at least one character, so an entry cannot begin with ".".
            if (ToCalcValue.getText().length() != 0) {
                ToCalcValue.append(".");
            }
        } else if (v.getId() == R.id.pin_pad_Mod) {

            // The percent sign is only appended after at least one character. computeCalculation
            // then cannot parse the entry.
            if (ToCalcValue.getText().length() != 0) {
                ToCalcValue.append("%");
            }
        } else {
            // Every view not matched above is taken to be a digit key, and its label text is
            // appended to the entry.
            ToCalcValue.append(((TextView) v).getText());
        }

    }
}
