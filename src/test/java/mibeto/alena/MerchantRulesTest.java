/*
 * Checks the merchant screens' refusals and edge cases using the helpers and constants imported
 * from MerchantJobsTest. Each test starts from merchantHome, a fresh registration or a directly
 * started calculator. The cases cover the non-merchant panel, calculator key handling, card-sale
 * checks and PIN retries, the second calculator, the invoice filters, adding invoices, a restore
 * on a new phone, and an update from a device id the backend does not know.
 */
package mibeto.alena;

import static mibeto.alena.MerchantJobsTest.CARD;
import static mibeto.alena.MerchantJobsTest.CARD_PIN;
import static mibeto.alena.MerchantJobsTest.SAVED;
import static mibeto.alena.MerchantJobsTest.card;
import static mibeto.alena.MerchantJobsTest.check;
import static mibeto.alena.MerchantJobsTest.choose;
import static mibeto.alena.MerchantJobsTest.filter;
import static mibeto.alena.MerchantJobsTest.help;
import static mibeto.alena.MerchantJobsTest.keys;
import static mibeto.alena.MerchantJobsTest.merchantHome;
import static mibeto.alena.MerchantJobsTest.numbers;
import static mibeto.alena.MerchantJobsTest.pay;
import static mibeto.alena.MerchantJobsTest.period;
import static mibeto.alena.MerchantJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules and error paths under the merchant's jobs (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class MerchantRulesTest {

    @Test
    public void aUserWhoIsNotAMerchantSeesTheNotMerchantPanelInsteadOfTheCalculator() throws Exception {
        // Ui.register leaves a plain user, not a merchant, so Help shows the not-merchant panel
        // with the user's name and phone and no invoice-log entry.
        Activity calc = help(Ui.register("سلمى عثمان الأمين", "0918000030", "2468"));
        assertEquals(View.VISIBLE, calc.findViewById(R.id.notMerchant).getVisibility());
        assertEquals(View.GONE, calc.findViewById(R.id.merchantLayout).getVisibility());
        String shown = Ui.screen(calc);
        assertTrue(shown, shown.contains("هذه الخدمة للتجار فقط") && shown.contains("سلمى عثمان الأمين") && shown.contains("0918000030"));
        assertFalse(shown, shown.contains("سجل الفواتير"));
    }

    @Test
    public void calculatorIgnoresKeysOutOfPlaceWorksLeftToRightAndSellsTheTotalShown() throws Exception {
        Activity calc = help(merchantHome());
        // On an empty calculator, an operator, a dot and DEL all do nothing, so both fields stay
        // empty.
        keys(calc, "+.<");
        assertEquals(Arrays.asList("", ""), Arrays.asList(Ui.text(calc, R.id.ToViewResult), Ui.text(calc, R.id.ToCalcValue)));
        // The calculator works left to right without precedence: the * folds 2+3 into 5 before
        // multiplying.
        keys(calc, "2+3*");
        assertEquals("5*", Ui.text(calc, R.id.ToViewResult));
        // A second "=" adds nothing: 5*4 gives 20, and 20 stays.
        keys(calc, "4==");
        assertEquals("20", Ui.text(calc, R.id.ToViewResult));
        // After a result, "1..5=" leaves the shown 20 unchanged.
        keys(calc, "1..5=");
        assertEquals("20", Ui.text(calc, R.id.ToViewResult));
        // "C7*3*" leaves 21 (7*3, folded by the second *) with an operator pending, and Pay sells
        // that shown total.
        keys(calc, "C7*3*");
        // Both choices are used on the same total. Cash saves an invoice of 21 with payer "0", and
        // card opens MerchantCardPayment showing 21.
        for (int choice : new int[] {R.id.PayChoiceOneLayout, R.id.PayChoiceTwoLayout}) {
            Ui.click(calc, R.id.PayLayout);
            choose(choice);
        }
        assertEquals(SAVED, Ui.toast());
        assertEquals("21", row("SELECT InvoiceAmount FROM Invoices WHERE PayerPhone = '0'"));
        // Ui.next here returns the card screen opened by the second choice in the loop.
        assertEquals("21", Ui.text(Ui.next(), R.id.InvoiceAmountValue));
        // After C the total is empty, so a cash Pay saves nothing: the count of payer-"0" invoices
        // stays at 1.
        keys(calc, "C");
        Ui.click(calc, R.id.PayLayout);
        choose(R.id.PayChoiceOneLayout);
        assertEquals("1", row("SELECT COUNT(*) FROM Invoices WHERE PayerPhone = '0'"));
    }

    @Test
    public void cardSaleNeedsCardExpiryAndPinAndARefusedPinIsRetriedOnTheSameInvoice() throws Exception {
        Activity calc = help(merchantHome());
        pay(calc, "30", R.id.PayChoiceTwoLayout);
        Activity card = Ui.next();
        // Pay checks the card number first, then the expiry, then the PIN, each with its own
        // toast.
        Ui.click(card, R.id.cmdPay);
        assertEquals("الرجاء إدخال رقم البطاقة", Ui.toast());
        Ui.type(card, R.id.CardNoValue, CARD);
        Ui.click(card, R.id.cmdPay);
        assertEquals("الرجاء إدخال تاريخ إنتهاء البطاقة", Ui.toast());
        // card(card, "") presses only Enter, so Pay finds no PIN, the pad stays visible and no
        // screen opens.
        card(card, "");
        assertEquals("الرجاء إدخال الرقم السري للانترنت", Ui.toast());
        assertEquals(View.VISIBLE, card.findViewById(R.id.SoftPinPadFrame).getVisibility());
        assertNull(Ui.next());

        // The wrong PIN 1111 still reaches the confirmation, which already has an invoice number.
        // The backend refuses it, the invoice stays at Status 1 and no receipt opens.
        card(card, "1111");
        Activity confirm = Ui.next();
        String no = Ui.text(confirm, R.id.ServiceValue);
        Ui.click(confirm, R.id.cmdOk);
        Ui.await(() -> "عفواً الرقم السري غير صحيح".equals(Ui.toast()));
        assertEquals("عفواً الرقم السري غير صحيح", Ui.toast());
        assertNull(Ui.next());
        assertEquals("1", row("SELECT Status FROM Invoices WHERE InvoiceNo = ?", no));

        // After going back, four DEL presses empty the four-digit PIN field before the right PIN
        // is keyed.
        Ui.click(confirm, R.id.cmdBack);
        Ui.click(card, R.id.PasswordValue);
        keys(card, "<<<<");
        assertEquals("", Ui.text(card, R.id.PasswordValue));
        card(card, CARD_PIN);
        confirm = Ui.next();
        // The retry confirms the same invoice number, so after the receipt there is exactly one 30
        // invoice with payer "0".
        assertEquals(no, Ui.text(confirm, R.id.ServiceValue));
        Ui.click(confirm, R.id.cmdOk);
        assertEquals(Receipt.class, Ui.awaitNext().getClass());
        assertEquals("3", row("SELECT Status FROM Invoices WHERE InvoiceNo = ?", no));
        assertEquals("1", row("SELECT COUNT(*) FROM Invoices WHERE InvoiceAmount = 30 AND PayerPhone = '0'"));
    }

    @Test
    public void aRetryWithTheNetworkGoneAfterARefusedPinShowsTheConnectionError() throws Exception {
        pay(help(merchantHome()), "30", R.id.PayChoiceTwoLayout);
        card(Ui.next(), "1111");
        Activity confirm = Ui.next();
        Ui.click(confirm, R.id.cmdOk);
        Ui.await(() -> "عفواً الرقم السري غير صحيح".equals(Ui.toast()));
        // The network is cut after the refusal, and pressing OK again must show the connection
        // error rather than another PIN refusal.
        Ui.offline();
        assertEquals("خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.", Ui.shown(confirm, R.id.cmdOk));
    }

    @Test
    public void merchantCardPaymentTakesTheAmountFromTheOtherCalculatorToo() throws Exception {
        // MerchantCalc_Stack is started directly by intent, not through Help.
        Activity stack = Ui.start(new Intent(RuntimeEnvironment.getApplication(), MerchantCalc_Stack.class));
        // "25+" leaves the pending expression in ToViewResult, and the card screen's amount must
        // be that exact text.
        keys(stack, "25+");
        Ui.click(stack, R.id.PayLayout);
        choose(R.id.PayChoiceTwoLayout);
        Activity card = Ui.next();
        assertFalse(Ui.text(stack, R.id.ToViewResult).isEmpty());
        assertEquals(Ui.text(stack, R.id.ToViewResult), Ui.text(card, R.id.InvoiceAmountValue));
        // The calculator keeps working once the card screen is open: 1.5 is added to the pending
        // 25+ to give 26.5, and "*3=" shows the expression with its result, 79.5.
        keys(stack, "1.5*3=");
        assertEquals("26.5*3 = 79.5", Ui.text(stack, R.id.ToViewResult));
    }

    @Test
    public void invoiceFilterTakesWholeDaysAndEachCriterionAndChecksItsFields() throws Exception {
        Ui.click(help(merchantHome()), R.id.InvoiceLogLayout);
        Activity log = Ui.next();
        Dialog f = filter(log);
        // The one-day period, 2 May to 2 May 2024, is shown as yyyy-MM-dd and still lists that
        // day's invoice, so the end date covers its whole day.
        period(f, 2024, 5, 2, 2024, 5, 2);
        assertEquals("2024-05-02 2024-05-02", ((TextView) f.findViewById(R.id.fromValue)).getText() + " "
                + ((TextView) f.findViewById(R.id.ToValue)).getText());
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertEquals(List.of("900000000002"), numbers(log));
        f = filter(log);
        period(f, 2024, 5, 1, 2024, 5, 1);
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertEquals(List.of("900000000001"), numbers(log));
        f = filter(log);
        // The number criterion alone lists only that invoice. The amount criterion of 80 then
        // keeps 900000000002 and drops 900000000001.
        check(f, R.id.chInvoiceNo, R.id.InvoiceNoValue, "900000000001");
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertEquals(List.of("900000000001"), numbers(log));
        f = filter(log);
        check(f, R.id.chInvoiceAmount, R.id.InvoiceAmountValue, "80");
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertTrue(numbers(log).contains("900000000002") && !numbers(log).contains("900000000001"));

        f = filter(log);
        // A five-digit phone is refused with a toast.
        check(f, R.id.chInvoiceTo, R.id.InvoiceToValue, "09123");
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertEquals("الرجاء التأكد من صحة رقم الهاتف", Ui.toast());
        // check clicks each box again, so the phone box ticked just before is unticked and
        // cleared. The number box is ticked with an empty field, and OK now complains about the
        // invoice number; the next two calls move on to the amount the same way.
        check(f, R.id.chInvoiceTo, R.id.InvoiceToValue, "");
        check(f, R.id.chInvoiceNo, R.id.InvoiceNoValue, "");
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertEquals("الرجاء التأكد من صحة رقم الفاتورة", Ui.toast());
        check(f, R.id.chInvoiceNo, R.id.InvoiceNoValue, "");
        check(f, R.id.chInvoiceAmount, R.id.InvoiceAmountValue, "");
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertEquals("الرجاء التأكد من صحة قيمة الفاتورة", Ui.toast());
        // After each refusal the dialog stays open.
        assertTrue(f.isShowing());
    }

    @Test
    public void newInvoiceFromTheLogNeedsPhoneAndAmount() throws Exception {
        Ui.click(help(merchantHome()), R.id.InvoiceLogLayout);
        Ui.click(Ui.next(), R.id.cmdAddInvoice);
        Activity add = Ui.next();
        // The add screen checks the payer's phone first, then the amount.
        Ui.click(add, R.id.cmdOk);
        assertEquals("الرجاء إدخال رقم هاتف الدافع", Ui.toast());
        Ui.type(add, R.id.PayerPhoneValue, "0918000021");
        Ui.click(add, R.id.cmdOk);
        assertEquals("الرجاء إدخال المبلغ", Ui.toast());
        Ui.type(add, R.id.InvoiceAmountValue, "60");
        Ui.click(add, R.id.cmdOk);
        assertEquals(SAVED, Ui.toast());
        // The amount is stored as 60.0, and the new invoice gets Status 1.
        assertEquals("60.0 1", row("SELECT InvoiceAmount || ' ' || Status FROM Invoices WHERE PayerPhone = '0918000021'"));
    }

    @Test
    public void aSaleOnTheMerchantsNewPhoneTakesANumberTheMerchantHasNotUsed() throws Exception {
        Activity calc = help(merchantHome());
        pay(calc, "45", R.id.PayChoiceTwoLayout);
        card(Ui.next(), CARD_PIN);
        Activity confirm = Ui.next();
        String sold = Ui.text(confirm, R.id.ServiceValue);
        Ui.click(confirm, R.id.cmdOk);
        assertEquals(Receipt.class, Ui.awaitNext().getClass());

        // Deleting the database "Alena" stands for a new phone. merchantHome restores the account
        // again, and the card sale made before comes back with Status 3.
        RuntimeEnvironment.getApplication().deleteDatabase("Alena");
        calc = help(merchantHome());
        assertEquals("3", row("SELECT Status FROM Invoices WHERE InvoiceNo = ?", sold));
        pay(calc, "45", R.id.PayChoiceOneLayout);
        assertEquals(SAVED, Ui.toast());
        String cash = row("SELECT InvoiceNo FROM Invoices WHERE PayerPhone = '0'");
        // The next cash sale must still begin with 10401 yet differ from the restored sale's
        // number.
        assertTrue(cash.startsWith("10401"));
        assertNotEquals(sold, cash);
    }

    @Test
    public void updateOnAPhoneTheBackendNoLongerKnowsAsksToVerifyTheAccount() throws Exception {
        Activity calc = help(merchantHome());
        // The device id now differs from the one merchantHome restored with. Updating from the log
        // must then open WhatToDo and set NeedVerify to 1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "another-phone");
        Ui.click(calc, R.id.InvoiceLogLayout);
        Ui.click(Ui.next(), R.id.cmdUpdateInvoices);
        assertEquals(WhatToDo.class, Ui.awaitNext().getClass());
        assertEquals("1", row("SELECT NeedVerify FROM Accounts"));
    }
}
