/*
 * Runs a merchant keypad that reads an arithmetic entry key by key, keeps a running total, and
 * opens a payment-choice dialog for the shown result. Every press goes through onClick. Digit,
 * operator and equals keys rewrite the whole entry into the shared CalculatorStack as tokens
 * through insertIntoStack, and computeCalculation takes the top token as the newest number.
 * valueOne holds the total, and CURRENT_ACTION holds the operator waiting for its right-hand
 * number. Operators are therefore applied left to right with no precedence: 2+3*4 gives (2+3)*4 =
 * 20.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.CalculatorStack;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Merchant keypad screen. It builds an expression in ToCalcValue, mirrors it token by token into
 * CalculatorStack, applies each operator to the running total as it is pressed, and offers payment
 * choices for the amount shown in ToViewResult.
 */
public class MerchantCalc_Stack extends Activity implements View.OnClickListener {
    /**
     * Each key is a TextView. The digit keys have no branch of their own in onClick and fall
     * through to its last else, which appends the key's own text.
     */
    TextView pin_pad_0, pin_pad_1, pin_pad_2, pin_pad_3, pin_pad_4, pin_pad_5, pin_pad_6, pin_pad_7, pin_pad_8, pin_pad_9,
            pin_pad_C, pin_pad_DEL, pin_pad_Divide, pin_pad_Multiply, pin_pad_Minus, pin_pad_Plus, pin_pad_Equals
            , pin_pad_Dot, pin_pad_Mod;
    /**
     * ToCalcValue holds the entry being typed. ToViewResult shows the total with the pending
     * operator, and after equals the whole finished line.
     */
    EditText ToCalcValue;
    TextView ToViewResult;
    private DecimalFormat decimalFormat;
    //the operation currently selected
    private char CURRENT_ACTION;
    //set once the matching operator has been pressed
    boolean Add, Sub, Multi, Divid;
    private double result;
    /**
     * NaN means there is no left operand yet. In that state computeCalculation parses the entry
     * instead of applying an operator, and clearing an already empty entry with C sets it back to
     * NaN.
     */
    private double valueOne = Double.NaN;
    /**
     * Holds the newest number parsed from the stack's top token; equals prints it between the
     * pending operator and the total.
     */
    private double valueTwo;
    /**
     * Variable will contain the values of each calculation
     */
    private double Sum;
    /**
     * Variables defining what operation will be used when this value is equal
     */
    private static final char ADDITION = '+';
    private static final char SUBTRACTION = '-';
    private static final char MULTIPLICATION = '*';
    private static final char DIVISION = '/';
    //variables for process calculations
    CalculatorStack calculatorStack;
    Context context = this;
    /**
     * Account Information Variable
     */
    String PublicPhoneNumber = "", PublicMerchantID = "", PublicAccountID = "",
            PublicAlenaPassword = "";
    /**
     * Layout Buttons
     */

    RelativeLayout PayLayout;
    /**
     * These are the four rows of the payment dialog, looked up on the dialog's own view rather
     * than the activity's.
     */
    RelativeLayout ChashPayLayout, CardPayLayout, QrPayLayout, InvoicePayLayout;

    /**
     * The dialog is built once in onCreate with the pay_type_list layout, and pressing PayLayout
     * shows it.
     */
    Dialog dialog;
    /**
     * Outgoing Intent
     */
    Intent OutGoingIntent;
    Bundle OutGoingBundle;
    /**
     * Database Operations  Variable
     */
    DataBaseOperations dop;
    Cursor crAcc;

    PublicMethods pubMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android accepts window features only before content is added, so this call must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_calc);
        /**
         * Define Dialog
         */
        dialog = new Dialog(context);
        // This lookup only works after setContentView has inflated the layout that holds
        // MainCmdFragment; earlier, mc would be null.
        MainCmd mc = (MainCmd) (getFragmentManager().findFragmentById(R.id.MainCmdFragment));
        mc.logout.setImageResource(R.drawable.logout_r);
        // permitAll lifts the thread-policy checks, so disk or network work on the UI thread is
        // not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // The stack comes from getInstance rather than a constructor, and insertIntoStack clears
        // and refills it, so any earlier content is replaced.
        calculatorStack = CalculatorStack.getInstance();
        /**
         * Define Database Operations Object
         */
        dop = new DataBaseOperations(context);
        // Only the first account row is read. With no cursor or no rows, the four account strings
        // stay empty.
        crAcc = dop.getAccounts(dop);
        if (crAcc != null && crAcc.getCount() > 0) {
            crAcc.moveToFirst();
            PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
            PublicAccountID = crAcc.getString(crAcc.getColumnIndex("AccountID"));
            PublicAlenaPassword = crAcc.getString(crAcc.getColumnIndex("Password"));
            PublicMerchantID = crAcc.getString(crAcc.getColumnIndex("MerchantID"));
        }
        // One bundle is reused for every card-payment launch; putString overwrites the same key
        // each time.
        OutGoingBundle = new Bundle();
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
        // Prints up to ten decimals and drops trailing zeros, so 15.0 shows as 15 and 1/3 as
        // 0.3333333333.
        decimalFormat = new DecimalFormat("#.##########");
        PayLayout = (RelativeLayout) findViewById(R.id.PayLayout);
        PayLayout.setOnClickListener(this);
        // The same ordering rule applies to the dialog: its title feature must be requested before
        // its content view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pay_type_list);
        ChashPayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceOneLayout);
        CardPayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceTwoLayout);
        QrPayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceThreeLayout);
        InvoicePayLayout = (RelativeLayout) dialog.findViewById(R.id.PayChoiceFourLayout);
        // The activity is the listener for these rows too, so onClick handles dialog choices and
        // keypad keys together.
        ChashPayLayout.setOnClickListener(this);
        CardPayLayout.setOnClickListener(this);
        QrPayLayout.setOnClickListener(this);
        InvoicePayLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The branches are picked by view id, and any id not listed falls to the last else, which
        // treats the view as a digit key.
        if (v.getId() == R.id.PayLayout){
            dialog.show();
        } else if (v.getId() == R.id.PayChoiceOneLayout){
            dialog.dismiss();
            // The first choice only closes the dialog and shows a fixed message; no amount is
            // passed on.
            Toast.makeText(context, "\u062a\u0645\u062a \u0627\u0644\u0639\u0645\u0644\u064a\u0629 \u0628\u0646\u062c\u0627\u062d", Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.PayChoiceTwoLayout){
            // The amount is whatever line ToViewResult shows, so after 15-4 then equals it is the
            // whole "15-4 = 11", not just 11.
            OutGoingBundle.putString("PaymentAmount", ToViewResult.getText().toString());
                                OutGoingIntent = new Intent(context, MerchantCardPayment.class);
                        OutGoingIntent.putExtras(OutGoingBundle);
            startActivity(OutGoingIntent);
        } else if (v.getId() == R.id.PayChoiceThreeLayout){
            // The third and fourth choices only close the dialog.
            dialog.dismiss();
        } else if (v.getId() == R.id.PayChoiceFourLayout){
            dialog.dismiss();
        }else if (v.getId() == R.id.pin_pad_DEL) {
            // Deletion is allowed only when the last character is not an operator. The stack is
            // not rebuilt here; the next press that calls insertIntoStack rebuilds it from the
            // whole entry.
            if (ToCalcValue.getText().length() != 0 && lastIsNum() == true) {
                ToCalcValue.setText(ToCalcValue.getText().subSequence(0, ToCalcValue.getText().length() - 1));
                ToCalcValue.setSelection(ToCalcValue.length());
            }
        } else if (v.getId() == R.id.pin_pad_C) {
            // C removes one character, operator or not, and only on an empty entry does it reset
            // both operands and both displays. For example, "12+" takes three presses to empty and
            // a fourth to reset.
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
            // For the first operator, computeCalculation sets valueOne from the entry. With "12"
            // it sets valueOne to 12, and the entry becomes "12+" with the stack "12", "+".
            if (ToCalcValue.getText().length() != 0 && lastIsNum() == true) {
                // The calculation must run before the operator is appended, so the stack's top
                // token is still the number and not the operator.
                computeCalculation();
                ToCalcValue.append("+");
                // The stack is rebuilt after appending, so the operator becomes the top token and
                // the entry's tokens match the field.
                insertIntoStack(ToCalcValue.getText().toString());
                CURRENT_ACTION = ADDITION;
                Add = true;
                // After the first operator the entry still reads "12+", while the line shows the
                // total and operator, as "12+". Later operators clear the entry first, so it holds
                // only the new operator.
                ToViewResult.setText(decimalFormat.format(valueOne) + "+");
            }
        } else if (v.getId() == R.id.pin_pad_Minus) {
            // Minus, divide and multiply follow the same sequence as plus, each setting its own
            // CURRENT_ACTION and flag.
            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                ToCalcValue.append("-");
                insertIntoStack(ToCalcValue.getText().toString());
                CURRENT_ACTION = SUBTRACTION;
                Sub = true;
                ToViewResult.setText(decimalFormat.format(valueOne) + "-");
            }
        } else if (v.getId() == R.id.pin_pad_Divide) {
            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                ToCalcValue.append("/");
                insertIntoStack(ToCalcValue.getText().toString());
                CURRENT_ACTION = DIVISION;
                Divid = true;
                ToViewResult.setText(decimalFormat.format(valueOne) + "/");
            }
        } else if (v.getId() == R.id.pin_pad_Multiply) {
            if (ToCalcValue.getText().length() != 0) {
                computeCalculation();
                ToCalcValue.append("*");
                insertIntoStack(ToCalcValue.getText().toString());
                CURRENT_ACTION = MULTIPLICATION;
                Multi = true;
                ToViewResult.setText(decimalFormat.format(valueOne) + "*");
            }
        } else if (v.getId() == R.id.pin_pad_Equals) {
            // For example, with a total of 15, pending '-' and entry "-4", computeCalculation sets
            // valueTwo to 4 and valueOne to 11, and the line becomes "15-4 = 11".
            if (ToCalcValue.getText().length() != 0) {
                // The pending operator is applied to the last number first, so the line shows that
                // number and the total.
                computeCalculation();
                ToViewResult.setText((ToViewResult.getText().toString() + decimalFormat.format(valueTwo) + " = " +
                        decimalFormat.format(valueOne)));
                // 'o' matches none of the four operator constants. A later computeCalculation then
                // leaves valueOne as it is until an operator sets CURRENT_ACTION again.
                CURRENT_ACTION = 'o';
            }
        } else if (v.getId() == R.id.pin_pad_Dot) {
            // A dot can only follow existing text. Since '.' is not a split character, it joins
            // the current number token, as in "2.5".
            if (ToCalcValue.getText().length() != 0) {
                ToCalcValue.append(".");
            }
        } else if (v.getId() == R.id.pin_pad_Mod) {
            if (ToCalcValue.getText().length() != 0) {
                // '%' is not one of the split characters, so "50%" stays one token, and
                // Double.parseDouble rejects it in computeCalculation.
                ToCalcValue.append("%");
            }
        }
        else {
            // Here the view is cast to TextView, and the stack is rebuilt so its top token is the
            // number typed so far.
            ToCalcValue.append(((TextView) v).getText());
            insertIntoStack(ToCalcValue.getText().toString());
        }
    }

    /**
     * Only '+', '-', '*' and '/' count as non-numbers, so a trailing '.' or '%' returns true. An
     * empty entry returns false.
     */
    private boolean lastIsNum() {
        boolean isNum = false;if (ToCalcValue.getText().length() != 0){
            Character c = ToCalcValue.getText().toString().charAt(ToCalcValue.getText().toString().length() - 1);
            if(c.equals('+')||c.equals('-')||c.equals('*')||c.equals('/')){
                isNum = false;
            }
            else{
                isNum = true;
            }
        }else{
            isNum=false;
        }
        return isNum;
    }

    private void insertIntoStack(String operation) {
        Log.i("Stack befor clear ","Stack befor clear");
        calculatorStack.printStack();
        Log.i("Stack after clear ","Stack after clear");
        calculatorStack.clearStack();
        calculatorStack.printStack();
            // The lookbehind and lookahead split around each operator but keep it as its own
            // token, so "12+3" gives "12", "+", "3", and "-4" gives "-", "4".
            String[] tokens = operation.split("(?<=[-+/*=])|(?=[-+/*=])");
        for (String token : tokens) {
            calculatorStack.stackPush(token);
        }
        Log.i("Stack after insert ","Stack after insert");
        calculatorStack.printStack();
        Log.i("Stack size ","Stack size");
        calculatorStack.getLength();
    }

    /**
     * Applies CURRENT_ACTION to valueOne and the field's last number (the stack's top token) and
     * stores the result back in valueOne. Doubles give Infinity or NaN on division by zero, for
     * example 5/0 gives Infinity. When valueOne is NaN, it only parses that number.
     */
    private void computeCalculation() {
        Double secondNum = 0.0;
        Boolean second = true;
        // The stack is rebuilt from the field first, so stackPeek sees the number most recently
        // typed.
        insertIntoStack(ToCalcValue.getText().toString());
        if (!Double.isNaN(valueOne)) {
            try {
                // A top token that does not parse, such as an operator or "50%", makes the method
                // return before the field is cleared or valueOne changes.
                valueTwo = Double.parseDouble(calculatorStack.stackPeek());
            } catch (Exception e) {
                return;
            }
            // Clearing the field lets the next number start fresh. The operator appended
            // afterwards makes the entry "-4", whose top token is 4.
            ToCalcValue.setText(null);
            Log.i("CURRENT_ACTION", "CURRENT_ACTION " + CURRENT_ACTION);
            Log.i("valueOne", "valueOne " + valueOne);
            Log.i("valueTwo", "valueTwo " + valueTwo);
            // CURRENT_ACTION starts as the zero char and may be 'o' after equals. Neither matches
            // any branch, and then valueOne stays unchanged.
            if (CURRENT_ACTION == ADDITION)
                valueOne = this.valueOne + valueTwo;
            else if (CURRENT_ACTION == SUBTRACTION)
                valueOne = this.valueOne - this.valueTwo;
            else if (CURRENT_ACTION == MULTIPLICATION)
                valueOne = this.valueOne * this.valueTwo;
            else if (CURRENT_ACTION == DIVISION)
                valueOne = this.valueOne / this.valueTwo;
        } else {
            // A parse failure here is ignored and leaves valueOne as NaN. In the branch above, the
            // same failure leaves valueOne as it was.
            try {
                valueOne = Double.parseDouble(calculatorStack.stackPeek());
            } catch (Exception e) {
            }
        }
    }

    /**
     * This shows a yes/no confirmation. Yes passes the caller's view on to MainCmd.getAction, and
     * no only closes the alert. v is final so the listener can capture it.
     */
    public void handleResponse(final View v) {
        new AlertDialog.Builder(this)
                .setTitle("\u062a\u0646\u0628\u064a\u0647")
                .setMessage("\u0633\u064a\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0639\u0645\u0644\u064a\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629\u060c \u0647\u0644 \u062a\u0631\u064a\u062f \u0627\u0644\u0627\u0633\u062a\u0645\u0631\u0627\u0631\u061f")
                .setPositiveButton("\u0646\u0639\u0645", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainCmd mc = (MainCmd) (getFragmentManager().findFragmentById(R.id.MainCmdFragment));
                        mc.getAction(v);
                    }
                })
                .setNegativeButton("\u0644\u0627", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.ic_launcher)
                .show();
    }

    @Override
    public void onBackPressed() {
        // getRunningTasks lists the most recent task first. When this screen is that task's only
        // activity, back opens MainActivity and finishes this one instead of leaving the app.
        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
        if (taskList.get(0).numActivities == 1 &&
                taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
