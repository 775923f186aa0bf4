/*
 * Restores an account on this device. The screen collects a five-character activation serial and
 * either a four-character password or a security-question answer. RestoreAccountProcess posts
 * these as one JSON message. On a successful restore reply it rewrites the local transaction,
 * invoice, org, service and card tables, stores the account, and opens MainActivity. The same task
 * runs with MainJsonChoice set to CreateAndSendSerial as soon as the screen is opened with
 * FromNeedVerify set to y. MainJsonChoice, AuthType, the input views and the Str* result fields
 * are activity fields shared by the listeners set in onCreate, doInBackground and onPostExecute,
 * so the task reads whatever they hold at the moment it runs.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener only for reSendLayout. It also takes the permission callback, so
 * a CALL_PHONE grant requested from onClick can still place the call once the user answers.
 */
public class RestoreAccount extends Activity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback{
    Context context=this;
    Bundle IncomingBundle,OutGoingBundle;
    DataBaseOperations dop;
    Cursor crPK,crSecQues;
    TextView AuthenticationTypeValue,SecurityQuestionValue,NoValue,SecurityQuestionID,LateSmsAlert;
    RelativeLayout AuthenticationTypeLayout,ByPasswordLayout,ByQuestionLayout,reSendLayout;
    EditText SecurityQuestionAnswerValue,ByPasswordValue,SerialValue;
    PublicMethods pubMethod;
    ArrayList<String> AuthenticationTypeName,AuthenticationTypeID;
    ArrayAdapter<String> arrayAdapter;
    List<String> SecQuesID,SecQuesText;
    Dialog dialog;
    /**
     * Stays 0 until onCreate reads VerifyBy: 1 for password, 2 for security question. Any other
     * VerifyBy leaves it at 0, so the OK button then checks only the serial. The value is sent to
     * the server as AuthType.
     */
    int AuthType=0;
    Button cmdOk;
    Intent intent;
    /**
     * In this class MainJsonChoice is set only to RestoreAccount or CreateAndSendSerial. It goes
     * into the outgoing JSON, picks the progress text and decides what the error dialog button
     * does. The Str* account fields carry what doInBackground reads from a restore reply until
     * onPostExecute stores it.
     */
    String VersionName="",EBSPublicKey="",EBSPublicKeyDate="",msg="",DeviceID="",
            StrAccountID="",StrCustName="",StrAccountPassword="",MainJsonChoice="",
            jsonResponse="099",jsonResponseStatus="",jsonEBSResponseCode="",VerifyBy="",
            uuid="",EncryptedPass="",StrPhoneNumber="",StrDeviceID="",StrMerchantID="",
            StrMerchantName="",StrServiceProviderID="",StrSecurityQuestionID="",
            StrSecurityQuestionAnswer="",StrAdminSuspended="";
    JSONParser jsonParser = new JSONParser();
    JSONArray offices=null,AddedInfo=null;
    /**
     * Created once per activity and reused by every task run. JSONObject.put replaces an existing
     * key, so a later run overwrites the earlier values instead of adding new entries.
     */
    JSONObject OutGoingJson = new JSONObject();
    int QuesCounter=0,VersionCode=0,RemoveVersionCode=0,NecCommission=0;
    private ProgressDialog pDialog;
    /**
     * The commission strings start as "0" and are overwritten only when a restored account has a
     * MerchantID other than "0". Otherwise they keep "0", or whatever an earlier run stored, and
     * are then parsed as integers in onPostExecute.
     */
    String StrLastLogin="",StrPrivateCommission="0",StrCommissionType="0";
    //my strings for error responses
    String BackErrorMsg="",TryCatchErrorMsg="";
    /**
     * Reset to true at the start of every task run. It is cleared only when the server answers
     * with ErrorCode 0000 or 9999, and while it is true onPostExecute shows BackErrorMsg in a
     * dialog instead of handling a result.
     */
    boolean BackErrorFlag=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //hide title and notification bar must before setContentview
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//Notice that FLAG_FULLSCREEN: Hide Status bar
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_account);
        // On SDK levels above 9 the thread policy is replaced by one that permits all operations,
        // so disk or network work on the main thread is not flagged by StrictMode.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //get android device id
        DeviceID=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        //init pubeMethod
        pubMethod=new PublicMethods();

        // The extras carry CustomerPhone, VerifyBy and optionally FromNeedVerify. CustomerPhone is
        // shown on screen, sent as both CustomerPhone and entityId, written with any error log and
        // forwarded to the next screen.
        IncomingBundle = getIntent().getExtras();
        //get verify by to know which authentication type is used
        VerifyBy=IncomingBundle.getString("VerifyBy");

        NoValue=(TextView)findViewById(R.id.NoValue);
        LateSmsAlert=(TextView)findViewById(R.id.LateSmsAlert);
        NoValue.setText(IncomingBundle.getString("CustomerPhone"));
        SerialValue=(EditText)findViewById(R.id.SerialValue);
        ByPasswordValue=(EditText)findViewById(R.id.ByPasswordValue);
        AuthenticationTypeLayout=(RelativeLayout)findViewById(R.id.AuthenticationTypeLayout);
        ByPasswordLayout=(RelativeLayout)findViewById(R.id.ByPasswordLayout);
        ByQuestionLayout=(RelativeLayout)findViewById(R.id.ByQuestionLayout);
        reSendLayout=(RelativeLayout)findViewById(R.id.reSendLayout);
        SecQuesID=new ArrayList<>();
        SecQuesText=new ArrayList<>();
        SecurityQuestionValue=(TextView)findViewById(R.id.SecurityQuestionValue);
        SecurityQuestionID=(TextView)findViewById(R.id.SecurityQuestionID);
        SecurityQuestionAnswerValue=(EditText)findViewById(R.id.SecurityQuestionAnswerValue);

        //get EBS public key
        dop=new DataBaseOperations(getApplicationContext());
        // Only the first settings row is read. With no rows, EBSPublicKey keeps its initial value,
        // and that field is the key later passed to the password encryption.
        crPK=dop.getAlenaSettings(dop);
        if (crPK!=null&&crPK.getCount()>0){
            crPK.moveToFirst();
            EBSPublicKey=crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
        }

        //coming from need verify: create and send a new serial
        if (IncomingBundle!=null && IncomingBundle.getString("FromNeedVerify")!=null
                && IncomingBundle.getString("FromNeedVerify").equals("y")){
            // Starts the request as soon as the screen opens. Nothing is validated for this
            // choice, so the serial, password and answer fields are sent as they stand at that
            // moment.
            MainJsonChoice="CreateAndSendSerial";
            new RestoreAccountProcess().execute();
        }

        // VerifyBy is read from the extras with no null check, so it has to be present. Each of
        // the two recognised values makes exactly one of the two input layouts visible.
        if (VerifyBy.equals("password")){
            AuthType=1;
            ByPasswordLayout.setVisibility(View.VISIBLE);
            ByQuestionLayout.setVisibility(View.GONE);
        }else if (VerifyBy.equals("secques")){
            AuthType=2;
            ByPasswordLayout.setVisibility(View.GONE);
            ByQuestionLayout.setVisibility(View.VISIBLE);
        }
        // Each tap reloads the questions from the database into fresh lists, so a position in the
        // dialog always indexes the matching entries in SecQuesID and SecQuesText. When no
        // questions are stored, the tap does nothing.
        SecurityQuestionValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecQuesID=new ArrayList<>();
                SecQuesText=new ArrayList<>();
                dop=new DataBaseOperations(context);
                crSecQues=dop.getSecurityQuestions(dop);
                if (crSecQues!=null&&crSecQues.getCount()>0){
                    crSecQues.moveToFirst();
                    do {
                        SecQuesID.add(crSecQues.getString(crSecQues.getColumnIndex("SecQuesID")));
                        SecQuesText.add(crSecQues.getString(crSecQues.getColumnIndex("SecQuesText")));
                    } while (crSecQues.moveToNext());
                    final Dialog dialogMain = new Dialog(context);
                    dialogMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogMain.setContentView(R.layout.my_list);
                    //dialog showing the list of security questions from the database
                    ListView dialogCompList = (ListView) dialogMain.findViewById(R.id.MyList);
                    //set some data to the list
                    dialogCompList.setAdapter(new ArrayAdapter<String>(getBaseContext(),
                            android.R.layout.simple_list_item_1, SecQuesText));
                    dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                            // The chosen ID is kept in the SecurityQuestionID view because
                            // doInBackground reads it from there and sends it as securityQuestion.
                            // The visible view shows only the question text.
                            SecurityQuestionID.setText(""+SecQuesID.get(position));
                            SecurityQuestionValue.setText(""+SecQuesText.get(position));
                            dialogMain.dismiss();
                        }
                    });
                    dialogMain.show();
                }
            }
        });
        reSendLayout.setOnClickListener(this);
        cmdOk=(Button)findViewById(R.id.cmdOk);
        // The checks run in order and stop at the first failure, each showing a toast. They test
        // for an empty serial and a serial that is not exactly 5 characters. For AuthType 1 they
        // then test for an empty password or one not exactly 4 characters, and for AuthType 2 an
        // empty answer. For example, serial 1234 stops at the second check whatever else is
        // entered. Only when every check passes is a new task started with RestoreAccount.
        cmdOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SerialValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال رمز التنشيط الذي استقبلته",2).show();
                }else if (SerialValue.getText().toString().length()!=5){
                    pubMethod.showCustomToast(context,"رمز التنشيط غير صحيح",2).show();
                }else if (AuthType==1&&ByPasswordValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال كلمة مرور علينا",2).show();
                }else if (AuthType==1&&ByPasswordValue.getText().toString().length()!=4){
                    pubMethod.showCustomToast(context,"كلمة مرور علينا أقل من 4 أرقام",2).show();
                }else if (AuthType==2&&SecurityQuestionAnswerValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال جواب سؤال الاسترجاع",2).show();
                }else{
                    MainJsonChoice="RestoreAccount";
                    new RestoreAccountProcess().execute();
                }
            }
        });
    }
    /**
     * Returns true only when there is an active network and it reports itself connected. With no
     * active network, getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    /**
     * Each execute sends one request. A new instance is created for every call because an
     * AsyncTask instance can run only once. Results reach onPostExecute through activity fields
     * such as BackErrorFlag, jsonResponse and the Str* values, not through the return value, which
     * is always null.
     */
    class RestoreAccountProcess extends AsyncTask<String, String, String> {
        //Before starting background thread Show Progress Dialog
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(RestoreAccount.this, ProgressDialog.THEME_HOLO_DARK);
            String MyMsg="جاري الاتصال..";
            if (MainJsonChoice.equals("RestoreAccount")){
                MyMsg="جاري استعادة بيانات الحساب - قد تستغرق  العملية بعض الوقت";
            }
            pDialog.setMessage(MyMsg);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            // These resets make each run start as a failure with no exception text, so a flag or
            // error from a previous run cannot leak into this one.
            BackErrorFlag=true;
            TryCatchErrorMsg="";
        }
        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<>();
            try {
                //get uuid then encrypt password with uuid
                uuid=pubMethod.getUUID();
                if (MainJsonChoice.equals("RestoreAccount")){
                    EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid,ByPasswordValue.getText().toString(), EBSPublicKey);
                    //remove newlines and trim it
                    EncryptedPass=EncryptedPass.replace("\n", "");
                    EncryptedPass=EncryptedPass.trim();
                }
                OutGoingJson.put("UUID", uuid);
                OutGoingJson.put("DeviceID",DeviceID);
                OutGoingJson.put("AuthType",AuthType);
                OutGoingJson.put("Serial",SerialValue.getText().toString());
                OutGoingJson.put("MainJsonChoice",MainJsonChoice);
                OutGoingJson.put("CustomerPhone",IncomingBundle.getString("CustomerPhone"));
                OutGoingJson.put("entityId",IncomingBundle.getString("CustomerPhone"));
                // For CreateAndSendSerial, EncryptedPass keeps its value from any earlier run and
                // is sent as it is.
                OutGoingJson.put("userPassword",EncryptedPass);
                OutGoingJson.put("securityQuestion", SecurityQuestionID.getText().toString());
                // The answer is sent as the result of encryptMd5. This field is filled whatever
                // AuthType is, just as userPassword and securityQuestion are.
                OutGoingJson.put("RoboSecurityQuestionAnswer", pubMethod.encryptMd5(SecurityQuestionAnswerValue.getText().toString()));
                //write to user json request to send
                msg=OutGoingJson.toString();
            } catch (JSONException e) {
                // If building the JSON throws, msg keeps its previous value and the request below
                // is still sent with it.
                e.printStackTrace();
            }
            params.add(new BasicNameValuePair("msg", msg));
            // The device must have a connected network, and pubMethod.CheckServerConnection must
            // also return true. Failing either check sets the same connection message and skips
            // the request.
            if (isOnline()) {
                if (pubMethod.CheckServerConnection()) {
                    try {
                        // A null reply is reported as no response. Any exception from the call or
                        // from reading the reply, including a missing key or an unparsable number,
                        // lands in the catch below.
                        JSONObject json = jsonParser.makeHttpRequest("https://www.wallet-service.example/api/01Register.php", "POST", params);
                        if (json != null) {
                            jsonResponse = json.getString("ErrorCode");
                            jsonResponseStatus=json.getString("ResponseStatusAndroid");
                            // Both 0000 and 9999 count as an answered request and clear
                            // BackErrorFlag. With 9999, onPostExecute later shows
                            // ResponseStatusAndroid to the user instead of acting on it.
                            if (jsonResponse.equals("0000")||jsonResponse.equals("9999")) {
                                // In this branch the values are only kept in fields. They are
                                // written to the database later, in onPostExecute, on the main
                                // thread.
                                if (jsonResponseStatus.equals("CUSTOMER_FOUND_SUCCESSFULLY")){
                                    //keep settings to save them later
                                    EBSPublicKey=json.getString("EBSPublicKey");
                                    EBSPublicKeyDate=json.getString("EBSPublicKeyDate");
                                    // Version and commission values arrive as strings and are
                                    // parsed here. A non-numeric value throws to the catch below,
                                    // so the user sees the general error and nothing is saved.
                                    VersionCode=Integer.parseInt(json.getString("VersionCode"));
                                    VersionName=json.getString("VersionName");
                                    RemoveVersionCode=Integer.parseInt(json.getString("RemoveVersionCode"));
                                    NecCommission=Integer.parseInt(json.getString("NecCommission"));
                                }else if (jsonResponseStatus.equals("ACCOUNT_RESTORE_BY_CHECK_SUCCESSFULLY")){
                                    //read restored account data
                                    StrAccountID=json.getString("AccountID");
                                    StrPhoneNumber=json.getString("PhoneNumber");
                                    StrDeviceID=json.getString("DeviceID");
                                    StrCustName=json.getString("CustomerName");
                                    StrMerchantID=json.getString("MerchantID");
                                    // A MerchantID of exactly "0" means the merchant name, service
                                    // provider and commission keys are not read, so the reply does
                                    // not need to contain them.
                                    if (!StrMerchantID.equals("0")){
                                        StrMerchantName=json.getString("MerchantName");
                                        StrServiceProviderID=json.getString("ServiceProviderID");
                                        StrPrivateCommission=json.getString("PrivateCommission");
                                        StrCommissionType=json.getString("CommissionType");
                                    }
                                    StrAccountPassword=json.getString("AccountPassword");
                                    StrSecurityQuestionID=json.getString("SecurityQuestionID");
                                    StrSecurityQuestionAnswer=json.getString("SecurityQuestionAnswer");
                                    StrAdminSuspended=json.getString("AdminSuspended");
                                    StrLastLogin=json.getString("LastLogin");

                                    //delete all old translogs
                                    dop=new DataBaseOperations(context);
                                    dop.DeleteTranslogs(dop);
                                    //add new translogs
                                    dop=new DataBaseOperations(context);
                                    // The count is compared as text, so only the exact string "0"
                                    // skips the array. Otherwise the loop inserts one row per
                                    // element of the translog array, whatever number the count
                                    // holds.
                                    if (!json.getString("TransLogCount").equals("0")){
                                        JSONArray translogs=json.getJSONArray("translog");
                                        for (int i = 0; i < translogs.length(); i++) {
                                            JSONObject translog = translogs.getJSONObject(i);
                                            //insert to transaction log table
                                            dop.insertTransLog(dop,translog.getString("TransID"),
                                                    translog.getString("TransDate"),
                                                    translog.getString("AccountID"),
                                                    translog.getString("TransCat"),
                                                    translog.getString("TransAmount"),
                                                    translog.getString("UUID"),
                                                    translog.getString("TransDesc"),
                                                    translog.getString("PayeeName"),
                                                    translog.getString("VoucherNo"));
                                        }
                                    }

                                    //delete all old invoices
                                    dop=new DataBaseOperations(context);
                                    dop.DeleteInvoices(dop);
                                    //add new invoices
                                    dop=new DataBaseOperations(context);
                                    if (!json.getString("InvoicesCount").equals("0")){
                                        JSONArray invoicelogs=json.getJSONArray("invoicelog");
                                        for (int i = 0; i < invoicelogs.length(); i++) {
                                            JSONObject invoicelog = invoicelogs.getJSONObject(i);
                                            //add invoice to database
                                            dop.insertInvoice(dop, 1,
                                                    invoicelog.getString("InvoiceNo"),
                                                    invoicelog.getString("InvoiceDate"),
                                                    invoicelog.getString("MerchantID"),
                                                    invoicelog.getString("MerchantName"),
                                                    invoicelog.getString("ServiceProviderID"),
                                                    Float.parseFloat(invoicelog.getString("InvoiceAmount")),
                                                    invoicelog.getString("PayerPhone"),
                                                    Integer.parseInt(invoicelog.getString("Status")),
                                                    invoicelog.getString("InvoiceDesc"),
                                                    invoicelog.getString("VoucherNo"),
                                                    invoicelog.getString("PayDate"),
                                                    Integer.parseInt(invoicelog.getString("InvoiceRead")),
                                                    Integer.parseInt(invoicelog.getString("PaymentRead")),
                                                    Integer.parseInt(invoicelog.getString("MerchantRead")),
                                                    Integer.parseInt(invoicelog.getString("Sequence")),
                                                    Integer.parseInt(invoicelog.getString("PrivateCommission")),
                                                    Integer.parseInt(invoicelog.getString("CommissionType")));
                                        }
                                    }
                                    //update orgs table
                                    dop=new DataBaseOperations(context);
                                    // With OrgsCount "2" and a MyOrgs array of two objects, the
                                    // old org rows are removed and two new ones are inserted. With
                                    // "0", neither the delete nor the array read happens.
                                    if (!json.getString("OrgsCount").equals("0")){
                                        //delete old orgs
                                        dop.DeleteOrgs(dop);
                                        //add new orgs
                                        JSONArray orgs=json.getJSONArray("MyOrgs");
                                        dop=new DataBaseOperations(context);
                                        for (int i = 0; i < orgs.length(); i++) {
                                            JSONObject org = orgs.getJSONObject(i);
                                            //insert to orgs table
                                            dop.insertOrg(dop,
                                                    Integer.parseInt(org.getString("OrgID")),
                                                    org.getString("OrgNameAndroid"),
                                                    Integer.parseInt(org.getString("OrgTypeID")),
                                                    org.getString("OrgDesc"),
                                                    org.getString("OrgStartDate"),
                                                    org.getString("OrgStopDate"),
                                                    Integer.parseInt(org.getString("Status")),
                                                    org.getString("StatusDesc"),
                                                    Integer.parseInt(org.getString("Suspended")),
                                                    org.getString("DbName"),
                                                    Integer.parseInt(org.getString("ApplicationID")),
                                                    Integer.parseInt(org.getString("HaveSub")),
                                                    org.getString("SubServiceLabel"),
                                                    Integer.parseInt(org.getString("EBSID")),
                                                    Integer.parseInt(org.getString("DateValid")));
                                        }
                                    }
                                    //update services table
                                    dop=new DataBaseOperations(context);
                                    // Services follow the same rule as orgs: delete and reinsert
                                    // only when ServicesCount is not "0". The commission and
                                    // service value are parsed as floats, while the other numeric
                                    // fields are parsed as integers.
                                    if (!json.getString("ServicesCount").equals("0")){
                                        //delete old services
                                        dop.DeleteServices(dop);
                                        //add new services
                                        JSONArray services=json.getJSONArray("MyServices");
                                        dop=new DataBaseOperations(context);
                                        for (int i = 0; i < services.length(); i++) {
                                            JSONObject service = services.getJSONObject(i);
                                            //insert to services table
                                            dop.insertService(dop,
                                                    Integer.parseInt(service.getString("ServiceID")),
                                                    Integer.parseInt(service.getString("OrgID")),
                                                    service.getString("ServiceNameAndroid"),
                                                    Integer.parseInt(service.getString("ServicePayRule")),
                                                    service.getString("ServiceDesc"),
                                                    Float.parseFloat(service.getString("PrivateCommission")),
                                                    Integer.parseInt(service.getString("CommissionType")),
                                                    service.getString("ServiceStartDate"),
                                                    service.getString("ServiceStopDate"),
                                                    Integer.parseInt(service.getString("Status")),
                                                    service.getString("StatusDesc"),
                                                    Float.parseFloat(service.getString("ServiceValue")),
                                                    service.getString("CustCodeDescAndroid"),
                                                    Integer.parseInt(service.getString("Suspended")),
                                                    service.getString("ServiceProviderID"),
                                                    Integer.parseInt(service.getString("HaveCustomer")),
                                                    service.getString("SpecialServiceID"),
                                                    Integer.parseInt(service.getString("IsSub")));
                                        }
                                    }
                                    //update cards table
                                    //delete old cards
                                    dop=new DataBaseOperations(context);
                                    dop.DeleteCards(dop);
                                    //add new cards
                                    dop=new DataBaseOperations(context);
                                    if (!json.getString("CardsCount").equals("0")){
                                        JSONArray MyCards=json.getJSONArray("MyCards");
                                        for (int i = 0; i < MyCards.length(); i++) {
                                            JSONObject MyCard = MyCards.getJSONObject(i);
                                            // MainCard "1" stores the card with maincard 1 and
                                            // auth "11". Any other value stores 0 and "00".
                                            // DefaultCard is parsed from the reply, and the last
                                            // value is always 2.
                                            int maincard=0;String auth="00";
                                            if (MyCard.getString("MainCard").equals("1")){
                                                maincard=1;
                                                auth="11";
                                            }
                                            dop.insertCard(dop,
                                                    MyCard.getString("CardID"),
                                                    MyCard.getString("CardPAN"),
                                                    MyCard.getString("CardName"),
                                                    MyCard.getString("CardExpDate"),
                                                    auth,
                                                    maincard, Integer.parseInt(MyCard.getString("DefaultCard")), 2);
                                        }
                                    }

                                    dop=new DataBaseOperations(context);
                                    // For a restore, the public key and version settings are
                                    // stored here from the reply itself, not from the fields that
                                    // the other branch fills.
                                    dop.insertEBSPublicKey(dop, json.getString("EBSPublicKey"), json.getString("EBSPublicKeyDate"),
                                            Integer.parseInt(json.getString("VersionCode")), json.getString("VersionName"),
                                            Integer.parseInt(json.getString("RemoveVersionCode")),
                                            Integer.parseInt(json.getString("NecCommission")));
                                }
                                // Reached only for ErrorCode 0000 or 9999, whichever status branch
                                // ran, including a status matching neither branch.
                                BackErrorFlag=false;
                             } else if (jsonResponse.equals("SOK099")) {
                                    // SOK099 gets its own message. Every other code not handled
                                    // above is embedded in the general error text below.
                                    BackErrorMsg="عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                            }else{
                                    BackErrorMsg="حدث خطأ رقم  "+jsonResponse+" الرجاء الاتصال ب 5555";
                            }
                        } else {
                            BackErrorMsg="عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        //keep error to save it to database
                        TryCatchErrorMsg=e.toString();
                        BackErrorMsg="عفواً.. حدث خطأ عام رقم EX18 الرجاء الاتصال ب 5555";
                    }
                } else {
                    BackErrorMsg="خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
                }
            }else {
                BackErrorMsg="خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
            }
            return null;
        }
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the progress dialog
            pDialog.dismiss();
            Log.i("onPostExecute", "jsonResponseStatus: " + jsonResponseStatus);
            // The alert is made visible after every run, whatever the outcome.
            LateSmsAlert.setVisibility(View.VISIBLE);
            //save try catch error
            if (!TryCatchErrorMsg.equals("")){
                dop=new DataBaseOperations(context);
                dop.insertErrorLog(dop, "EX18", pubMethod.getCurrentDateTime(), getClass().getName(),
                        IncomingBundle.getString("CustomerPhone"), DeviceID, TryCatchErrorMsg);
            }
            if (BackErrorFlag){
                // The dialog cannot be cancelled, so its button is the only way out of it.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(false);
                // set the custom dialog components - text, image and button
                TextView text = (TextView) dialog.findViewById(R.id.text);
                ImageView image = (ImageView) dialog.findViewById(R.id.image);
                text.setText(BackErrorMsg);
                image.setImageResource(R.drawable.ic_launcher);
                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After a failed CreateAndSendSerial, the button opens WhatToDo with the
                        // phone number and FromNeedVerify set to y, and does not dismiss this
                        // dialog. After a failed restore, it only closes the dialog so the user
                        // can try again.
                        if (MainJsonChoice.equals("CreateAndSendSerial")){
                            intent=new Intent(RestoreAccount.this,WhatToDo.class);
                            OutGoingBundle=new Bundle();
                            OutGoingBundle.putString("CustomerPhone",IncomingBundle.getString("CustomerPhone"));
                            OutGoingBundle.putString("FromNeedVerify","y");
                            intent.putExtras(OutGoingBundle);
                            startActivity(intent);
                        }else{
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }else{
                if (jsonResponse.equals("9999")){
                    // ErrorCode 9999 shows the server's status text as the message and skips the
                    // status handling below.
                    pubMethod.showMessage(context, jsonResponseStatus).show();
                }else if (jsonResponse.equals("8888")){
                    String EBSResponseMessage=pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                    if (EBSResponseMessage.equals("")) {
                        pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E" + jsonEBSResponseCode + ") الرجاء الاتصال بخدمة العملاء 5555 ").show();
                    }else{
                        pubMethod.showMessage(context, EBSResponseMessage).show();
                    }
                }else if (jsonResponseStatus.equals("CUSTOMER_FOUND_SUCCESSFULLY")){
                    // Stores the public key and version values kept by doInBackground in its
                    // CUSTOMER_FOUND_SUCCESSFULLY branch. The screen stays open so the user can
                    // enter the serial.
                    dop=new DataBaseOperations(context);
                    dop.insertEBSPublicKey(dop, EBSPublicKey, EBSPublicKeyDate,
                            VersionCode, VersionName, RemoveVersionCode,NecCommission);
                }else if (jsonResponseStatus.equals("ACCOUNT_RESTORE_BY_CHECK_SUCCESSFULLY")){

                    dop=new DataBaseOperations(context);
                    // The security question ID, admin-suspended flag and commission strings are
                    // parsed as integers here on the main thread. The phone number, device ID and
                    // password come from the reply as read in doInBackground.
                    dop.SetAccountRestored(dop,StrAccountID,StrPhoneNumber, StrDeviceID, StrCustName,
                            StrAccountPassword, StrMerchantID, StrMerchantName, StrServiceProviderID,
                            Integer.parseInt(StrSecurityQuestionID), StrSecurityQuestionAnswer,
                            Integer.parseInt(StrAdminSuspended),
                            Integer.parseInt(StrPrivateCommission),Integer.parseInt(StrCommissionType),
                            StrLastLogin);
                    //then open the main activity
                    OutGoingBundle = new Bundle();
                    // MainActivity receives the account ID and customer name from the reply, but
                    // the phone number from this screen's own extras. finish removes this screen
                    // so Back does not return to it.
                    OutGoingBundle.putString("AccountID",StrAccountID);
                    OutGoingBundle.putString("CustomerName",StrCustName);
                    OutGoingBundle.putString("PhoneNumber",IncomingBundle.getString("CustomerPhone"));
                    intent=new Intent(context,MainActivity.class);
                    intent.putExtras(OutGoingBundle);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    @Override
    public void onClick(View v) {
        if (v.getId() ==R.id.reSendLayout) {
            try {
                //check permission
                boolean perGranted=pubMethod.checkPermission(this,context,
                        Manifest.permission.CALL_PHONE,0,"إجراء المكالمات");
                if (perGranted) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + "5555"));
                    startActivity(callIntent);
                }
            } catch (ActivityNotFoundException activityException) {
                // ActivityNotFoundException means no app handled ACTION_CALL; the failure is only
                // logged and the user sees nothing.
                Log.e("Calling a Phone Number", "Call failed", activityException);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Because this activity has implemented
        // ActivityCompat.OnRequestPermissionsResultCallback
        if (requestCode == 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + "5555"));
            startActivity(callIntent);
        }
    }
}
