/*
 * Full-screen menu of seven organization categories; tapping a row opens Orgs with that category's
 * numeric type ID and Arabic display name as extras. All seven click handlers share one Intent,
 * ToOrgs, built in onCreate, and refill it before each launch. Back press checks whether this is
 * the only activity in its task and, if so, opens MainActivity instead of leaving the app. On
 * restart, PublicMethods.AllowedDifference decides whether the user may continue or must go back
 * through SplashScreen, so onCreate has to have set pubMethod first.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class StaticOrgTypes extends Activity {

	/**
	 * Aliases the activity itself; used as the Context for the Orgs intent and the restart check.
	 */
	Context context = this;
	// PublicMethods
	PublicMethods pubMethod;
	///////////////////Page Layout///////////////////
		TextView				PageTitle;
	    /**
	     * Each layout is one tappable category row; its ID must exist in
	     * activity_static_org_types, or findViewById returns null and setting its listener throws.
	     */
	    RelativeLayout          Unis, Schools, States, Charity, Govs, Privates, Feds;           
	////////////////////////////////////////////////////

	Intent					ToOrgs;
	/**
	 * Rebuilt on every click, then copied into ToOrgs by putExtras, so the same two keys are
	 * overwritten and the latest tap's values are the ones sent.
	 */
	Bundle 					OutGoingBundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hide the title bar and run in full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView below, or Android throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_org_types);
		// Define the fragment for MainCmd
		MainCmd mc=(MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		// Update the home image
	    mc.home.setImageResource(R.drawable.home_r);
	    // Allow the App to access and use the Internet without AsyncTask
		if (Build.VERSION.SDK_INT > 9) 
		{
			// permitAll lifts StrictMode checks for this thread, so network calls made on the UI
			// thread are not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}	
		// Instantiate the PublicMethods
		pubMethod = new PublicMethods();
		// Instantiate the intent
		ToOrgs = new Intent(context, Orgs.class);
		
		// Initiate UI element
	    PageTitle 		= (TextView)findViewById(R.id.PageTitle);
	    Unis            = (RelativeLayout)findViewById(R.id.Unis);
	    Schools         = (RelativeLayout)findViewById(R.id.Schools);
	    States          = (RelativeLayout)findViewById(R.id.States);
	    Charity         = (RelativeLayout)findViewById(R.id.Charity);
	    Govs            = (RelativeLayout)findViewById(R.id.Govs);
	    Privates        = (RelativeLayout)findViewById(R.id.Privates);
	    Feds            = (RelativeLayout)findViewById(R.id.Feds);
	    
	    // Set the title text
	    PageTitle.setText("سداد رسوم المؤسسات");
	    
	    // Each org type opens the Orgs page with its type ID and name
	    Unis.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				OutGoingBundle = new Bundle();
				// IDs do not follow row order: Unis 2, Schools 3, States 4, Govs 5, Privates 6,
				// Feds 7, Charity 8; Orgs reads them under the key OrgTypeID.
				OutGoingBundle.putInt("OrgTypeID", 2);
				OutGoingBundle.putString("OrgTypeName", "الجامعات والكليات");
				ToOrgs.putExtras(OutGoingBundle);
				startActivity(ToOrgs);
			}
		});
	    Schools.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				OutGoingBundle = new Bundle();
				OutGoingBundle.putInt("OrgTypeID", 3);
				OutGoingBundle.putString("OrgTypeName", "المدارس والرياض");
				ToOrgs.putExtras(OutGoingBundle);
				startActivity(ToOrgs);
			}
		});
	    States.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				OutGoingBundle = new Bundle();
				OutGoingBundle.putInt("OrgTypeID", 4);
				OutGoingBundle.putString("OrgTypeName", "المعاهد والمراكز");
				ToOrgs.putExtras(OutGoingBundle);
				startActivity(ToOrgs);
			}
		});
	    Charity.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				OutGoingBundle = new Bundle();
				OutGoingBundle.putInt("OrgTypeID", 8);
				OutGoingBundle.putString("OrgTypeName", "الصدقات وأعمال الخير");
				ToOrgs.putExtras(OutGoingBundle);
				startActivity(ToOrgs);
			}
		});
	    Govs.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				OutGoingBundle = new Bundle();
				OutGoingBundle.putInt("OrgTypeID", 5);
				OutGoingBundle.putString("OrgTypeName", "مؤسسات حكومية");
				ToOrgs.putExtras(OutGoingBundle);
				startActivity(ToOrgs);
			}
		});
	    Privates.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				OutGoingBundle = new Bundle();
				OutGoingBundle.putInt("OrgTypeID", 6);
				OutGoingBundle.putString("OrgTypeName", "مؤسسات خاصة");
				ToOrgs.putExtras(OutGoingBundle);
				startActivity(ToOrgs);
			}
		});
	    Feds.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				OutGoingBundle = new Bundle();
				OutGoingBundle.putInt("OrgTypeID", 7);
				OutGoingBundle.putString("OrgTypeName", "اتحادات وجمعيات وأندية");
				ToOrgs.putExtras(OutGoingBundle);
				startActivity(ToOrgs);
			}
		});
	}
	
	public void handleResponse(View v)
	{
		// Pass the clicked view to the MainCmd fragment
		MainCmd mc=(MainCmd)getFragmentManager().findFragmentById(R.id.MainCmdFragment);
		// Forwards the clicked view to the MainCmd fragment, looked up again here rather than kept
		// in a field.
		mc.getAction(v);
	}// end handleResponse()
	
	 // This function used to check the Internet connection
    public boolean isOnline() 
    {
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, hence the null check before isConnected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) 
        {
            return true;
        }
        return false;
    }// end isOnline()
	
    @Override
    public void onBackPressed() 
    {
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Task 0 is the most recent one, this app's own. Example: numActivities 1 with
		// StaticOrgTypes on top means back starts MainActivity and finishes this screen; with two
		// or more activities the normal back applies.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		Boolean LastActivity;
		if (taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName()))
		{
			LastActivity = true;
		}
		else
		{
			LastActivity = false;
		}
		
		if (LastActivity)
		{
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
		}
		else
		{
			super.onBackPressed();
		}
    }// end onBackPressed()
    
////////////////////////////////////////////////////////
    @Override
    protected void onRestart() 
	{
		// Runs on each return from the stopped state, such as coming back from Orgs; a false
		// result sends the user to SplashScreen.
		if(!pubMethod.AllowedDifference(context))
		{
			Intent i = new Intent(context, SplashScreen.class);
	    	// Clearing the task keeps back presses on the splash screen from returning to the old
	    	// screens.
	    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
		// The superclass call is still made after finish, since Android requires it in onRestart.
		super.onRestart();
	}
	
}// end class
