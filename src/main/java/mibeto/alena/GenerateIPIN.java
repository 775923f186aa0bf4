/*
 * Collects a card number, expiry date and phone number, and sends them as a request to generate an
 * IPIN. On Continue the fields are checked, a fresh UUID is RSA-encrypted with the embedded public
 * key, and the values are posted as one JSON string through ServerDBoperations. The reply comes
 * back through processFinish, which opens GenerateIPinCompletion when the server's ErrorCode is
 * "0000". The card fields can be filled from a dialog of locally stored cards, and the phone field
 * from the contacts picker once READ_CONTACTS is granted. After a restart, onRestart sends the
 * user back to SplashScreen when PublicMethods.AllowedDifference returns false.
 */
package mibeto.alena;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import classes.AsyncResponse;
import classes.ServerDBoperations;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateIPIN extends Activity implements AsyncResponse, ActivityCompat.OnRequestPermissionsResultCallback
{
    Context context = this;
    TextView ExpDateValue;
    EditText CardNoValue,PhoneNoValue;
    Button cmdContinue;
    PublicMethods pubMethod;
    DataBaseOperations dop;
    Cursor cr,crPK,crAcc;
    ServerDBoperations serverDBOperations;
    JSONParser jsonParser = new JSONParser();
    JSONArray orgs = null;
    JSONObject OutGoingJson = new JSONObject();
    List<String> CardID,CardPAN,CardName,CardExpDate,CardAuth;
    /**
     * jsonResponse starts as "099" and keeps that value until processFinish reads a ResponseCode
     * from a successful reply.
     */
    String PublicPhoneNumber = "",EBSPublicKey = "",msg = "",DeviceID = "",MainJsonChoice = "",jsonResponse = "099";
    String jsonResponseStatus = "",jsonEBSResponseCode = "",PublicAccountPassword = "",uuid="",EncryptedPass="",cNumber = "";
    String TryCatchErrorMsg = "",BackErrorMsg = "";
    boolean BackErrorFlag = true;
    /**
     * Request code for the contacts picker; onActivityResult matches on it.
     */
    public static final int PICK_CONTACT = 0;
    /**
     * Set to this activity in onCreate and handed to ServerDBoperations, so the server reply is
     * delivered to processFinish.
     */
    AsyncResponse delegate = null;
    String jsonErrorCode;
    Bundle OutGoingBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature and the fullscreen flags are set before setContentView; a window
        // feature requested after content is set is not accepted.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_ipin);
        MainCmd mc=(MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.logout.setImageResource(R.drawable.logout_r);
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Must be assigned before any Continue click, because the request built below passes
        // delegate as its callback target.
        delegate = this;
        DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        pubMethod = new PublicMethods();
        CardNoValue = (EditText) findViewById(R.id.CardNoValue);
        ExpDateValue = (TextView) findViewById(R.id.ExpDateValue);
        PhoneNoValue = (EditText) findViewById(R.id.PhoneNoValue);
        ExpDateValue.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
            }
        });
        cmdContinue = (Button) findViewById(R.id.cmdContinue);

        dop = new DataBaseOperations(context);
        crAcc = dop.getAccounts(dop);
        // Only the first account row is read; it supplies the stored password and prefills the
        // phone field, which the user can still edit.
        if(crAcc!=null && crAcc.getCount()>0)
        {
            crAcc.moveToFirst();
            PublicAccountPassword = crAcc.getString(crAcc.getColumnIndex("Password"));
            PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
            PhoneNoValue.setText(PublicPhoneNumber);
        }
        dop = new DataBaseOperations(getApplicationContext());
        crPK = dop.getAlenaSettings(dop);
        if(crPK!=null && crPK.getCount()>0)
        {
            crPK.moveToFirst();
        }
        EBSPublicKey="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjqmUrQ1w1rOH+kmj4dk3C3duIl1trVRr91EJKhphlWjOs2qqba9I2WmRH3CVUuBmkIEojYrnKtXiQBqMOTANzZuly6vZY3AOT/JVDtKy3/z60mUWUi+ILidh5dZz7ZYKsPupXRz5XQXELLpI4XN58N1oiNY95GutJ/hjqE0qqufQ1ie/hU5Dbof9F+Ug3wSJOzba+IVve09Yx76KsFBtc+0qn2/JI7YPca9s8h4ZKaVo7qvFZNScTieoR5f3vaKUsYNTdRK7HMXEU/BMrg8hzh04+ShtDtKtQ02pvObQ+Kha/oV54bdP5e6m9NpXupoL0ydQIDNZ6B76yVEe5WJM2wIDAQAB";
        cmdContinue.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Fields are checked in order (card, expiry, phone); the first empty one shows a
                // toast, takes focus and stops the request.
                if (CardNoValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رقم البطاقة", 2).show();
                    CardNoValue.requestFocus();
                } else if (ExpDateValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال تاريخ انتهاء البطاقة", 2).show();
                    ExpDateValue.requestFocus();
                } else if (PhoneNoValue.getText().toString().equals("")) {
                    pubMethod.showCustomToast(context, "الرجاء إدخال رقم الهاتف", 2).show();
                    PhoneNoValue.requestFocus();
                } else {
                    // The phone must be exactly 10 characters and also pass CheckPhoneNo; anything
                    // else shows the format toast instead of sending.
                    if (PhoneNoValue.getText().toString().length() == 10 && pubMethod.CheckPhoneNo(PhoneNoValue.getText().toString())) {
                        // A new UUID is made on each click and encrypted with the public key, so
                        // every request carries a different password value.
                        uuid = pubMethod.getUUID();
                        EncryptedPass = pubMethod.EBS_RSA_Encryption(uuid,"<PASSWORD>",EBSPublicKey);
                        // Newlines and surrounding whitespace are removed from the encrypted text
                        // before it is placed in the JSON.
                        EncryptedPass = EncryptedPass.replace("\n", "");
                        EncryptedPass = EncryptedPass.trim();
                        // Drops the leading digit and adds the 249 prefix, e.g. "0123456789"
                        // becomes "249123456789".
                        String PhoneNo = "249" + PhoneNoValue.getText().toString().substring(1);
                        MainJsonChoice = "doGenerateIPinRequest";
                        List<NameValuePair> params = new ArrayList<>();
                        OutGoingJson = new JSONObject();
                        try {
                            OutGoingJson.put("MainJsonChoice", MainJsonChoice);
                            OutGoingJson.put("Password", EncryptedPass);
                            OutGoingJson.put("UUID", uuid);
                            OutGoingJson.put("PAN", CardNoValue.getText().toString());
                            OutGoingJson.put("ExpDate", ExpDateValue.getText().toString());
                            OutGoingJson.put("PhoneNo", PhoneNo);
                            msg = OutGoingJson.toString();

                            // The whole JSON object travels as one form parameter named msg.
                            params.add(new BasicNameValuePair("msg", msg));

                            // Runs the request through ServerDBoperations with this activity as
                            // delegate; the result string arrives later in processFinish.
                            serverDBOperations = new ServerDBoperations(delegate, GenerateIPIN.class, "https://www.server.example/api/18GenerateIPIN.php", params);
                            serverDBOperations.execute();
                        } catch (JSONException ex) {
                            // On a JSONException the trace is only printed and no request is sent.
                            ex.printStackTrace();
                        }
                    }
                    else {
                        pubMethod.showCustomToast(context, "الرجاء إدخال رقم الهاتف بصيغة صحيحة", 2).show();
                        PhoneNoValue.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Builds a dialog listing stored cards; the lists CardID, CardPAN, CardName and CardExpDate
     * are filled row by row, so one index refers to the same card in each of them.
     */
    public void showCards(View view)
    {
        final Dialog dialogMain = new Dialog(context);
        dialogMain.setContentView(R.layout.alena_list);
        dialogMain.setTitle("بطاقاتي");
        ListView dialogCompList = (ListView)dialogMain.findViewById(R.id.myList);
        CardID = new ArrayList<String>();
        CardPAN = new ArrayList<String>();
        CardName = new ArrayList<String>();
        CardExpDate = new ArrayList<String>();
        CardAuth = new ArrayList<String>();
        // The adapter wraps the CardName list itself, so the rows added below show in the dialog
        // without another setAdapter call.
        ArrayAdapter<String> cardAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1,CardName);
        dialogCompList.setAdapter(cardAdapter);
        dop = new DataBaseOperations(context);
        cr = dop.getCards(dop);
        if(cr!=null && cr.getCount()>0)
        {
            cr.moveToFirst();
            do{
                CardID.add(cr.getString(cr.getColumnIndex("CardID")));
                CardPAN.add(cr.getString(cr.getColumnIndex("CardPAN")));
                // Each row reads as the card name followed by its PAN in parentheses.
                CardName.add(cr.getString(cr.getColumnIndex("CardName"))+ " (" + cr.getString(cr.getColumnIndex("CardPAN")) + ")");
                CardExpDate.add(cr.getString(cr.getColumnIndex("CardExpDate")));
            } while (cr.moveToNext());
            dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
                {
                    Bundle CardBundle = new Bundle();
                    // The list position indexes the parallel lists; the chosen card's PAN and
                    // expiry date fill the form and the dialog closes.
                    CardBundle.putInt("CardID", Integer.parseInt(CardID.get(position)));

                    CardNoValue.setText(CardPAN.get(position));
                    ExpDateValue.setText(CardExpDate.get(position));
                    dialogMain.dismiss();
                }
            });
        }
        else
        {
            // With no stored cards a single message row is shown, and tapping it only closes the
            // dialog.
            CardName.add("عفواً لا توجد بطاقات");
            dialogCompList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
                {
                    dialogMain.dismiss();
                }
            });
        }
        dialogMain.show();
    }

    /**
     * Opens the contacts picker straight away when checkPermission reports READ_CONTACTS as
     * granted, passing request code 0; otherwise the picker opens later from
     * onRequestPermissionsResult.
     */
    public void showContacts(View view)
    {
        boolean perGranted = pubMethod.checkPermission(this,context,Manifest.permission.READ_CONTACTS,0,"قراءة قائمة الهاتف");
        if(perGranted)
        {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
        }
    }

    /**
     * Handles request code 0, the value showContacts passes to checkPermission; the picker opens
     * only when the first result is PERMISSION_GRANTED, and a denial does nothing.
     */
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, PICK_CONTACT);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode)
        {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri contactData = data.getData();
                    Cursor c =  managedQuery(contactData, null, null, null, null);
                    // Reads the picked contact's id and HAS_PHONE_NUMBER flag; a contact whose
                    // flag is not "1" leaves the phone field unchanged.
                    if (c.moveToFirst())
                    {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (hasPhone.equalsIgnoreCase("1"))
                        {
                            // Queries phone rows for that contact id and takes the first one only.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            phones.moveToFirst();
                            cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();
                            // Hyphens are removed before the number is shown; it is not checked
                            // here and is validated only when Continue is pressed.
                            cNumber = cNumber.replace("-","");
                            PhoneNoValue.setText(cNumber);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Forwards the clicked view to the MainCmd fragment's getAction.
     */
    public void handleResponse(View v)
    {
        MainCmd mc=(MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
        mc.getAction(v);
    }

    @Override
    public void onBackPressed()
    {
        // If this activity is the only one in the top task and is on top, Back starts MainActivity
        // and finishes, so the app does not exit from here; otherwise normal Back handling runs.
        List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);
        if (taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(this.getClass().getName()))
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart()
    {
        // AllowedDifference is checked on each restart; when it is false the task is cleared and
        // SplashScreen starts, and this activity finishes.
        boolean allowTime = pubMethod.AllowedDifference(context);
        if(!allowTime)
        {
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        super.onRestart();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * An empty result is ignored. Otherwise the outer JSON's isError decides the path: when it is
     * true, ErrorMsg is shown in a message box.
     */
    public void processFinish(String result, Class<?> cls)
    {
        try
        {
            if (!result.equals(""))
            {
                JSONObject jsonObject = new JSONObject(result);
                if(!jsonObject.getBoolean("isError"))
                {
                    // Result holds JSON in string form, so it is parsed a second time to read
                    // ErrorCode, ResponseCode and ResponseStatusAndroid.
                    JSONObject ResultJsonObject = new JSONObject(jsonObject.getString("Result"));
                    jsonErrorCode = ResultJsonObject.getString("ErrorCode");
                    jsonResponse = ResultJsonObject.getString("ResponseCode");
                    jsonResponseStatus = ResultJsonObject.getString("ResponseStatusAndroid");
                    // Only ErrorCode "0000" moves on; any other code stores the parsed values but
                    // shows nothing.
                    if(jsonErrorCode.equals("0000")) //Done
                    {
                        Intent intent = new Intent(this, GenerateIPinCompletion.class);
                        OutGoingBundle = new Bundle();
                        // The completion screen receives the PAN, expiry date and the phone as
                        // typed, without the 249 prefix used in the request.
                        OutGoingBundle.putString("PAN",CardNoValue.getText().toString());
                        OutGoingBundle.putString("ExpDate",ExpDateValue.getText().toString());
                        OutGoingBundle.putString("PhoneNo",PhoneNoValue.getText().toString());
                        intent.putExtras(OutGoingBundle);
                        startActivity(intent);
                        finish();
                    }
                }
                else
                {
                    pubMethod.showMessage(context,jsonObject.getString("ErrorMsg")).show();
                }
            }
        }
        catch (JSONException e) {
            // Malformed reply JSON is only printed, so the user stays on this screen without a
            // message.
            e.printStackTrace();
        }
    }
}
