/*
 * Stores an Android app's local data in one SQLite database: a single account row, settings, saved
 * cards, invoices, a transaction log, organisations with their services, security questions and an
 * error log. SQLiteOpenHelper calls onCreate on a fresh database and onUpgrade when the stored
 * version is below DATABASE_VERSION, so both paths must end with the same tables and columns. Each
 * data method takes a DataBaseOperations, opens its database, and either writes through a
 * ContentValues or returns a Cursor from a query, and the caller owns and must close that Cursor.
 * The fields sqdb, cr and content are overwritten by each call, so they carry only what the latest
 * call left there.
 */
package mibeto.alena;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseOperations extends SQLiteOpenHelper{

	/**
	 * SQLiteOpenHelper stores this number in the database file. Raising it makes the next open
	 * call onUpgrade with the old value, so each raise needs a matching oldVersion block there and
	 * the same change in onCreate.
	 */
	public static final int DATABASE_VERSION = 12;
	
	/**
	 * Self reference used by UpdateVersions, which takes no DataBaseOperations argument. The other
	 * methods use the dop they are given, which shadows this field.
	 */
	DataBaseOperations dop = this;
	/**
	 * Last database handle opened by any method. Every call reassigns it, so it serves only as a
	 * scratch variable.
	 */
	SQLiteDatabase sqdb;
	/**
	 * Last cursor returned by a query method. Each query replaces it, and getErrorLogs returns it
	 * as it stands when its own query throws.
	 */
	Cursor cr;
	/**
	 * Scratch row values, rebuilt with a new ContentValues at the start of every write so that no
	 * column carries over from one write into the next.
	 */
	ContentValues content;
	PublicMethods pubMethod;
	
	/**
	 * Opens nothing yet. The database named "Alena" is created or upgraded only on the first
	 * getWritableDatabase or getReadableDatabase call, using the default cursor factory (null).
	 */
	public DataBaseOperations(Context context) {
		super(context, "Alena", null, DATABASE_VERSION);
	}
	
	/**
	 * Runs only when no database file exists, and must build the full version 12 schema because
	 * onUpgrade does not run afterwards for that version. Several INTEGER and FLOAT columns
	 * receive strings from the methods below, and SQLite type affinity stores numeric text in them
	 * as numbers.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqdb) {
		Log.i("DBOperation", "Inside OnCreate");
		// Accounts has no key. Within this class it holds at most one row, because insertAccount
		// clears the table before each insert and every account update uses no where clause.
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS Accounts (AccountID TEXT NULL, PhoneNumber TEXT NOT NULL, DeviceID TEXT NOT NULL, "+
				"CustomerName TEXT NOT NULL, Password TEXT NOT NULL, MerchantID INTEGER DEFAULT 0, MerchantName TEXT NULL, "+
					"ServiceProviderID TEXT NULL, PrivateCommission INTEGER DEFAULT 0, CommissionType INTEGER DEFAULT 0, SecurityQuestionID INTEGER DEFAULT 0, "+
						"SecurityQuestionAnswer TEXT NULL, AdminSuspended INTEGER DEFAULT 0, NeedVerify INTEGER DEFAULT 0, Updated INTEGER DEFAULT 0, "+
							"LastLogin TEXT NULL, LastMerchantUpdate TEXT NULL, LastPayerUpdate TEXT NULL, "+
								"TerminalID  INTEGER DEFAULT 0, TerminalNo TEXT NULL, TerminalType INTEGER DEFAULT 0, "+
									"TerminalAppType INTEGER DEFAULT 0, TerminalCanceled INTEGER DEFAULT 0, EBSTerminalTMK TEXT NULL);");
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS SecurityQuestions (SecQuesID TEXT NULL, SecQuesText TEXT NULL);");
		// CardID is assigned by AUTOINCREMENT unless insertCard supplies one explicitly.
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS Cards (CardID INTEGER PRIMARY KEY AUTOINCREMENT, CardPAN TEXT NOT NULL, "+
				"CardName TEXT NOT NULL, CardExpDate TEXT NOT NULL, AuthenticationType TEXT NOT NULL DEFAULT 00, MainCard Integer NOT NULL, "+
				"DefaultCard INTEGER DEFAULT 0, Updated INTEGER NULL DEFAULT 0);");
		// TransLog has neither a key nor a UNIQUE constraint, so inserting the same TransID twice
		// stores two rows, and getOneTransLog then returns both.
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS TransLog (TransID INTEGER NOT NULL, TransDate TEXT NOT NULL, AccountID INTEGER NOT NULL, "+
					"TransCat INTEGER NOT NULL, TransAmount FLOAT NOT NULL, UUID INTEGER NOT NULL, TransDesc TEXT NOT NULL, PayeeName TEXT NOT NULL, VoucherNo TEXT NOT NULL);");
		// InvoiceNo is UNIQUE, so a second insert with an existing number fails and insert returns
		// -1. NULL InvoiceNo values do not clash with each other under SQLite's UNIQUE rules.
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS Invoices (InvoiceID INTEGER PRIMARY KEY AUTOINCREMENT, PublicInvoiceID  INTEGER DEFAULT 0, "+
				"MerchantID TEXT NOT NULL, MerchantName TEXT NOT NULL, "+
					"ServiceProviderID TEXT NOT NULL, TerminalID INTEGER DEFAULT 0, InvoiceType INTEGER DEFAULT 0, InvoiceNo TEXT NULL UNIQUE, "+
						"InvoiceAmount FLOAT NOT NULL, "+
							"InvoiceDesc TEXT NULL, InvoiceDate TEXT NOT NULL, PayerPhone TEXT NOT NULL, Status INTEGER NOT NULL, VoucherNo TEXT NULL, "+
								"Paid INTEGER DEFAULT 0, PayDate TEXT NULL, Sequence INTEGER NULL, "+ 
									"InvoiceRead INTEGER DEFAULT 0, PaymentRead INTEGER DEFAULT 0, MerchantRead INTEGER DEFAULT 1, "+
										"PrivateCommission INTEGER DEFAULT 0, CommissionType INTEGER DEFAULT 0);");
		// Settings keeps a single row because insertEBSPublicKey deletes all rows before it
		// inserts.
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS Settings (EBSPublicKey TEXT NULL, EBSPublicKeyDate TEXT NULL, LastVersionCode INTEGER NULL DEFAULT 0, LastVersionName TEXT NULL DEFAULT NULL, RemoveVersionCode INTEGER NULL DEFAULT NULL, NecCommission INTEGER NULL DEFAULT NULL);");
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS Orgs (OrgID INTEGER NULL, OrgName TEXT NULL, OrgTypeID INTEGER NULL, OrgDesc TEXT NULL, OrgStartDate TEXT NULL, OrgStopDate TEXT NULL, Status INTEGER DEFAULT 1, StatusDesc TEXT NULL, Suspended INTEGER DEFAULT 0, DbName TEXT NULL, ApplicationID INTEGER NULL, HaveSub INTEGER DEFAULT 0, SubServiceLabel TEXT NULL, EBSID INTEGER DEFAULT 0, DateValid INTEGER DEFAULT 1);");
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS Services (ServiceID INTEGER NULL, OrgID INTEGER NULL, ServiceName TEXT NULL, ServicePayRule INTEGER NULL, ServiceDesc TEXT NULL, PrivateCommission FLOAT NULL, CommissionType INTEGER DEFAULT 0, ServiceStartDate TEXT NULL, ServiceStopDate TEXT NULL, Status INTEGER DEFAULT 1, StatusDesc TEXT NULL, ServiceValue FLOAT NULL, CustCodeDesc TEXT NULL, Suspended INTEGER DEFAULT 0, ServiceProviderID TEXT NULL, HaveCustomer INTEGER DEFAULT 0, SpecialServiceID TEXT NULL, IsSub INTEGER DEFAULT 0);");
		// UploadedToServer starts at 0 for each new row. getErrorLogs reads the rows still at 0,
		// and updateErrorLog flips them to 1.
		sqdb.execSQL("CREATE TABLE IF NOT EXISTS error_logging (ErrorLogID INTEGER PRIMARY KEY AUTOINCREMENT, ErrorCode TEXT NOT NULL,ErrorLogDate TEXT NOT NULL, ErrorLogClass TEXT NOT NULL, PhoneNumber TEXT NOT NULL, DeviceID TEXT NOT NULL, ErrorLogDesc TEXT NOT NULL, UploadedToServer INTEGER DEFAULT 0);");
	}

	/**
	 * Each block is guarded only by oldVersion, so an old database passes every block whose bound
	 * lies above its version. For example, a database at version 8 runs the <11, <12, <10 and <9
	 * blocks and skips the <8 through <5 blocks. SQLiteOpenHelper runs this method inside a
	 * transaction and records newVersion only when it returns, so a throwing statement leaves the
	 * old version in place and the upgrade is retried on the next open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DBOperation", "Inside OnUpgrade");

		// This block must stay ahead of the <12 block, which adds ErrorCode to error_logging and
		// would fail on a database where this table does not yet exist. ErrorCode is left out here
		// because that later ALTER adds it.
		if (oldVersion < 11)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS error_logging (ErrorLogID INTEGER PRIMARY KEY AUTOINCREMENT, ErrorLogDate TEXT NOT NULL, ErrorLogClass TEXT NOT NULL, PhoneNumber TEXT NOT NULL, DeviceID TEXT NOT NULL, ErrorLogDesc TEXT NOT NULL, UploadedToServer INTEGER DEFAULT 0);");
		}
		if (oldVersion < 12){
			Log.i("DBOperation", "Inside OnUpgrade > 12");
			// ADD COLUMN appends each column at the end of Accounts and fills existing rows with
			// the stated default, or with NULL where no default is given.
			db.execSQL("ALTER TABLE Accounts ADD COLUMN TerminalID  INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Accounts ADD COLUMN TerminalNo TEXT NULL");
			db.execSQL("ALTER TABLE Accounts ADD COLUMN TerminalType INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Accounts ADD COLUMN TerminalAppType INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Accounts ADD COLUMN TerminalCanceled INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Accounts ADD COLUMN EBSTerminalTMK TEXT NULL");
			// SQLite adds no PRIMARY KEY column, so Invoices is built again with InvoiceID and its rows copied over.
			db.execSQL("ALTER TABLE Invoices RENAME TO InvoicesOld");
			// The rebuilt table omits PublicInvoiceID, TerminalID, InvoiceType and Paid, which the
			// ALTERs below append. On upgraded databases these four columns therefore come last,
			// while on fresh ones they sit among the others, so SELECT * cursors must be read by
			// column name, not by index.
			db.execSQL("CREATE TABLE Invoices (InvoiceID INTEGER PRIMARY KEY AUTOINCREMENT, MerchantID TEXT NOT NULL, MerchantName TEXT NOT NULL, ServiceProviderID TEXT NOT NULL, "+
					"InvoiceNo TEXT NULL UNIQUE, InvoiceAmount FLOAT NOT NULL, InvoiceDesc TEXT NULL, InvoiceDate TEXT NOT NULL, PayerPhone TEXT NOT NULL, Status INTEGER NOT NULL, VoucherNo TEXT NULL, "+
						"PayDate TEXT NULL, Sequence INTEGER NULL, InvoiceRead INTEGER DEFAULT 0, PaymentRead INTEGER DEFAULT 0, MerchantRead INTEGER DEFAULT 1, PrivateCommission INTEGER DEFAULT 0, CommissionType INTEGER DEFAULT 0);");
			// Copies every row by naming the same columns on both sides, so each listed column
			// must exist in InvoicesOld. InvoiceID is left out, and AUTOINCREMENT numbers the
			// copied rows afresh.
			db.execSQL("INSERT INTO Invoices (MerchantID, MerchantName, ServiceProviderID, InvoiceNo, InvoiceAmount, InvoiceDesc, InvoiceDate, PayerPhone, Status, VoucherNo, PayDate, Sequence, InvoiceRead, PaymentRead, MerchantRead, PrivateCommission, CommissionType) SELECT MerchantID, MerchantName, ServiceProviderID, InvoiceNo, InvoiceAmount, InvoiceDesc, InvoiceDate, PayerPhone, Status, VoucherNo, PayDate, Sequence, InvoiceRead, PaymentRead, MerchantRead, PrivateCommission, CommissionType FROM InvoicesOld");
			// If any earlier statement in this block threw, the transaction rolls back the rename,
			// so InvoicesOld is never left behind.
			db.execSQL("DROP TABLE InvoicesOld");
			db.execSQL("ALTER TABLE Invoices ADD COLUMN PublicInvoiceID  INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Invoices ADD COLUMN TerminalID INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Invoices ADD COLUMN InvoiceType INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Invoices ADD COLUMN Paid INTEGER DEFAULT 0");
			// SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, and
			// existing log rows receive that default.
			db.execSQL("ALTER TABLE error_logging ADD COLUMN ErrorCode TEXT NOT NULL DEFAULT ''");
		}
		if (oldVersion < 10)
		{
			// Creates the table only. The questions are filled later through
			// insertSecurityQuestions.
			db.execSQL("CREATE TABLE IF NOT EXISTS SecurityQuestions (SecQuesID TEXT NULL, SecQuesText TEXT NULL);");
		}
		// On very old databases this runs after the <12 block, so Accounts gains the terminal
		// columns before these two. The order of ADD COLUMN steps only changes where each column
		// sits.
		if (oldVersion < 9)
		{
			db.execSQL("ALTER TABLE Accounts ADD COLUMN LastMerchantUpdate TEXT NULL");
			db.execSQL("ALTER TABLE Accounts ADD COLUMN LastPayerUpdate TEXT NULL");
		}
		if (oldVersion < 8)
		{
			// These are the same statements as in onCreate, so upgraded and fresh databases match
			// for these two tables.
			db.execSQL("CREATE TABLE IF NOT EXISTS Orgs (OrgID INTEGER NULL, OrgName TEXT NULL, OrgTypeID INTEGER NULL, OrgDesc TEXT NULL, OrgStartDate TEXT NULL, OrgStopDate TEXT NULL, Status INTEGER DEFAULT 1, StatusDesc TEXT NULL, Suspended INTEGER DEFAULT 0, DbName TEXT NULL, ApplicationID INTEGER NULL, HaveSub INTEGER DEFAULT 0, SubServiceLabel TEXT NULL, EBSID INTEGER DEFAULT 0, DateValid INTEGER DEFAULT 1);");
			db.execSQL("CREATE TABLE IF NOT EXISTS Services (ServiceID INTEGER NULL, OrgID INTEGER NULL, ServiceName TEXT NULL, ServicePayRule INTEGER NULL, ServiceDesc TEXT NULL, PrivateCommission FLOAT NULL, CommissionType INTEGER DEFAULT 0, ServiceStartDate TEXT NULL, ServiceStopDate TEXT NULL, Status INTEGER DEFAULT 1, StatusDesc TEXT NULL, ServiceValue FLOAT NULL, CustCodeDesc TEXT NULL, Suspended INTEGER DEFAULT 0, ServiceProviderID TEXT NULL, HaveCustomer INTEGER DEFAULT 0, SpecialServiceID TEXT NULL, IsSub INTEGER DEFAULT 0);");
		}
		if (oldVersion < 7)
		{
			db.execSQL("ALTER TABLE Accounts ADD COLUMN LastLogin TEXT NULL");
		}
		if (oldVersion < 6)
		{
			db.execSQL("ALTER TABLE Accounts ADD COLUMN Updated INTEGER DEFAULT 0");
		}
		if (oldVersion < 5)
		{
			// This form has no DEFAULT NULL clause, unlike onCreate, but both leave existing rows
			// NULL.
			db.execSQL("ALTER TABLE Settings ADD COLUMN NecCommission INTEGER NULL");
		}
	} 
	
	/**
	 * Replaces whatever account is stored. It first deletes every Accounts row, then inserts one
	 * row with the given fields, leaving the merchant, terminal and flag columns at their defaults
	 * (0 or NULL). It returns the new rowid, or -1 if the insert fails, for example when
	 * PhoneNumber, DeviceID, CustomerName or Password is null. The delete has already run by then,
	 * so a failed insert leaves the table empty.
	 */
	public long insertAccount (DataBaseOperations dop, String AccountID, String PhoneNumber, String DeviceID, String CustomerName, String Password, int SecurityQuestionID, String SecurityQuestionAnswer) {
		sqdb = dop.getWritableDatabase();
		// A where clause of "1" matches every row, and delete then reports how many rows it
		// removed.
		sqdb.delete("Accounts", "1", null);
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("AccountID", AccountID);
		content.put("PhoneNumber", PhoneNumber);
		content.put("DeviceID", DeviceID);
		content.put("CustomerName", CustomerName);
		content.put("Password", Password);
		content.put("SecurityQuestionID", SecurityQuestionID);
		content.put("SecurityQuestionAnswer", SecurityQuestionAnswer);
		
		long result = sqdb.insert("Accounts", null, content);
		return result;
	}
	
	/**
	 * Returns a cursor over all Accounts rows, normally zero or one. An empty cursor means no
	 * account has been stored. The cursor is also kept in cr until the next query replaces it.
	 */
	public Cursor initCR(DataBaseOperations dop){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Accounts";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Runs the same query as initCR and returns the same kind of cursor.
	 */
	public Cursor getAccounts(DataBaseOperations dop) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Accounts";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Writes the server's account values onto the stored row and sets Updated to 1;
	 * updateAccountFailed sets it back to 0. With a null where clause it changes every Accounts
	 * row and returns how many changed, which is 0 when no account is stored. Terminal values
	 * arrive as strings, and INTEGER affinity stores numeric text as integers, so "7" becomes 7.
	 */
	public long SetAccountSynchronized(DataBaseOperations dop, String Password, String MerchantID, String MerchantName, 
															String TerminalID, String TerminalNo, String TerminalType, String TerminalAppType, String TerminalCanceled, String EBSTerminalTMK, String ServiceProviderID, String AdminSuspended, int PrivateCommission, int CommissionType, String LastLogin) {
		long result = 0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("Password", Password);
		content.put("MerchantID", MerchantID);
		content.put("MerchantName", MerchantName);
		
		content.put("TerminalID", TerminalID);
		content.put("TerminalNo", TerminalNo);
		content.put("TerminalType", TerminalType);
		content.put("TerminalAppType", TerminalAppType);
		content.put("TerminalCanceled", TerminalCanceled);
		content.put("EBSTerminalTMK", EBSTerminalTMK);
		
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);
		content.put("AdminSuspended", AdminSuspended);
		content.put("Updated", 1);
		content.put("LastLogin", LastLogin);
		result = sqdb.update("Accounts", content, null, null);
		return result;
	}
	
	/**
	 * Writes the same fields as SetAccountSynchronized except the six terminal columns, which keep
	 * their stored values.
	 */
	public long SetAccountSynchronizedOld(DataBaseOperations dop, String Password, String MerchantID, String MerchantName, String ServiceProviderID, String AdminSuspended, int PrivateCommission, int CommissionType, String LastLogin) {
		long result = 0;
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("Password", Password);
		content.put("MerchantID", MerchantID);
		content.put("MerchantName", MerchantName);
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);
		content.put("AdminSuspended", AdminSuspended);
		content.put("Updated", 1);
		content.put("LastLogin", LastLogin);
		result = sqdb.update("Accounts", content, null, null);
		
		return result;
	}
	
	/**
	 * Sets NeedVerify on every account row. SetAccountVerified and SetAccountRestored clear it
	 * back to 0.
	 */
	public void SetAccountNeedToBeVerified(DataBaseOperations dop, int val) {

		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("NeedVerify", val);
		sqdb.update("Accounts", content, null, null);
		
	}
	
	/**
	 * Stores AdminSuspended as the text "1", which INTEGER affinity turns into 1, so a comparison
	 * with 1 matches. The other methods that write this column are SetAccountSynchronized,
	 * SetAccountSynchronizedOld and SetAccountRestored.
	 */
	public void SetAccountSuspended (DataBaseOperations dop) {
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("AdminSuspended", "1");
		sqdb.update("Accounts", content, null, null);
	}
	
	/**
	 * Appends one question. The table has no key, so calling this twice with the same SecQuesID
	 * stores it twice; deleteSecurityQuestions clears the table to start over.
	 */
	public long insertSecurityQuestions (DataBaseOperations dop, String SecQuesID, String SecQuesText) {
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("SecQuesID", SecQuesID);
		content.put("SecQuesText", SecQuesText);
		
		long result = sqdb.insert("SecurityQuestions", null, content);
		return result;
	}
	
	public void deleteSecurityQuestions(DataBaseOperations dop) {
		sqdb = dop.getWritableDatabase();
		sqdb.delete("SecurityQuestions", "1", null);
	}
	
	public Cursor getSecurityQuestions(DataBaseOperations dop) {
		sqdb = dop.getReadableDatabase();
		// SecQuesID is TEXT, so the ordering is textual: "10" sorts before "2".
		String queryString = "SELECT * FROM SecurityQuestions ORDER BY SecQuesID ASC";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Stores the caller's text in LastMerchantUpdate on every account row. SetPayerLastUpdate does
	 * the same for LastPayerUpdate.
	 */
	public void SetMerchantLastUpdate(DataBaseOperations dop, String LastMerchantUpdate) {

		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("LastMerchantUpdate", LastMerchantUpdate);
		sqdb.update("Accounts", content, null, null);
	}
	
	public void SetPayerLastUpdate(DataBaseOperations dop, String LastPayerUpdate) {

		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("LastPayerUpdate", LastPayerUpdate);
		sqdb.update("Accounts", content, null, null);
	}
	
	/**
	 * Overwrites the identity fields on the stored account and clears NeedVerify in the same
	 * update, so the flag drops only together with the new values.
	 */
	public void SetAccountVerified (DataBaseOperations dop, String AccountID, String CustomerName, String EncryptedPassword, String DeviceID) {
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("AccountID", AccountID);
		content.put("CustomerName", CustomerName);
		content.put("Password", EncryptedPassword);
		content.put("DeviceID", DeviceID);
		
		content.put("NeedVerify", 0);
		sqdb.update("Accounts", content, null, null);
	}
	
	/**
	 * Rewrites almost every account column from a restore and clears NeedVerify. It updates the
	 * existing row rather than inserting one, so it changes nothing when Accounts is empty;
	 * insertAccount must have run first.
	 */
	public void SetAccountRestored (DataBaseOperations dop, String AccountID, 
							String PhoneNumber, String DeviceID, String CustomerName, 
							String Password, String MerchantID, String MerchantName, 
							String ServiceProviderID, int SecurityQuestionID, 
							String SecurityQuestionAnswer, int AdminSuspended, 
							int PrivateCommission, int CommissionType, String LastLogin) {
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("AccountID", AccountID);
		content.put("PhoneNumber", PhoneNumber);
		content.put("DeviceID", DeviceID);
		content.put("CustomerName", CustomerName);
		
		content.put("Password", Password);
		content.put("MerchantID", MerchantID);
		content.put("MerchantName", MerchantName);
		
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);
		
		content.put("SecurityQuestionID", SecurityQuestionID);
		content.put("SecurityQuestionAnswer", SecurityQuestionAnswer);
		content.put("AdminSuspended", AdminSuspended);
		
		content.put("NeedVerify", 0);

		content.put("LastLogin", LastLogin);
		
		sqdb.update("Accounts", content, null, null);
	}
	
	/**
	 * MerchantID is an int here, while SetAccountSynchronized passes a String. Both land in the
	 * INTEGER column the same way when the text is numeric.
	 */
	public void SetAccountMerchant (DataBaseOperations dop, int MerchantID, String MerchantName, String ServiceProviderID,
															int PrivateCommission, int CommissionType) {
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("MerchantID", MerchantID);
		content.put("MerchantName", MerchantName);
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);

		sqdb.update("Accounts", content, null, null);
	}
	
	/**
	 * Returns the number of account rows changed, where 0 means no account is stored.
	 */
	public long updateAccountFailed(DataBaseOperations dop){
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("Updated", 0);
		return sqdb.update("Accounts", content, null, null);
	}
	
	public long updateAccountPassword(DataBaseOperations dop, String Password){
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("Password", Password);
		return sqdb.update("Accounts", content, null, null);
	}
	
	/**
	 * Removes the stored account. After this, the account update methods change nothing until
	 * insertAccount runs again.
	 */
	public void DeleteAccount(DataBaseOperations dop){
		
		sqdb = dop.getWritableDatabase();
		sqdb.delete("Accounts", "1", null);
	}
	
	/**
	 * Replaces the settings row by deleting all rows and inserting one, and returns its rowid, or
	 * -1 on failure. updateEBSPublicKey changes the row in place instead and does nothing when
	 * none exists, so the first write has to come through here.
	 */
	public long insertEBSPublicKey(DataBaseOperations dop, String EBSPublicKey, String EBSPublicKeyDate, int LastVersionCode, String LastVersionName, int RemoveVersionCode, int NecCommission){
		long result = 0;
		
		sqdb = dop.getWritableDatabase();
		sqdb.delete("Settings", "1", null);
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("EBSPublicKey", EBSPublicKey);
		content.put("EBSPublicKeyDate", EBSPublicKeyDate);
		content.put("LastVersionCode", LastVersionCode);
		content.put("LastVersionName", LastVersionName);
		content.put("RemoveVersionCode", RemoveVersionCode);
		content.put("NecCommission", NecCommission);
		
		result = sqdb.insert("Settings", null, content);
		return result;
	}
	
	/**
	 * Returns a cursor over the settings row, which is empty until insertEBSPublicKey has run.
	 */
	public Cursor getAlenaSettings(DataBaseOperations dop) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Settings";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Returns the number of rows changed. A result of 0 shows that Settings was empty and nothing
	 * was stored.
	 */
	public long updateEBSPublicKey(DataBaseOperations dop, String EBSPublicKey, String EBSPublicKeyDate, int LastVersionCode, String LastVersionName, int RemoveVersionCode, int NecCommission) {
		long result = 0;
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("EBSPublicKey", EBSPublicKey);
		content.put("EBSPublicKeyDate", EBSPublicKeyDate);
		content.put("LastVersionCode", LastVersionCode);
		content.put("LastVersionName", LastVersionName);
		content.put("RemoveVersionCode", RemoveVersionCode);
		content.put("NecCommission", NecCommission);
		
		result = sqdb.update("Settings", content, null, null);
		return result;
	}
	
	/**
	 * When FromWhere is above 1, the caller's CardID is stored as the key, so FromWhere 2 with
	 * CardID "15" keeps 15. Otherwise CardID is left out and AUTOINCREMENT assigns a value above
	 * any used before. A supplied CardID that is already present, or that is not integer text,
	 * makes the insert fail and return -1.
	 */
	public long insertCard(DataBaseOperations dop, String CardID, String CardPAN, String CardName, String CardExpDate, String AuthenticationType, int MainCard, int DefaultCard, int FromWhere){
		long result = 0;
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		if (FromWhere > 1) {
			content.put("CardID", CardID);
		}
		
		content.put("CardPAN", CardPAN);
		content.put("CardName", CardName);
		content.put("CardExpDate", CardExpDate);
		content.put("AuthenticationType", AuthenticationType);
		content.put("MainCard", MainCard);
		content.put("DefaultCard", DefaultCard);
		
		result = sqdb.insert("Cards", null, content);
		return result;
	}
	
	public Cursor getCards(DataBaseOperations dop) {
		sqdb = dop.getReadableDatabase();
		// Leaves out cards whose CardExpDate equals the text '0000', and lists the card with
		// DefaultCard 1 first.
		String queryString = "SELECT * FROM Cards WHERE CardExpDate != '0000' ORDER BY DefaultCard DESC";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Binds CardID as text. The INTEGER key column converts numeric text before comparing, so "15"
	 * matches row 15.
	 */
	public Cursor getCard(DataBaseOperations dop, String CardID) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Cards WHERE CardID = ? ";
		String[] args = new String[] {CardID};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	/**
	 * MainCard is NOT NULL with no default, so every insert sets it. This returns each row where
	 * MainCard is 1, which can be more than one row.
	 */
	public Cursor getMainCard(DataBaseOperations dop) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Cards WHERE MainCard = 1";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * An aggregate without GROUP BY always yields exactly one row, and MaxCardID is NULL when
	 * Cards is empty. The lower-case table name works because SQLite table names are
	 * case-insensitive.
	 */
	public Cursor getLastCard(DataBaseOperations dop){
		sqdb = dop.getReadableDatabase();
    	String queryString = "SELECT MAX(CardID) AS MaxCardID FROM cards";
    	cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * setDefaultCard marks a card whatever its expiry value, but this query skips a default card
	 * whose CardExpDate is '0000'. It can therefore return no rows even when a default is set.
	 */
	public Cursor getDefaultCard(DataBaseOperations dop){
		sqdb = dop.getReadableDatabase();
    	String queryString = "SELECT * FROM Cards WHERE DefaultCard = 1 AND CardExpDate != '0000'";
    	cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Clears DefaultCard on every card first and then sets it on the chosen one, so at most one
	 * card ends up marked; if CardID matches no card, none is marked. A null CardID becomes the
	 * text "null" through the concatenation and matches nothing.
	 */
	public void setDefaultCard(DataBaseOperations dop, String CardID) {
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("DefaultCard", 0);
		sqdb.update("Cards", content, null, null);
		
		String selection = "CardID = ? ";
		String [] args = new String[] {""+CardID};
		
		content = new ContentValues();
		content.put("DefaultCard", 1);
		sqdb.update("Cards", content, selection, args);
	}
	
	/**
	 * Changes the number, name and expiry of one card found by CardID, and returns the rows
	 * changed, which is 0 when the card is absent. MainCard, DefaultCard and AuthenticationType
	 * stay as stored.
	 */
	public long updateCard(DataBaseOperations dop, String CardID, String CardPAN, String CardName, String CardExpDate){
		long result = 0;
		sqdb = dop.getWritableDatabase();
		
		String selection = "CardID = ? ";
		String [] args = new String[] {""+CardID};
		
		content = new ContentValues();
		content.put("CardPAN", CardPAN);
		content.put("CardName", CardName);
		content.put("CardExpDate", CardExpDate);
		
		result = sqdb.update("Cards", content, selection, args);
		return result;
	}
	
	/**
	 * LIKE without wildcards matches the same values as equality, ignoring ASCII case. A % or _
	 * inside CardID acts as a wildcard and widens the match.
	 */
	public void deleteCard (DataBaseOperations dop, String CardID) {
		sqdb = dop.getWritableDatabase();
		String selection = "CardID LIKE ? ";
		String [] args = new String[] {CardID};
		sqdb.delete("Cards", selection, args);
	}
	
	/**
	 * Empties Cards. AUTOINCREMENT still remembers the highest CardID used, so new cards get
	 * higher numbers than the deleted ones.
	 */
	public void DeleteCards(DataBaseOperations dop){
		
		sqdb = dop.getWritableDatabase();
		sqdb.delete("Cards", "1", null);
	}
	
	/**
	 * With restore equal to 1, the payment and read columns come from the caller. Any other value
	 * leaves VoucherNo and PayDate NULL, InvoiceRead and PaymentRead at 0, and MerchantRead at 1
	 * by default. PublicInvoiceID, TerminalID, InvoiceType and Paid are not written here, so they
	 * stay at 0. Returns the new InvoiceID, or -1 when the insert fails, for example on an
	 * InvoiceNo that already exists.
	 */
	public long insertInvoice(DataBaseOperations dop, int restore, String InvoiceNo, String InvoiceDate, String MerchantID, String MerchantName, 
									String ServiceProviderID, Float InvoiceAmount, String PayerPhone, int Status, String InvoiceDesc, 
										String VoucherNo, String PayDate, int InvoiceRead, int PaymentRead, int MerchantRead, int Sequence, int PrivateCommission, int CommissionType){
		long result = 0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		
		content.put("InvoiceNo", InvoiceNo);
		content.put("InvoiceDate", InvoiceDate);
		content.put("MerchantID", MerchantID);
		content.put("MerchantName", MerchantName);
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("InvoiceAmount", InvoiceAmount);
		content.put("PayerPhone", PayerPhone);
		content.put("Status", Status);
		content.put("InvoiceDesc", InvoiceDesc);
		content.put("Sequence", Sequence);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);
		
		if (restore == 1) {
			content.put("VoucherNo", VoucherNo);
			content.put("PayDate", PayDate);
			content.put("InvoiceRead", InvoiceRead);
			content.put("PaymentRead", PaymentRead);
			content.put("MerchantRead", MerchantRead);
		}
	
		result = sqdb.insert("Invoices", null, content);
		return result;
	}

	/**
	 * Stores an invoice that carries a TerminalID, the column getLastInvoiceID filters on.
	 * Sequence, PaymentRead and MerchantRead are not written, so they take NULL, 0 and 1. Returns
	 * the new InvoiceID, or -1 on a duplicate InvoiceNo.
	 */
	public long insertMerchantInvoice(DataBaseOperations dop, int restore, String TerminalID, String MerchantID, String MerchantName,
									String ServiceProviderID, int InvoiceType, float InvoiceAmount, String InvoiceDate, String InvoiceDesc,
									String PayerPhone, int Paid, String PayDate, String InvoiceNo, String VoucherNo, int Status, int InvoiceRead, int PrivateCommission, int CommissionType) {
		long result=0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();

		content.put("TerminalID", TerminalID);
		content.put("MerchantID", MerchantID);
		content.put("MerchantName", MerchantName);
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("InvoiceType", InvoiceType);
		content.put("InvoiceNo", InvoiceNo);
		content.put("InvoiceDate", InvoiceDate);
		content.put("InvoiceAmount", InvoiceAmount);
		content.put("Paid", Paid);
		content.put("PayDate", PayDate);
		content.put("PayerPhone", PayerPhone);
		content.put("Status", Status);
		content.put("InvoiceDesc", InvoiceDesc);
		content.put("InvoiceRead", InvoiceRead);
		content.put("VoucherNo", VoucherNo);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);

		result = sqdb.insert("Invoices", null, content);
		return result;

	}
	
	/**
	 * Excludes only the rows with Status 4 and lists the latest InvoiceDate first, breaking ties
	 * by InvoiceNo descending. Both columns are TEXT, so the order follows text comparison of the
	 * stored values.
	 */
	public Cursor getAllInvoices(DataBaseOperations dop){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE Status != 4  ORDER BY InvoiceDate DESC, InvoiceNo DESC";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}

	/**
	 * MerchantID is an int pasted into the SQL. The MerchantID column has TEXT affinity, so SQLite
	 * compares as text and a stored "12" matches 12.
	 */
	public Cursor getMerchantInvoices(DataBaseOperations dop, int MerchantID){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE Status != 4 AND MerchantID = "+MerchantID+"  ORDER BY InvoiceDate DESC, InvoiceNo DESC";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Pastes the int MerchantID and binds the date. The > test compares text, so SinceMonthDate
	 * must use the same format as the stored InvoiceDate values.
	 */
	public Cursor getMerchantInvoicesSinceMonth(DataBaseOperations dop, int MerchantID, String SinceMonthDate){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE Status != 4 AND MerchantID = "+MerchantID+" AND InvoiceDate > ? ORDER BY InvoiceDate DESC, InvoiceNo DESC";
		String[] args = new String[] {SinceMonthDate};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	/**
	 * FromTo, To, No and Value are pasted between the merchant filter and ORDER BY exactly as
	 * given. Each must be empty or a full condition that starts with a joining word, for example
	 * No = "AND InvoiceNo = '123000045'". A fragment without a joining word makes rawQuery throw.
	 */
	public Cursor getFilteredInvoices(DataBaseOperations dop, int MerchantID, String FromTo, String To, String No, String Value){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE Status != 4 AND MerchantID = "+MerchantID+" "+FromTo+" "+To+" "+No+" "+Value+" ORDER BY InvoiceDate DESC, InvoiceNo DESC";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}

	/**
	 * This query uses Status < 4, getUnPaidPayerInvoices uses < 3 and getUnReadPayerInvoices uses
	 * < 2, so each of those lists is a subset of the one before. The merchant queries drop only
	 * Status 4, so an invoice with a Status above 4 shows for merchants but never for payers.
	 */
	public Cursor getPayerInvoices(DataBaseOperations dop, String PayerPhone){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE Status < 4 AND PayerPhone = ?  ORDER BY InvoiceDate DESC, InvoiceNo DESC";
		String[] args = new String[] {PayerPhone};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	/**
	 * Same payer query with the bound lowered to 3; an invoice with Status 3 appears in
	 * getPayerInvoices but not here.
	 */
	public Cursor getUnPaidPayerInvoices(DataBaseOperations dop, String PayerPhone){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE Status < 3 AND PayerPhone = ?  ORDER BY InvoiceDate DESC, InvoiceNo DESC";
		String[] args = new String[] {PayerPhone};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	/**
	 * The narrowest of the three payer queries: only Status values below 2, such as 0 and 1, pass.
	 */
	public Cursor getUnReadPayerInvoices(DataBaseOperations dop, String PayerPhone){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE Status < 2 AND PayerPhone = ?  ORDER BY InvoiceDate DESC, InvoiceNo DESC";
		String[] args = new String[] {PayerPhone};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	/**
	 * InvoiceNo is UNIQUE, so the cursor holds zero or one row. getNewInvoiceNo uses its count to
	 * test whether a number is already taken.
	 */
	public Cursor getInvoiceByNo(DataBaseOperations dop, String InvoiceNo) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Invoices WHERE InvoiceNo = ? ";
		String[] args = new String[] {InvoiceNo};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	/**
	 * Always returns one row. MaxInvSeq is NULL when the merchant has no invoice with a Sequence.
	 */
	public Cursor getLastInvoice(DataBaseOperations dop, String MerchantID) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT MAX(Sequence) AS MaxInvSeq FROM Invoices WHERE MerchantID = ?";
		String[] args = new String[] {MerchantID};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}

	/**
	 * Binds TerminalID as text, which the INTEGER column converts before comparing. Always returns
	 * one row, with MaxInvID NULL when the terminal has no invoices.
	 */
	public Cursor getLastInvoiceID(DataBaseOperations dop, String TerminalID) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT MAX(InvoiceID) AS MaxInvID FROM Invoices WHERE TerminalID = ?";
		String[] args = new String[] {TerminalID};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}

	/**
	 * Pads DBLastInvoiceID with leading zeros to six digits and prefixes TerminalNo, so TerminalNo
	 * "123" and 45 give "000045" and then "123000045". An ID of seven or more digits is used as
	 * is. If the number is already stored, it tries the next ID (46, 47 and so on) until one is
	 * free, and each attempt opens a new cursor through getInvoiceByNo.
	 */
	public String getNewInvoiceNo(DataBaseOperations dop, String TerminalNo, int DBLastInvoiceID) {

		String InvoiceNo = ""+DBLastInvoiceID;
		// The guard only skips the loop, which would not run anyway when the length is already 6
		// or more.
		if (InvoiceNo.length() < 6) {
			for (int i = InvoiceNo.length(); i < 6; i++) {
				InvoiceNo = "0"+InvoiceNo;
			}
		}
		InvoiceNo = TerminalNo+InvoiceNo;
		// Restored invoices carry no TerminalID, so the count can fall on a number already stored.
		if (getInvoiceByNo(dop, InvoiceNo).getCount() > 0)
			return getNewInvoiceNo(dop, TerminalNo, DBLastInvoiceID + 1);
		return InvoiceNo;
	}

	/**
	 * Edits the amount, payer and description of the invoice with that InvoiceNo, and returns the
	 * rows changed, 0 or 1 given the UNIQUE constraint.
	 */
	public long updateInvoiceLocal(DataBaseOperations dop, String InvoiceNo, Float InvoiceAmount, String PayerPhone, String InvoiceDesc) {
		long result = 0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		String selection = "InvoiceNo = ? ";
		String [] args = new String[] {InvoiceNo};
		
		content.put("InvoiceAmount", InvoiceAmount);
		content.put("PayerPhone", PayerPhone);
		content.put("InvoiceDesc", InvoiceDesc);

		result = sqdb.update("Invoices", content, selection, args);
		
		return result;
	}
	
	/**
	 * Overwrites every server-supplied column of the invoice matched by InvoiceNo, including the
	 * read flags that insertInvoice writes only on restore. A result of 0 means no local invoice
	 * has that number and nothing was stored.
	 */
	public long UpdateInvoiceFromServer(DataBaseOperations dop, String InvoiceNo, String InvoiceDate, String MerchantID, String MerchantName, 
								String ServiceProviderID, Float InvoiceAmount, String PayerPhone, int Status, String InvoiceDesc, 
									String VoucherNo, String PayDate, int InvoiceRead, int PaymentRead, int MerchantRead, int Sequence, int PrivateCommission, int CommissionType){
		long result = 0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		String selection = "InvoiceNo = ? ";
		String [] args = new String[] {InvoiceNo};
		
		content.put("InvoiceDate", InvoiceDate);
		content.put("MerchantID", MerchantID);
		content.put("MerchantName", MerchantName);
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("InvoiceAmount", InvoiceAmount);
		content.put("PayerPhone", PayerPhone);
		content.put("Status", Status);
		content.put("InvoiceDesc", InvoiceDesc);
		content.put("Sequence", Sequence);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);
		
		content.put("VoucherNo", VoucherNo);
		content.put("PayDate", PayDate);
		content.put("InvoiceRead", InvoiceRead);
		content.put("PaymentRead", PaymentRead);
		content.put("MerchantRead", MerchantRead);
		result = sqdb.update("Invoices", content, selection, args);
		
		return result;
	}
	
	/**
	 * Sets Status only. The status bounds in the list queries decide where the invoice shows next;
	 * Status 4, for example, hides it from every list.
	 */
	public void updateInvoiceStatus(DataBaseOperations dop, String InvoiceNo, int Status) {
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		String selection = "InvoiceNo = ? ";
		String [] args = new String[] {InvoiceNo};
		
		content.put("Status", Status);
		sqdb.update("Invoices", content, selection, args);
	}
	
	/**
	 * insertMerchantInvoice, and insertInvoice without restore, already start with MerchantRead 1
	 * by default, so this matters for invoices stored with another value.
	 */
	public void SetInvoiceMerchantRead(DataBaseOperations dop, String InvoiceNo){
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		String selection = "InvoiceNo = ? ";
		String [] args = new String[] {InvoiceNo};
		
		content.put("MerchantRead", 1);
		sqdb.update("Invoices", content, selection, args);
	}
	
	/**
	 * Uses the same LIKE matching as deleteCard, so a % or _ in InvoiceNo widens the delete to
	 * every matching number.
	 */
	public void deleteInvoice (DataBaseOperations dop, String InvoiceNo) {
		
		sqdb = dop.getWritableDatabase();
		String selection = "InvoiceNo LIKE ? ";
		String [] args = new String[] {InvoiceNo};
		sqdb.delete("Invoices", selection, args);
	}
	
	/**
	 * Empties Invoices. AUTOINCREMENT keeps counting from the highest InvoiceID used.
	 */
	public void DeleteInvoices(DataBaseOperations dop){
		
		sqdb = dop.getWritableDatabase();
		sqdb.delete("Invoices", "1", null);
	}
	
	/**
	 * All values arrive as strings, and the INTEGER and FLOAT columns store numeric text as
	 * numbers. Every column is NOT NULL, so a null argument makes insert return -1.
	 */
	public long insertTransLog(DataBaseOperations dop, String TransID, String TransDate, String AccountID, String TransCat, String TransAmount, String UUID, String TransDesc, String PayeeName, String VoucherNo){
		long result = 0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("TransID", TransID);
		content.put("TransDate", TransDate);
		content.put("AccountID", AccountID);
		content.put("TransCat", TransCat);
		content.put("TransAmount", TransAmount);
		content.put("UUID", UUID);
		content.put("TransDesc", TransDesc);
		content.put("PayeeName", PayeeName);
		content.put("VoucherNo", VoucherNo);
		result = sqdb.insert("TransLog", null, content);
		return result;
	}

	/**
	 * Lists one category with the latest TransDate first and VoucherNo as the tie-breaker; both
	 * are TEXT, so the comparisons are textual.
	 */
	public Cursor getTransLog(DataBaseOperations dop, int Cat){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM TransLog WHERE TransCat = "+Cat+" ORDER BY TransDate DESC, VoucherNo DESC";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * ""+TransID turns a null into the text "null", which matches no integer TransID.
	 */
	public Cursor getOneTransLog(DataBaseOperations dop, String TransID) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM TransLog WHERE TransID = ?";
		String[] args = new String[] {""+TransID};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	public Cursor getAllTransLog(DataBaseOperations dop) {
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM TransLog";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Empties TransLog. The table has no AUTOINCREMENT, so nothing else is reset.
	 */
	public void DeleteTranslogs(DataBaseOperations dop){
		
		sqdb = dop.getWritableDatabase();
		sqdb.delete("TransLog", "1", null);
	}
	
	/**
	 * Uses the dop field, which is this instance, rather than a parameter. Like
	 * updateEBSPublicKey, it changes every Settings row and returns 0 when none exists. Numeric
	 * RemoveVersionCode text is stored as an integer.
	 */
	public long UpdateVersions(String LastVersionName, String RemoveVersionCode) {
		long result = 0;
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("LastVersionName", LastVersionName);
		content.put("RemoveVersionCode", RemoveVersionCode);
		
		result = sqdb.update("Settings", content, null, null);
		return result;
	}
	
	/**
	 * Empties Orgs before insertOrg refills it.
	 */
	public void DeleteOrgs(DataBaseOperations dop){
		
		sqdb = dop.getWritableDatabase();
		sqdb.delete("Orgs", "1", null);
	}
	
	/**
	 * Orgs has no key, so inserting an OrgID that is already present stores a second row, and
	 * getOrg then returns both. Calling DeleteOrgs first avoids that.
	 */
	public long insertOrg(DataBaseOperations dop, int OrgID, String OrgName, int OrgTypeID, String OrgDesc, String OrgStartDate, String OrgStopDate, int Status, String StatusDesc, int Suspended, String DbName, int ApplicationID, int HaveSub, String SubServiceLabel, int EBSID, int DateValid){
		long result = 0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("OrgID", OrgID);
		content.put("OrgName", OrgName);
		content.put("OrgTypeID", OrgTypeID);
		content.put("OrgDesc", OrgDesc);
		content.put("OrgStartDate", OrgStartDate);
		content.put("OrgStopDate", OrgStopDate);
		content.put("Status", Status);
		content.put("StatusDesc", StatusDesc);
		content.put("Suspended", Suspended);
		content.put("DbName", DbName);
		content.put("ApplicationID", ApplicationID);
		content.put("HaveSub", HaveSub);
		content.put("SubServiceLabel", SubServiceLabel);
		content.put("EBSID", EBSID);
		content.put("DateValid", DateValid);
		result = sqdb.insert("Orgs", null, content);
		return result;
	}
	
	/**
	 * OrgTypeID is an int, so pasting it into the SQL adds only a number. Results sort by OrgName
	 * as text.
	 */
	public Cursor getOrgs(DataBaseOperations dop, int OrgTypeID){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Orgs WHERE OrgTypeID = "+OrgTypeID+" ORDER BY OrgName";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * The cursor may hold several rows for one OrgID because the table has no key.
	 */
	public Cursor getOrg(DataBaseOperations dop, int OrgID){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Orgs WHERE OrgID = "+OrgID;
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Empties Services before insertService refills it.
	 */
	public void DeleteServices(DataBaseOperations dop){
		
		sqdb = dop.getWritableDatabase();
		sqdb.delete("Services", "1", null);
	}
	
	/**
	 * PrivateCommission is a float here, stored in a FLOAT column, while Accounts and Invoices
	 * keep it as an integer. Returns the rowid, or -1 on failure.
	 */
	public long insertService(DataBaseOperations dop, int ServiceID, int OrgID, String ServiceName, int ServicePayRule, String ServiceDesc, float PrivateCommission, int CommissionType, String ServiceStartDate, String ServiceStopDate, int Status, String StatusDesc, float ServiceValue, String CustCodeDesc, int Suspended, String ServiceProviderID, int HaveCustomer, String SpecialServiceID, int IsSub){
		long result = 0;
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		content.put("ServiceID", ServiceID);
		content.put("OrgID", OrgID);
		content.put("ServiceName", ServiceName);
		content.put("ServicePayRule", ServicePayRule);
		content.put("ServiceDesc", ServiceDesc);
		content.put("PrivateCommission", PrivateCommission);
		content.put("CommissionType", CommissionType);
		content.put("ServiceStartDate", ServiceStartDate);
		content.put("ServiceStopDate", ServiceStopDate);
		content.put("Status", Status);
		content.put("StatusDesc", StatusDesc);
		content.put("ServiceValue", ServiceValue);
		content.put("CustCodeDesc", CustCodeDesc);
		content.put("Suspended", Suspended);
		content.put("ServiceProviderID", ServiceProviderID);
		content.put("HaveCustomer", HaveCustomer);
		content.put("SpecialServiceID", SpecialServiceID);
		content.put("IsSub", IsSub);
		result = sqdb.insert("Services", null, content);
		return result;
	}
	
	/**
	 * Returns the services of one organisation sorted by ServiceName text. OrgID is an int, so the
	 * concatenation adds only a number.
	 */
	public Cursor getServices(DataBaseOperations dop, int OrgID){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Services WHERE OrgID = "+OrgID+" ORDER BY ServiceName";
		cr = sqdb.rawQuery(queryString, null);
		return cr;
	}
	
	/**
	 * Matches on ServiceProviderID text and returns every service sharing that value.
	 */
	public Cursor getService(DataBaseOperations dop, String ServiceProviderID){
		sqdb = dop.getReadableDatabase();
		String queryString = "SELECT * FROM Services WHERE ServiceProviderID = ?";
		String[] args = new String[] {ServiceProviderID};
		cr = sqdb.rawQuery(queryString, args);
		return cr;
	}
	
	/**
	 * Adds an error row with UploadedToServer at its default of 0. Every other column except the
	 * key is NOT NULL, so a null argument makes insert return -1 and nothing is logged.
	 */
	public long insertErrorLog(DataBaseOperations dop, String ErrorCode, String ErrorLogDate, String ErrorLogClass, String PhoneNumber, String DeviceID, String ErrorLogDesc){
		long result = 0;
		
		sqdb = dop.getWritableDatabase();
		content = new ContentValues();
		
		content.put("ErrorCode", ErrorCode);
		content.put("ErrorLogDate", ErrorLogDate);
		content.put("ErrorLogClass", ErrorLogClass);
		content.put("PhoneNumber", PhoneNumber);
		content.put("DeviceID", DeviceID);
		content.put("ErrorLogDesc", ErrorLogDesc);
		
		result = sqdb.insert("error_logging", null, content);
		return result;
	}
	
	/**
	 * Marks every row still at 0 as uploaded and returns how many changed; INTEGER affinity
	 * converts the value "1" to 1. It marks all pending rows, including any logged after
	 * getErrorLogs ran.
	 */
	public long updateErrorLog(DataBaseOperations dop){
		long result = 0;
		sqdb = dop.getWritableDatabase();
		String selection = "UploadedToServer = ? ";
		String [] args = new String[] {"0"};
		
		content = new ContentValues();
		content.put("UploadedToServer", "1");
		
		result = sqdb.update("error_logging", content, selection, args);
		
		return result;
	}
	
	/**
	 * Returns the rows with UploadedToServer 0. If opening the database or querying throws, the
	 * exception is printed and cr is returned as it stood: the cursor of the last query run
	 * through this instance, or null if none ran.
	 */
	public Cursor getErrorLogs(DataBaseOperations dop) {
		try {
			sqdb = dop.getReadableDatabase();
			String queryString = "SELECT * FROM error_logging WHERE UploadedToServer = 0";
			cr = sqdb.rawQuery(queryString, null);
		} catch (Exception e) {
			
			System.out.println();
			System.out.print(e.toString());
		}
		
		
		return cr;
		

	}
}
