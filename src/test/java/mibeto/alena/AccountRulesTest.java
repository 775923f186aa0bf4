/*
 * Checks the refusals and error paths under the account jobs. These include form checks, wrong
 * serials and answers, the version gate at launch, database upgrades from versions 10 and 11, a
 * device change seen by sync, a suspended account, offline errors, launches without a stored
 * account, and a sync reply that lacks a field. The tests reuse AccountJobsTest's helpers for
 * launching, filling forms and reading the local and backend stores. Many of them assert that
 * nothing changed after a refusal: no new screen, no account row, or the same password hash on
 * both sides.
 */
package mibeto.alena;

import static mibeto.alena.AccountJobsTest.NAME;
import static mibeto.alena.AccountJobsTest.account;
import static mibeto.alena.AccountJobsTest.changePassword;
import static mibeto.alena.AccountJobsTest.count;
import static mibeto.alena.AccountJobsTest.device;
import static mibeto.alena.AccountJobsTest.drain;
import static mibeto.alena.AccountJobsTest.fill;
import static mibeto.alena.AccountJobsTest.logIn;
import static mibeto.alena.AccountJobsTest.md5;
import static mibeto.alena.AccountJobsTest.relaunch;
import static mibeto.alena.AccountJobsTest.restore;
import static mibeto.alena.AccountJobsTest.serverAccount;
import static mibeto.alena.AccountJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: the rules and error paths that the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * The connection-error message, compared with what Ui.shown returns after a tap while offline.
     */
    static final String OFFLINE = "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.";

    @Test
    public void registrationRefusesBadEntriesAndAWrongSerial() throws Exception {
        String phone = "0915001001";
        device("device-" + phone);
        // "محمد علي" has 8 characters, fewer than the 11 the first toast asks for, so the form
        // stops at the name.
        Activity reg = fill(relaunch(), "محمد علي", phone, "1234");
        Ui.click(reg, R.id.cmdOk);
        assertEquals("يجب ألا يقل اسم المشترك عن 11 حرف", Ui.toast());

        Ui.type(reg, R.id.CustomerNameValue, NAME);
        // Nine digits with no leading 0 is refused as a badly formed phone.
        Ui.type(reg, R.id.CustomerPhoneValue, "915001001");
        Ui.click(reg, R.id.cmdOk);
        assertEquals("الرجاء إدخال رقم الهاتف بصيغة صحيحة", Ui.toast());

        Ui.type(reg, R.id.CustomerPhoneValue, phone);
        // Mismatched passwords clear the password field, start no screen and store no account row.
        Ui.type(reg, R.id.password2Value, "4321");
        Ui.click(reg, R.id.cmdOk);
        assertEquals("كلمتا المرور غير متطابقتان", Ui.toast());
        assertEquals("", Ui.text(reg, R.id.passwordValue));
        assertNull(Ui.next());
        assertEquals(0, count("SELECT * FROM Accounts"));

        Ui.type(reg, R.id.passwordValue, "1234");
        Ui.type(reg, R.id.password2Value, "1234");
        int seen = Ui.smsTo(phone).size();
        Ui.click(reg, R.id.cmdOk);
        Activity verify = Ui.next();
        String serial = Ui.sms(phone, seen);
        Ui.await(() -> "500".equals(account("NeedVerify")));
        // Picks a serial that surely differs from the one sent: "00000", or "11111" when the sent
        // serial is "00000".
        Ui.type(verify, R.id.SerialValue, serial.equals("00000") ? "11111" : "00000");
        Ui.click(verify, R.id.cmdOk);
        // The OK button comes back into view once the reply has been handled, and only then is the
        // toast read.
        Ui.await(() -> verify.findViewById(R.id.cmdOk).getVisibility() == View.VISIBLE);
        assertEquals("رمز التنشيط غير صحيح", Ui.toast());
        // After the wrong serial, AccountID is still the empty string and no card is stored.
        assertEquals("", account("AccountID"));
        assertEquals(0, count("SELECT * FROM Cards"));
        assertNull(Ui.next());

        Ui.type(verify, R.id.SerialValue, serial);
        Ui.click(verify, R.id.cmdOk);
        assertEquals(MainActivity.class, Ui.awaitNext().getClass());
        assertEquals(serverAccount(phone).getString("AccountID"), account("AccountID"));
    }

    @Test
    public void versionGateStopsOrPointsToTheStore() throws Exception {
        String phone = "0915001101";
        Ui.register(NAME, phone, "1101");
        DataBaseOperations dop = new DataBaseOperations(RuntimeEnvironment.getApplication());
        // Stores settings that make the next launch show the update dialog, which cannot be
        // cancelled.
        dop.updateEBSPublicKey(dop, "k", "2017-08-23 02:41:56", 1, "1.0.0", 1, 0);

        drain();
        Activity splash = Ui.launch();
        Ui.idle(2);
        Dialog must = ShadowDialog.getLatestDialog();
        assertEquals("يوجد تحديث هام لنسخة التطبيق، لا بد من إزالة النسخة الحالية أولاً", text(must));
        assertFalse(shadowOf(must).isCancelable());
        assertNull(Ui.next());
        // Pressing OK only finishes the splash; no screen is started.
        must.findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(splash.isFinishing());

        Ui.await(() -> account("LastLogin") != null); // the Sync of that launch has stored its settings
        // A second set of settings makes the next launch show the other update dialog.
        dop.updateEBSPublicKey(dop, "k", "2017-08-23 02:41:56", 2, "1.1.0", 0, 0);
        drain();
        splash = Ui.launch();
        Ui.idle(2);
        Dialog should = ShadowDialog.getLatestDialog();
        assertEquals("يوجد تحديث هام  للتطبيق.", text(should));
        assertNull(Ui.next());
        should.findViewById(R.id.dialogButtonOK).performClick();
        // Its OK button starts a VIEW intent for the app's Play Store page and also finishes the
        // splash.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=mibeto.alena", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void databasesOfVersions10And11AreUpgradedAndKeepTheirRows() throws Exception {
        // Each pass deletes the database, lets DataBaseOperations create the current schema, and
        // then rewrites it into the older layout. error_logging is dropped; for 11 it is recreated
        // without ErrorCode and holds one row. Invoices is rebuilt without InvoiceID. Accounts
        // loses its terminal columns.
        for (int version = 10; version <= 11; version++) {
            RuntimeEnvironment.getApplication().deleteDatabase("Alena");
            DataBaseOperations dop = new DataBaseOperations(RuntimeEnvironment.getApplication());
            SQLiteDatabase db = dop.getWritableDatabase();
            db.execSQL("DROP TABLE error_logging");
            if (version == 11) {
                db.execSQL("CREATE TABLE error_logging (ErrorLogID INTEGER PRIMARY KEY AUTOINCREMENT, ErrorLogDate TEXT NOT NULL, ErrorLogClass TEXT NOT NULL, "
                        + "PhoneNumber TEXT NOT NULL, DeviceID TEXT NOT NULL, ErrorLogDesc TEXT NOT NULL, UploadedToServer INTEGER DEFAULT 0)");
                db.execSQL("INSERT INTO error_logging (ErrorLogDate, ErrorLogClass, PhoneNumber, DeviceID, ErrorLogDesc) VALUES ('2024-05-01', 'c', '0915000000', 'd', 'old')");
            }
            db.execSQL("DROP TABLE Invoices");
            db.execSQL("CREATE TABLE Invoices (MerchantID TEXT NOT NULL, MerchantName TEXT NOT NULL, ServiceProviderID TEXT NOT NULL, "
                    + "InvoiceNo TEXT NULL UNIQUE, InvoiceAmount FLOAT NOT NULL, InvoiceDesc TEXT NULL, InvoiceDate TEXT NOT NULL, "
                    + "PayerPhone TEXT NOT NULL, Status INTEGER NOT NULL, VoucherNo TEXT NULL, PayDate TEXT NULL, Sequence INTEGER NULL, "
                    + "InvoiceRead INTEGER DEFAULT 0, PaymentRead INTEGER DEFAULT 0, MerchantRead INTEGER DEFAULT 1, "
                    + "PrivateCommission INTEGER DEFAULT 0, CommissionType INTEGER DEFAULT 0)");
            db.execSQL("INSERT INTO Invoices (MerchantID, MerchantName, ServiceProviderID, InvoiceNo, InvoiceAmount, InvoiceDate, PayerPhone, Status)"
                    + " VALUES ('301', 'متجر', 'SP1', '900000000007', 70, '2024-05-01 10:00:00', '0915000000', 1)");
            for (String c : new String[] {"TerminalID", "TerminalNo", "TerminalType", "TerminalAppType", "TerminalCanceled", "EBSTerminalTMK"}) {
                db.execSQL("ALTER TABLE Accounts DROP COLUMN " + c);
            }
            // The stored version is lowered, so the next open of the database runs the upgrade
            // from that version.
            db.setVersion(version);
            dop.close();

            assertEquals(Registration.class, relaunch().getClass());
            // The invoice kept through the upgrade gets InvoiceID 1.
            assertEquals("1", value("SELECT InvoiceID FROM Invoices WHERE InvoiceNo = '900000000007'"));
            dop.insertErrorLog(dop, "UP01", "2024-05-02 10:00:00", "test", "0915000000", "device", "upgraded");
            // With version 10, only the new error row exists: 10 - 9 = 1. With version 11, the old
            // row survives as well: 11 - 9 = 2.
            assertEquals(version - 9, count("SELECT * FROM error_logging"));
            // The ErrorCode column exists after the upgrade and takes the inserted code.
            assertEquals("UP01", value("SELECT ErrorCode FROM error_logging WHERE ErrorLogDesc = 'upgraded'"));
        }
    }

    @Test
    public void syncFromAnotherDeviceSendsTheNextLaunchToWhatToDo() throws Exception {
        String phone = "0915001201";
        Ui.register(NAME, phone, "1201");
        device("other-device-" + phone);
        // The launch still opens UserLogin, but its sync from the other device sets NeedVerify to
        // "1".
        assertEquals(UserLogin.class, relaunch().getClass());
        Ui.await(() -> "1".equals(account("NeedVerify")));

        // Because NeedVerify is now "1", the next launch goes to WhatToDo.
        Activity what = relaunch();
        assertEquals(WhatToDo.class, what.getClass());
        assertEquals(phone, Ui.text(what, R.id.phone_found));
    }

    @Test
    public void suspendedAccountEndsOnAdminSuspended() throws Exception {
        // Device 1003 and phone 0934567890 restore an account whose password is "0000".
        device("seed-device-1003");
        Activity reg = relaunch();
        Ui.type(reg, R.id.CustomerPhoneValue, "0934567890");
        Ui.click(reg, R.id.cmdSignIn);
        Activity main = restore(Ui.next(), R.id.cmdVerifyByPassword, "0934567890", "0000");
        assertEquals(MainActivity.class, main.getClass());

        Activity change = changePassword(main, "0000", "1003");
        // The backend's reply to the password change opens AdminSuspended and closes
        // ChangePassword. The backend password stays unchanged.
        Activity stop = Ui.awaitNext();
        assertEquals(AdminSuspended.class, stop.getClass());
        assertTrue(change.isFinishing());
        assertTrue(Ui.screen(stop).contains("تم إيقاف حسابك من قبل الإدارة"));
        assertEquals("0934567890", Ui.text(stop, R.id.CustomerPhoneValue));
        assertEquals(md5("0000"), serverAccount("0934567890").getString("Password"));
        assertEquals("1", account("AdminSuspended"));

        // Because the local AdminSuspended flag is "1", later launches open AdminSuspended again.
        assertEquals(AdminSuspended.class, relaunch().getClass());
    }

    @Test
    public void restoreAfterRegistrationFindsThePhoneNeedsTheRightAnswer() throws Exception {
        device("seed-device-1001");
        Activity reg = fill(relaunch(), NAME, "0912345678", "2222");
        Ui.click(reg, R.id.cmdOk);
        // The first screen started is skipped. The test waits for the following one, WhatToDo,
        // because the phone already has an account.
        Ui.next();
        Activity what = Ui.awaitNext();
        assertEquals(WhatToDo.class, what.getClass());
        assertEquals("1", account("NeedVerify"));

        int seen = Ui.smsTo("0912345678").size();
        Ui.click(what, R.id.cmdVerifyBySecQues);
        Activity restore = Ui.next();
        String serial = Ui.sms("0912345678", seen);
        Ui.answered(restore);
        Ui.type(restore, R.id.SerialValue, serial);
        Ui.click(restore, R.id.SecurityQuestionValue);
        Ui.pick(R.id.MyList, 0);
        // "omdurman" differs from the stored answer "khartoum", so the restore is refused and
        // AccountID stays empty.
        Ui.type(restore, R.id.SecurityQuestionAnswerValue, "omdurman");
        Ui.click(restore, R.id.cmdOk);
        Ui.await(() -> "بيانات التحقق غير صحيحة".equals(Ui.toast()));
        assertEquals("بيانات التحقق غير صحيحة", Ui.toast());
        assertEquals("", account("AccountID"));

        Ui.type(restore, R.id.SecurityQuestionAnswerValue, "khartoum");
        Ui.click(restore, R.id.cmdOk);
        assertEquals(MainActivity.class, Ui.awaitNext().getClass());
        assertEquals("1001", account("AccountID"));
        // The restored account takes the backend's password hash for "1234", not that of "2222"
        // typed at registration.
        assertEquals(md5("1234"), account("Password"));
        assertEquals(2, count("SELECT * FROM Cards"));
    }

    @Test
    public void wrongCurrentPasswordOrAnswerKeepsThePassword() throws Exception {
        String phone = "0915001301";
        Activity main = Ui.register(NAME, phone, "1313");
        Activity change = changePassword(main, "3131", "1414");
        // A wrong current password keeps the form open.
        assertEquals("كلمة المرور الحالية غير صحيحة", Ui.toast());
        assertFalse(change.isFinishing());

        Activity login = relaunch();
        Ui.click(login, R.id.forgotPasswordLabel);
        Activity forget = Ui.next();
        Ui.type(forget, R.id.NewPasswordValue, "1414");
        Ui.type(forget, R.id.ReNewPasswordValue, "1414");
        Ui.click(forget, R.id.SecurityQuestionValue);
        Ui.pick(R.id.MyList, 0);
        Ui.type(forget, R.id.SecurityQuestionAnswerValue, "omdurman");
        Ui.click(forget, R.id.cmdOk);
        Ui.await(() -> "إجابة سؤال الاسترجاع غير صحيحة".equals(Ui.toast()));
        assertEquals("إجابة سؤال الاسترجاع غير صحيحة", Ui.toast());
        // The wrong answer leaves the hash of "1313" both on the backend and locally.
        assertEquals(md5("1313"), serverAccount(phone).getString("Password"));
        assertEquals(md5("1313"), account("Password"));
        // After Ui.offline, sending the same form shows the connection error.
        Ui.offline();
        assertEquals(OFFLINE, Ui.shown(forget, R.id.cmdOk));

        assertEquals(MainActivity.class, logIn(login, "1313").getClass());
    }

    @Test
    public void offlineAfterTheSerialWasSentShowsTheConnectionError() throws Exception {
        String phone = "0915001401";
        device("device-" + phone);
        Ui.click(fill(relaunch(), NAME, phone, "1401"), R.id.cmdOk);
        Activity verify = Ui.next();
        Ui.answered(verify);
        // WhatToDo is started directly with a CustomerPhone extra, so that a restore form is open
        // beside the verification form.
        Activity what = Ui.start(new Intent(RuntimeEnvironment.getApplication(), WhatToDo.class).putExtra("CustomerPhone", "0912345678"));
        Ui.click(what, R.id.cmdVerifyByPassword);
        Activity restore = Ui.next();
        Ui.answered(restore);

        Ui.offline();
        Ui.type(verify, R.id.SerialValue, "12345");
        // Both forms that wait for a serial show the connection error once the network is gone.
        assertEquals(OFFLINE, Ui.shown(verify, R.id.cmdOk));
        Ui.type(restore, R.id.SerialValue, "12345");
        Ui.type(restore, R.id.ByPasswordValue, "1234");
        assertEquals(OFFLINE, Ui.shown(restore, R.id.cmdOk));
    }

    @Test
    public void exitOrNoStoredAccountDoesNotCrashTheStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With the EXIT extra, the splash starts no screen.
        Ui.start(new Intent(app, SplashScreen.class).putExtra("EXIT", true));
        Ui.idle(2);
        assertNull(Ui.next());

        // Without an account row, MainActivity shows the exit question and MyArea leaves its title
        // empty; neither crashes.
        Ui.start(new Intent(app, MainActivity.class));
        assertEquals("هل تريد الخروج من النظام ؟", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", Ui.text(Ui.start(new Intent(app, MyArea.class)), R.id.TitleOne));

        DataBaseOperations dop = new DataBaseOperations(app);
        dop.insertAccount(dop, "1001", "0912345678", "seed-device-1001", NAME, md5("1234"), 1, "khartoum");
        // Once an account is stored, EXIT on MainActivity asks the stop-the-system question
        // instead.
        Ui.start(new Intent(app, MainActivity.class).putExtra("EXIT", true));
        assertEquals("هل أنت متأكد من إيقاف النظام؟", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void syncReplyThatFailsPartWayKeepsTheAccountVerified() throws Exception {
        String phone = "0915001501";
        Ui.register(NAME, phone, "1501");
        Sync sync = new Sync();
        // The real request still runs, but DeviceID is removed from its reply before Sync reads
        // it.
        sync.jsonParser = new JSONParser() {
            @Override
            public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
                JSONObject reply = super.makeHttpRequest(url, method, params);
                reply.remove("DeviceID"); // the success reply lacks a field
                return reply;
            }
        };
        sync.MainSync(RuntimeEnvironment.getApplication());
        // The failure part way through is logged as one SY01 error, and NeedVerify stays "0".
        Ui.await(() -> count("SELECT * FROM error_logging WHERE ErrorCode = 'SY01'") == 1);
        assertEquals("0", account("NeedVerify"));
    }

    static String text(Dialog d) {
        // Reads the message from the dialog's R.id.text view.
        return ((TextView) d.findViewById(R.id.text)).getText().toString();
    }
}
