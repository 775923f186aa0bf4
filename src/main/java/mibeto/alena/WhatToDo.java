/*
 * Shows the phone number handed in by the previous screen and offers three ways on from it. One
 * way goes back to Registration with the stored customer name. The other two go to RestoreAccount
 * for verification by password or by security question. Both verification paths first check
 * connectivity through isOnline and set the local account's need-to-be-verified flag in the
 * database. The incoming extras are read once in onCreate and reused by every click listener.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WhatToDo extends Activity {
	//Phone found section
	TextView phone_found;
	
	Button cmdBackToEdit,cmdVerifyByPassword,cmdVerifyBySecQues;
	
	Intent intent;
	/**
	 * IncomingBundle is filled in onCreate and read again later by all three button listeners, so
	 * it has to stay set for the activity's lifetime.
	 */
	Bundle OutGoingBundle,IncomingBundle;
	Context context = this;
	PublicMethods pubMethod;
    RelativeLayout reSendLayout;
    //loading data from sqlite
    Cursor cr;
    DataBaseOperations dop;
    /**
     * Starts empty and is overwritten only when the accounts cursor has a row, so Registration
     * receives an empty name when no account is stored.
     */
    String CustomerName = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// remove title
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	// Remove notification bar
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, so the window flags are set ahead
		// of inflating the layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_what_to_do);
		
	       // for strict mode
	       if (Build.VERSION.SDK_INT > 9) 
	       {
	           // permitAll lifts every StrictMode thread check, so disk or network work done on
	           // the main thread is not reported.
	           StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	           StrictMode.setThreadPolicy(policy);
	       }
	       
	       
	       
	     //init public methods object
		 pubMethod = new PublicMethods();
		 /**************************************************************
	     									PHONE FOUND
	     **************************************************************/
	       phone_found = (TextView)findViewById(R.id.phone_found);
	       // Get data to store it 
	       IncomingBundle = this.getIntent().getExtras();
	       // The launching intent is expected to carry a CustomerPhone extra, which is shown here
	       // and forwarded by all three buttons.
	       phone_found.setText(IncomingBundle.getString("CustomerPhone"));
	     /**************************************************************
	 									  BTN BACK TO EDIT
	 	 **************************************************************/
	       cmdBackToEdit = (Button)findViewById(R.id.cmdBackToEdit);
	       cmdVerifyByPassword = (Button)findViewById(R.id.cmdVerifyByPassword);
	       cmdVerifyBySecQues = (Button)findViewById(R.id.cmdVerifyBySecQues);
	      	
	       cmdBackToEdit.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			dop = new DataBaseOperations(context);
			    		OutGoingBundle = new Bundle();
						
			    		dop = new DataBaseOperations(context);
						cr = dop.getAccounts(dop);
						cr.moveToFirst();
					    // Only the first account row is read; with zero rows CustomerName keeps
					    // whatever value it already had.
					    if (cr != null && cr.getCount()>0) {  
					    	CustomerName = cr.getString(cr.getColumnIndex("CustomerName"));   	
					    }
					    cr.close();
					    
					    OutGoingBundle.putString("CustomerNameValue", CustomerName);
					    OutGoingBundle.putString("CustomerPhoneValue",IncomingBundle.getString("CustomerPhone"));
					    // DataFound is passed as "1" together with the name and phone, for
					    // Registration to read.
					    OutGoingBundle.putString("DataFound","1");

						// passing the value to the new activity
						intent = new Intent(context, Registration.class);
						intent.putExtras(OutGoingBundle);
						startActivity(intent);	
						// Finishing removes this screen, so pressing back in Registration does not
						// return here.
						finish();
		    		}
	       		});
	     /**************************************************************
											BTN VERIFY BY PASSWORD
     	**************************************************************/
	       cmdVerifyByPassword.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			// Verification needs a network connection, so the database flag and the
		    			// navigation happen only when isOnline reports one.
		    			if (isOnline()) {
		    				//1: User need to be verified.
		    				dop = new DataBaseOperations(context);
		    				// Flag value 1 marks the stored account as needing verification before
		    				// RestoreAccount is opened.
		    				dop.SetAccountNeedToBeVerified(dop, 1);

				    		
				    		intent = new Intent(context, RestoreAccount.class);
				    		OutGoingBundle = new Bundle();
				    		OutGoingBundle.putString("CustomerPhone",IncomingBundle.getString("CustomerPhone"));
				    		OutGoingBundle.putString("FromNeedVerify", "y");
				    		// VerifyBy selects the verification method in RestoreAccount; the
				    		// other button sends "secques" instead.
				    		OutGoingBundle.putString("VerifyBy","password");
				    		
				    		// Unlike the back-to-edit path, this activity is not finished, so back
				    		// from RestoreAccount returns here.
				    		intent.putExtras(OutGoingBundle);
				    		//jump to next page
							startActivity(intent);

		    			}else{
		    				// When offline, nothing is written to the database and only a
		    				// connection error message is shown.
		    				pubMethod.showMessage(context, "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.").show();
		    			}
		    		}
	       		});
	     /**************************************************************
										BTN VERIFY BY SEC QUES
 		**************************************************************/
           cmdVerifyBySecQues.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			if (isOnline()) {
	    				//1: User need to be verified.
	    				dop = new DataBaseOperations(context);
	    				dop.SetAccountNeedToBeVerified(dop, 1);

			    		
			    		intent = new Intent(context, RestoreAccount.class);
			    		OutGoingBundle = new Bundle();
			    		OutGoingBundle.putString("CustomerPhone",IncomingBundle.getString("CustomerPhone"));
			    		OutGoingBundle.putString("FromNeedVerify", "y");
			    		OutGoingBundle.putString("VerifyBy","secques");
			    		
			    		intent.putExtras(OutGoingBundle);
			    		//jump to next page
						startActivity(intent);

	    			}else{
	    				pubMethod.showMessage(context, "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.").show();
	    			}
	    		}
    		});
	}
	
	  
	/**
	 * Back does not close the screen at once; it opens a confirm dialog, and only the positive
	 * button calls finish.
	 */
	@Override
	   	// عند الضغط على زر الرجوع
	    public void onBackPressed() {
	    	// Ask the user if they want to quit
	    	new AlertDialog.Builder(this)
	        .setTitle("تنبيه")
	        .setMessage("هل تريد الخروج من النظام ؟")
	        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {	            	
	                // لغلق النظام
	            	finish();
	            }
	        })
	        .setNegativeButton("لا", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // إلغاء البوب أب
	                // to cancel the pop up message
	            	dialog.dismiss();
	            }
	        })
	        .setIcon(R.drawable.ic_launcher)
	        .show();
	       }
	
	 /**
	  * Returns true only when there is an active network and it reports connected; no active
	  * network gives null, which counts as offline.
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
	
	@Override
	protected void onRestart() {
		// Only delegates to the superclass; nothing is reloaded when the activity restarts.
		super.onRestart();
	}
}
