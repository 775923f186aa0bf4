/*
 * Drives the app under Robolectric the way a user does, through the Ui helpers for taps and
 * typing. Each account job is checked three ways: by the screen it reaches, by rows in the local
 * SQLite store read through DataBaseOperations, and by the JSON store the backend saved. The
 * static helpers at the end build the state the tests need and are also imported by
 * AccountRulesTest. device sets the Android id. relaunch and launchAndSync start the launcher and
 * return the screen the splash opens. fill, restore, logIn and changePassword walk the forms.
 * count, value, account, store, serverAccount and serverTrans read back results.
 */
package mibeto.alena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: each account job (start-up, registration, restore, login, passwords, sync, command bar) run as a user does. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The name has 15 characters, so it passes the registration rule that AccountRulesTest shows
     * refusing a name of 8.
     */
    static final String NAME = "محمد أحمد الطيب";

    @Test
    public void startUpRoutesByTheStoredAccount() throws Exception {
        String phone = "0915000101";
        // A fresh Android id for a fresh phone, so the backend has no account bound to this
        // device.
        device("device-" + phone);
        // With no stored account, the splash opens Registration.
        assertEquals(Registration.class, relaunch().getClass());

        Activity reg = fill(relaunch(), NAME, phone, "1357");
        // The number of SMS already sent to the phone is taken first, so that Ui.sms(phone, seen)
        // returns the message that this registration sends.
        int seen = Ui.smsTo(phone).size();
        Ui.click(reg, R.id.cmdOk);
        assertEquals(Verfication.class, Ui.next().getClass());
        String serial = Ui.sms(phone, seen);
        // NeedVerify "500" marks a local account row that was stored but is still waiting for its
        // serial.
        Ui.await(() -> "500".equals(account("NeedVerify")));

        // the app was closed before the serial was typed: the next launch asks for it again
        Activity verify = relaunch();
        assertEquals(Verfication.class, verify.getClass());
        // The verification screen opened at launch is filled with the stored phone.
        assertEquals(phone, Ui.text(verify, R.id.NoValue));
        Ui.type(verify, R.id.SerialValue, serial);
        Ui.click(verify, R.id.cmdOk);
        assertEquals(MainActivity.class, Ui.awaitNext().getClass());

        // Once the account is verified, a launch opens the login screen instead of Registration or
        // Verfication.
        assertEquals(UserLogin.class, relaunch().getClass());
    }

    @Test
    public void registerCreatesTheAccountAndItsVirtualCard() throws Exception {
        String phone = "0915000201";
        Activity main = Ui.register(NAME, phone, "2468");
        assertEquals(MainActivity.class, main.getClass());
        String welcome = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
        // The welcome dialog text starts with the greeting, two spaces, then the registered name.
        assertTrue(welcome, welcome.startsWith("مرحباً بك  " + NAME));
        assertTrue(Ui.screen(main).contains(phone));

        JSONObject server = serverAccount(phone);
        assertEquals(server.getString("AccountID"), account("AccountID"));
        // Only the MD5 hash of the typed password is stored locally, and it equals the app's own
        // md5 of "2468".
        assertEquals(md5("2468"), account("Password"));
        assertEquals("0", account("NeedVerify"));
        // Registration leaves exactly one card: the main and default one with AuthenticationType
        // '11', whose PAN is the backend's MainPAN.
        assertEquals(1, count("SELECT * FROM Cards"));
        assertEquals(server.getString("MainPAN"), value("SELECT CardPAN FROM Cards WHERE MainCard = 1 AND DefaultCard = 1 AND AuthenticationType = '11'"));
        // the password and the answer went in the requests' bodies, not in their URLs
        assertEquals(0, CardJobsTest.logged("GET 01Register.php CreateAccount"));
    }

    @Test
    public void existingPhoneRestoresTheAccountByPassword() throws Exception {
        device("seed-device-1001");
        Activity reg = relaunch();
        Ui.type(reg, R.id.CustomerPhoneValue, "0912345678");
        // Signing in with a phone the backend already has leads to WhatToDo, which shows that
        // phone.
        Ui.click(reg, R.id.cmdSignIn);
        Activity what = Ui.next();
        assertEquals(WhatToDo.class, what.getClass());
        assertEquals("0912345678", Ui.text(what, R.id.phone_found));

        Activity main = restore(what, R.id.cmdVerifyByPassword, "0912345678", "1234");
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(Ui.screen(main).contains("أحمد محمد عثمان"));

        // Restoring brings account 1001 from the backend together with its data. That is two cards
        // (the main one with type '11' and a second with '00'), the two seeded invoices, as many
        // TransLog rows as the backend holds for 1001, and the org and service lists.
        assertEquals("1001", account("AccountID"));
        assertEquals(0, CardJobsTest.logged("GET 01Register.php RestoreAccount"));
        assertEquals("0", account("NeedVerify"));
        assertEquals("11", value("SELECT AuthenticationType FROM Cards WHERE CardID = 1 AND CardPAN = '6391760000000001' AND MainCard = 1"));
        assertEquals("00", value("SELECT AuthenticationType FROM Cards WHERE CardID = 2 AND CardPAN = '6391750000000011'"));
        assertEquals(2, count("SELECT * FROM Invoices WHERE PayerPhone = '0912345678' AND InvoiceNo IN ('900000000001', '900000000002')"));
        assertEquals(serverTrans("1001"), count("SELECT * FROM TransLog WHERE AccountID = '1001'"));
        assertEquals("جامعة النيل", value("SELECT OrgName FROM Orgs WHERE OrgID = 11"));
        assertEquals("الرسوم الدراسية", value("SELECT ServiceName FROM Services WHERE ServiceID = 111"));
    }

    @Test
    public void logInWithThePassword() throws Exception {
        String phone = "0915000401";
        Ui.register(NAME, phone, "4321");
        Activity login = relaunch();
        assertEquals(UserLogin.class, login.getClass());

        // A wrong password shows the error, clears the field and starts no screen.
        assertFalse(Ui.screen(login).contains("كلمة المرور غير صحيحة"));
        Ui.type(login, R.id.userPasswordValue, "1234");
        Ui.click(login, R.id.cmdLogin);
        assertTrue(Ui.screen(login).contains("كلمة المرور غير صحيحة"));
        assertEquals("", Ui.text(login, R.id.userPasswordValue));
        assertNull(Ui.next());

        // Enter in the field sends a key down and a key up: the password is checked once
        Ui.type(login, R.id.userPasswordValue, "1234");
        View field = login.findViewById(R.id.userPasswordValue);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(Ui.screen(login).contains("كلمة المرور غير صحيحة"));
        // The first Enter event checks "1234", fails and clears the field. If the second event
        // checked again, it would find the field empty and show the empty-password toast. This
        // toast not being shown proves that only one check ran.
        assertNotEquals("الرجاء إدخال كلمة مرور علينا", Ui.toast());

        Ui.type(login, R.id.userPasswordValue, "4321");
        Ui.click(login, R.id.cmdLogin);
        Activity main = Ui.next();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(Ui.screen(main).contains(NAME));
        assertTrue(Ui.screen(main).contains(phone));
    }

    @Test
    public void forgotPasswordSetsANewOneByTheSecurityQuestion() throws Exception {
        String phone = "0915000501";
        Ui.register(NAME, phone, "1111");
        Activity login = relaunch();
        Ui.click(login, R.id.forgotPasswordLabel);
        Activity forget = Ui.next();
        assertEquals(ForgetPassword.class, forget.getClass());

        Ui.type(forget, R.id.NewPasswordValue, "5678");
        Ui.type(forget, R.id.ReNewPasswordValue, "5678");
        // Tapping the question field opens a list. Entry 0 is picked, and "khartoum" is the answer
        // fill gave at registration.
        Ui.click(forget, R.id.SecurityQuestionValue);
        Ui.pick(R.id.MyList, 0);
        Ui.type(forget, R.id.SecurityQuestionAnswerValue, "khartoum");
        Ui.click(forget, R.id.cmdOk);
        login = Ui.awaitNext();
        assertEquals("تم تغيير كلمة المرور بنجاح", Ui.toast());
        assertEquals(UserLogin.class, login.getClass());
        // The backend now holds the MD5 of the new password, so login below with "5678" succeeds.
        assertEquals(md5("5678"), serverAccount(phone).getString("Password"));
        assertEquals(0, CardJobsTest.logged("GET 12ForgetPassword.php"));

        assertEquals(MainActivity.class, logIn(login, "5678").getClass());
    }

    @Test
    public void changePasswordHoldsAfterTheNextLaunchsSync() throws Exception {
        String phone = "0915000601";
        Activity change = changePassword(Ui.register(NAME, phone, "1212"), "1212", "3434");
        assertEquals(ChangePassword.class, change.getClass());
        // The ChangePassword screen finishes itself on success.
        Ui.await(change::isFinishing);
        assertEquals("تم تغيير كلمة المرور بنجاح", Ui.toast());
        assertEquals(0, CardJobsTest.logged("GET 12ForgetPassword.php"));

        // Only registration has run since the account was created, so LastLogin is still null, as
        // launchAndSync requires.
        Activity login = launchAndSync();
        // The sync of that launch wrote the new hash into the local account.
        assertEquals(md5("3434"), account("Password"));
        assertEquals(MainActivity.class, logIn(login, "3434").getClass());
    }

    @Test
    public void syncAtStartFillsTheStoreAndErrorsAreUploaded() throws Exception {
        String phone = "0915000701";
        Ui.register(NAME, phone, "7070");
        String key = value("SELECT EBSPublicKey FROM Settings");
        DataBaseOperations dop = new DataBaseOperations(RuntimeEnvironment.getApplication());
        // The local public key is overwritten with "stale" and an old date, so the sync has to
        // replace both.
        dop.updateEBSPublicKey(dop, "stale", "2017-08-23 02:41:56", 0, "0.0.0", 0, 0);
        // This error row starts as not uploaded; the sync is expected to send it to the backend.
        dop.insertErrorLog(dop, "SY01", "2024-06-01 10:00:00", "mibeto.alena.Sync", phone, "device-" + phone, "sync failed " + phone);
        // Before the sync there are no orgs and only the registration card.
        assertEquals(0, count("SELECT * FROM Orgs"));
        assertEquals("1", value("SELECT CardID FROM Cards"));

        launchAndSync();
        // After the sync the key matches the one registration had stored, and the date is no
        // longer the old one.
        assertEquals(key, value("SELECT EBSPublicKey FROM Settings"));
        assertNotEquals("2017-08-23 02:41:56", value("SELECT EBSPublicKeyDate FROM Settings"));
        assertEquals("جامعة النيل", value("SELECT OrgName FROM Orgs WHERE OrgID = 11"));
        assertEquals("الكهرباء", value("SELECT OrgName FROM Orgs WHERE OrgID = 40"));
        assertEquals("شحن رصيد", value("SELECT ServiceName FROM Services WHERE ServiceID = 411"));
        assertEquals(serverAccount(phone).getString("MainPAN"), value("SELECT CardPAN FROM Cards WHERE CardID = 1 AND MainCard = 1 AND AuthenticationType = '11'"));
        assertEquals(1, count("SELECT * FROM Cards"));

        // The wait ends once exactly one error row is marked uploaded.
        Ui.await(() -> count("SELECT * FROM error_logging WHERE UploadedToServer = 1") == 1);
        assertEquals(0, count("SELECT * FROM error_logging WHERE UploadedToServer = 0"));
        JSONArray logs = store().getJSONArray("ErrorLogs");
        String code = null;
        // The loop keeps the code of the last backend log whose text matches this phone's message.
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).getString("ErrorLogDesc").equals("sync failed " + phone)) {
                code = logs.getJSONObject(i).getString("ErrorCode");
            }
        }
        assertEquals("SY01", code);
    }

    @Test
    public void replyFromAnotherDeviceLeadsToWhatToDo() throws Exception {
        String phone = "0915000801";
        Activity main = Ui.register(NAME, phone, "8080");
        // Changing the Android id after registration makes the next request come from a device the
        // backend did not bind.
        device("other-device-" + phone);
        Activity change = changePassword(main, "8080", "9090");
        // The backend's reply to the change sends the user to WhatToDo. It also closes
        // ChangePassword, sets NeedVerify to "1", and leaves the backend password unchanged.
        Activity what = Ui.awaitNext();
        assertEquals(WhatToDo.class, what.getClass());
        assertTrue(change.isFinishing());
        assertEquals(phone, Ui.text(what, R.id.phone_found));
        assertEquals("1", account("NeedVerify"));
        assertEquals(md5("8080"), serverAccount(phone).getString("Password"));

        // the user proves the account here, and the backend binds it to this device
        assertEquals(MainActivity.class, restore(what, R.id.cmdVerifyBySecQues, phone, "khartoum").getClass());
        // After the restore, the backend records the new Android id as the account's device.
        assertEquals("other-device-" + phone, serverAccount(phone).getString("DeviceID"));
        assertEquals("0", account("NeedVerify"));
    }

    @Test
    public void commandBarOnTheMainScreen() throws Exception {
        String phone = "0915000901";
        Activity reg = relaunch();
        Ui.click(reg, R.id.UserGuideLink);
        Activity guide = Ui.next();
        assertEquals(UserGuide.class, guide.getClass());
        assertTrue(Ui.screen(guide).contains("أدخل رمز التفعيل الذي يصلك برسالة نصية"));

        Activity main = Ui.register(NAME, phone, "9999");
        // Closes the welcome dialog that registration leaves open.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();

        Ui.click(main, R.id.Help);
        Activity calc = Ui.next();
        assertEquals(MerchantCalc.class, calc.getClass());
        // Help opens MerchantCalc and closes the main screen.
        assertTrue(main.isFinishing());
        assertTrue(Ui.screen(calc).contains("هذه الخدمة للتجار فقط"));

        Ui.click(calc, R.id.Home);
        main = Ui.next();
        assertEquals(MainActivity.class, main.getClass());
        Ui.click(main, R.id.MyArea);
        Activity area = Ui.next();
        assertEquals(MyArea.class, area.getClass());
        Ui.click(area, R.id.About);
        Activity about = Ui.next();
        assertEquals(About.class, about.getClass());
        assertTrue(Ui.screen(about).contains("الإصدار 1.0.0"));
        Ui.click(about, R.id.Home);
        main = Ui.next();

        Ui.click(main, R.id.LogOut);
        // LogOut only asks for confirmation; the main screen stays open until the positive button
        // is pressed.
        assertFalse(main.isFinishing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle(0);
        Activity last = Ui.next();
        // Confirming starts LastActivity, which finishes at once, and the main screen finishes
        // too.
        assertEquals(LastActivity.class, last.getClass());
        assertTrue(last.isFinishing());
        assertTrue(main.isFinishing());
    }

    // ---- helpers shared with AccountRulesTest

    static void device(String id) {
        // Writes Robolectric's secure ANDROID_ID. The backend later records this id as the
        // account's DeviceID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Forgets the screens started earlier, so that Ui.next() gives the next one. */
    static void drain() {
        // Each call takes one intent off Robolectric's started-activity queue, so the loop ends
        // when the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop it
        }
    }

    /** Starts the app from its launcher and follows the splash screen to the screen it opens. */
    static Activity relaunch() throws Exception {
        drain();
        Ui.launch();
        Ui.idle(2);
        return Ui.next();
    }

    /** Launches the app with a newly registered account, waits for the start-up Sync to be stored, then opens the screen the splash chose. */
    static Activity launchAndSync() throws Exception {
        // LastLogin must be null beforehand. Otherwise the wait below would pass at once, before
        // this launch's sync had stored anything.
        assertNull(account("LastLogin"));
        drain();
        Ui.launch();
        Ui.idle(2);
        Ui.await(() -> account("LastLogin") != null);
        assertTrue(account("LastLogin") != null);
        return Ui.next();
    }

    /**
     * The form is filled but not sent. The answer "khartoum" is the one that the forgot-password
     * and restore flows accept. The same activity is returned so that the caller can press OK.
     */
    static Activity fill(Activity reg, String name, String phone, String password) {
        Ui.type(reg, R.id.CustomerNameValue, name);
        Ui.type(reg, R.id.CustomerPhoneValue, phone);
        Ui.type(reg, R.id.passwordValue, password);
        Ui.type(reg, R.id.password2Value, password);
        Ui.click(reg, R.id.SecurityQuestionValue);
        Ui.pick(R.id.MyList, 0);
        Ui.type(reg, R.id.SecurityQuestionAnswerValue, "khartoum");
        ((android.widget.CheckBox) reg.findViewById(R.id.AgreeOnPrivacyPolicy)).setChecked(true);
        return reg;
    }

    /**
     * WhatToDo -> RestoreAccount by the button (password or security question 1), types the serial
     * that the backend sent and the proof, and returns the next screen.
     */
    static Activity restore(Activity what, int button, String phone, String proof) throws Exception {
        // The SMS count is taken before the tap, so Ui.sms returns the serial that this restore
        // request sends.
        int seen = Ui.smsTo(phone).size();
        Ui.click(what, button);
        Activity restore = Ui.next();
        assertEquals(RestoreAccount.class, restore.getClass());
        String serial = Ui.sms(phone, seen);
        Ui.answered(restore);
        Ui.type(restore, R.id.SerialValue, serial);
        // Any button other than cmdVerifyByPassword is handled as the security-question path, with
        // entry 0 of the list.
        if (button == R.id.cmdVerifyByPassword) {
            Ui.type(restore, R.id.ByPasswordValue, proof);
        } else {
            Ui.click(restore, R.id.SecurityQuestionValue);
            Ui.pick(R.id.MyList, 0);
            Ui.type(restore, R.id.SecurityQuestionAnswerValue, proof);
        }
        Ui.click(restore, R.id.cmdOk);
        return Ui.awaitNext();
    }

    static Activity logIn(Activity login, String password) throws Exception {
        assertEquals(UserLogin.class, login.getClass());
        Ui.type(login, R.id.userPasswordValue, password);
        Ui.click(login, R.id.cmdLogin);
        return Ui.next();
    }

    /** MainActivity -> MyArea -> ChangePassword, and sends the form. */
    static Activity changePassword(Activity main, String current, String next) throws Exception {
        Ui.click(main, R.id.MyArea);
        Activity area = Ui.next();
        Ui.click(area, R.id.changePassword);
        Activity change = Ui.next();
        Ui.type(change, R.id.CurrentPasswordValue, current);
        Ui.type(change, R.id.NewPasswordValue, next);
        Ui.type(change, R.id.ReNewPasswordValue, next);
        Ui.click(change, R.id.cmdOk);
        // The form screen itself is returned, not the next one, so the caller decides whether to
        // wait for it to finish or for another screen.
        return change;
    }

    static int count(String sql) {
        // Each call opens a new DataBaseOperations and returns the number of rows in the cursor.
        // The try block closes the cursor.
        try (Cursor c = new DataBaseOperations(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    static String value(String sql) {
        try (Cursor c = new DataBaseOperations(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            // Returns column 0 of the first row, or null when the query finds no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static String account(String column) {
        // With more than one account row, the first row the query returns is read.
        return value("SELECT " + column + " FROM Accounts");
    }

    static String md5(String s) {
        // Uses the app's own hashing, so the hashes compared with stored passwords use the same
        // encoding.
        return new PublicMethods().encryptMd5(s);
    }

    /** The backend's store, as it saved it after its last request. */
    static JSONObject store() throws Exception {
        // The file store.json lies in the same directory as the path in the backend.log system
        // property and is read as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.log")).resolveSibling("store.json")), "UTF-8"));
    }

    static JSONObject serverAccount(String phone) throws Exception {
        JSONArray a = store().getJSONArray("Accounts");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("PhoneNumber").equals(phone)) {
                return a.getJSONObject(i);
            }
        }
        // A phone missing from the backend fails the test instead of returning null.
        throw new AssertionError("no account " + phone + " on the backend");
    }

    static int serverTrans(String accountId) throws Exception {
        // optJSONArray gives null when the store has no Trans list, and the loop then returns 0.
        JSONArray t = store().optJSONArray("Trans");
        int n = 0;
        for (int i = 0; t != null && i < t.length(); i++) {
            n += t.getJSONObject(i).getString("AccountID").equals(accountId) ? 1 : 0;
        }
        return n;
    }
}
