/*
 * Lists the organizations of one type, read from the local database, and routes a chosen
 * organization to a payment screen. The launching intent's extras supply OrgTypeID and
 * OrgTypeName, and onStart rebuilds the list from DataBaseOperations each time the activity
 * becomes visible. Tapping an organization whose status and validity are both "1" does three
 * things: it saves its DbName under "DBName" in the "selectedOrg" preferences, copies its fields
 * into orgsBundle, and loads its services. With exactly one service the matching payment activity
 * starts at once; otherwise a dialog lists the services. The row-indexed parallel lists,
 * orgsBundle and ServiceCounter are shared between the fill methods and the click listeners they
 * install.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Orgs extends Activity {


    /**
     * Rebuilt on every service selection; its target class depends on that service's HaveCustomer
     * code.
     */
    Intent OutGoingIntent;
    Context context = this;
    TextView PageTitle;
    PublicMethods pubMethod;
    ListView OrgsList;
    OrgsListAdapter adapter;
    DataBaseOperations dop;
    JSONParser jsonParser = new JSONParser();
    JSONArray orgs = null;

    /**
     * Parallel organization lists: index i of each list holds the i-th cursor row, which is also
     * the i-th list row, so a click position reads the matching entry from every list.
     */
    List<String> OrgName;
    List<String> OrgID;
    List<String> ApplicationID;
    List<String> OrgDBName;
    List<String> OrgStatus;
    List<String> OrgPaymentInfo;
    List<String> DateValid;
    List<String> OrgDesc;
    /**
     * Parallel service lists, indexed the same way as the rows shown in the services dialog.
     */
    List<String> ServiceName;
    List<String> ServiceID;
    List<String> ServiceProviderID;
    List<String> PrivateCommission;
    List<String> CommissionType;
    List<String> SpecialServiceID;
    List<String> ServicePayRule;
    List<String> CustCodeDesc;
    List<String> ServiceValue;
    List<String> HaveCustomer;
    List<String> HaveSub;
    List<String> SubServiceLabel;

    int OrgCounter;
    /**
     * Number of service rows from the last FillServicesList; 1 opens the payment screen directly,
     * while 0 or more than 1 shows the dialog.
     */
    int ServiceCounter;

    Cursor cr;
    Bundle IncomingBundle;
    JSONObject OutGoingJson = new JSONObject();
    ProgressDialog pDialog;
    int OrgTypeID;
    /**
     * One Bundle reused across selections: organization keys are written on click and service keys
     * on service choice, then it becomes the outgoing intent's extras, so keys from an earlier
     * choice stay until overwritten.
     */
    Bundle orgsBundle;
    SharedPreferences.Editor selectedOrg;
    String MyOrgID = "";
    String msg = "";
    String jsonResponse = "099";
    String jsonResponseStatus = "";
    String jsonEBSResponseCode = "";
    String MainJsonChoice = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why this comes ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orgs);

        // permitAll lifts StrictMode's thread checks, so disk or network work on the main thread,
        // such as the database queries below, is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Assumes the layout contains MainCmdFragment; the home view of that fragment gets the
        // home_r image on this screen.
        MainCmd mc=(MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.home.setImageResource(R.drawable.home_r);

        pubMethod = new PublicMethods();
        dop = new DataBaseOperations(context);
        PageTitle = (TextView) findViewById(R.id.PageTitle);

        OrgsList = (ListView) findViewById(R.id.OrgsList);

        orgsBundle = new Bundle();


        // Lists are created before onStart runs, so the ClearList call there never meets null on
        // first start.
        ServiceName = new ArrayList<String>();
        ServiceID = new ArrayList<String>();
        ServicePayRule = new ArrayList<String>();
        CustCodeDesc = new ArrayList<String>();
        ServiceValue = new ArrayList<String>();
        HaveCustomer = new ArrayList<String>();
        ServiceProviderID = new ArrayList<String>();
        PrivateCommission = new ArrayList<String>();
        CommissionType = new ArrayList<String>();
        SpecialServiceID = new ArrayList<String>();

        OrgName = new ArrayList<String>();
        OrgID = new ArrayList<String>();
        ApplicationID = new ArrayList<String>();
        OrgDBName = new ArrayList<String>();
        OrgStatus = new ArrayList<String>();
        DateValid = new ArrayList<String>();
        OrgDesc = new ArrayList<String>();
        HaveSub = new ArrayList<String>();
        SubServiceLabel = new ArrayList<String>();



        // getExtras is used without a null check; getInt yields 0 when OrgTypeID is absent.
        IncomingBundle = getIntent().getExtras();

        OrgTypeID = IncomingBundle.getInt("OrgTypeID");
        // The empty-string concatenation turns a missing OrgTypeName into the text "null" rather
        // than leaving the title empty.
        PageTitle.setText(""+IncomingBundle.getString("OrgTypeName"));

        // One editor is kept for the activity's life and committed on each organization selection.
        selectedOrg = getSharedPreferences("selectedOrg", Context.MODE_PRIVATE).edit();




    }

    /**
     * Hands the clicked view to the command-bar fragment's getAction.
     */
    public void handleResponse(View v) {
        MainCmd mc=(MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.getAction(v);
    }

    /**
     * True only when an active network exists and reports connected; no active network gives
     * false.
     */
    public boolean isOnline() {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Reads the running tasks to find out whether this activity is alone in the front task.
        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

        // When Orgs is the only activity in its task, Back opens MainActivity and finishes this
        // one instead of leaving the app.
        if (taskList.get(0).numActivities == 1 &&
                taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {


            Intent intent = new Intent(Orgs.this, MainActivity.class);
            startActivity(intent);
            finish();


        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        // When AllowedDifference fails, the app restarts at SplashScreen in a new, cleared task
        // and this activity finishes; super.onRestart is still called, as the framework requires.
        if(!pubMethod.AllowedDifference(context)) {
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }

    @Override
    protected void onStart() {

        // Reloading on every start lets the list reflect the database after returning from another
        // screen.
        ClearList();
        FillList();
        super.onStart();
    }

    /**
     * parseInt throws NumberFormatException on non-numeric text; callers pass OrgID values built
     * from integer columns.
     */
    public void MyServicesLoad(String MyOrgID){
        ClearServicesList();
        FillServicesList(Integer.parseInt(MyOrgID));

    }

    public void FillList(){

        // A new DataBaseOperations per fill, closed at the end of this method.
        dop = new DataBaseOperations(context);

        cr = dop.getOrgs(dop, OrgTypeID);

        // Fresh lists replace the old ones, so an adapter built earlier keeps pointing at its
        // previous lists.
        OrgName = new ArrayList<String>();
        OrgID = new ArrayList<String>();
        ApplicationID = new ArrayList<String>();
        OrgDBName = new ArrayList<String>();
        OrgStatus = new ArrayList<String>();
        DateValid = new ArrayList<String>();
        OrgDesc = new ArrayList<String>();
        HaveSub = new ArrayList<String>();
        SubServiceLabel = new ArrayList<String>();

        // No click listener is attached in this branch; the adapter shows one row whose text ends
        // with OrgTypeName.
        if(cr == null || cr.getCount() <= 0){
            // No organizations: show a single placeholder row
            OrgID.add("");
            ApplicationID.add("");
            OrgName.add("عفواً لا توجد " + IncomingBundle.getString("OrgTypeName"));
            OrgDBName.add("");
            OrgStatus.add("");
            HaveSub.add("");
            SubServiceLabel.add("");
            DateValid.add("");
            OrgDesc.add("");

            adapter = new OrgsListAdapter(context, OrgName, IncomingBundle.getInt("OrgTypeID"));

            OrgsList.setAdapter(adapter);
        }else{
            OrgCounter = cr.getCount();
            cr.moveToFirst();

            do{

                // Integer columns are stored as text via "" + int, so checks later compare strings
                // such as "1".
                OrgID.add(""+cr.getInt(cr.getColumnIndex("OrgID")));
                ApplicationID.add(""+cr.getInt(cr.getColumnIndex("ApplicationID")));
                OrgName.add(cr.getString(cr.getColumnIndex("OrgName")));
                OrgDBName.add(cr.getString(cr.getColumnIndex("DbName")));
                OrgStatus.add(""+cr.getInt(cr.getColumnIndex("Status")));
                DateValid.add(""+cr.getInt(cr.getColumnIndex("DateValid")));
                HaveSub.add(""+cr.getInt(cr.getColumnIndex("HaveSub")));
                SubServiceLabel.add(cr.getString(cr.getColumnIndex("SubServiceLabel")));
                OrgDesc.add(cr.getString(cr.getColumnIndex("OrgDesc")));

            }while(cr.moveToNext());

            adapter = new OrgsListAdapter(context, OrgName, IncomingBundle.getInt("OrgTypeID"));

            OrgsList.setAdapter(adapter);

            if(OrgCounter != 0){
                OrgsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {



                        // Only rows with Status 1 and DateValid 1 continue; for example Status 1
                        // with DateValid 0 shows the payment-stopped message instead.
                        if (OrgStatus.get(position).equals("1") && DateValid.get(position).equals("1")) {

                              MyOrgID = OrgID.get(position);

                              // commit writes synchronously, so DBName is stored before any
                              // payment screen is started by MyServicesLoad.
                              selectedOrg.putString("DBName", OrgDBName.get(position));
                              selectedOrg.commit();
                              orgsBundle.putString("OrgID", OrgID.get(position));
                              orgsBundle.putString("ApplicationID", ApplicationID.get(position));
                              orgsBundle.putString("OrgName", OrgName.get(position));
                              orgsBundle.putInt("OrgTypeID", IncomingBundle.getInt("OrgTypeID"));
                              orgsBundle.putString("OrgTypeName", IncomingBundle.getString("OrgTypeName"));
                              orgsBundle.putString("OrgDBName", OrgDBName.get(position));
                              orgsBundle.putString("OrgDesc", "" + OrgDesc.get(position));
                              orgsBundle.putString("HaveSub", HaveSub.get(position));
                              orgsBundle.putString("SubServiceLabel", SubServiceLabel.get(position));
                              // Both keys are set to the fixed value 8 for every organization.
                              orgsBundle.putInt("PSSelect", 8);
                              orgsBundle.putInt("OrgPaymentInfo", 8);
                              MyServicesLoad(MyOrgID);



                        } else {
                            pubMethod.showMessage(context, "عذراً.. الدفع لهذه الجهة موقوف").show();
                        }
                    }// END OF onItemClick
                });//END OF OrgsList OnItemClickListener
            }
        }
        // Everything needed later has been copied into the lists, so the cursor and database are
        // closed here.
        cr.close();
        dop.close();

    }//END OF Fill LIST
    /**
     * Empties the organization lists in place; FillList then swaps in new lists anyway.
     */
    public void ClearList(){
        OrgID.clear();
        ApplicationID.clear();
        OrgName.clear();
        OrgDBName.clear();
        OrgStatus.clear();
        HaveSub.clear();
        SubServiceLabel.clear();
        DateValid.clear();
        OrgDesc.clear();
    }

    /**
     * Reads the services of one organization into the service lists, then either opens the payment
     * screen or shows a choice dialog.
     */
    public void FillServicesList(final int MyOrgID) {

        ServiceName = new ArrayList<String>();
        ServiceID = new ArrayList<String>();
        ServicePayRule = new ArrayList<String>();
        CustCodeDesc = new ArrayList<String>();
        ServiceValue = new ArrayList<String>();
        HaveCustomer = new ArrayList<String>();
        ServiceProviderID = new ArrayList<String>();
        PrivateCommission = new ArrayList<String>();
        CommissionType = new ArrayList<String>();
        SpecialServiceID = new ArrayList<String>();

        dop = new DataBaseOperations(context);
        cr = dop.getServices(dop, MyOrgID);

        // A null cursor does nothing: no dialog or screen appears and the service lists stay
        // empty.
        if (cr == null) {

        } else {
            ServiceCounter = cr.getCount();
            cr.moveToFirst();

            if (ServiceCounter > 0) {
                do {
                    ServiceID.add("" + cr.getInt(cr.getColumnIndex("ServiceID")));
                    ServiceName.add(cr.getString(cr.getColumnIndex("ServiceName")));
                    ServicePayRule.add("" + cr.getInt(cr.getColumnIndex("ServicePayRule")));
                    CustCodeDesc.add(cr.getString(cr.getColumnIndex("CustCodeDesc")));
                    // Float columns become text such as "10.0" for a stored 10.
                    ServiceValue.add("" + cr.getFloat(cr.getColumnIndex("ServiceValue")));
                    HaveCustomer.add("" + cr.getInt(cr.getColumnIndex("HaveCustomer")));
                    ServiceProviderID.add(cr.getString(cr.getColumnIndex("ServiceProviderID")));
                    PrivateCommission.add("" + cr.getFloat(cr.getColumnIndex("PrivateCommission")));
                    CommissionType.add("" + cr.getInt(cr.getColumnIndex("CommissionType")));
                    SpecialServiceID.add(cr.getString(cr.getColumnIndex("SpecialServiceID")));

                } while (cr.moveToNext());

            } else if (ServiceCounter == 0) {

                // One placeholder row, so the dialog below still opens and shows the no-services
                // message.
                ServiceID.add("");
                ServiceName.add("عفواً لا توجد خدمات");
                ServicePayRule.add("");
                CustCodeDesc.add("");
                ServiceValue.add("");
                HaveCustomer.add("");
                ServiceProviderID.add("");
                PrivateCommission.add("");
                CommissionType.add("");
                SpecialServiceID.add("");

            }

            // A single service needs no choice, so its fields go straight into orgsBundle.
            if (ServiceCounter == 1) {

                orgsBundle.putString("ServiceID", ServiceID.get(0));
                orgsBundle.putString("ServiceName", ServiceName.get(0));
                orgsBundle.putString("ServiceProviderID", ServiceProviderID.get(0));
                orgsBundle.putString("PrivateCommission", PrivateCommission.get(0));
                orgsBundle.putString("CommissionType", CommissionType.get(0));
                orgsBundle.putString("SpecialServiceID", SpecialServiceID.get(0));
                orgsBundle.putString("ServicePayRule", ServicePayRule.get(0));
                orgsBundle.putString("CustCodeDesc", CustCodeDesc.get(0));
                orgsBundle.putString("ServiceValue", ServiceValue.get(0));
                orgsBundle.putString("HaveCustomer", HaveCustomer.get(0));


                // Pick the payment screen from the service's HaveCustomer type
                if (HaveCustomer.get(0).equals("1")) {
                    OutGoingIntent = new Intent(getBaseContext(), OrgsPayments.class);
                } else if (HaveCustomer.get(0).equals("2") || HaveCustomer.get(0).equals("4")) {
                    OutGoingIntent = new Intent(getBaseContext(), PSTransactions.class);
                } else if (HaveCustomer.get(0).equals("3") || HaveCustomer.get(0).equals("5")) {
                    OutGoingIntent = new Intent(getBaseContext(), CharityPayments.class);

                }else if (HaveCustomer.get(0).equals("6")) {
                    OutGoingIntent = new Intent(getBaseContext(), E15Payments.class);

                }

                // Extras carry both the organization fields from the click and the service fields
                // set above.
                OutGoingIntent.putExtras(orgsBundle);
                startActivity(OutGoingIntent);


            } else if ((ServiceCounter > 1) || (ServiceCounter == 0)) {

                // Used for 0 or more than 1 services: a titleless dialog listing the service
                // names.
                final Dialog dialogMain = new Dialog(context);
                dialogMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogMain.setContentView(R.layout.my_list);

                ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.MyList);


                // Reuses the organization adapter, so service rows get the same bullet image as
                // the organization type.
                OrgsListAdapter adapter = new OrgsListAdapter(context, ServiceName, OrgTypeID);

                dialogCompList.setAdapter(adapter);
                dialogMain.show();

                dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                        orgsBundle.putString("ServiceID", ServiceID.get(position));
                        orgsBundle.putString("ServiceName", ServiceName.get(position));
                        orgsBundle.putString("ServiceProviderID", ServiceProviderID.get(position));
                        orgsBundle.putString("PrivateCommission", PrivateCommission.get(position));
                        orgsBundle.putString("CommissionType", CommissionType.get(position));
                        orgsBundle.putString("SpecialServiceID", SpecialServiceID.get(position));

                        orgsBundle.putString("ServicePayRule", ServicePayRule.get(position));
                        orgsBundle.putString("CustCodeDesc", CustCodeDesc.get(position));
                        orgsBundle.putString("ServiceValue", ServiceValue.get(position));


                        if (HaveCustomer.get(position).equals("1")) {
                            OutGoingIntent = new Intent(getBaseContext(), OrgsPayments.class);
                        } else if (HaveCustomer.get(position).equals("2") || HaveCustomer.get(position).equals("4")) {
                            OutGoingIntent = new Intent(getBaseContext(), PSTransactions.class);
                        } else if (HaveCustomer.get(position).equals("3") || HaveCustomer.get(position).equals("5")) {
                            OutGoingIntent = new Intent(getBaseContext(), CharityPayments.class);
                        }else if (HaveCustomer.get(position).equals("6")) {
                            OutGoingIntent = new Intent(getBaseContext(), E15Payments.class);
                        }


                        // Only a real choice among several services starts a screen; with the
                        // placeholder row (ServiceCounter 0), a click just closes the dialog.
                        if (ServiceCounter > 1) {
                            dialogMain.dismiss();
                            OutGoingIntent.putExtras(orgsBundle);
                            startActivity(OutGoingIntent);
                        }

                        dialogMain.dismiss();
                    }
                });

            }
        }



    }

    /**
     * Empties the service lists in place before FillServicesList replaces them.
     */
    public void ClearServicesList(){
        ServiceName.clear();
        ServiceID.clear();
        ServicePayRule.clear();
        CustCodeDesc.clear();
        ServiceValue.clear();
        HaveCustomer.clear();
        ServiceProviderID.clear();
        PrivateCommission.clear();
        CommissionType.clear();
        SpecialServiceID.clear();
    }



}
