/*
 * onCreate scans org types 0 to 9 through getOrgs and keeps only the rows whose ApplicationID is
 * 0. Each org's fields go into parallel lists whose index matches the list position. Tapping an
 * org that is active and date-valid starts the shared orgsBundle and calls FillServicesList. That
 * method loads the org's services into a second set of parallel lists. A single service is opened
 * directly; otherwise a dialog lists them. openService adds the chosen service's fields to
 * orgsBundle and starts PSTransactions.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The public-service orgs (ApplicationID 0) and their services, as Orgs lists an org type;
 * a service opens PSTransactions with PSSelect set to its HaveCustomer value.
 */
public class PublicServices extends Activity {
    Context context = this;
    MainCmd mc;
    PublicMethods pubMethod;
    DataBaseOperations dop;
    Cursor cr;
    ListView OrgsList;
    Bundle orgsBundle;
    /**
     * Each list is parallel to the others: index i in every org list describes the same org, and
     * likewise for the service lists. Numeric columns are kept as strings, except OrgTypeID.
     */
    List<Integer> OrgTypeID;
    List<String> OrgID, OrgName, HaveSub, SubServiceLabel, OrgStatus, DateValid;
    /**
     * The service lists are rebuilt on every FillServicesList call, so they always hold the
     * services of the org tapped last.
     */
    List<String> ServiceID, ServiceName, ServicePayRule, CustCodeDesc, ServiceValue, HaveCustomer,
            ServiceProviderID, PrivateCommission, CommissionType, SpecialServiceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_services);
        mc = (MainCmd) getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.home.setImageResource(R.drawable.home_r);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pubMethod = new PublicMethods();
        dop = new DataBaseOperations(context);
        OrgsList = (ListView) findViewById(R.id.OrgsList);
        OrgID = new ArrayList<String>();
        OrgName = new ArrayList<String>();
        OrgTypeID = new ArrayList<Integer>();
        HaveSub = new ArrayList<String>();
        SubServiceLabel = new ArrayList<String>();
        OrgStatus = new ArrayList<String>();
        DateValid = new ArrayList<String>();
        // No query selects by ApplicationID, so every org type's rows are read and filtered here
        for (int type = 0; type < 10; type++) {
            cr = dop.getOrgs(dop, type);
            // A fresh cursor starts before the first row, so moveToNext visits every row once.
            while (cr.moveToNext()) {
                if (cr.getInt(cr.getColumnIndex("ApplicationID")) == 0) {
                    OrgID.add("" + cr.getInt(cr.getColumnIndex("OrgID")));
                    OrgName.add(cr.getString(cr.getColumnIndex("OrgName")));
                    OrgTypeID.add(type);
                    HaveSub.add("" + cr.getInt(cr.getColumnIndex("HaveSub")));
                    SubServiceLabel.add(cr.getString(cr.getColumnIndex("SubServiceLabel")));
                    OrgStatus.add("" + cr.getInt(cr.getColumnIndex("Status")));
                    DateValid.add("" + cr.getInt(cr.getColumnIndex("DateValid")));
                }
            }
            cr.close();
        }
        if (OrgID.size() == 0) {
            // The placeholder is added to OrgName only. OrgID stays empty, and the position check
            // in the click handler ignores a tap on the placeholder.
            OrgName.add("عفواً لا توجد خدمات عامة");
        }
        OrgsList.setAdapter(new OrgsListAdapter(context, OrgName, 1));
        OrgsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                if (position >= OrgID.size()) {
                    return;
                }
                // Both Status and DateValid must be "1". Any other value shows the stopped-payment
                // message and opens nothing.
                if (OrgStatus.get(position).equals("1") && DateValid.get(position).equals("1")) {
                    // A fresh bundle on each tap drops the values left by the previous org's
                    // selection.
                    orgsBundle = new Bundle();
                    orgsBundle.putString("OrgID", OrgID.get(position));
                    orgsBundle.putString("ApplicationID", "0");
                    orgsBundle.putString("OrgName", OrgName.get(position));
                    orgsBundle.putInt("OrgTypeID", OrgTypeID.get(position));
                    orgsBundle.putString("OrgTypeName", "الخدمات العامة");
                    orgsBundle.putString("HaveSub", HaveSub.get(position));
                    orgsBundle.putString("SubServiceLabel", SubServiceLabel.get(position));
                    // orgsBundle must be filled before this call, because openService writes the
                    // service fields into it and sends it.
                    FillServicesList(Integer.parseInt(OrgID.get(position)));
                } else {
                    pubMethod.showMessage(context, "عذراً.. الدفع لهذه الجهة موقوف").show();
                }
            }
        });
    }

    public void handleResponse(View v) {
        mc.getAction(v);
    }

    // One service opens directly, several are offered in a dialog
    public void FillServicesList(int MyOrgID) {
        ServiceID = new ArrayList<String>();
        ServiceName = new ArrayList<String>();
        ServicePayRule = new ArrayList<String>();
        CustCodeDesc = new ArrayList<String>();
        ServiceValue = new ArrayList<String>();
        HaveCustomer = new ArrayList<String>();
        ServiceProviderID = new ArrayList<String>();
        PrivateCommission = new ArrayList<String>();
        CommissionType = new ArrayList<String>();
        SpecialServiceID = new ArrayList<String>();
        cr = dop.getServices(dop, MyOrgID);
        while (cr.moveToNext()) {
            ServiceID.add("" + cr.getInt(cr.getColumnIndex("ServiceID")));
            ServiceName.add(cr.getString(cr.getColumnIndex("ServiceName")));
            ServicePayRule.add("" + cr.getInt(cr.getColumnIndex("ServicePayRule")));
            CustCodeDesc.add(cr.getString(cr.getColumnIndex("CustCodeDesc")));
            // Floats are turned into text, so a value of 5 is passed on as "5.0".
            ServiceValue.add("" + cr.getFloat(cr.getColumnIndex("ServiceValue")));
            HaveCustomer.add("" + cr.getInt(cr.getColumnIndex("HaveCustomer")));
            ServiceProviderID.add(cr.getString(cr.getColumnIndex("ServiceProviderID")));
            PrivateCommission.add("" + cr.getFloat(cr.getColumnIndex("PrivateCommission")));
            CommissionType.add("" + cr.getInt(cr.getColumnIndex("CommissionType")));
            SpecialServiceID.add(cr.getString(cr.getColumnIndex("SpecialServiceID")));
        }
        cr.close();
        // With exactly one service, no dialog is shown and the service opens straight away.
        if (ServiceID.size() == 1) {
            openService(0);
            return;
        }
        if (ServiceID.size() == 0) {
            // As with orgs, the placeholder goes into ServiceName only, so a tap on it fails the
            // position check below.
            ServiceName.add("عفواً لا توجد خدمات");
        }
        final Dialog dialogMain = new Dialog(context);
        dialogMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMain.setContentView(R.layout.my_list);
        ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.MyList);
        dialogCompList.setAdapter(new OrgsListAdapter(context, ServiceName, 1));
        dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The dialog is dismissed before any service opens, so it does not stay behind the
                // next screen.
                dialogMain.dismiss();
                if (position < ServiceID.size()) {
                    openService(position);
                }
            }
        });
        dialogMain.show();
    }

    /**
     * i must be a valid index into the service lists. The same orgsBundle is extended and sent, so
     * the org keys set on the tap travel with it.
     */
    void openService(int i) {
        orgsBundle.putString("ServiceID", ServiceID.get(i));
        orgsBundle.putString("ServiceName", ServiceName.get(i));
        orgsBundle.putString("ServiceProviderID", ServiceProviderID.get(i));
        orgsBundle.putString("PrivateCommission", PrivateCommission.get(i));
        orgsBundle.putString("CommissionType", CommissionType.get(i));
        orgsBundle.putString("SpecialServiceID", SpecialServiceID.get(i));
        orgsBundle.putString("ServicePayRule", ServicePayRule.get(i));
        orgsBundle.putString("CustCodeDesc", CustCodeDesc.get(i));
        orgsBundle.putString("ServiceValue", ServiceValue.get(i));
        orgsBundle.putString("HaveCustomer", HaveCustomer.get(i));
        // HaveCustomer is sent both as the string and as the int PSSelect. For example, "1" gives
        // a PSSelect of 1.
        orgsBundle.putInt("PSSelect", Integer.parseInt(HaveCustomer.get(i)));
        startActivity(new Intent(context, PSTransactions.class).putExtras(orgsBundle));
    }
}
