/*
 * Shows the home screen: the two title lines come from the incoming extras or, without extras,
 * from the first accounts row, and five icons each open another screen. An AlertSavePAN extra of
 * "1" adds a welcome dialog, and an EXIT extra either asks for confirmation or finishes at once.
 * onStart checks the accounts table again each time the screen becomes visible. onRestart sends
 * the user back to SplashScreen when PublicMethods.AllowedDifference returns false. Clicks on the
 * shared command bar pass through handleResponse to the MainCmd fragment, and the database helper
 * is closed in onDestroy.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class MainActivity extends Activity {

    /**
     * Set when the activity is constructed. Listeners and dialogs use it as the Context for
     * intents and views.
     */
    Context context = this ;
    /**
     * Replaced in onCreate and again on every onStart. onDestroy closes only the instance assigned
     * last.
     */
    DataBaseOperations dop = null;
    PublicMethods pubMethod;

    TextView TitleOne;
    TextView TitleTwo;

    Bundle IncomingBundle;
    Bundle OutGoingBunle;

    RelativeLayout PublicServices;
    RelativeLayout PaymentOrgs;
    RelativeLayout MoneyTransfer;
    RelativeLayout Fifth;
    RelativeLayout E15;
    /**
     * Shared by onCreate and onStart, and each reassignment replaces the previous cursor.
     */
    Cursor cr;
    Intent MainRedirect;
    ImageView ImgPublicServices;
    ImageView ImgPaymentOrgs;
    ImageView ImgMoneyTransfer;
    ImageView ImgFifth;
    ImageView ImgE15;

    SharedPreferences GetUserLoggedIn;
    String UserLoggedIn = "";

    ErrorLogging MyErrorLogging = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Window features must be requested before setContentView, so these two calls come before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);

        // The fragment is declared in activity_main, so it exists only after setContentView. Its
        // home icon field must already be set by its onCreateView.
        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.home.setImageResource(R.drawable.home_r);



        // Lets blocking work such as disk or network I/O run on the main thread without StrictMode
        // flagging it.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        dop = new DataBaseOperations(context);
        pubMethod = new PublicMethods();
        TitleOne = (TextView)findViewById(R.id.TitleOne);
        TitleTwo = (TextView)findViewById(R.id.TitleTwo);
        IncomingBundle = getIntent().getExtras();
        OutGoingBunle = new Bundle();
        if(IncomingBundle != null){
            // The empty-string concatenation turns a missing extra into the text "null" rather
            // than throwing. For example, no CustomerName gives "" + null = "null".
            TitleOne.setText(""+IncomingBundle.getString("CustomerName"));
            TitleTwo.setText(""+IncomingBundle.getString("PhoneNumber"));



            // The null test comes first so equals is never called on a missing extra. Only the
            // exact string "1" shows the welcome dialog.
            if(IncomingBundle.getString("AlertSavePAN") != null && IncomingBundle.getString("AlertSavePAN").equals("1")) {

                dop = new DataBaseOperations(context);
                // After this, cr is the main-card cursor rather than the accounts cursor. The EXIT
                // check below loads the accounts again before it reads AccountID.
                cr = dop.getMainCard(dop);
                cr.moveToFirst();
                String MyText = "مرحباً بك  " + IncomingBundle.getString("CustomerName") +"" +
                        " في خدمة علينا للسداد الإلكتروني، لقد تم إنشاء حسابك بنجاح.." +
                        " يمكنك الآن التمتع بكل مميزات خدمة علينا." +
                        " إبدأ بحفظ بيانات بطاقتك المصرفية في إدارة البطاقات، واستخراج الرقم السري للإنترنت للبطاقة، " +
                        "ولا تتردد في طلب الدعم على 2835." +
                        " ";

                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_green_button);
                // The back key and outside touches cannot close this dialog; only the OK button
                // does.
                dialog.setCancelable(false);
                TextView text = (TextView) dialog.findViewById(R.id.text);
                text.setText(MyText);
                ImageView image = (ImageView) dialog.findViewById(R.id.image);
                image.setImageResource(R.drawable.ic_launcher);

              Button  dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }


        }else{
            // With no extras, the titles come from the first row of the accounts table. With no
            // rows they stay empty, and onStart prompts the user to exit.
            dop = new DataBaseOperations(context);
            cr = dop.getAccounts(dop);

            if (cr.moveToFirst()) {
                TitleOne.setText(""+cr.getString(cr.getColumnIndex("CustomerName")));
                TitleTwo.setText(""+cr.getString(cr.getColumnIndex("PhoneNumber")));
            }


        }
        MyErrorLogging = new ErrorLogging();
        // Error logging is set up with this activity's context.
        MyErrorLogging.MainErrorLog(context);
        // An EXIT request asks for confirmation when an AccountID is stored. With an empty
        // AccountID, or no account row, it finishes at once.
        if (getIntent().getBooleanExtra("EXIT", false))
        {
            // finish() does not return from onCreate, so the icon setup below still runs even when
            // the activity is closing. With AccountID "A1" the confirmation appears; with "" the
            // activity finishes at once.
            cr = dop.getAccounts(dop);
            if (cr.moveToFirst() && !(cr.getString(cr.getColumnIndex("AccountID")).equals(""))) {
                new AlertDialog.Builder(this)
                        .setTitle("إغلاق")
                        .setMessage("هل أنت متأكد من إيقاف النظام؟")
                        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }

                        })
                        .setNegativeButton("لا", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.ic_launcher)
                        .show();

            }
            else
                finish();
        }

        PublicServices = (RelativeLayout)findViewById(R.id.PublicServices);
        PaymentOrgs = (RelativeLayout)findViewById(R.id.PaymentOrgs);
        MoneyTransfer = (RelativeLayout)findViewById(R.id.MoneyTransfer);
        Fifth = (RelativeLayout)findViewById(R.id.Fifth);
        E15 = (RelativeLayout)findViewById(R.id.E15);

        ImgPublicServices = (ImageView)findViewById(R.id.ImgPublicServices);
        ImgPaymentOrgs = (ImageView)findViewById(R.id.ImgPaymentOrgs);
        ImgMoneyTransfer = (ImageView)findViewById(R.id.ImgMoneyTransfer);
        ImgFifth = (ImageView)findViewById(R.id.ImgFifth);
        ImgE15 = (ImageView)findViewById(R.id.ImgE15);

        ImgPublicServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each icon starts its screen without finishing this one, so back returns to the
                // home screen.
                startActivity(new Intent(context,PublicServices.class));
            }
        });

        ImgPaymentOrgs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,StaticOrgTypes.class));
            }
        });
        ImgMoneyTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,TransferOperation.class));
            }
        });
        ImgFifth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,SelfAddInvoice.class));
            }
        });
        ImgE15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fixed OrgID and type name are written into the same OutGoingBunle on every
                // click, overwriting the earlier values.
                OutGoingBunle.putString("OrgID","53");
                OutGoingBunle.putString("OrgTypeName","سداد إيصالات الحكومة");
                startActivity(new Intent(context,E15Payments.class).putExtras(OutGoingBunle));
            }
        });



    }

    /**
     * Returns true only when an active network exists and reports connected. No active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    protected void onRestart() {

        // Runs when the stopped activity comes back. NEW_TASK with CLEAR_TASK removes the task's
        // existing activities before SplashScreen starts, and this instance is then finished.
        if(pubMethod.AllowedDifference(context)==false){
            Intent intent = new Intent(context,SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }

    @Override
    protected void onStart() {
        // Runs after onCreate and on every return to the foreground. Rows with an empty AccountID
        // finish the screen silently. A null or empty cursor asks whether to exit, and "no" keeps
        // the screen open.
        dop = new DataBaseOperations(context);
        cr = dop.getAccounts(dop);

        if(cr != null && cr.getCount()>0) {
            cr.moveToFirst();
            if (cr.getString(cr.getColumnIndex("AccountID")).equals(""))
                finish();
        }else {
            new AlertDialog.Builder(this)
                    .setTitle("تنبيه")
                    .setMessage("هل تريد الخروج من النظام ؟")
                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();

        }
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy. This is the helper from the most recent onStart.
        dop.close();
    }
    /**
     * Has the single-View signature that an android:onClick layout attribute requires. The
     * fragment chooses the action from the clicked view's id.
     */
    public void handleResponse(View v) {
        MainCmd mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.getAction(v);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // The first task entry is treated as the current task. Example: if home is the only
        // activity in the task (count 1), back would leave the app, so the user is asked first.
        // With a count of 2, back works normally.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
        if (taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(this.getClass().getName()))
        {
            new AlertDialog.Builder(this)
                    .setTitle("تنبيه")
                    .setMessage("هل تريد الخروج من النظام ؟")
                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();

        } else { // Not the last activity in the task: normal back behaviour
            super.onBackPressed();
        }


    }

}
