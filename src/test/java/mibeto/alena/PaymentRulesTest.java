/*
 * Robolectric tests that drive the app's payment screens, through Ui and the shared helpers of
 * PaymentJobsTest, and check its refusals. The refusals covered are a bad meter number, a missing
 * package, a zero amount, amounts outside an organisation's pay rule, an empty password, a wrong
 * PIN, a short balance and a lost network. Each test signs in with its own phone number and taps
 * through the screens as a user would. It reads the outcome from the latest toast, the latest
 * dialog or the next started activity, and a null from Ui.next() proves that a refusal opened no
 * further screen. The private helpers confirmation and assertPays hold the pay-and-refuse steps
 * that several tests share.
 */
package mibeto.alena;

import static mibeto.alena.PaymentJobsTest.PASS;
import static mibeto.alena.PaymentJobsTest.checkBalance;
import static mibeto.alena.PaymentJobsTest.dues;
import static mibeto.alena.PaymentJobsTest.log;
import static mibeto.alena.PaymentJobsTest.login;
import static mibeto.alena.PaymentJobsTest.orgFee;
import static mibeto.alena.PaymentJobsTest.payFromInfo;
import static mibeto.alena.PaymentJobsTest.pick;
import static mibeto.alena.PaymentJobsTest.pin;
import static mibeto.alena.PaymentJobsTest.publicService;
import static mibeto.alena.PaymentJobsTest.shows;
import static mibeto.alena.PaymentJobsTest.tapRow;
import static mibeto.alena.PaymentJobsTest.walletBalance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and refusals the payment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    /**
     * A meter number that fails the electricity check, and a package service paid before a package
     * is chosen, are both refused with a toast and no new screen. Once a package is picked, a lone
     * "." is refused as a zero amount, and 15 goes through to PaymentInfo.
     */
    @Test
    public void publicServiceChecksTheNumberAndPaysTheChosenPackage() throws Exception {
        Activity main = login("0916000701");
        Activity meter = publicService(main, "الكهرباء", null);
        Ui.type(meter, R.id.NoValue, "0916000701");
        Ui.type(meter, R.id.InvoiceAmountValue, "10");
        Ui.click(meter, R.id.cmdPay);
        assertEquals("الرجاء التأكد من صحة رقم العداد", Ui.toast());
        assertNull(Ui.next());

        Activity bundle = publicService(main, "شركة الإنترنت", null);
        Ui.type(bundle, R.id.NoValue, "0916000702");
        Ui.type(bundle, R.id.InvoiceAmountValue, "15");
        Ui.click(bundle, R.id.cmdPay);
        assertEquals("الرجاء اختيار الباقة", Ui.toast());
        assertNull(Ui.next());
        // The dialog shown before the tap is kept so that the wait below can tell the package list
        // apart from any earlier dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        Ui.click(bundle, R.id.SubServiceLayout);
        Ui.await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.MyList) != null);
        pick("باقة شهرية");
        // The package list must have been filled without any getOrgSubServices request in the log
        // that CardJobsTest.logged counts.
        assertEquals(0, CardJobsTest.logged("GET 03OrgsPayments.php getOrgSubServices"));
        // A lone dot must still bring the zero-amount toast after a package is chosen.
        Ui.type(bundle, R.id.InvoiceAmountValue, ".");
        Ui.click(bundle, R.id.cmdPay);
        assertEquals("الرجاء إدخال مبلغ أكبر من الصفر", Ui.toast());
        Ui.type(bundle, R.id.InvoiceAmountValue, "15");
        Ui.click(bundle, R.id.cmdPay);
        // the backend names the package whose id it got
        shows(payFromInfo(Ui.next()), "البيان: باقة شهرية - 0916000702\nالمبلغ: 15");
    }

    /**
     * Each of five screens first gets one real reply from the backend: a package list, an unknown
     * customer, a wrong PIN, a short balance or a missing bill. The network is then dropped, and
     * tapping the same control again must show the connection-error dialog rather than that
     * earlier reply.
     */
    @Test
    public void aRetryWithoutNetworkShowsTheConnectionErrorNotTheLastReply() throws Exception {
        Activity main = login("0916001101");
        Activity bundle = publicService(main, "شركة الإنترنت", null);
        Dialog list = ShadowDialog.getLatestDialog();
        Ui.click(bundle, R.id.SubServiceLayout);
        Ui.await(() -> ShadowDialog.getLatestDialog() != list
                && ShadowDialog.getLatestDialog().findViewById(R.id.MyList) != null);
        // The screen left by unknown customer 999999 is kept so that its cmdOk can be retried
        // offline below.
        Activity lookup = orgFee(main, R.id.Unis, "جامعة النيل", "الرسوم الدراسية", "999999");
        Activity fees = orgFee(main, R.id.Unis, "جامعة النيل", "الرسوم الدراسية", "916004");
        Ui.type(fees, R.id.AmountToBePaidValue, "300");
        Ui.click(fees, R.id.cmdPay);
        // PIN 2468 is refused, so this confirmation screen is left holding the wrong-PIN reply.
        Activity orgPay = confirmation(Ui.next(), "2468", "عفواً الرقم السري غير صحيح");
        Ui.click(main, R.id.ImgPaymentOrgs);
        Ui.click(Ui.next(), R.id.Charity);
        tapRow(Ui.next(), R.id.OrgsList, "دار الأيتام");
        Activity charity = Ui.next();
        Ui.type(charity, R.id.InvoiceAmountValue, "1500");
        Ui.click(charity, R.id.cmdPay);
        // 1500 is more than the balance covers, so this charity confirmation is left holding the
        // short-balance reply.
        Activity charityPay = confirmation(Ui.next(), PASS, "عفواً الرصيد غير كافٍ");
        Ui.click(main, R.id.ImgE15);
        Activity e15 = Ui.next();
        Ui.type(e15, R.id.NoValue, "0916001101");
        // The dot amount must be refused by toast before the bill lookup through cmdGetInfo is
        // tried.
        Ui.type(e15, R.id.InvoiceAmountValue, ".");
        Ui.click(e15, R.id.cmdPay);
        assertEquals("الرجاء إدخال مبلغ أكبر من الصفر", Ui.toast());
        Ui.type(e15, R.id.InvoiceNoValue, "1500916099");
        Ui.type(e15, R.id.PasswordValue, PASS);
        Ui.click(e15, R.id.cmdGetInfo);
        // Bill number 1500916099 has no bill, and the resulting toast is the reply that the
        // offline retry must not repeat.
        Ui.await(() -> "لا توجد فاتورة بهذا الرقم".equals(Ui.toast()));

        // From here Ui.offline leaves no active network, so every screen's isOnline() answers
        // false.
        Ui.offline();
        Object[][] retries = {{bundle, R.id.SubServiceLayout}, {lookup, R.id.cmdOk}, {orgPay, R.id.cmdOk},
            {charityPay, R.id.cmdOk}, {e15, R.id.cmdGetInfo}};
        for (Object[] r : retries) {
            // The screen's class name is the failure message, so a failing row names its screen.
            // Ui.shown returns null when no dialog comes, which also fails the check.
            assertEquals(r[0].getClass().getSimpleName(), "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.",
                Ui.shown((Activity) r[0], (Integer) r[1]));
        }
    }

    /** Types the password on PaymentInfo, confirms, and waits for the refusal; returns the confirmation screen. */
    private static Activity confirmation(Activity info, String password, String refusal) throws Exception {
        // Typing the password and tapping OK on PaymentInfo opens the confirmation screen, and the
        // OK on that screen sends the request.
        Ui.type(info, R.id.PasswordValue, password);
        Ui.click(info, R.id.cmdOk);
        Activity confirmation = Ui.next();
        Ui.click(confirmation, R.id.cmdOk);
        Ui.await(() -> refusal.equals(Ui.toast()));
        // Ui.await gives up after 30 s without failing, so the toast is asserted again here.
        assertEquals(refusal, Ui.toast());
        return confirmation;
    }

    /**
     * Each org type shows its own bullet icon. The pay rules then bound the amount: one of two
     * values, a value between two bounds, or a fixed amount in a disabled field. An unknown
     * customer is refused.
     */
    @Test
    public void orgTypesShowTheirBulletsAndPayRulesBoundTheAmount() throws Exception {
        Activity main = login("0916000801");
        Ui.click(main, R.id.ImgPaymentOrgs);
        Activity types = Ui.next();
        int[][] bullets = {{R.id.Unis, R.drawable.uni_bullet}, {R.id.Schools, R.drawable.schools_bullet},
            {R.id.States, R.drawable.states_bullet}, {R.id.Govs, R.drawable.govs_bullet}, {R.id.Privates, R.drawable.privates_bullet},
            {R.id.Feds, R.drawable.feds_bullet}, {R.id.Charity, R.drawable.charity_bullet}};
        // Each type button opens a list whose first row must show that type's bullet drawable.
        for (int[] b : bullets) {
            Ui.click(types, b[0]);
            ListView orgs = Ui.next().findViewById(R.id.OrgsList);
            // Running the main looper lets the list lay out its rows before the first one is read.
            shadowOf(Looper.getMainLooper()).idle();
            ImageView bullet = orgs.getChildAt(0).findViewById(R.id.bullet);
            // Entry names are compared instead of ids, so a mismatch reports the drawable names.
            // The shadow gives the resource id that the drawable was created from.
            assertEquals(types.getResources().getResourceEntryName(b[1]),
                types.getResources().getResourceEntryName(shadowOf(bullet.getDrawable()).getCreatedFromResId()));
        }

        // Customer 916004 shows 300 / 800. 301 is neither value and is refused with the request
        // for one of the two, while 800 opens PaymentInfo.
        Activity rule1 = orgFee(main, R.id.Unis, "جامعة النيل", "الرسوم الدراسية", "916004");
        assertEquals("سلمى الأمين 300 / 800", dues(rule1));
        assertPays(rule1, "301", "الرجاء إدخال إحدى القيمتين");
        assertPays(rule1, "800", null);
        // Customer 916002 shows 200 / 500. 150 falls below the range and is refused, while 350
        // lies inside it and opens PaymentInfo.
        Activity rule2 = orgFee(main, R.id.Privates, "مستشفى الشفاء", null, "916002");
        assertEquals("نور الهدى 200 / 500", dues(rule2));
        assertPays(rule2, "150", "الرجاء إدخال مبلغ بين القيمتين");
        assertPays(rule2, "350", null);
        // Here the amount comes filled in as 100, and the field is disabled so the user cannot
        // change it.
        Activity rule0 = orgFee(main, R.id.Feds, "نادي الشباب", null, "916003");
        assertEquals("100", Ui.text(rule0, R.id.AmountToBePaidValue));
        assertFalse(rule0.findViewById(R.id.AmountToBePaidValue).isEnabled());

        // An unknown customer number brings the wrong-customer toast and leaves the name field
        // empty.
        Activity unknown = orgFee(main, R.id.Unis, "جامعة النيل", "الرسوم الدراسية", "999999");
        assertEquals("رقم العميل غير صحيح", Ui.toast());
        assertEquals("", Ui.text(unknown, R.id.InfoNameValue));
    }

    /** Types the amount on OrgsPayments and pays: the refusal toast, or (null) PaymentInfo opens. */
    private static void assertPays(Activity fees, String amount, String refusal) throws Exception {
        // Clearing toasts first means a null expectation fails only when this payment raised a
        // toast, not an earlier step.
        ShadowToast.reset();
        Ui.type(fees, R.id.AmountToBePaidValue, amount);
        Ui.click(fees, R.id.cmdPay);
        assertEquals(refusal, Ui.toast());
        Activity next = Ui.next();
        // With no refusal, the next activity must be PaymentInfo; with a refusal, none may have
        // started. Both cases are compared through null.
        assertEquals(refusal == null ? PaymentInfo.class : null, next == null ? null : next.getClass());
    }

    /**
     * Three attempts are refused: a top-up of 1500 with no password, the same top-up with a
     * password but too little money, and a transfer of 30 with wrong PIN 2468. Afterwards the logs
     * stay empty and the wallet still reads 1000.00.
     */
    @Test
    public void emptyPasswordTooLittleMoneyAndWrongPinChangeNothing() throws Exception {
        Activity main = login("0916001001");
        Activity topUp = publicService(main, "شركة الاتصالات الثانية", "شحن رصيد");
        Ui.type(topUp, R.id.NoValue, "0916001099");
        Ui.type(topUp, R.id.InvoiceAmountValue, "1500");
        Ui.click(topUp, R.id.cmdPay);
        Activity info = Ui.next();
        // Tapping OK with the password field empty is caught before any screen opens.
        Ui.click(info, R.id.cmdOk);
        assertEquals("الرجاء إدخال كلمة مرور علينا", Ui.toast());
        assertNull(Ui.next());
        Ui.type(info, R.id.PasswordValue, PASS);
        Ui.click(info, R.id.cmdOk);
        Activity confirmation = Ui.next();
        Ui.click(confirmation, R.id.cmdOk);
        Ui.await(() -> "عفواً الرصيد غير كافٍ".equals(Ui.toast()));
        assertEquals("عفواً الرصيد غير كافٍ", Ui.toast());
        assertNull(Ui.next());

        Ui.click(main, R.id.ImgMoneyTransfer);
        Activity transfer = Ui.next();
        Ui.type(transfer, R.id.RecieverNoValue, "6391750000916001");
        Ui.type(transfer, R.id.InvoiceAmountValue, "30");
        pin(transfer, "2468");
        Ui.click(transfer, R.id.cmdOk);
        Ui.click(Ui.next(), R.id.cmdOk);
        Ui.await(() -> "عفواً الرقم السري غير صحيح".equals(Ui.toast()));
        assertEquals("عفواً الرقم السري غير صحيح", Ui.toast());
        assertNull(Ui.next());

        // The logs that log() reads for 0 and 2 must hold nothing, since none of the refused
        // payments may be recorded.
        assertEquals(0, log(main, 0).size() + log(main, 2).size());
        assertEquals("1000.00", walletBalance(checkBalance(main)));
    }
}
