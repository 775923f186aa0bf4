/*
 * Shows a full-screen password prompt for the locally stored account and opens MainActivity when
 * the MD5 hash of the typed password equals the stored hash. onCreate reads the first account row
 * into crAcc, puts its phone number and the device ID into the SingleAccount singleton, and reads
 * EBSPublicKey from the settings table. The login button and the Enter key run the same check. On
 * success they read AccountID, CustomerName and PhoneNumber from crAcc, so that cursor must stay
 * open and on its first row until login. onDestroy closes it.
 */
package mibeto.alena;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import classes.SingleAccount;

/**
 * Implements OnKeyListener so the activity itself can handle the Enter key in the password field
 * through onKey.
 */
public class UserLogin extends Activity implements View.OnKeyListener
{
    
    Context context = this;
	Intent intent;	
    Bundle OutGoingBundle;
  	PublicMethods pubMethod;
    Button cmdLogin;    
    TextView userPasswordError;
    TextView forgotPasswordLabel;    
    EditText userPasswordValue;
    Cursor crAcc,crPK;
    SingleAccount singleAccount;

    DataBaseOperations dop = null;

    String DeviceID = "";
    String msg = "";	
    String jsonResponse = "099";
    String jsonResponseStatus = "";
    String jsonEBSResponseCode = "";
    String newPassword = "";
    String AccountPassword = "";
    String uuid = "";
    String EncryptedPass = "";
    String PublicPhoneNumber = "";
    String EBSPublicKey = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Window features must be requested before setContentView adds content, or Android throws
    	// an AndroidRuntimeException, so this comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        // Permits every operation on this thread, so disk or network work done on the UI thread is
        // not flagged by StrictMode.
        if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        
        userPasswordValue = (EditText) findViewById(R.id.userPasswordValue);
        userPasswordError = (TextView) findViewById(R.id.userPasswordError);
        forgotPasswordLabel = (TextView) findViewById(R.id.forgotPasswordLabel);        
        cmdLogin = (Button) findViewById(R.id.cmdLogin);

        pubMethod = new PublicMethods();
        OutGoingBundle = new Bundle();
        
        // ANDROID_ID is a per-device hex string that is stored with the account details below.
        DeviceID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);        	
        
        // Load the stored account and its password hash
        dop = new DataBaseOperations(context);        
        crAcc = dop.getAccounts(dop);
		if(crAcc != null && crAcc.getCount()>0)
		{
			// A cursor starts before its first row. This move also leaves crAcc on the row that
			// the login handlers read later.
			crAcc.moveToFirst();
			PublicPhoneNumber = crAcc.getString(crAcc.getColumnIndex("PhoneNumber"));
			AccountPassword = crAcc.getString(crAcc.getColumnIndex("Password"));	
			singleAccount = SingleAccount.getSingleAccount();
			singleAccount.setPublicPhoneNumber(PublicPhoneNumber);
			singleAccount.setDeviceID(DeviceID);    	
		}		
	
        // get EBS Pub Key 
		dop = new DataBaseOperations(getApplicationContext()); 
		crPK = dop.getAlenaSettings(dop);
		if (crPK != null && crPK.getCount() > 0 )
		{
			crPK.moveToFirst();
			EBSPublicKey = crPK.getString(crPK.getColumnIndex("EBSPublicKey"));
		}

		cmdLogin.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
				// An empty field shows a toast and never reaches the hash comparison.
				if(userPasswordValue.getText().toString().equals(""))
				{
					pubMethod.showCustomToast(context, "الرجاء إدخال كلمة مرور علينا", 2).show();
				}
				else
				{
					userPasswordError.setVisibility(View.INVISIBLE);					
					// The input is hashed before comparing because the Password column holds the
					// MD5 value, not the plain text.
					if (pubMethod.encryptMd5(userPasswordValue.getText().toString()).equals(AccountPassword))
					{
						OutGoingBundle.putString("AccountID", crAcc.getString(crAcc.getColumnIndex("AccountID")));
                		OutGoingBundle.putString("CustomerName", crAcc.getString(crAcc.getColumnIndex("CustomerName")));
						OutGoingBundle.putString("PhoneNumber", crAcc.getString(crAcc.getColumnIndex("PhoneNumber")));
						// UserLogin.this is needed because a bare this inside the anonymous
						// listener would be the listener, not a Context.
						intent = new Intent(UserLogin.this, MainActivity.class);						
						intent.putExtras(OutGoingBundle);
						startActivity(intent);
						// Finishing removes the login screen from the back stack, so Back from
						// MainActivity does not return here.
						finish();															
					}
					else if (!userPasswordValue.getText().toString().equals(AccountPassword))
					{
						userPasswordError.setVisibility(View.VISIBLE);
						userPasswordValue.setText("");
					}
				}
			}
		});
        		
		userPasswordValue.setOnKeyListener(this);
		
		forgotPasswordLabel.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
				Intent i = new Intent(context, ForgetPassword.class);
				startActivity(i);
			}
		});
	}
	
    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
    {	    
		// Every Enter without Shift is consumed by returning true, on both the down and the up
		// event. This keeps the EditText from acting on it, while other keys return false and keep
		// their normal handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed()) 
		{
	    	// The key sends a down and an up event; the password is checked once, on the down.
	    	if (v.getId() == R.id.userPasswordValue && event.getAction() == KeyEvent.ACTION_DOWN) 
	    	{	    		
	    		if(userPasswordValue.getText().toString().equals(""))
				{
					pubMethod.showCustomToast(context, "الرجاء إدخال كلمة مرور علينا", 2).show();
				}
				else
				{
					userPasswordError.setVisibility(View.INVISIBLE);
					
					if (pubMethod.encryptMd5(userPasswordValue.getText().toString()).equals(AccountPassword))
					{
						OutGoingBundle.putString("AccountID", crAcc.getString(crAcc.getColumnIndex("AccountID")));
                		OutGoingBundle.putString("CustomerName", crAcc.getString(crAcc.getColumnIndex("CustomerName")));
						OutGoingBundle.putString("PhoneNumber", crAcc.getString(crAcc.getColumnIndex("PhoneNumber")));
						
						// Here this is the activity, since onKey is a method of UserLogin, unlike
						// the button's anonymous listener.
						intent = new Intent(this, MainActivity.class);
						intent.putExtras(OutGoingBundle);							
						startActivity(intent);
						finish();
					}
					else if (!userPasswordValue.getText().toString().equals(AccountPassword))
					{
						userPasswordError.setVisibility(View.VISIBLE);
						userPasswordValue.setText("");
					}
				}	    		
	    	}	    	
	    	return true;
		}
	    return false;
	}
    
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so both the null
        // check and isConnected are needed before reporting online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    
    @Override
   	protected void onDestroy()
    { 
       	super.onDestroy();        
        // Closes the account cursor only after the activity is torn down, because the login
        // handlers read from it until then.
        crAcc.close();
        dop.close();
   	}	
}
