/*
 * Drives the app through Robolectric as a merchant. merchantHome restores the merchant's account
 * on a set device id, relaunches so the sync writes the terminal, logs in and returns the home
 * screen, and most tests start from it. The static helpers do the rest of the work: they press
 * calculator and PIN-pad keys, tap pay-dialog choices, fill the card and balance screens, read the
 * invoice list and query the app's database directly, and MerchantRulesTest imports them. Tests
 * assert on shown text, toasts, database rows and the balances the backend reports. The last test
 * checks Crypto and BitImage on their own.
 */
package mibeto.alena;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The merchant's jobs (issue 8), each run from the launcher by the seeded merchant 1002 (merchant 301, terminal 10401). */
@RunWith(RobolectricTestRunner.class)
public class MerchantJobsTest {
    /**
     * PHONE, with the password 5678, is what merchantHome restores and logs in with. SHOP is the
     * page title expected on the calculator, the card confirmation, the QR screen and the receipt.
     */
    static final String PHONE = "0923456789", SHOP = "متجر النور";
    /** The customer's card, added for this issue at the end of the backend's seed; its owner has no account. */
    static final String CARD = "6391750000000938", CARD_EXP = "2809", CARD_PIN = "3579", CARD_OWNER = "0918000001";
    /**
     * WALLET is the merchant card whose balance a card sale raises, read with expiry 3001 and PIN
     * 5678. SAVED is the toast expected after a saved invoice: a cash sale, an invoice for a
     * payer, or a new invoice from the log.
     */
    static final String WALLET = "6391760000000002", SAVED = "تم إنشاء وحفظ الفاتورة بنجاح";

    /**
     * The merchant on a fresh phone: Registration "لدي حساب" → WhatToDo → RestoreAccount by password (serial from
     * the SMS log) → MainActivity; then the next launch, whose Sync brings the terminal, and the login. Returns MainActivity.
     */
    static Activity merchantHome() throws Exception {
        // The device id is set before the restore, so the account is restored under this id.
        // MerchantRulesTest later changes it to check what an update does on an id the backend
        // does not know.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "seed-device-1002");
        assertEquals(MainActivity.class, Ui.restoreByPassword(PHONE, "5678").getClass());
        Ui.launch();
        Ui.idle(2);
        Activity login = Ui.next();
        // Invoice numbers in these tests are expected to start with terminal 10401, so the
        // password is typed only after the launch's sync has written that terminal into Accounts.
        Ui.await(() -> "10401".equals(row("SELECT TerminalNo FROM Accounts")));
        Ui.type(login, R.id.userPasswordValue, "5678");
        Ui.click(login, R.id.cmdLogin);
        return Ui.next();
    }

    /** Help on the command bar → MerchantCalc. */
    static Activity help(Activity from) throws Exception {
        Ui.click(from, R.id.Help);
        return Ui.next();
    }

    /** Presses the keys: digits, + - * / = . C, '<' for DEL and 'E' for the PIN pad's Enter. */
    static void keys(Activity a, String keys) {
        for (char k : keys.toCharArray()) {
            int id = "+-*/=.C<E".indexOf(k) >= 0 ? new int[] {R.id.pin_pad_Plus, R.id.pin_pad_Minus, R.id.pin_pad_Multiply,
                R.id.pin_pad_Divide, R.id.pin_pad_Equals, R.id.pin_pad_Dot, R.id.pin_pad_C, R.id.pin_pad_DEL,
                R.id.pin_pad_Enter}["+-*/=.C<E".indexOf(k)] : new int[] {R.id.pin_pad_0, R.id.pin_pad_1, R.id.pin_pad_2,
                R.id.pin_pad_3, R.id.pin_pad_4, R.id.pin_pad_5, R.id.pin_pad_6, R.id.pin_pad_7, R.id.pin_pad_8,
                R.id.pin_pad_9}[k - '0'];
            Ui.click(a, id);
        }
    }

    /** Computes the amount on the calculator, then Pay and the choice of the pay dialog. */
    static void pay(Activity calc, String amount, int choice) {
        // Appending "=" makes the calculator evaluate before Pay, so the computed total is sold;
        // for example "12+8" sells 20.
        keys(calc, amount + "=");
        Ui.click(calc, R.id.PayLayout);
        choose(choice);
    }

    /** Taps a choice of the pay dialog. */
    static void choose(int choice) {
        // The pay dialog must be the latest dialog. idle(0) then runs the queued main-looper work,
        // so the screen the choice opens is ready for Ui.next.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        Ui.idle(0);
    }

    /** On MerchantCardPayment: the customer's card, expiry and PIN on the pad, then Pay. */
    static void card(Activity card, String pin) {
        Ui.type(card, R.id.CardNoValue, CARD);
        Ui.type(card, R.id.ExpDateValue, CARD_EXP);
        // Tapping the PIN field opens the soft pad, and the PIN is keyed on it ending with Enter.
        // With an empty pin only Enter is pressed, which MerchantRulesTest uses to check the
        // missing-PIN toast.
        Ui.click(card, R.id.PasswordValue);
        keys(card, pin + "E");
        Ui.click(card, R.id.cmdPay);
    }

    /** MyArea → CheckBalance. */
    static Activity checkBalance(Activity from) throws Exception {
        Ui.click(from, R.id.MyArea);
        Activity my = Ui.next();
        Ui.click(my, R.id.checckBalance);
        return Ui.next();
    }

    /**
     * Fills card, expiry and PIN on CheckBalance, asks, waits until BalanceLayout is visible and
     * parses BalanceValue. The screen stays open, so the card-sale test calls this twice in a row
     * for two cards.
     */
    static BigDecimal balance(Activity cb, String pan, String exp, String pin) throws Exception {
        Ui.type(cb, R.id.CardNoValue, pan);
        Ui.type(cb, R.id.ExpDateValue, exp);
        Ui.type(cb, R.id.CardPasswordValue, pin);
        Ui.click(cb, R.id.cmdInquiry);
        Ui.await(() -> cb.findViewById(R.id.BalanceLayout).getVisibility() == View.VISIBLE);
        return new BigDecimal(Ui.text(cb, R.id.BalanceValue));
    }

    /** The invoice list's rows as {number, payer, "amount / date"}. */
    static List<String[]> rows(Activity log) {
        ListView l = log.findViewById(R.id.InvoicesList);
        List<String[]> got = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter's getView rather than read from the
            // ListView's children, so rows that would lie off screen are included too.
            View v = l.getAdapter().getView(i, null, l);
            got.add(new String[] {((TextView) v.findViewById(R.id.MyInvoiceNumber)).getText().toString(),
                ((TextView) v.findViewById(R.id.MyCardPAN)).getText().toString(),
                ((TextView) v.findViewById(R.id.MyExpDate)).getText().toString()});
        }
        return got;
    }

    /**
     * Only the invoice numbers, in list order, which the filter tests compare as ordered lists.
     */
    static List<String> numbers(Activity log) {
        List<String> got = new ArrayList<>();
        for (String[] r : rows(log)) got.add(r[0]);
        return got;
    }

    /**
     * Returns the first row with that invoice number, or null when the list lacks it; the log test
     * relies on null for an invoice the default view hides.
     */
    static String[] rowOf(Activity log, String no) {
        for (String[] r : rows(log)) if (r[0].equals(no)) return r;
        return null;
    }

    /** The first column of the first row of a query on the app's database, or null. */
    static String row(String sql, String... args) {
        // A new DataBaseOperations on the application context reads the same database the
        // activities write. try-with-resources closes the cursor. getString returns numbers as
        // text, so callers compare with strings such as "3".
        DataBaseOperations dop = new DataBaseOperations(RuntimeEnvironment.getApplication());
        try (Cursor c = dop.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static String today() {
        // Locale.US pins Latin digits, so the result can be matched against the date text in the
        // invoice rows whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Opens the filter dialog of the invoice log and returns it. */
    static Dialog filter(Activity log) {
        // AddFilters shows the filter dialog, which is then the latest dialog. period uses the
        // same lookup for the date pickers this dialog opens.
        Ui.click(log, R.id.AddFilters);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * performClick toggles the checkbox, and the field is then set. Calling this again on a ticked
     * box unticks it, which MerchantRulesTest uses to step from one refused criterion to the next.
     */
    static void check(Dialog d, int box, int field, String value) {
        ((CheckBox) d.findViewById(box)).performClick();
        ((TextView) d.findViewById(field)).setText(value);
    }

    /** Ticks the period and picks both dates on the date pickers (month 1-12). */
    static void period(Dialog d, int y1, int m1, int d1, int y2, int m2, int d2) {
        ((CheckBox) d.findViewById(R.id.chInvoiceFromTo)).performClick();
        // Each entry pairs a date field with its year, month and day. Clicking the field opens a
        // DatePickerDialog, which is the latest dialog once idle(0) has run.
        for (int[] p : new int[][] {{R.id.fromValue, y1, m1, d1}, {R.id.ToValue, y2, m2, d2}}) {
            d.findViewById(p[0]).performClick();
            Ui.idle(0);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months are 0-based, hence p[2] - 1: May, passed as 5, is set as 4.
            picker.updateDate(p[1], p[2] - 1, p[3]);
            // The positive button writes the date back into the field. The idle after it lets that
            // callback finish before the next field is clicked.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Ui.idle(0);
        }
    }

    @Test
    public void calculatorComputesWithDigitsOperatorsEqualsClearAndDelete() throws Exception {
        Activity calc = help(merchantHome());
        assertEquals(SHOP, Ui.text(calc, R.id.PageTitle));
        assertEquals(View.GONE, calc.findViewById(R.id.notMerchant).getVisibility());
        // After "12.5+7", the operator has moved 12.5 with the pending + into ToViewResult, while
        // the digits after it build up in ToCalcValue.
        keys(calc, "12.5+7");
        assertEquals("12.5+", Ui.text(calc, R.id.ToViewResult));
        assertEquals("7", Ui.text(calc, R.id.ToCalcValue));
        keys(calc, "=");
        assertEquals("19.5", Ui.text(calc, R.id.ToViewResult));
        keys(calc, "C");
        assertEquals("", Ui.text(calc, R.id.ToViewResult));
        // DEL drops the last digit of the operand: 98 becomes 9.
        keys(calc, "98<");
        assertEquals("9", Ui.text(calc, R.id.ToCalcValue));
        // 10 comes out only if this C clears just the pending 3. That leaves "9-", so 9 - 4 = 5
        // when * is pressed, and then 5 * 2 = 10.
        keys(calc, "-3C4*2=");
        assertEquals("10", Ui.text(calc, R.id.ToViewResult));
        keys(calc, "C10/4=");
        assertEquals("2.5", Ui.text(calc, R.id.ToViewResult));
    }

    @Test
    public void cashSaleIsAPaidInvoiceInTheLog() throws Exception {
        Activity calc = help(merchantHome());
        // PayChoiceOneLayout is the cash sale. It needs no card screen, only the saved toast.
        pay(calc, "12+8", R.id.PayChoiceOneLayout);
        assertEquals(SAVED, Ui.toast());
        Ui.click(calc, R.id.InvoiceLogLayout);
        Activity log = Ui.next();
        String no = null;
        // The sale is found as a row with payer "0" and amount 20.0 on today's date; if several
        // rows match, the last one wins.
        for (String[] r : rows(log)) if (r[1].equals("0") && r[2].startsWith("20.0 / " + today())) no = r[0];
        assertNotNull(rows(log).toString(), no);
        // Invoice numbers made on the phone begin with the terminal number 10401 that the sync
        // brought.
        assertTrue(no.startsWith("10401"));
        // A cash sale is stored already paid (Paid = 1) with Status 3, the status a successful
        // card sale also reaches.
        assertEquals("3", row("SELECT Status FROM Invoices WHERE InvoiceNo = ? AND Paid = 1", no));
    }

    @Test
    public void cardSaleDebitsTheCustomerAndCreditsTheMerchant() throws Exception {
        Activity cb = checkBalance(merchantHome());
        // Balances are taken before the sale, for the customer's card and the merchant's wallet.
        // help(cb) then reaches the calculator from CheckBalance's command bar.
        BigDecimal card0 = balance(cb, CARD, CARD_EXP, CARD_PIN), wallet0 = balance(cb, WALLET, "3001", "5678");
        Activity calc = help(cb);
        pay(calc, "25", R.id.PayChoiceTwoLayout);
        Activity card = Ui.next();
        assertEquals("25", Ui.text(card, R.id.InvoiceAmountValue));
        card(card, CARD_PIN);
        // After Enter, the PIN field shows one mask per digit and the soft pad is hidden.
        assertEquals("****", Ui.text(card, R.id.PasswordValue));
        assertEquals(View.GONE, card.findViewById(R.id.SoftPinPadFrame).getVisibility());
        Activity confirm = Ui.next();
        // ServiceValue on the confirmation holds the invoice number. The test then expects it in
        // Invoices and on the receipt.
        String no = Ui.text(confirm, R.id.ServiceValue);
        assertEquals(Arrays.asList(SHOP, "25", CARD), Arrays.asList(Ui.text(confirm, R.id.OrgNameValue),
                Ui.text(confirm, R.id.InvoiceAmountValue), Ui.text(confirm, R.id.CardValue)));
        Ui.click(confirm, R.id.cmdOk);
        Activity receipt = Ui.awaitNext();
        assertEquals(Receipt.class, receipt.getClass());
        assertEquals("تم السداد بنجاح", Ui.toast());
        String shown = Ui.screen(receipt);
        // The "\n" after 25 makes the amount check exact, so a receipt showing 250 would not pass.
        assertTrue(shown, shown.contains(SHOP) && shown.contains("المبلغ: 25\n") && shown.contains("سداد الفاتورة رقم " + no));
        assertEquals("3", row("SELECT Status FROM Invoices WHERE InvoiceNo = ?", no));
        // The payment must not have used a GET on 04Invoices.php, the same check PaymentJobsTest
        // makes for its own scripts.
        assertEquals(0, CardJobsTest.logged("GET 04Invoices.php"));
        Ui.click(receipt, R.id.cmdClose);
        cb = checkBalance(Ui.next());
        // BigDecimal.equals compares scale as well as value, so the parsed balances must carry two
        // decimals like 25.00. For example, 100.00 minus 25.00 gives 75.00, which equals a balance
        // shown as "75.00" but not one shown as "75.0".
        assertEquals(card0.subtract(new BigDecimal("25.00")), balance(cb, CARD, CARD_EXP, CARD_PIN));
        assertEquals(wallet0.add(new BigDecimal("25.00")), balance(cb, WALLET, "3001", "5678"));
    }

    @Test
    public void qrSaleShowsTheMerchantsIdAndTheAmount() throws Exception {
        Activity calc = help(merchantHome());
        pay(calc, "40", R.id.PayChoiceThreeLayout);
        Activity qr = Ui.next();
        assertEquals(SHOP, Ui.text(qr, R.id.PageTitle));
        // The QR code is read back from the ImageView's bitmap. Its pixels are copied into an int
        // array for ZXing's RGBLuminanceSource and decoded with QRCodeReader.
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.QrImage)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The payload is the merchant number 301 and the amount 40, joined by '|'.
        assertEquals("301|40", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
    }

    @Test
    public void invoiceForAPayerIsListedInTheLog() throws Exception {
        Activity calc = help(merchantHome());
        // PayChoiceFourLayout opens the invoice-for-a-payer screen with the computed 150 already
        // filled in.
        pay(calc, "150", R.id.PayChoiceFourLayout);
        Activity add = Ui.next();
        assertEquals("150", Ui.text(add, R.id.InvoiceAmountValue));
        Ui.type(add, R.id.PayerPhoneValue, "0918000020");
        Ui.type(add, R.id.InvoiceDescValue, "طقم أكواب");
        Ui.click(add, R.id.cmdOk);
        assertEquals(SAVED, Ui.toast());
        // The add screen finishes itself after saving, so the next click is made on the
        // calculator.
        assertTrue(add.isFinishing());
        Ui.click(calc, R.id.InvoiceLogLayout);
        Activity log = Ui.next();
        String no = row("SELECT InvoiceNo FROM Invoices WHERE PayerPhone = '0918000020'");
        assertTrue(rowOf(log, no)[2].startsWith("150.0 / " + today()));
        // An invoice for a payer is saved unpaid, with Status 1 and Paid 0, and keeps its
        // description.
        assertEquals("1 0 طقم أكواب", row("SELECT Status || ' ' || Paid || ' ' || InvoiceDesc FROM Invoices WHERE InvoiceNo = ?", no));
    }

    @Test
    public void invoiceLogShowsMonthAllFilterUpdatesFromTheBackendAndOpensAnInvoice() throws Exception {
        Activity calc = help(merchantHome());
        pay(calc, "35", R.id.PayChoiceTwoLayout);
        card(Ui.next(), CARD_PIN);
        Activity confirm = Ui.next();
        String no = Ui.text(confirm, R.id.ServiceValue);
        Ui.click(confirm, R.id.cmdOk);
        Ui.click(Ui.awaitNext(), R.id.cmdClose);
        Ui.click(help(Ui.next()), R.id.InvoiceLogLayout);
        Activity log = Ui.next();
        // Before any update from the backend, the phone's own card sale shows payer "0", and the
        // backend's 2024 invoices are hidden by the default month view.
        assertEquals("0", rowOf(log, no)[1]);
        assertNull(rowOf(log, "900000000001"));
        Ui.click(log, R.id.All);
        // All lists every invoice, including the backend's 900000000001 and 900000000002.
        assertTrue(numbers(log).containsAll(Arrays.asList(no, "900000000001", "900000000002")));
        Dialog f = filter(log);
        // A period of 1 to 2 May 2024 plus payer 0912345678 leaves just the two backend invoices,
        // with the newer one first.
        period(f, 2024, 5, 1, 2024, 5, 2);
        check(f, R.id.chInvoiceTo, R.id.InvoiceToValue, "0912345678");
        f.findViewById(R.id.dialogButtonOk).performClick();
        assertEquals(Arrays.asList("900000000002", "900000000001"), numbers(log));
        Ui.click(log, R.id.cmdUpdateInvoices);
        // TitleFive gets its text when the update is done. It must then equal LastMerchantUpdate
        // as stored in Accounts.
        Ui.await(() -> Ui.text(log, R.id.TitleFive).length() > 0);
        assertEquals(row("SELECT LastMerchantUpdate FROM Accounts"), Ui.text(log, R.id.TitleFive));
        // After the update, the card sale's payer is the card's owner rather than "0".
        assertEquals(CARD_OWNER, rowOf(log, no)[1]);
        // performItemClick takes the row's position, which is found from the ordered number list.
        shadowOf((ListView) log.findViewById(R.id.InvoicesList)).performItemClick(numbers(log).indexOf(no));
        Activity shown = Ui.next();
        assertEquals(Arrays.asList(no, CARD_OWNER, "35", "رجوع"), Arrays.asList(Ui.text(shown, R.id.InvoiceNoValue),
                Ui.text(shown, R.id.PayerPhoneValue), Ui.text(shown, R.id.InvoiceAmountValue), Ui.text(shown, R.id.cmdOk)));
        // The invoice opens read-only, with the amount field disabled. Opening it also sets
        // MerchantRead to 1 in the database.
        assertFalse(shown.findViewById(R.id.InvoiceAmountValue).isEnabled());
        assertEquals("1", row("SELECT MerchantRead FROM Invoices WHERE InvoiceNo = ?", no));
    }

    @Test
    public void cryptoRoundTripsAndBitImageMakesPrinterCommands() throws Exception {
        // Only the first 16 bytes (32 hex digits) of the ciphertext are compared, so bytes after
        // the first block are not checked. decrypt must then return the plain bytes.
        byte[] key = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f");
        byte[] plain = HexFormat.of().parseHex("00112233445566778899aabbccddeeff");
        byte[] enc = Crypto.encrypt(plain, key, "AES");
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", HexFormat.of().formatHex(enc).substring(0, 32));
        assertArrayEquals(plain, Crypto.decrypt(enc, key, "AES"));

        // A 10 by 9 white bitmap gets three black dots, at (0,0), (3,2) and (9,8).
        Bitmap bmp = Bitmap.createBitmap(10, 9, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(3, 2, Color.BLACK);
        bmp.setPixel(9, 8, Color.BLACK);
        // The expected image data is 32 bytes, two per column, each byte holding 8 dots top bit
        // first; width 10 and height 9 are padded to 16. Traced: (0,0) is byte 0 with bit 0x80;
        // (3,2) is byte 3*2 = 6 with bit 0x80 >> 2 = 0x20; (9,8) lies in the column's second byte,
        // byte 9*2 + 1 = 19, with bit 0x80.
        byte[] data = new byte[32];
        data[0] = (byte) 0x80;
        data[6] = 0x20;
        data[19] = (byte) 0x80;
        BitImage img = new BitImage(bmp);
        byte[] print = img.createCommand_PrintImage();
        // The header 1D 2A carries 2 and 2, and 2 * 2 * 8 gives the 32 data bytes; the bytes 1D 2F
        // 0 close the command.
        assertArrayEquals(new byte[] {0x1D, 0x2A, 2, 2}, Arrays.copyOfRange(print, 0, 4));
        assertArrayEquals(data, Arrays.copyOfRange(print, 4, 36));
        assertArrayEquals(new byte[] {0x1D, 0x2F, 0}, Arrays.copyOfRange(print, 36, print.length));
        byte[] nv = img.createCommand_UploadNvLogo();
        // The NV upload starts 1C 71 1, gives the same two counts as two bytes each (low byte
        // first), and then the same 32 data bytes.
        assertArrayEquals(new byte[] {0x1C, 0x71, 1, 2, 0, 2, 0}, Arrays.copyOfRange(nv, 0, 7));
        assertArrayEquals(data, Arrays.copyOfRange(nv, 7, nv.length));
    }
}
