/*
 * Runs each customer payment from its home-screen tile, through PaymentInfo or a confirmation
 * screen, to the Receipt. Each test then checks the receipt text, the TransLog rows of that
 * payment's category, that no GET reached the payment's script, and the wallet balance
 * CheckBalance reports. Every test uses its own phone number, set up by login, restore or
 * Ui.register, all with PASS. The static helpers below the tests walk the screens by clicking
 * views and matching list rows by their text.
 */
package mibeto.alena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each payment job from its tile to the Receipt, the TransLog row and the balance the backend then reports. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * PASS is both the account password and the PIN for the wallet card in these tests:
     * walletBalance and pin pass it as the card password.
     */
    static final String PASS = "1357";

    @Test
    public void publicServicesTopUpAndBillReachTheirReceipts() throws Exception {
        Activity main = login("0916000101");
        // This organisation offers more than one service, so the service is picked by its text in
        // the dialog.
        Activity topUp = publicService(main, "شركة الاتصالات الثانية", "شحن رصيد");
        Ui.type(topUp, R.id.NoValue, "0916000199");
        Ui.type(topUp, R.id.InvoiceAmountValue, "25");
        Ui.click(topUp, R.id.cmdPay);
        Activity receipt = payFromInfo(Ui.next());
        shows(receipt, "البيان: شحن رصيد - 0916000199\nالمبلغ: 25");

        Activity bill = publicService(close(receipt), "شركة الاتصالات الثانية", "سداد فاتورة");
        Ui.type(bill, R.id.NoValue, "0916000102");
        Ui.type(bill, R.id.PasswordValue, PASS);
        // The bill inquiry needs the subscriber number and the password. The name appearing on
        // screen is the sign that the inquiry has answered.
        Ui.click(bill, R.id.cmdGetInfo);
        Ui.await(() -> Ui.screen(bill).contains("هبة عثمان"));
        String inquiry = Ui.screen(bill);
        assertTrue(inquiry, inquiry.contains("اسم المشترك : \n  هبة عثمان\n  المبلغ المستحق : \n  275\n"));
        // The due amount of 275 is filled in and the field is disabled, so the inquiry fixes what
        // is paid.
        assertFalse(bill.findViewById(R.id.InvoiceAmountValue).isEnabled());
        assertEquals("275", Ui.text(bill, R.id.InvoiceAmountValue));
        Ui.click(bill, R.id.cmdPay);
        Activity paid = payFromInfo(Ui.next());
        shows(paid, "البيان: سداد فاتورة - 0916000102");

        // Category 0 holds both public-service payments, sorted as text.
        assertEquals("[25 شركة الاتصالات الثانية, 275 شركة الاتصالات الثانية]", log(paid, 0).toString());
        // the card data went in the requests' bodies, not in their URLs
        assertEquals(0, CardJobsTest.logged("GET 02PublicPayments.php"));
        // 700.00 = 1000.00 − 25 − 275. Each other test's final balance plus its payments also
        // comes back to 1000.00.
        assertEquals("700.00", walletBalance(checkBalance(close(paid))));
    }

    @Test
    public void orgFeeShowsTheCustomerDuesAndReachesItsReceipt() throws Exception {
        Activity main = login("0916000201");
        Activity fees = orgFee(main, R.id.Unis, "جامعة النيل", "الرسوم الدراسية", "916001");
        // dues reads the name, then the required amount over the total: 300 due out of 800.
        assertEquals("مازن عوض 300 / 800", dues(fees));
        Ui.type(fees, R.id.AmountToBePaidValue, "300");
        Ui.click(fees, R.id.cmdPay);
        Activity receipt = payFromInfo(Ui.next());
        shows(receipt, "البيان: الرسوم الدراسية - مازن عوض (916001)\nالمبلغ: 300");

        assertEquals("[300 جامعة النيل]", log(receipt, 1).toString());
        assertEquals(0, CardJobsTest.logged("GET 03OrgsPayments.php SetPayment"));
        main = close(receipt);
        // the organisation took the payment off the customer's dues
        assertEquals("مازن عوض 0 / 500", dues(orgFee(main, R.id.Unis, "جامعة النيل", "الرسوم الدراسية", "916001")));
        assertEquals("700.00", walletBalance(checkBalance(main)));
    }

    @Test
    public void charityPaymentCarriesTheCustomerNumberToItsReceipt() throws Exception {
        Activity main = login("0916000301");
        // Charity takes the organisation from the type tile's list with no service dialog, and the
        // customer number is typed with the amount.
        Ui.click(main, R.id.ImgPaymentOrgs);
        Activity types = Ui.next();
        Ui.click(types, R.id.Charity);
        Activity orgs = Ui.next();
        tapRow(orgs, R.id.OrgsList, "دار الأيتام");
        Activity charity = Ui.next();
        Ui.type(charity, R.id.InvoiceAmountValue, "40");
        Ui.type(charity, R.id.CustomerNo, "17");
        Ui.click(charity, R.id.cmdPay);
        Activity receipt = payFromInfo(Ui.next());
        shows(receipt, "المستفيد: دار الأيتام\nالبيان: كفالة يتيم - 17\nالمبلغ: 40");

        // Category 3 holds the payment, and 960.00 = 1000.00 − 40.
        assertEquals("[40 دار الأيتام]", log(receipt, 3).toString());
        assertEquals(0, CardJobsTest.logged("GET 11CharityPayments.php"));
        assertEquals("960.00", walletBalance(checkBalance(close(receipt))));
    }

    @Test
    public void e15ReceiptIsPaidForTheAmountItsInquiryFixed() throws Exception {
        Activity main = login("0916000401");
        Ui.click(main, R.id.ImgE15);
        Activity e15 = Ui.next();
        Ui.type(e15, R.id.NoValue, "0916000401");
        Ui.type(e15, R.id.InvoiceNoValue, "1500916001");
        Ui.type(e15, R.id.PasswordValue, PASS);
        // The inquiry takes phone, receipt number and password. The screen then goes straight to
        // the confirmation without PaymentInfo.
        Ui.click(e15, R.id.cmdGetInfo);
        Ui.await(() -> Ui.screen(e15).contains("رسوم رخصة القيادة"));
        shows(e15, "المبلغ المستحق : \n  120\n");
        assertEquals(0, CardJobsTest.logged("GET 02PublicPayments.php BillInquiry"));
        assertEquals("120", Ui.text(e15, R.id.InvoiceAmountValue));
        assertFalse(e15.findViewById(R.id.InvoiceAmountValue).isEnabled());
        Ui.click(e15, R.id.cmdPay);
        Activity receipt = confirm(Ui.next());
        shows(receipt, "البيان: إيصال حكومي - 1500916001\nالمبلغ: 120");

        assertEquals("[120 سداد إيصالات الحكومة]", log(receipt, 6).toString());
        assertEquals("880.00", walletBalance(checkBalance(close(receipt))));
    }

    @Test
    public void invoiceBroughtByRestoreIsPaidAndThenShowsAsPaid() throws Exception {
        // restore brings back the invoices addressed to this phone, and ImgFifth lists them.
        Activity main = restore("0916000500");
        Ui.click(main, R.id.ImgFifth);
        Activity invoices = Ui.next();
        shows(invoices, "900000916002");
        tapRow(invoices, R.id.InvoicesList, "900000916001");
        Activity invoice = Ui.next();
        shows(invoice, "900000916001\n  2024-06-01 10:00:00\n  0916000500\n  أدوات مكتبية\n  150\n");
        Ui.click(invoice, R.id.cmdPay);
        Activity receipt = payFromInfo(Ui.next());
        shows(receipt, "المستفيد: متجر النور\nالبيان: سداد الفاتورة رقم 900000916001\nالمبلغ: 150");
        assertEquals("[150 متجر النور]", log(receipt, 5).toString());

        main = close(receipt);
        Ui.click(main, R.id.ImgFifth);
        Activity again = Ui.next();
        tapRow(again, R.id.InvoicesList, "900000916001");
        Ui.click(Ui.next(), R.id.cmdPay);
        // Paying the same invoice again is refused with a toast and opens nothing. The balance
        // reflects the one payment only: 850.00 = 1000.00 − 150.
        assertEquals("هذه الفاتورة مسددة مسبقاً", Ui.toast());
        assertNull(Ui.next());
        assertEquals("850.00", walletBalance(checkBalance(main)));
    }

    @Test
    public void transfersReachTheReceiverCardAndACashOutVoucher() throws Exception {
        // Ui.register alone reaches MainActivity here, without the launcher login.
        Activity main = Ui.register("مستخدم اختبار المدفوعات", "0916000601", PASS);
        Ui.click(main, R.id.ImgMoneyTransfer);
        Activity transfer = Ui.next();
        Ui.type(transfer, R.id.RecieverNoValue, "6391750000916001");
        Ui.type(transfer, R.id.InvoiceAmountValue, "30");
        pin(transfer, PASS);
        assertEquals("****", Ui.text(transfer, R.id.CardPassword));
        Ui.click(transfer, R.id.cmdOk);
        Activity receipt = confirm(Ui.next());
        // The receipt masks the receiver's card down to its first six and last four digits.
        shows(receipt, "البيان: تحويل إلى البطاقة 639175******6001\nالمبلغ: 30");
        assertEquals(0, CardJobsTest.logged("GET 05CardTransfer.php"));

        main = close(receipt);
        Ui.click(main, R.id.ImgMoneyTransfer);
        Activity voucher = Ui.next();
        // NoCardTransfer switches to a cash-out voucher. There is no receiver card field, and the
        // receipt names the customer's own phone.
        Ui.click(voucher, R.id.NoCardTransfer);
        Ui.type(voucher, R.id.InvoiceAmountValue, "20");
        pin(voucher, PASS);
        Ui.click(voucher, R.id.cmdOk);
        Activity cashOut = Ui.next();
        assertEquals(View.GONE, cashOut.findViewById(R.id.RecieverNoValue).getVisibility());
        receipt = confirm(cashOut);
        shows(receipt, "المستفيد: 0916000601\nالبيان: قسيمة صرف نقدي\nالمبلغ: 20");
        // The second SMS sent to this phone must carry a six-digit voucher code.
        assertTrue(Ui.smsTo("0916000601").get(1).matches("voucher \\d{6}"));

        // Category 2 holds both transfers, and 950.00 = 1000.00 − 30 − 20. The receiver card is
        // read with its own expiry and PIN.
        assertEquals("[20 0916000601, 30 639175******6001]", log(receipt, 2).toString());
        Activity check = checkBalance(close(receipt));
        assertEquals("950.00", walletBalance(check));
        assertEquals("130.00", balance(check, "6391750000916001", "2912", "9160"));
    }

    // ---- helpers, shared with PaymentRulesTest

    /** Opens the org's service (null: its only one) from the PublicServices tile; returns PSTransactions. */
    static Activity publicService(Activity main, String org, String service) throws Exception {
        Ui.click(main, R.id.ImgPublicServices);
        tapRow(Ui.next(), R.id.OrgsList, org);
        // Only an organisation that opens a service dialog needs pick; with a null service the tap
        // goes straight to the payment screen.
        if (service != null) {
            pick(service);
        }
        return Ui.next();
    }

    /** Opens the org's service (null: its only one) from its type tile and asks for the customer's dues (or a refusal). */
    static Activity orgFee(Activity main, int typeTile, String org, String service, String customer) throws Exception {
        // Recorded toasts are cleared so the wait below stops on a toast from this inquiry and not
        // on one from earlier.
        ShadowToast.reset();
        Ui.click(main, R.id.ImgPaymentOrgs);
        Activity types = Ui.next();
        Ui.click(types, typeTile);
        tapRow(Ui.next(), R.id.OrgsList, org);
        if (service != null) {
            pick(service);
        }
        Activity fees = Ui.next();
        Ui.type(fees, R.id.NoValue, customer);
        Ui.click(fees, R.id.cmdOk);
        // Returns once the customer's name shows or a toast reports a refusal, and the caller
        // tells the two apart.
        Ui.await(() -> !Ui.text(fees, R.id.InfoNameValue).isEmpty() || Ui.toast() != null);
        return fees;
    }

    /** Name, required and total amount that OrgsPayments shows. */
    static String dues(Activity fees) {
        return Ui.text(fees, R.id.InfoNameValue) + " " + Ui.text(fees, R.id.InfoRequiredAmountValue) + " / " + Ui.text(fees, R.id.InfoTotalRequiredValue);
    }

    /** Registers the phone, then logs in from the launcher, whose sync brings the orgs and services. */
    static Activity login(String phone) throws Exception {
        Ui.register("مستخدم اختبار المدفوعات", phone, PASS);
        Ui.launch();
        Ui.idle(2);
        Activity login = Ui.next();
        DataBaseOperations dop = new DataBaseOperations(login);
        // The password is typed only after Accounts has a non-null LastLogin, that is after the
        // launch's work has written it.
        Ui.await(() -> {
            Cursor c = dop.getAccounts(dop);
            return c.moveToFirst() && c.getString(c.getColumnIndex("LastLogin")) != null;
        });
        Ui.type(login, R.id.userPasswordValue, PASS);
        Ui.click(login, R.id.cmdLogin);
        return Ui.next();
    }

    /** Registers the phone, then, as on a new phone, clears the app's data and restores the account by password. */
    static Activity restore(String phone) throws Exception {
        Ui.register("مستخدم اختبار المدفوعات", phone, PASS);
        // Deleting the database "Alena" plays the new phone, so the restore must rebuild the
        // account from the backend.
        RuntimeEnvironment.getApplication().deleteDatabase("Alena");
        return Ui.restoreByPassword(phone, PASS);
    }

    /** Types the account password on PaymentInfo (the wallet card is filled in), goes on and confirms. */
    static Activity payFromInfo(Activity info) throws Exception {
        // Fails at once if the pay button led anywhere other than PaymentInfo.
        assertEquals(PaymentInfo.class, info.getClass());
        Ui.type(info, R.id.PasswordValue, PASS);
        Ui.click(info, R.id.cmdOk);
        return confirm(Ui.next());
    }

    /** Confirms on a PaymentConfirmation* screen and returns the Receipt it opens. */
    static Activity confirm(Activity confirmation) throws Exception {
        Ui.click(confirmation, R.id.cmdOk);
        Activity receipt = Ui.awaitNext();
        // The message carries the latest toast, so a refused payment shows its reason. The null
        // check makes a missing Receipt an assertion failure rather than a NullPointerException.
        assertEquals("toast: " + Ui.toast(), Receipt.class, receipt == null ? null : receipt.getClass());
        return receipt;
    }

    /** Closes the Receipt, which returns to MainActivity. */
    static Activity close(Activity receipt) throws Exception {
        Ui.click(receipt, R.id.cmdClose);
        return Ui.next();
    }

    /** The TransLog rows of a category, as "amount payee", sorted. */
    static List<String> log(Activity a, int cat) {
        DataBaseOperations dop = new DataBaseOperations(a);
        // getTransLog filters by category. The rows are sorted as strings so the result does not
        // depend on the query's order; for example "20 …" sorts before "30 …".
        Cursor c = dop.getTransLog(dop, cat);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("TransAmount")) + " " + c.getString(c.getColumnIndex("PayeeName")));
        }
        Collections.sort(rows);
        return rows;
    }

    /** Enters the PIN on the SoftPinPad and closes the pad. */
    static void pin(Activity a, String digits) {
        int[] keys = {R.id.pin_pad_0, R.id.pin_pad_1, R.id.pin_pad_2, R.id.pin_pad_3, R.id.pin_pad_4,
            R.id.pin_pad_5, R.id.pin_pad_6, R.id.pin_pad_7, R.id.pin_pad_8, R.id.pin_pad_9};
        for (char d : digits.toCharArray()) {
            // Only digits are accepted: d - '0' indexes keys, so any other character throws.
            Ui.click(a, keys[d - '0']);
        }
        // Enter closes the pad, and the field then shows one mask per digit.
        Ui.click(a, R.id.pin_pad_Enter);
    }

    /** Opens CheckBalance through MyArea. */
    static Activity checkBalance(Activity withCmdBar) throws Exception {
        Ui.click(withCmdBar, R.id.MyArea);
        Activity area = Ui.next();
        Ui.click(area, R.id.checckBalance);
        return Ui.next();
    }

    /** The wallet card's balance, as CheckBalance shows it. */
    static String walletBalance(Activity check) throws Exception {
        DataBaseOperations dop = new DataBaseOperations(check);
        // The wallet's PAN and expiry come from the main card row, and the PIN is PASS.
        Cursor c = dop.getMainCard(dop);
        c.moveToFirst();
        return balance(check, c.getString(c.getColumnIndex("CardPAN")), c.getString(c.getColumnIndex("CardExpDate")), PASS);
    }

    /**
     * Takes the same steps as MerchantJobsTest.balance but returns the shown text, so callers
     * compare strings such as "700.00".
     */
    static String balance(Activity check, String pan, String exp, String password) throws Exception {
        Ui.type(check, R.id.CardNoValue, pan);
        Ui.type(check, R.id.ExpDateValue, exp);
        Ui.type(check, R.id.CardPasswordValue, password);
        Ui.click(check, R.id.cmdInquiry);
        Ui.await(() -> check.findViewById(R.id.BalanceLayout).getVisibility() == View.VISIBLE);
        return Ui.text(check, R.id.BalanceValue);
    }

    /** Asserts that the screen shows the text (lines of Ui.screen). */
    static void shows(Activity a, String text) {
        String screen = Ui.screen(a);
        // On failure the message is the whole screen text.
        assertTrue(screen, screen.contains(text));
    }

    /** Taps the row of the screen's list whose item holds the text. */
    static void tapRow(Activity a, int listId, String text) {
        tap((ListView) a.findViewById(listId), text);
    }

    /** Taps the row of the latest dialog's list whose item holds the text. */
    static void pick(String text) {
        tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.MyList), text);
    }

    private static void tap(ListView l, String text) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Matches on String.valueOf of each adapter item, and the first item whose text
            // contains the given text wins; for example, "900000916001" does not match a row
            // holding only "900000916002".
            if (String.valueOf(l.getAdapter().getItem(i)).contains(text)) {
                shadowOf(l).performItemClick(i);
                // Idling the main looper runs the click's handlers, so whatever it opens exists by
                // the time the caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No row holds the text, so the test fails and the message names the text.
        throw new AssertionError("no row " + text);
    }
}
