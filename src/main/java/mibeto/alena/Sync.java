package mibeto.alena;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync extends Activity{
	
	Dialog dialog;
	
	Context SyncContext = this;
	DataBaseOperations dop;
	Cursor cr;
	PublicMethods pubMethod;
	int cYear, cMonth, cDay;	
	String msg = "";
	// Json //
	String AccountID = "";
	String PhoneNumber = "";
	String StrDeviceID = "";
	String StrAccountPassword = "";
	String StrPublicKey = "";
	String StrPublicKeyDate = "";
	String StrAdminSuspended = "";
	String StrMerchantID = "";
	String StrTerminalID, StrTerminalNo, StrTerminalType,
	StrTerminalAppType, StrTerminalCanceled, StrEBSTerminalTMK;
	String StrMerchantName = "";
	String StrServiceProviderID = "";
	String StrLastLogin = "";
	String jsonResponse = "099";
	String jsonResponseStatus = "";
	String CurrentDevice;
	JSONParser jsonParser = new JSONParser();
	JSONObject OutGoingJson = new JSONObject();
	String VersionName = "";
	String StrPrivateCommission = "0";
	String StrCommissionType = "0";
	int VersionCode = 0;
	int RemoveVersionCode = 0;
	int NecCommission = 0;
	String TryCatchErrorMsg="";
	String BackErrorMsg="";
	boolean BackErrorFlag=true;
	///////////////

	public void MainSync(Context SyncContext)
	{
		this.SyncContext = SyncContext;
		// Get Current Device ID
		CurrentDevice = Settings.Secure.getString(SyncContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		dop = new DataBaseOperations(SyncContext);
		cr = dop.getAccounts(dop);
		cr.moveToFirst();
		
		if(cr != null && cr.getCount() > 0)
		{
			AccountID = cr.getString(cr.getColumnIndex("AccountID"));
			PhoneNumber = cr.getString(cr.getColumnIndex("PhoneNumber"));
			new SyncAccountProcess().execute();
		}
	}// end MainSync()
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	/* SyncAccountProcess */
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	class SyncAccountProcess extends AsyncTask<String, String, String> 
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}// end onPreExecute()

		// Fetch the account info from the server and refresh the local tables
		protected String doInBackground(String... param)
		{
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	// Put the Json data inside, "OutGoingJson"
	    	try 
   			{
	    		OutGoingJson.put("CustomerPhone", PhoneNumber);
   			} 
	    	catch (JSONException e) 
	    	{
				e.printStackTrace();
			}
	    	msg = OutGoingJson.toString();
	    	params.add(new BasicNameValuePair("msg", msg));

			try 
			{
				JSONObject json = jsonParser.makeHttpRequest(
					"https://www.payments.example/api/13SyncAccount.php", "GET", params);
				if(json!=null)
				{
                	// Catch the error code to handle the server-side errors
                	jsonResponse = json.getString("ErrorCode");
					jsonResponseStatus = json.getString("ResponseStatusAndroid");
					
					if(!jsonResponse.equals("0000") && !jsonResponse.equals("9999") && !jsonResponse.equals("8888"))
					{
						 TryCatchErrorMsg = jsonResponse;
					}
					else
					{	
						if (jsonResponseStatus.equals("GET_ACCOUNT_INFO_SUCCESSFULLY"))
						{
							StrAccountPassword = json.getString("CustomerPassword");							
							StrAdminSuspended = json.getString("AdminSuspended");
							
							StrMerchantID = json.getString("MerchantID");
							if (!StrMerchantID.equals("0"))
							{
								StrTerminalID = json.getString("TerminalID");
								StrTerminalNo = json.getString("TerminalNo");
								StrTerminalType = json.getString("TerminalType");
								StrTerminalAppType = json.getString("TerminalAppType");
								StrTerminalCanceled = json.getString("TerminalCanceled");
								StrEBSTerminalTMK = json.getString("EBSTerminalTMK");
								StrMerchantName = json.getString("MerchantName");
								StrServiceProviderID = json.getString("ServiceProviderID");
								//Private Commission
								StrPrivateCommission = json.getString("PrivateCommission");
								StrCommissionType = json.getString("CommissionType");
							}
							
							StrDeviceID = json.getString("DeviceID");
							StrPublicKey = json.getString("EBSPublicKey");
							StrPublicKeyDate = json.getString("EBSPublicKeyDate");
							VersionCode = Integer.parseInt(json.getString("VersionCode"));
							VersionName = json.getString("VersionName");
							RemoveVersionCode = Integer.parseInt(json.getString("RemoveVersionCode"));
							// Need Commission Flag
							NecCommission = Integer.parseInt(json.getString("NecCommission"));
							// LastLogin
							StrLastLogin = json.getString("LastLogin");
							//////////////////////////
							
							// Get the user transaction log from db //
							dop = new DataBaseOperations(SyncContext);
							// Make sure that there is at least one record was returned from server
							if (!json.getString("TransLogCount").equals("0"))
							{
								JSONArray translogs = json.getJSONArray("translog");
								// looping through All transaction log records
								for (int i = 0; i < translogs.length(); i++) 
								{
									JSONObject translog = translogs.getJSONObject(i);
									String StrTransID = translog.getString("TransID");
									String StrTransDate = translog.getString("TransDate");
									String StrAccountID = translog.getString("AccountID");
									String StrTransCat = translog.getString("TransCat");
									String StrTransAmount = translog.getString("TransAmount");
									String StrUUID = translog.getString("UUID");
									String StrTransDesc = translog.getString("TransDesc");
									String StrPayeeName = translog.getString("PayeeName");
									String StrVoucherNo = translog.getString("VoucherNo");
									// A row that is already stored is not added again
									if (dop.getOneTransLog(dop, StrTransID).getCount() == 0)
									dop.insertTransLog(dop, StrTransID, StrTransDate, StrAccountID, StrTransCat, StrTransAmount,
											StrUUID, StrTransDesc, StrPayeeName, StrVoucherNo);
								}// end {}	
							}
							
							// Get the Orgs table //
							dop = new DataBaseOperations(SyncContext);
							// Make sure that there is at least one record was returned from server
							if (!json.getString("OrgsCount").equals("0"))
							{
								// Delete the entire record from db before adding the new records received from server
								dop.DeleteOrgs(dop);
								
								JSONArray myorgs = json.getJSONArray("MyOrgs");
								// Initiate the local db
								dop = new DataBaseOperations(SyncContext);
								// looping through All myorgs records
								for (int i = 0; i < myorgs.length(); i++) 
								{
									JSONObject org = myorgs.getJSONObject(i);
									int OrgID = Integer.parseInt(org.getString("OrgID"));
									String OrgName = org.getString("OrgNameAndroid");
									int OrgTypeID = Integer.parseInt(org.getString("OrgTypeID"));
									String OrgDesc = org.getString("OrgDesc");
									String OrgStartDate = org.getString("OrgStartDate");
									String OrgStopDate = org.getString("OrgStopDate");
									int Status = Integer.parseInt(org.getString("Status"));
									String StatusDesc = org.getString("StatusDesc");
									int Suspended = Integer.parseInt(org.getString("Suspended"));
									String dbName = org.getString("DbName");
									int AppID = Integer.parseInt(org.getString("ApplicationID"));
									int HaveSub = Integer.parseInt(org.getString("HaveSub"));
									String SubServiceLabel = org.getString("SubServiceLabel");
									int EBSID = Integer.parseInt(org.getString("EBSID"));
									int DateValid = Integer.parseInt(org.getString("DateValid"));
									
									dop.insertOrg(dop, OrgID, OrgName, OrgTypeID, OrgDesc, 
											OrgStartDate, OrgStopDate, Status, StatusDesc, Suspended, dbName, AppID,
											HaveSub, SubServiceLabel, EBSID, DateValid);
								}// end {}	
							}
							
							// Get the Services table //
							dop = new DataBaseOperations(SyncContext);
							// Make sure that there is at least one record was returned from server
							if (!json.getString("ServicesCount").equals("0"))
							{
								// Delete the entire record from db before adding the new records received from server
								dop.DeleteServices(dop);

								JSONArray myservices = json.getJSONArray("MyServices");
								// intiate the local db
								dop = new DataBaseOperations(SyncContext);
								// looping through All myservices records
								for (int i = 0; i < myservices.length(); i++) 
								{
									JSONObject service = myservices.getJSONObject(i);
									int ServiceID = Integer.parseInt(service.getString("ServiceID"));
									int OrgID = Integer.parseInt(service.getString("OrgID"));
									String ServiceName = service.getString("ServiceNameAndroid");
									int ServicePayRule = Integer.parseInt(service.getString("ServicePayRule"));
									String ServiceDesc = service.getString("ServiceDesc");
									float PrivateCommission = Float.parseFloat(service.getString("PrivateCommission"));
									int CommissionType = Integer.parseInt(service.getString("CommissionType"));
									String ServiceStartDate = service.getString("ServiceStartDate");
									String ServiceStopDate = service.getString("ServiceStopDate");
									int Status = Integer.parseInt(service.getString("Status"));
									String StatusDesc = service.getString("StatusDesc");
									float ServiceValue = Float.parseFloat(service.getString("ServiceValue"));
									String CustCodeDesc = service.getString("CustCodeDescAndroid");
									int Suspended = Integer.parseInt(service.getString("Suspended"));
									String ServiceProviderID = service.getString("ServiceProviderID");
									int HaveCustomer = Integer.parseInt(service.getString("HaveCustomer"));
									String SpecialServiceID = service.getString("SpecialServiceID");
									int IsSub = Integer.parseInt(service.getString("IsSub"));

									dop.insertService(dop, ServiceID, OrgID, ServiceName, ServicePayRule, ServiceDesc,
											PrivateCommission, CommissionType, ServiceStartDate, ServiceStopDate,
											Status, StatusDesc, ServiceValue, CustCodeDesc, Suspended, ServiceProviderID,
											HaveCustomer, SpecialServiceID, IsSub);
								}// end {}	
							}// end myservices if statement

							// Get the Cards table //
							dop = new DataBaseOperations(SyncContext);
							// Make sure that there is at least one record was returned from server
							if (!json.getString("CardsCount").equals("0"))
							{
								// Delete the entire record from db before adding the new records received from server
								dop.DeleteCards(dop);

								JSONArray mycards = json.getJSONArray("MyCards");
								// intiate the local db
								dop = new DataBaseOperations(SyncContext);
								// looping through All mycards records
								for (int i = 0; i < mycards.length(); i++) 
								{
									JSONObject card = mycards.getJSONObject(i);
									String CardID = card.getString("CardID");
									String CardPAN = card.getString("CardPAN");
									String CardName = card.getString("CardName");
									String CardExpDate = card.getString("CardExpDate");
									// The main card takes the account password (11), the others their IPIN (00)
									String AuthenticationType = card.getString("MainCard").equals("1") ? "11" : "00";
									int MainCard = Integer.parseInt(card.getString("MainCard"));
									int DefaultCard = Integer.parseInt(card.getString("DefaultCard"));
									// 2 keeps the server's CardID
									int Applied = 2;
									
									dop.insertCard(dop, CardID, CardPAN, CardName, CardExpDate, 
											AuthenticationType, MainCard, DefaultCard, Applied);
								}
							}// end mycards if statement
						}// end if
					}
				}// end if
				else
				{
						TryCatchErrorMsg = "JSON is NULL";
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				TryCatchErrorMsg = ex.toString();
			}// end catch
			return null;
		} // end doInBackground()

		protected void onPostExecute(String file_url) 
		{
			if (!TryCatchErrorMsg.equals(""))
			{
				dop = new DataBaseOperations(SyncContext);
				pubMethod = new PublicMethods();
				
				if (PhoneNumber.equals(""))
				{
					PhoneNumber = "-";
				}
				// Log the error into the error log table
				dop.insertErrorLog(dop, "SY01", pubMethod.getCurrentDateTime(),
				getClass().getName(), PhoneNumber, CurrentDevice, TryCatchErrorMsg);
			}
			
			// A reply that failed part-way through its fields counts as a failed sync
			if (TryCatchErrorMsg.equals("") && jsonResponseStatus.equals("GET_ACCOUNT_INFO_SUCCESSFULLY"))
			{
				if (StrDeviceID.equals(CurrentDevice))
				{
					// Set account synchronized and Suspended
					dop = new DataBaseOperations(SyncContext);
					dop.SetAccountSynchronized(dop, StrAccountPassword, StrMerchantID, StrMerchantName, StrTerminalID, StrTerminalNo,
							StrTerminalType, StrTerminalAppType, StrTerminalCanceled, StrEBSTerminalTMK, StrServiceProviderID,
							StrAdminSuspended, Integer.parseInt(StrPrivateCommission), Integer.parseInt(StrCommissionType),
							StrLastLogin);
					// Update Public Key , Public Key Date, and VersionCode
					dop = new DataBaseOperations(SyncContext);
					dop.updateEBSPublicKey(dop, StrPublicKey, StrPublicKeyDate, VersionCode, VersionName, RemoveVersionCode,
							NecCommission);
				}
				else
				{
					// Set it that the account is not synchronized and need to be verified
					dop = new DataBaseOperations(SyncContext);
					dop.SetAccountNeedToBeVerified(dop, 1);
				}
			}
			else
			{
				// Mark the account sync as failed
				dop = new DataBaseOperations(SyncContext);
				dop.updateAccountFailed(dop);
			}
		}// end onPostExecute()
	}// end SyncAccountProcess{}
	
	
	
}// end class
