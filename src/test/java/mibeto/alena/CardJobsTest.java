/*
 * Drives MyArea's card list, add/edit/default/delete, virtual-card request, IPIN generation and
 * change, balance, transaction-log and voucher screens through Robolectric as a user would. Each
 * test registers a fresh user with myArea, then moves between activities with open and tapRow,
 * which click and take the next started activity from Ui. Requests are synchronised by send and
 * yes, which wait for the latest dialog to close before anything is asserted. Results are checked
 * on toasts, adapter rows, the local card database read through card and mainPan, and lines
 * counted in the backend log file.
 */
package mibeto.alena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: each job of MyArea's cards, IPIN, balance, logs and voucher screens, run as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    /**
     * Password given at registration; the balance screen accepts it as the main card's secret, and
     * 4827 is refused for that card.
     */
    static final String PASSWORD = "4826";
    /**
     * Name the default card carries right after registration; it must be row 0 of a new user's
     * list, and CardRulesTest uses it for the duplicate-name check.
     */
    static final String MAIN_NAME = "بطاقة علينا الإفتراضية";

    @Test
    public void cardListShowsStoredCardsWithTheDefaultMarked() throws Exception {
        Activity area = myArea("0917100001");
        DataBaseOperations dop = db();
        // Writes a second card straight into the database, so it reaches the list without the add
        // screen or a backend request.
        dop.insertCard(dop, "0", "6391770000001001", "بطاقة التوفير", "2904", "00", 0, 0, 0);

        Activity cards = open(area, R.id.myCards);
        assertEquals(CardManagement.class, cards.getClass());
        // Each row comes from the adapter with no recycled view, so row 0 here is built fresh.
        List<View> rows = rows(cards, R.id.CardsList);
        assertEquals(2, rows.size());
        assertEquals(MAIN_NAME, text(rows.get(0), R.id.MyName));
        assertTrue(marked(rows.get(0)));
        assertEquals("بطاقة التوفير", text(rows.get(1), R.id.MyName));
        assertEquals("6391770000001001", text(rows.get(1), R.id.MyCardPAN));
        assertEquals("2904", text(rows.get(1), R.id.MyExpDate));
        assertTrue(!marked(rows.get(1)));
        // the default card's row, reused for the other card, loses the mark
        ListView list = (ListView) cards.findViewById(R.id.CardsList);
        // Passing row 0's marked view as the recycled view means the adapter must clear the mark
        // for a non-default card, not only set it for the default.
        assertTrue(!marked(list.getAdapter().getView(1, rows.get(0), list)));

        // back on the screen with no card left, the list is empty
        dop.DeleteCards(dop);
        ((CardManagement) cards).onStart();
        // onStart reloads the list from the now empty table; idling the main looper runs that
        // reload before the count is read.
        Ui.idle(0);
        assertEquals(0, list.getCount());
    }

    @Test
    public void addEditSetDefaultAndDeleteACard() throws Exception {
        Activity area = myArea("0917100002");
        Activity cards = open(area, R.id.myCards);

        // Baseline count taken before the action, so only the lines this test adds are compared;
        // the log file collects lines from every test.
        long inserts = logged("20AddAppCards.php InsertCard -> 0000");
        Activity add = open(cards, R.id.cmdAddCard);
        Ui.type(add, R.id.CardNameValue, "بطاقة الراتب");
        Ui.type(add, R.id.CardNoValue, "6391770000001002");
        Ui.type(add, R.id.ExpDateValue, "2811");
        send(add, R.id.cmdOk);
        assertEquals("تم الحفظ بنجاح", Ui.toast());
        assertTrue(add.isFinishing());
        assertEquals(inserts + 1, logged("20AddAppCards.php InsertCard -> 0000"));
        // The expiry is read back from the stored row, not from the screen.
        assertEquals("2811", card("6391770000001002", "CardExpDate"));

        // edit: same name, new expiry (S20)
        cards = open(area, R.id.myCards);
        // Row 0 is still the registered default card here, so row 1 is the card just added.
        Activity edit = tapRow(cards, R.id.CardsList, 1);
        assertEquals("بطاقة الراتب", Ui.text(edit, R.id.CardNameValue));
        Ui.type(edit, R.id.ExpDateValue, "2912");
        send(edit, R.id.cmdOk);
        assertEquals("تم الحفظ بنجاح", Ui.toast());
        // Saving an edit sends the same InsertCard request again, so the count rises to two.
        assertEquals(inserts + 2, logged("20AddAppCards.php InsertCard -> 0000"));
        assertEquals("2912", card("6391770000001002", "CardExpDate"));

        // make it the default
        edit = tapRow(open(area, R.id.myCards), R.id.CardsList, 1);
        Ui.click(edit, R.id.cmdSetDefault);
        // Setting the default asks for confirmation first; yes confirms it and waits for the
        // request.
        yes();
        assertEquals("تمت العملية بنجاح", Ui.toast());
        // The new default is listed first: the added card moves to row 0 with the mark, and the
        // main card drops to row 1.
        List<View> rows = rows(open(area, R.id.myCards), R.id.CardsList);
        assertEquals("بطاقة الراتب", text(rows.get(0), R.id.MyName));
        assertTrue(marked(rows.get(0)));
        assertTrue(!marked(rows.get(1)));

        // the main card cannot be deleted, the added one can
        Activity main = tapRow(open(area, R.id.myCards), R.id.CardsList, 1);
        assertEquals(MAIN_NAME, Ui.text(main, R.id.CardNameValue));
        Ui.click(main, R.id.cmdDelete);
        // Deleting the main card is refused with a toast and no confirmation, and its stored row
        // stays.
        assertEquals("لا يمكنك حذف  بطاقة علينا الافتراضية", Ui.toast());
        assertNotNull(card(mainPan(), "CardID"));

        long deletes = logged("20AddAppCards.php DeleteCard -> 0000");
        // Row 0 is now the added card, since it became the default above.
        Activity del = tapRow(open(area, R.id.myCards), R.id.CardsList, 0);
        Ui.click(del, R.id.cmdDelete);
        yes();
        // The screen closes only after the delete reply arrives, so the test waits for finishing
        // before reading the toast.
        Ui.await(() -> del.isFinishing());
        assertEquals("تم الحذف بنجاح", Ui.toast());
        assertEquals(deletes + 1, logged("20AddAppCards.php DeleteCard -> 0000"));
        // card numbers and PINs go in the requests' bodies, not in their URLs
        assertEquals(0, logged("GET 20AddAppCards.php"));
        assertNull(card("6391770000001002", "CardID"));
        // With the added card gone, only the main card is listed.
        assertEquals(1, rows(open(area, R.id.myCards), R.id.CardsList).size());
    }

    @Test
    public void requestTheVirtualCardSetsItsIpin() throws Exception {
        Activity area = myArea("0917100003");
        Activity request = open(open(area, R.id.myCards), R.id.cmdRequestVirtualCard);
        assertEquals(RequestAlenaVirtualCard.class, request.getClass());
        Ui.type(request, R.id.CardIPINValue, "3579");
        Ui.type(request, R.id.reCardIPINValue, "3579");
        send(request, R.id.cmdOk);
        assertEquals("تم طلب بطاقة علينا بنجاح", Ui.toast());
        assertTrue(request.isFinishing());
        assertEquals(0, logged("GET 01Register.php EBSRegister"));
        // the wallet card now takes the new IPIN
        assertEquals("1000.00", balance(area, mainPan(), card(mainPan(), "CardExpDate"), "3579"));
    }

    @Test
    public void generateAnIpinByOneTimeCode() throws Exception {
        Activity area = myArea("0917100004");
        Activity cards = open(area, R.id.myCards);
        Activity gen = open(cards, R.id.cmdGenerateIPIN);
        Ui.type(gen, R.id.CardNoValue, "6391750000000045");
        Ui.type(gen, R.id.ExpDateValue, "2705");
        Ui.type(gen, R.id.PhoneNoValue, "0987654321");
        // Number of SMS already sent to this phone, so sms can pick the first one that arrives
        // after Continue.
        int seen = Ui.smsTo("0987654321").size();
        send(gen, R.id.cmdContinue);
        Activity done = Ui.next();
        assertEquals(GenerateIPinCompletion.class, done.getClass());
        assertEquals("6391750000000045", Ui.text(done, R.id.PANValue));
        String otp = Ui.sms("0987654321", seen);
        // The one-time code must be exactly six digits.
        assertTrue(otp.matches("\\d{6}"));
        Ui.type(done, R.id.OTPValue, otp);
        Ui.type(done, R.id.IPINValue, "1357");
        Ui.type(done, R.id.ReIPINValue, "1357");
        send(done, R.id.cmdOk);
        assertEquals("تم إنشاء الرقم السري بنجاح", Ui.toast());
        assertTrue(done.isFinishing());
        assertEquals(0, logged("GET 18GenerateIPIN.php"));

        // Only the format is checked here: digits, a dot and two decimals.
        assertTrue(balance(area, "6391750000000045", "2705", "1357").matches("\\d+\\.\\d\\d"));
        // give the shared card its seeded IPIN back
        assertEquals("تم التغيير بنجاح", changeIpin(cards, "6391750000000045", "2705", "1357", "2468"));
    }

    @Test
    public void changeAnIpin() throws Exception {
        Activity area = myArea("0917100005");
        Activity cards = open(area, R.id.myCards);
        Activity change = open(cards, R.id.cmdChangeIPIN);
        assertEquals(ChangeIPIN.class, change.getClass());
        assertEquals("تم التغيير بنجاح", changeIpin(cards, "6391750000000912", "2811", "5791", "2580"));
        assertEquals(0, logged("GET 14ChangeIPIN.php"));
        // The new IPIN gives the balance and the old one is refused, so the change took effect.
        assertEquals("750.00", balance(area, "6391750000000912", "2811", "2580"));
        assertEquals("عفواً الرقم السري غير صحيح", balance(area, "6391750000000912", "2811", "5791"));
    }

    @Test
    public void balanceOfTheMainCardAndAnotherCard() throws Exception {
        Activity area = myArea("0917100006");
        Activity check = open(area, R.id.checckBalance);
        ((CheckBalance) check).showCards(null);
        Ui.pick(R.id.myList, 0);
        assertEquals(mainPan(), Ui.text(check, R.id.CardNoValue));
        assertEquals("كلمة مرور علينا", Ui.text(check, R.id.CardPasswordLabel));
        Ui.type(check, R.id.CardPasswordValue, PASSWORD);
        send(check, R.id.cmdInquiry);
        assertEquals("1000.00", Ui.text(check, R.id.BalanceValue));
        assertEquals(0, logged("GET 08BalanceInquiry.php"));

        assertEquals("420.50", balance(area, "6391750000000920", "2811", "8642"));
        assertEquals("عفواً الرقم السري غير صحيح", balance(area, "6391750000000920", "2811", "8641"));
        // The main card with a wrong wallet password gets the wrong-secret toast, not a balance.
        assertEquals("عفواً الرقم السري غير صحيح", balance(area, mainPan(), card(mainPan(), "CardExpDate"), "4827"));
    }

    @Test
    public void eachRecordTileListsItsCategoryAndOpensTheReceipt() throws Exception {
        Activity area = myArea("0917100007");
        // tiles, cats and titles are paired by index; the category codes skip 4.
        int[] tiles = {R.id.PSRecord, R.id.orgsRecord, R.id.transfersRecord, R.id.charityRecord, R.id.invoicesRecord, R.id.e15Record};
        String[] cats = {"0", "1", "2", "3", "5", "6"};
        String[] titles = {"سجل شراء الخدمات العامة", "سجل سداد رسوم المؤسسات", "سجل خدمة تحويل الأموال",
            "سجل الصدقات وأعمال الخير", "سجل سداد فواتير علينا", "سجل سداد إيصالات الحكومة"};
        DataBaseOperations dop = db();
        for (int i = 0; i < cats.length; i++) {
            // One log entry per category, told apart by index: for i = 2 the id is 702, the date
            // 2024-06-03, the category 2, the amount 30.00 and the voucher number 12345672.
            dop.insertTransLog(dop, "70" + i, "2024-06-0" + (i + 1) + " 10:00:00", "1004", cats[i], (i + 1) + "0.00",
                "uuid-" + i, "وصف " + i, "مستفيد " + cats[i], "1234567" + i);
        }
        for (int i = 0; i < tiles.length; i++) {
            Activity log = open(area, tiles[i]);
            assertEquals(CTLog.class, log.getClass());
            assertEquals(titles[i], Ui.text(log, R.id.PageTitle));
            List<View> rows = rows(log, R.id.CTLogList);
            assertEquals(1, rows.size());
            assertEquals("مستفيد " + cats[i], text(rows.get(0), R.id.MyName));
            // The row shows only the date part of the stored timestamp.
            assertEquals("2024-06-0" + (i + 1), text(rows.get(0), R.id.MyDate));
            Activity receipt = tapRow(log, R.id.CTLogList, 0);
            assertEquals(Receipt.class, receipt.getClass());
            String shown = Ui.text(receipt, R.id.ReceiptValue);
            // The receipt text must carry this entry's operation number and voucher number.
            assertTrue(shown, shown.contains("رقم العملية: 70" + i) && shown.contains("رقم الإشعار: 1234567" + i));
        }
    }

    @Test
    public void voucherFromAReceiptChecksOut() throws Exception {
        String phone = "0917100008";
        // a 5.00 top-up paid through the public-service screens, as PaymentJobsTest pays one
        Activity topUp = PaymentJobsTest.publicService(PaymentJobsTest.login(phone), "شركة الاتصالات الثانية", "شحن رصيد");
        Ui.type(topUp, R.id.NoValue, phone);
        Ui.type(topUp, R.id.InvoiceAmountValue, "5");
        Ui.click(topUp, R.id.cmdPay);
        Activity receipt = PaymentJobsTest.payFromInfo(Ui.next());
        String shown = Ui.text(receipt, R.id.ReceiptValue);
        // (?s) lets .* cross line breaks, so the whole receipt collapses to the 8 digits after the
        // voucher label.
        String voucher = shown.replaceAll("(?s).*رقم الإشعار: (\\d{8}).*", "$1");
        // Likewise pulls the first lowercase-hex UUID out of the receipt.
        String uuid = shown.replaceAll("(?s).*([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}).*", "$1");
        // close returns the screen the receipt goes back to, which holds the MyArea button.
        Activity area = open(PaymentJobsTest.close(receipt), R.id.MyArea);

        Activity check = open(area, R.id.validateVoucher);
        assertEquals(ValidateVoucher.class, check.getClass());
        Ui.type(check, R.id.VoucherNoValue, voucher);
        Ui.type(check, R.id.PhoneNoValue, phone);
        send(check, R.id.cmdOk);
        String screen = Ui.screen(check);
        assertTrue(screen, screen.contains("المعاملة صحيحة"));
        assertTrue(screen, screen.contains("Original UUID : " + uuid));
        assertTrue(screen, screen.contains("Amount: 5.00"));
        // The voucher check shows the paying card's PAN masked after its first six digits.
        assertTrue(screen, screen.contains("Card PAN: 639176******"));
    }

    // ---- helpers shared with CardRulesTest

    /** Registers a fresh user and opens MyArea from the command bar. */
    static Activity myArea(String phone) throws Exception {
        Activity main = Ui.register("مستخدم اختبار البطاقات", phone, PASSWORD);
        Ui.click(main, R.id.MyArea);
        return Ui.next();
    }

    static Activity open(Activity from, int id) throws Exception {
        Ui.click(from, id);
        // The activity that the click started, as Ui records it.
        return Ui.next();
    }

    /** Taps the button that sends a request and waits until its progress dialog closes. */
    static void send(Activity a, int id) throws Exception {
        Ui.click(a, id);
        // Taken right after the click, so it is the progress dialog the click opened; waiting on
        // it covers the whole request.
        Dialog d = ShadowDialog.getLatestDialog();
        Ui.await(() -> !d.isShowing());
    }

    /** Answers "yes" to the confirmation that shows last, and waits for any request it sends. */
    static void yes() throws Exception {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling first lets the confirmed action open its own progress dialog, which is then the
        // latest one waited on.
        Ui.idle(0);
        Dialog p = ShadowDialog.getLatestDialog();
        Ui.await(() -> !p.isShowing());
    }

    /** The rows that the list's adapter gives, as the user sees them. */
    static List<View> rows(Activity a, int listId) {
        ListView l = (ListView) a.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // A null recycled view makes every row its own independent view.
            rows.add(l.getAdapter().getView(i, null, l));
        }
        return rows;
    }

    static Activity tapRow(Activity a, int listId, int position) throws Exception {
        ListView l = (ListView) a.findViewById(listId);
        shadowOf(l).performItemClick(position);
        return Ui.next();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean marked(View row) {
        // A row counts as marked when the myEdit image has a drawable.
        return ((ImageView) row.findViewById(R.id.myEdit)).getDrawable() != null;
    }

    static DataBaseOperations db() {
        return new DataBaseOperations(RuntimeEnvironment.getApplication());
    }

    /** A column of the stored card with this PAN, or null when there is none. */
    static String card(String pan, String column) {
        DataBaseOperations dop = db();
        Cursor c = dop.getCards(dop);
        while (c.moveToNext()) {
            if (pan.equals(c.getString(c.getColumnIndex("CardPAN")))) {
                return c.getString(c.getColumnIndex(column));
            }
        }
        return null;
    }

    /**
     * Reads CardPAN from the first row of the main-card query, so a main card must already be
     * stored.
     */
    static String mainPan() {
        DataBaseOperations dop = db();
        Cursor c = dop.getMainCard(dop);
        c.moveToFirst();
        return c.getString(c.getColumnIndex("CardPAN"));
    }

    /** Asks CheckBalance (from MyArea) for a card's balance; returns the balance shown or the message. */
    static String balance(Activity area, String pan, String exp, String pin) throws Exception {
        Activity b = open(area, R.id.checckBalance);
        Ui.type(b, R.id.CardNoValue, pan);
        Ui.type(b, R.id.ExpDateValue, exp);
        Ui.type(b, R.id.CardPasswordValue, pin);
        send(b, R.id.cmdInquiry);
        // A visible balance layout means the inquiry succeeded; otherwise the latest toast holds
        // the refusal.
        return b.findViewById(R.id.BalanceLayout).getVisibility() == View.VISIBLE ? Ui.text(b, R.id.BalanceValue) : Ui.toast();
    }

    /** Changes an IPIN through ChangeIPIN (from CardManagement); returns the message shown. */
    static String changeIpin(Activity cards, String pan, String exp, String old, String neu) throws Exception {
        Activity c = open(cards, R.id.cmdChangeIPIN);
        Ui.type(c, R.id.CardNoValue, pan);
        Ui.type(c, R.id.ExpDateValue, exp);
        Ui.type(c, R.id.CurrentPasswordValue, old);
        Ui.type(c, R.id.NewPasswordValue, neu);
        Ui.type(c, R.id.reNewPasswordValue, neu);
        send(c, R.id.cmdChPass);
        return Ui.toast();
    }

    static long logged(String text) throws Exception {
        // Reads the whole file named by the backend.log system property on each call and counts
        // lines that contain the text anywhere.
        return Files.readAllLines(Paths.get(System.getProperty("backend.log"))).stream().filter(l -> l.contains(text)).count();
    }

}
