/*
 * Runs one payment screen for a public service. onCreate reads the organisation and service
 * settings from the launching intent, shows or hides input rows by PSSelect and ApplicationID, and
 * preloads the account, the EBS public key and card data through DataBaseOperations. The pay
 * button checks the customer number and amount, then hands everything to PaymentInfo in a bundle.
 * The info button checks the card fields and runs PrePayment with MainJsonChoice set to
 * BillInquiry, and tapping the sub-service row runs it with getOrgSubServices. PrePayment posts
 * one JSON message and leaves the outcome in activity fields, which onPostExecute reads to show
 * errors, redirect the account, list sub-services or fill the bill table.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission callback so the contact picker can still open once READ_CONTACTS is
 * granted after a request.
 */
public class PSTransactions extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    //Some Initializations
    Context context=this;
    /**
     * IncomingBundle is read throughout onCreate and the click handlers. Keys such as
     * ApplicationID and HaveSub get equals called on them directly, so the launching intent must
     * supply them.
     */
    Bundle IncomingBundle,OutGoingBundle;
    String MyOrgName="";
    /**
     * Decides which endpoint PrePayment posts to and which branch its reply takes. The sub-service
     * row and the info button each set it before a run, and the pay button copies whatever value
     * it holds at that moment into the outgoing bundle.
     */
    String MainJsonChoice="BillInquiry";
    /**
     * jsonResponse holds the ErrorCode of the last reply. Its starting value matches none of the
     * codes onPostExecute branches on. jsonEBSResponseCode is filled only when the code is 8888.
     */
    String jsonResponse="099",jsonResponseStatus="",jsonEBSResponseCode="";
    String msg="",BillAmount="";
    JSONParser jsonParser=new JSONParser();
    /**
     * offices receives the MyOrgServices array of a sub-service reply.
     */
    JSONArray offices = null,AddedInfo=null;
    /**
     * A single object reused by every PrePayment run, so each run overwrites the same keys rather
     * than starting from an empty object.
     */
    JSONObject OutGoingJson=new JSONObject();
    JSONObject json=null;
    String StrTransBody="";
    /**
     * Read from the settings table in onCreate and passed with the uuid to EBS_RSA_Encryption. It
     * stays empty when that table has no row.
     */
    String EBSPublicKey="";
    Intent OutGoingIntent;
    String OrgID;
    int OrgTypeID;
    String OrgTypeName;
    String OrgName="";
    String MyServiceProviderID="";
    String MyPrivateCommission="";
    String MyCommissionType="";
    String PublicPhoneNumber="";
    String PublicAccountID="";
    String PublicAlenaPassword="";
    /**
     * Text shown above the password field and inside the empty-password toast. It switches with
     * the authentication type of the chosen card.
     */
    String PasswordLabel="الرقم السري للإنترنت";
    /**
     * The typed card number is compared against this PAN on every edit to choose authentication
     * type "11" instead of "00".
     */
    String PublicMainCardPAN="";
    String DefaultCardPAN="";
    String DefaultCardExpDate="";
    /**
     * These five lists are filled side by side by showCards, so one index refers to one stored
     * card.
     */
    List<String> CardID;
    List<String> CardPAN;
    List<String> CardName;
    List<String> CardExpDate;
    List<String> CardAuth;

    //Mojaz Variables
    String ElectricityoperatorMessage;
    String ElectricitymeterNumber;

    //MTN
    String MTNcontractNumber;
    String MTNBillAmount;
    String MTNlastInvoiceDate;
    String MTNunbilledAmount;
    String MTNtotal;

    //Zain
    String ZaincontractNumber;
    String Zainlast4Digits;
    String ZainbilledAmount;
    String ZainlastInvoiceDate;
    String ZainunbilledAmount;
    String ZaintotalAmount;

    //Sudani
    String SudaniSubscriberID;
    String SudanibillAmount;

    //Org Sub Services
    List<String> ListSubServiceID;
    List<String> ListSubServiceName;
    List<String> ListSubSpecialServiceID;
    MyListAdapter adapter;

    // Progress Dialog
    private ProgressDialog pDialog;
    Button cmdPay;
    Button cmdGetInfo;
    LinearLayout cmdPayLayout,cmdGetInfoLayout;
    /**
     * Several of these views, such as ServiceID, SubServiceID, CardAuthTV, PrivateCommission and
     * CommissionType, carry values that later code reads back with getText and sends to the server
     * or the next screen.
     */
    TextView NoLabel,ExpDateValue,AmountToBePaidLabel,AmountToBePaidValue
            ,CardPasswordLabel,CardAuthTV,PrivateCommission,CommissionType
            ,SubServiceLabel,SubServiceName,ServiceID
            ,ServicePayRule,ServiceValue,ServiceProviderID,ServiceName,SubServiceID
            ,TitleTwo,TitleOne,TitleThree;
    EditText NoValue,AmountValue,CardNoValue,PasswordValue;
    RelativeLayout NoLayout,AmountLayout
            ,CardNoLayout,ExpDateLayout,PasswordLayout
            ,AmountToBePaid,ServiceLayout,SubServiceLayout;
    /**
     * One request code shared by the permission request and the contact picker, so both callbacks
     * check against it.
     */
    public static final int PICK_CONTACT=0;
    Cursor cr,crDef,crAcc,crPK;
    DataBaseOperations dop;
    PublicMethods pubMethod;
    Dialog dialog;
    /**
     * Both are regenerated on every PrePayment run. The encrypted password depends on the fresh
     * uuid.
     */
    String uuid="",EncryptedPass="";
    String MyAppID="";
    /**
     * Takes the value of the second label/value pair of a bill inquiry reply. It is used only for
     * the provider whose amount gets locked.
     */
    String CustomAmountToBePaid="";
    String DeviceID="";

    //Table Concept For Bill Inquiry
    LinearLayout BillInquiryTable;
    TableLayout table;
    /**
     * row, tLabel and tValue are replaced on each loop pass while the bill table is built.
     */
    TableRow row;
    MyTextView tValue,tLabel;
    String cNumber="";
    /**
     * PrePayment resets TryCatchErrorMsg and sets BackErrorFlag to true. Only a reply with a known
     * code clears the flag, and while it stays true onPostExecute shows BackErrorMsg.
     */
    String TryCatchErrorMsg="",BackErrorMsg="";
    boolean BackErrorFlag=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why these calls come
        // ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pstransactions);
        // The layout must contain MainCmdFragment. Its home image is dereferenced at once.
        MainCmd mc=(MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.home.setImageResource(R.drawable.home_r);
        if (Build.VERSION.SDK_INT > 9) {
            // Lets this thread do disk and network access without StrictMode penalties.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //Get Incoming Text Data
        DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        pubMethod=new PublicMethods();
        IncomingBundle=getIntent().getExtras();
        OrgID=IncomingBundle.getString("OrgID");
        MyAppID=IncomingBundle.getString("ApplicationID");
        OrgName=IncomingBundle.getString("OrgName");
        OrgTypeID=IncomingBundle.getInt("OrgTypeID");
        OrgTypeName=IncomingBundle.getString("OrgTypeName");

        // getting Widgets instances
        NoValue=(EditText)findViewById(R.id.NoValue);
        AmountValue=(EditText)findViewById(R.id.InvoiceAmountValue);
        CardNoValue=(EditText)findViewById(R.id.CardNoValue);
        PasswordValue=(EditText)findViewById(R.id.PasswordValue);
        TitleOne=(TextView)findViewById(R.id.TitleOne);
        TitleTwo=(TextView)findViewById(R.id.TitleTwo);
        TitleThree=(TextView)findViewById(R.id.TitleThree);

        NoLabel=(TextView)findViewById(R.id.NoLabel);
        AmountToBePaidLabel=(TextView)findViewById(R.id.AmountToBePaidLabel);
        AmountToBePaidValue=(TextView)findViewById(R.id.AmountToBePaidValue);

        ExpDateValue=(TextView)findViewById(R.id.ExpDateValue);
        CardAuthTV=(TextView)findViewById(R.id.CardAuthTV);
        CardPasswordLabel=(TextView)findViewById(R.id.CardPasswordLabel);
        ServiceID=(TextView)findViewById(R.id.ServiceID);
        ServiceProviderID=(TextView)findViewById(R.id.ServiceProviderID);
        PrivateCommission=(TextView)findViewById(R.id.PrivateCommission);
        CommissionType=(TextView)findViewById(R.id.CommissionType);

        ServicePayRule=(TextView)findViewById(R.id.ServicePayRule);
        ServiceValue=(TextView)findViewById(R.id.ServiceValue);
        ServiceName=(TextView)findViewById(R.id.ServiceName);
        SubServiceID=(TextView)findViewById(R.id.SubServiceID);

        SubServiceLabel=(TextView)findViewById(R.id.SubServiceLabel);
        SubServiceName=(TextView)findViewById(R.id.SubServiceName);

        ServiceLayout=(RelativeLayout)findViewById(R.id.ServiceLayout);
        SubServiceLayout=(RelativeLayout)findViewById(R.id.SubServiceLayout);
        NoLayout=(RelativeLayout)findViewById(R.id.NoLayout);
        AmountToBePaid=(RelativeLayout)findViewById(R.id.AmountToBePaid);
        AmountLayout=(RelativeLayout)findViewById(R.id.AmountLayout);
        CardNoLayout=(RelativeLayout)findViewById(R.id.CardNoLayout);
        ExpDateLayout=(RelativeLayout)findViewById(R.id.ExpDateLayout);
        PasswordLayout=(RelativeLayout)findViewById(R.id.PasswordLayout);
        cmdPayLayout =(LinearLayout)findViewById(R.id.cmdPayLayout);
        cmdGetInfoLayout =(LinearLayout)findViewById(R.id.cmdGetInfoLayout);
        BillInquiryTable=(LinearLayout)findViewById(R.id.BillInquiryTable);

        MyPrivateCommission=IncomingBundle.getString("PrivateCommission");
        MyCommissionType=IncomingBundle.getString("CommissionType");

        //ApplicationID 0 shows the org type name alone
        if (IncomingBundle.getString("ApplicationID").equals("0")){
            TitleTwo.setText(IncomingBundle.getString("OrgTypeName"));
        }
        else{
            //Other applications show it as a fee payment title
            TitleTwo.setText("سداد رسوم "+IncomingBundle.getString("OrgTypeName"));
        }
        // Sent as payeeId both in the JSON request and in the bundle for PaymentInfo. After a bill
        // inquiry it also decides whether the amount is filled from the bill.
        MyServiceProviderID=IncomingBundle.getString("ServiceProviderID");
        TitleThree.setText(OrgName);
        NoLabel.setText(IncomingBundle.getString("CustCodeDesc"));
        // Runs only for a non-zero SpecialServiceID. It copies the service values into views, and
        // the request and the pay bundle later read them from those views. The amount is prefilled
        // and editable here, but the pay-rule check further down may lock it again.
        if(IncomingBundle!=null && IncomingBundle.getString("SpecialServiceID")!=null && !IncomingBundle.getString("SpecialServiceID").equals("0")){
            ServiceLayout.setVisibility(View.VISIBLE);
            ServiceID.setText(IncomingBundle.getString("SpecialServiceID"));
            ServiceName.setText(IncomingBundle.getString("ServiceName"));
            ServiceProviderID.setText(IncomingBundle.getString("ServiceProviderID"));
            PrivateCommission.setText(IncomingBundle.getString("PrivateCommission"));
            CommissionType.setText(IncomingBundle.getString("CommissionType"));
            AmountValue.setText(IncomingBundle.getString("ServiceValue"));
            AmountValue.setEnabled(true);
            ServicePayRule.setText(IncomingBundle.getString("ServicePayRule"));
            NoLabel.setText(IncomingBundle.getString("CustCodeDesc"));

            // With HaveSub "1" the sub-service row appears. The pay button then refuses to go on
            // while SubServiceID still reads "0", that is, until a row has been picked from the
            // sub-service dialog.
            if (IncomingBundle.getString("HaveSub").equals("1")){
                SubServiceLayout.setVisibility(View.VISIBLE);
                SubServiceLabel.setText(IncomingBundle.getString("SubServiceLabel"));
                SubServiceName.setText("اختر "+IncomingBundle.getString("SubServiceLabel"));
            }
        }
        // Each tap fetches the sub-service list again through PrePayment. That run still encrypts
        // whatever the password field holds, because the message body is the same for every
        // choice.
        SubServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainJsonChoice="getOrgSubServices";
                new PrePayment().execute();
            }
        });

        //No Value Input Validation
        if (IncomingBundle.getInt("PSSelect")==1){
            // setFilters replaces any filters already on the field. The 11-character cap matches
            // the 11-digit check in both button handlers for PSSelect 1.
            int maxLength = 11;
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            NoValue.setFilters(fArray);
        }

        //Direct payment: show amount and pay button, hide bill inquiry and card fields
        if (IncomingBundle.getInt("PSSelect")==1){
            AmountLayout.setVisibility(View.VISIBLE);
            cmdPayLayout.setVisibility(View.VISIBLE);
            cmdGetInfoLayout.setVisibility(View.GONE);
            CardNoLayout.setVisibility(View.GONE);
            ExpDateLayout.setVisibility(View.GONE);
            PasswordLayout.setVisibility(View.GONE);
        }
        else if(IncomingBundle.getInt("PSSelect")==2 || IncomingBundle.getInt("PSSelect")==4 || IncomingBundle.getInt("PSSelect")==6 || MyAppID.equals("7")){
            AmountLayout.setVisibility(View.VISIBLE);
            cmdPayLayout.setVisibility(View.VISIBLE);
            cmdGetInfoLayout.setVisibility(View.GONE);
            CardNoLayout.setVisibility(View.GONE);
            ExpDateLayout.setVisibility(View.GONE);
            PasswordLayout.setVisibility(View.GONE);
        }

        //Get account data [Phone, Account ID, Password]
        dop=new DataBaseOperations(context);
        crAcc=dop.getAccounts(dop);
        if(crAcc!=null && crAcc.getCount()>0){
            crAcc.moveToFirst();
            PublicPhoneNumber=crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
            PublicAccountID=crAcc.getString(crAcc.getColumnIndex("AccountID"));
            PublicAlenaPassword=crAcc.getString(crAcc.getColumnIndex("Password"));
        }
        //Get EBS EBSPublicKey
        dop=new DataBaseOperations(getApplicationContext());
        crPK=dop.getAlenaSettings(dop);
        if(crPK!=null && crPK.getCount()>0){
            crPK.moveToFirst();
            EBSPublicKey=crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
        }
        //Get Main Card Data
        dop=new DataBaseOperations(context);
        // The main card's PAN is kept only for the watcher's comparison below.
        cr=dop.getMainCard(dop);
        if(cr!=null && cr.getCount()>0){
            cr.moveToFirst();
            PublicMainCardPAN=cr.getString(cr.getColumnIndex("CardPAN"));
        }
        //Get Default Card Data
        dop=new DataBaseOperations(context);
        // The default card prefills the card fields. Its stored authentication type "00" or "11"
        // sets CardAuthTV and the label. Any other value leaves CardAuthTV unchanged and sets the
        // label to its initial text.
        crDef=dop.getDefaultCard(dop);
        if(crDef!=null && crDef.getCount()>0){
            crDef.moveToFirst();
            DefaultCardPAN=crDef.getString(crDef.getColumnIndex("CardPAN"));
            DefaultCardExpDate=crDef.getString(crDef.getColumnIndex("CardExpDate"));
            if (crDef.getString(crDef.getColumnIndex("AuthenticationType")).equals("00")){
                CardAuthTV.setText("00");
                PasswordLabel="الرقم السري للانترنت";
            }
            else if (crDef.getString(crDef.getColumnIndex("AuthenticationType")).equals("11")){
                CardAuthTV.setText("11");
                PasswordLabel="كلمة مرور علينا";
            }
            CardPasswordLabel.setText(PasswordLabel);

        }
        // The watcher is attached only after this setText, so prefilling does not recompute
        // CardAuthTV. The stored type of the default card stays in effect.
        CardNoValue.setText(DefaultCardPAN);
        ExpDateValue.setText(DefaultCardExpDate);

        // After every edit the whole card number is compared to the main card PAN. For example,
        // with a main PAN of 1111, typing 111 gives "00", and the fourth 1 switches CardAuthTV to
        // "11" along with the label.
        TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(CardNoValue.getText().toString().equals(PublicMainCardPAN)){
                    CardAuthTV.setText("11");
                    PasswordLabel="كلمة مرور علينا";
                    CardPasswordLabel.setText(PasswordLabel);
                }else{
                    CardAuthTV.setText("00");
                    PasswordLabel="الرقم السري للانترنت";
                    CardPasswordLabel.setText(PasswordLabel);
                }
                CardPasswordLabel.setText(PasswordLabel);
            }

            public void afterTextChanged(Editable s) {
            }
        };

        CardNoValue.addTextChangedListener(mTextEditorWatcher);

        //Credit Card Date
        ExpDateValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
            }
        });

        //Pay rule 0 outside ApplicationID 0: the amount can't be edited
        if(ServicePayRule.getText().toString().equals("0") && !IncomingBundle.getString("ApplicationID").equals("0")){
            // ServicePayRule only has text set by the special-service block above, so this lock
            // applies when that block ran with a pay rule of "0", or when the layout's own text is
            // "0".
            AmountValue.setEnabled(false);
        }

        //Payment Button
        cmdPay = (Button)findViewById(R.id.cmdPay);
        cmdPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if(IncomingBundle.getString("HaveSub").equals("1") && SubServiceID.getText().toString().equals("0")){
                    pubMethod.showCustomToast(context,"الرجاء اختيار "+IncomingBundle.getString("SubServiceLabel"), 2).show();
                    SubServiceID.requestFocus();
                }
                //Check If it is not a Number
                else if (!pubMethod.isNumeric(NoValue.getText().toString())){
                    pubMethod.showCustomToast(context,"الرجاء التأكد من صحة "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }
                //10-digit check when ApplicationID is 0
                else if    ((!NoValue.getText().toString().equals("") && IncomingBundle.getInt("PSSelect")!=1 && IncomingBundle.getString("ApplicationID").equals("0") && NoValue.getText().toString().length()!=10)){

                    pubMethod.showCustomToast(context,"الرجاء التأكد من صحة "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }
                //11-digit check when PSSelect is 1
                else if    ((!NoValue.getText().toString().equals("") && IncomingBundle.getInt("PSSelect")==1 && NoValue.getText().toString().length()!=11)){

                    pubMethod.showCustomToast(context,"الرجاء التأكد من صحة "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }
                //If no Mobile
                else if(NoValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }
                //Amount given as a number and greater than zero
                else if(pubMethod.isAmount(AmountValue.getText().toString()) && !((Float.parseFloat(AmountValue.getText().toString()))<=0) ){
                    // No payment happens on this screen. The bundle carries the service,
                    // commission, sub-service and amount values that PaymentInfo needs.
                    OutGoingBundle = new Bundle();
                    OutGoingBundle.putString("MainJsonChoice", MainJsonChoice);
                    OutGoingBundle.putString("PublicChecker", "PublicService");
                    OutGoingBundle.putString("ApplicationID", MyAppID);
                    OutGoingBundle.putString("AccountID",PublicAccountID);
                    OutGoingBundle.putString("payeeId", MyServiceProviderID);
                    OutGoingBundle.putString("PrivateCommission", MyPrivateCommission);
                    OutGoingBundle.putString("CommissionType", MyCommissionType);
                    OutGoingBundle.putString("PaymentAmount", AmountValue.getText().toString());
                    OutGoingBundle.putString("ToPhone", NoValue.getText().toString());
                    OutGoingBundle.putString("OrgName", OrgName);
                    OutGoingBundle.putString("OrgTypeName", IncomingBundle.getString("OrgTypeName"));
                    OutGoingBundle.putString("CustCodeDesc", IncomingBundle.getString("CustCodeDesc"));
                    OutGoingBundle.putString("ServiceName", IncomingBundle.getString("ServiceName"));
                    OutGoingBundle.putString("ServiceID", ServiceID.getText().toString());
                    OutGoingBundle.putString("SubServiceName", SubServiceName.getText().toString());
                    OutGoingBundle.putString("SubServiceID", SubServiceID.getText().toString());
                    OutGoingBundle.putString("SubServiceLabel", SubServiceLabel.getText().toString());
                    OutGoingBundle.putString("HaveSub", IncomingBundle.getString("HaveSub"));
                    OutGoingIntent=new Intent(context,PaymentInfo.class);
                    OutGoingIntent.putExtras(OutGoingBundle);
                    startActivity(OutGoingIntent);
                }
                else {
                    pubMethod.showCustomToast(context,"الرجاء إدخال مبلغ أكبر من الصفر", 2).show();
                    AmountValue.requestFocus();
                }
            }
        });

        //Getinfo Button
        cmdGetInfo = (Button)findViewById(R.id.cmdGetInfo);
        cmdGetInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                //Get Bill Data
                //If no Mobile
                if(NoValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }//Check If it is not a Number
                else if (!pubMethod.isNumeric(NoValue.getText().toString())){
                    pubMethod.showCustomToast(context,"الرجاء التأكد من صحة "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }
                //10-digit check when ApplicationID is 0
                else if    ((!NoValue.getText().toString().equals("") && IncomingBundle.getInt("PSSelect")!=1 && IncomingBundle.getString("ApplicationID").equals("0") && NoValue.getText().toString().length()!=10)){

                    pubMethod.showCustomToast(context,"الرجاء التأكد من صحة "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }
                //11-digit check when PSSelect is 1
                else if    ((!NoValue.getText().toString().equals("") && IncomingBundle.getInt("PSSelect")==1 && NoValue.getText().toString().length()!=11)){

                    pubMethod.showCustomToast(context,"الرجاء التأكد من صحة "+NoLabel.getText().toString(), 2).show();
                    NoValue.requestFocus();
                }

                //If no Card No
                else if(CardNoValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال رقم البطاقة", 2).show();
                    CardNoValue.requestFocus();
                }
                //If no Card Exp Date
                else if(ExpDateValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال تاريخ إنتهاء البطاقة", 2).show();
                    ExpDateValue.requestFocus();
                }
                //If no Password
                else if(PasswordValue.getText().toString().equals("")){
                    pubMethod.showCustomToast(context,"الرجاء إدخال "+PasswordLabel, 2).show();
                    PasswordValue.requestFocus();
                }
                else {
                    // Reset because an earlier tap on the sub-service row may have left
                    // getOrgSubServices in the field.
                    MainJsonChoice="BillInquiry";
                    new PrePayment().execute();
                }
            }
        });

    }//End On Create

    //Contact picker
    public void showContacts(View view) {
        boolean perGranted = pubMethod.checkPermission(this, context,Manifest.permission.READ_CONTACTS, PICK_CONTACT,"قراءة قائمة الهاتف");
        if(perGranted) {

            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==PICK_CONTACT){
            // Opens the picker only if the first requested permission came back granted. A denial
            // does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        }
    }

    /**
     * Reads only the first phone number of the picked contact ("data1" in the phone table) and
     * removes dashes, but not spaces, before it fills NoValue.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if(reqCode == PICK_CONTACT) {
            if(resultCode == Activity.RESULT_OK){
                Uri contactData = data.getData();
                Cursor c = managedQuery(contactData, null, null, null, null);
                if(c.moveToFirst()){
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasPhone =c.getString((c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    if(hasPhone.equalsIgnoreCase("1")){
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+ id, null, null);
                        phones.moveToFirst();
                        cNumber=phones.getString(phones.getColumnIndex("data1"));
                        cNumber=cNumber.replace("-", "");
                        //Keep only the last 9 digits with a leading 0
                        if(IncomingBundle.getInt("PSSelect")!=1 && IncomingBundle.getString("ApplicationID").equals("0") && cNumber.length()>10){
                            // Example: "001234567890" has 12 characters, so it becomes "0" plus
                            // the last nine, giving "0234567890", which fits the 10-digit rule
                            // checked on this path.
                            cNumber="0"+cNumber.substring((cNumber.length()-9),cNumber.length());
                        }
                        NoValue.setText(cNumber);
                    }
                }
            }
        }

    }

    /**
     * Runs the network request off the main thread. doInBackground returns null, and the outcome
     * reaches onPostExecute through activity fields.
     */
    class PrePayment extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(PSTransactions.this,
                    ProgressDialog.THEME_HOLO_DARK);
            pDialog.setMessage("جاري الاتصال..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            // jsonResponse and jsonResponseStatus are not reset, so a run that gets no reply keeps
            // the previous run's values. onPostExecute tests BackErrorFlag first, which shows
            // BackErrorMsg in that case.
            BackErrorFlag=true;
            TryCatchErrorMsg="";
        }
        @Override
        protected String doInBackground(String... param) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            try {
                //Generate UUID and Encrypted Message Body
                uuid=pubMethod.getUUID();

                EncryptedPass=pubMethod.EBS_RSA_Encryption(uuid,PasswordValue.getText().toString(),EBSPublicKey);
                // Removes line breaks and outer spaces that the encryption output may contain, so
                // the value fits on one line inside the JSON string.
                EncryptedPass=EncryptedPass.replace("\n", "");
                EncryptedPass=EncryptedPass.trim();

                // The same encrypted value is sent as userPassword and as IPIN. entityId is the
                // stored account phone, while ToPhone is the number typed on this screen.
                OutGoingJson.put("DeviceID",DeviceID);
                OutGoingJson.put("UUID",uuid);
                OutGoingJson.put("MainJsonChoice",MainJsonChoice);
                OutGoingJson.put("ApplicationID",MyAppID);
                OutGoingJson.put("payeeId",MyServiceProviderID);
                OutGoingJson.put("PrivateCommission",MyPrivateCommission);
                OutGoingJson.put("CommissionType",MyCommissionType);
                OutGoingJson.put("ServiceID",ServiceID.getText().toString());
                OutGoingJson.put("entityId",PublicPhoneNumber);
                OutGoingJson.put("userPassword",EncryptedPass);
                OutGoingJson.put("PAN",CardNoValue.getText().toString());
                OutGoingJson.put("IPIN",EncryptedPass);
                OutGoingJson.put("expDate",ExpDateValue.getText().toString());
                OutGoingJson.put("ToPhone",NoValue.getText().toString());
                OutGoingJson.put("authenticationType",CardAuthTV.getText().toString());
                OutGoingJson.put("OrgID",OrgID);

                // If a JSONException stops the puts, msg keeps its earlier value, empty on the
                // first run, and is still posted below.
                msg=OutGoingJson.toString();

            }
            catch (JSONException e) {
                Toast.makeText(context, e.toString()+"Public Service Transactions ", Toast.LENGTH_LONG).show();
            }
            params.add(new BasicNameValuePair("msg",msg));
            // Both the device network check and the server check must pass. Otherwise BackErrorMsg
            // holds a connection message and the flag stays true.
            if (isOnline() && pubMethod.CheckServerConnection()) {
                try {
                    // The sub-service list goes to one endpoint, and every other choice, including
                    // BillInquiry, goes to the other.
                    if (MainJsonChoice.equals("getOrgSubServices")){
                        json = jsonParser.makeHttpRequest(
                                "https://www.payments.example/paycon/03OrgsPayments.php", "POST", params);
                    }else{
                        json = jsonParser.makeHttpRequest(
                                "https://www.payments.example/paycon/02PublicPayments.php", "POST", params);
                    }
                    if (json!=null) {
                        // A reply missing ErrorCode or ResponseStatusAndroid throws here. The
                        // catch below then stores the exception text for the error log and sets
                        // the EX16 message.
                        jsonResponse=json.getString("ErrorCode");
                        jsonResponseStatus=json.getString("ResponseStatusAndroid");
                        //Any error code other than the known ones is reported as an error
                        if (!jsonResponse.equals("0000") && !jsonResponse.equals("9999") && !jsonResponse.equals("8888")
                                && !jsonResponse.equals("1111") && !jsonResponse.equals("2222"))
                        {
                            // SOK099 gets its own weak-connection message. Any other unknown code
                            // is shown with the code number.
                            if (jsonResponse.equals("SOK099")) {
                                BackErrorMsg = "عفواً.. الاتصال بالانترنت الضعيف.. الرجاء المحاولة مرة أخرى";
                            } else {
                                BackErrorMsg = "حدث خطأ رقم  "+jsonResponse+" الرجاء الاتصال ب 1234";
                            }
                        }
                        else
                        {
                            if (jsonResponseStatus.equals("GET_ORG_SUB_SERVICES_SUCCESSFULLY")) {
                                // The three lists are rebuilt on every successful reply, so the
                                // dialog shows only the latest list.
                                offices = json.getJSONArray("MyOrgServices");
                                ListSubServiceID =new ArrayList<String>();
                                ListSubSpecialServiceID =new ArrayList<String>();
                                ListSubServiceName =new ArrayList<String>(); //Arabic Name
                                for (int i = 0; i < offices.length(); i++) {
                                    JSONObject c = offices.getJSONObject(i);
                                    ListSubServiceID.add(c.getString("ServiceID"));
                                    ListSubSpecialServiceID.add(c.getString("SpecialServiceID"));
                                    ListSubServiceName.add(c.getString("ServiceNameAndroid"));
                                }
                            }
                            if (jsonResponse.equals("8888")){
                                // Only an 8888 reply carries ResponseCode, which onPostExecute
                                // turns into a message.
                                jsonEBSResponseCode=json.getString("ResponseCode");
                            }
                            // The only place the flag is cleared, and it is reached just for the
                            // five known codes.
                            BackErrorFlag=false;
                        }
                    }
                    else{
                        BackErrorMsg="عفوأ.. لا توجد استجابة.. الرجاء المحاولة مرة أخرى";
                    }
                } catch (Exception e) {
                    e.printStackTrace();TryCatchErrorMsg=e.toString();BackErrorMsg="عفواً.. حدث خطأ عام رقم EX16 الرجاء الاتصال ب 1234";
                }
            }
            else{
                BackErrorMsg="خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            // Branches in order: error log, generic error dialog, then codes 9999, 1111, 2222 and
            // 8888. Only then does jsonResponseStatus decide what a 0000 reply shows.
            pDialog.dismiss();
            //Insert Error
            if (!TryCatchErrorMsg.equals("")){
                // Writes an EX16 row only when the background catch stored exception text.
                dop=new DataBaseOperations(context);
                dop.insertErrorLog(dop,"EX16",pubMethod.getCurrentDateTime(),getClass().getName(),PublicPhoneNumber,DeviceID,TryCatchErrorMsg);
            }
            //No json response
            if (BackErrorFlag){
                // Reached on every path that left BackErrorFlag true: offline, no reply, an
                // unknown code or an exception. The dialog can be closed only with its button.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(false);
                TextView text = (TextView) dialog.findViewById(R.id.text);
                ImageView image = (ImageView) dialog.findViewById(R.id.image);
                text.setText(BackErrorMsg);
                image.setImageResource(R.drawable.ic_launcher);
                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
            else if (jsonResponse.equals("9999")) {
                // For 9999 the status text itself is the message shown to the user.
                pubMethod.showMessage(context, jsonResponseStatus).show();
            }
            else if (jsonResponse.equals("1111")) {
                // Marks the account suspended locally, clears the task and finishes, so back
                // navigation cannot return to this screen.
                dop = new DataBaseOperations(context);
                dop.SetAccountSuspended(dop);
                Intent intent = new Intent(PSTransactions.this, AdminSuspended.class);
                OutGoingBundle = new Bundle();
                OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtras(OutGoingBundle);
                startActivity(intent);
                finish();
            }
            else if (jsonResponse.equals("2222")) {
                dop = new DataBaseOperations(context);
                // Flags the account for verification and restarts the task at WhatToDo with
                // FromNeedVerify set.
                dop.SetAccountNeedToBeVerified(dop, 1);
                Intent intent = new Intent(PSTransactions.this, WhatToDo.class);
                OutGoingBundle = new Bundle();
                OutGoingBundle.putString("CustomerPhone", PublicPhoneNumber);
                OutGoingBundle.putString("FromNeedVerify", "y");
                intent.putExtras(OutGoingBundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
            else if (jsonResponse.equals("8888")) {
                // An empty result means the code has no mapped text. Example: code 51 with no
                // mapping shows "(E51)" in the generic message.
                String EBSResponseMessage=pubMethod.getEBSResponseMessage(jsonEBSResponseCode);
                if (EBSResponseMessage.equals("")){
                    pubMethod.showMessage(context, "عفواً حدث خطأ رقم (E"+jsonEBSResponseCode+") الرجاء الاتصال بخدمة العملاء 1234 ").show();
                }
                else{
                    pubMethod.showMessage(context, EBSResponseMessage).show();
                }
            }
            else if (jsonResponseStatus.equals("GET_ORG_SUB_SERVICES_SUCCESSFULLY")) {
                    final Dialog dialogMain = new Dialog(context);
                    dialogMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogMain.setContentView(R.layout.my_list);
                    ListView dialogCompList = (ListView)dialogMain.findViewById(R.id.MyList);
                    // The name list is passed twice, once as names and once in the last slot.
                    adapter = new MyListAdapter(getBaseContext(), ListSubServiceID, ListSubServiceName,ListSubSpecialServiceID, ListSubServiceName);
                    dialogCompList.setAdapter(adapter);
                    dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                            // A non-zero SpecialServiceID takes priority. Example: a row with
                            // ServiceID "12" and SpecialServiceID "0" stores "12", while
                            // SpecialServiceID "7" stores "7".
                            if (!ListSubSpecialServiceID.get(position).equals("0")){
                                SubServiceID.setText(ListSubSpecialServiceID.get(position));
                            }else{
                                SubServiceID.setText(ListSubServiceID.get(position));
                            }
                            SubServiceName.setText(ListSubServiceName.get(position));
                            dialogMain.dismiss();
                       }
                    });
                    dialogMain.show();

            }else if (jsonResponseStatus.equals("BILL_INQUIRY_SUCCESSFUL")) {
                    cmdGetInfoLayout.setVisibility(View.GONE);
                    AmountLayout.setVisibility(View.VISIBLE);
                    cmdPayLayout.setVisibility(View.VISIBLE);
                    // The number field is locked so the payment uses the number the bill was
                    // fetched for, and the info button is hidden.
                    NoValue.setEnabled(false);

                    BillInquiryTable.setVisibility(View.VISIBLE);
                    try {
                        // The reply holds label/value pairs under keys "0", "1", "2" and so on,
                        // and the loop excludes two entries of length(). Example: ErrorCode,
                        // ResponseStatusAndroid and keys "0" to "5" give length 8, so i takes 0, 2
                        // and 4 and builds three rows. A missing key throws, and the catch keeps
                        // the rows already added.
                        for (int i=0 ;i<(json.length()-2); i=i+2) {
                            table = (TableLayout)findViewById(R.id.ReceiptTable);
                            row=new TableRow(context);
                            tLabel=new MyTextView(context);
                            tLabel.setText(json.getString(""+i)+" : ");
                            tValue=new MyTextView(context);
                            tValue.setText(json.getString(""+(i+1)));
                            if (i==2){
                                CustomAmountToBePaid=json.getString(""+(i+1));
                            }

                            table.setColumnStretchable(1, true);

                            tLabel.setGravity(Gravity.LEFT);
                            tValue.setGravity(Gravity.LEFT);

                            row.addView(tLabel);
                            row.addView(tValue);

                            table.addView(row,new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    } catch (JSONException e) {
                        //Nothing
                    }
                    // Only for this provider ID is the amount taken from the bill's second pair
                    // and locked against editing.
                    if (MyServiceProviderID.equals("0010030003")){
                        AmountValue.setText(CustomAmountToBePaid);
                        AmountValue.setEnabled(false);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // hide the keyboard while display the result
                    imm.hideSoftInputFromWindow(PasswordValue.getWindowToken(), 0);


            }
        }
    }//end pre background class

    //For Popup
    public void handleResponse(View v)
    {
        // Asks for confirmation first. "Yes" forwards the clicked view to MainCmd.getAction, and
        // "no" only closes the alert.
        new AlertDialog.Builder(this)
                .setTitle("تنبيه")
                .setMessage("سيتم إلغاء العملية الحالية، هل تريد الاستمرار؟")
                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        MainCmd mc=(MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
                        mc.getAction(v);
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

    //For Internet On Verification
    public boolean isOnline() {
        // True only when an active network exists and reports itself connected. It says nothing
        // about reaching the server, which CheckServerConnection covers.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();

    }

    //Go to the main screen if this is the last activity in the task
    @Override
    public void onBackPressed() {  // overriding the onbackpressed method
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Entry 0 is taken as the current task. When it holds just this activity, MainActivity is
        // opened so back does not leave the app.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        if(taskInfo.get(0).numActivities == 1 &&
                taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            Intent intent=new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        // When AllowedDifference returns false, the task is cleared and SplashScreen started.
        // super.onRestart is still called afterwards.
        if (!pubMethod.AllowedDifference(context)){
            Intent intent=new Intent(context,SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }

    //Card List
    public void showCards(View view) {
    // Lists the stored cards in a dialog. Tapping one fills the card number, expiry and
    // authentication type.
    final Dialog dialogMain = new Dialog(context);
    dialogMain.setContentView(R.layout.alena_list);
    dialogMain.setTitle("بطاقاتي");
    ListView dialogCompList = (ListView)dialogMain.findViewById(R.id.myList);
    CardID =new ArrayList<String>();
    CardPAN =new ArrayList<String>();
    CardName =new ArrayList<String>();
    CardExpDate =new ArrayList<String>();
    CardAuth =new ArrayList<String>();

    // The adapter wraps the CardName list itself, so names added below show when the dialog opens
    // even though the list is empty here.
    ArrayAdapter<String> cardAdapter = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_list_item_1, CardName);

    dialogCompList.setAdapter(cardAdapter);
    //Get Card Data
    dop=new DataBaseOperations(context);
    cr=dop.getCards(dop);
    if(cr!=null && cr.getCount()>0){
        cr.moveToFirst();
        do {
            CardID.add(cr.getString(cr.getColumnIndex("CardID")));
            CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
            // The shown name has the PAN in brackets, while CardPAN keeps the bare number that
            // gets copied into the field.
            CardName.add(cr.getString(cr.getColumnIndex("CardName"))+" ("+cr.getString(cr.getColumnIndex("CardPAN"))+")");
            CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
            CardAuth.add(cr.getString(cr.getColumnIndex("AuthenticationType")));

        } while (cr.moveToNext());
        dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                Bundle CardBundle=new Bundle();
                CardBundle.putInt("CardID",Integer.parseInt(CardID.get(position)));
                // setText fires the watcher first, which sets CardAuthTV and the label from the
                // main-PAN comparison. The next lines then overwrite CardAuthTV with the card's
                // stored type, while the label keeps the watcher's text.
                CardNoValue.setText(CardPAN.get(position));
                ExpDateValue.setText(CardExpDate.get(position));
                CardAuthTV.setText(CardAuth.get(position));
                dialogMain.dismiss();
            }
        });
    }//End if the are cards
    else{
        // With no stored cards a single placeholder row is shown, and tapping it only closes the
        // dialog.
        CardName.add("عفواً لا توجد بطاقات");
        dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?>parent, View v,int position, long id){
                dialogMain.dismiss();
            }
        });
    }
    //Show the List
    dialogMain.show();
}

}
