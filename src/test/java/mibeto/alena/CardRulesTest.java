/*
 * Checks the validation and error paths behind the card, IPIN, balance, log and voucher screens,
 * reusing CardJobsTest's navigation, request and database helpers. Refusals made on the screen are
 * triggered with a plain click and read from the toast at once; refusals from the backend go
 * through send, so the toast holds the reply's message. Most tests also assert that a refused
 * screen stays open and that stored cards or IPINs are unchanged. The last two tests cover
 * repeating a request offline and an empty log.
 */
package mibeto.alena;

import static mibeto.alena.CardJobsTest.balance;
import static mibeto.alena.CardJobsTest.mainPan;
import static mibeto.alena.CardJobsTest.myArea;
import static mibeto.alena.CardJobsTest.open;
import static mibeto.alena.CardJobsTest.rows;
import static mibeto.alena.CardJobsTest.send;
import static mibeto.alena.CardJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: the checks and error paths that the card, IPIN, balance, log and voucher jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    /** Typed values, then OK; returns the toast. */
    private static String tryAdd(Activity add, String name, String pan, String exp) {
        // A plain click rather than send, so this only suits refusals made before any request; the
        // toast is read at once.
        Ui.type(add, R.id.CardNameValue, name);
        Ui.type(add, R.id.CardNoValue, pan);
        Ui.type(add, R.id.ExpDateValue, exp);
        Ui.click(add, R.id.cmdOk);
        return Ui.toast();
    }

    @Test
    public void addCardRefusesMissingWrongAndDuplicateValues() throws Exception {
        Activity area = myArea("0917200001");
        Activity cards = open(area, R.id.myCards);
        Activity add = open(cards, R.id.cmdAddCard);
        // Each call breaks one field: empty name, 15-digit PAN, a letter in the PAN, empty expiry,
        // the main card's name, then the main card's PAN.
        assertEquals("الرجاء إدخال اسم البطاقة", tryAdd(add, "", "6391770000002001", "2811"));
        assertEquals("الرجاء إدخال رقم بطاقة صحيح", tryAdd(add, "بطاقة", "639177000000200", "2811"));
        assertEquals("الرجاء إدخال رقم بطاقة صحيح", tryAdd(add, "بطاقة", "63917700000020a1", "2811"));
        assertEquals("الرجاء إدخال تاريخ انتهاء البطاقة", tryAdd(add, "بطاقة", "6391770000002001", ""));
        assertEquals("عفوا اسم البطاقة موجود مسبقا", tryAdd(add, CardJobsTest.MAIN_NAME, "6391770000002001", "2811"));
        assertEquals("عفوا رقم البطاقة موجود مسبقا", tryAdd(add, "بطاقة", mainPan(), "2811"));
        // After six refusals the add screen is still open and nothing was stored.
        assertFalse(add.isFinishing());
        assertEquals(1, rows(open(area, R.id.myCards), R.id.CardsList).size());

        // editing still refuses another card's name
        DataBaseOperations dop = CardJobsTest.db();
        dop.insertCard(dop, "0", "6391770000002001", "بطاقة ثانية", "2811", "00", 0, 0, 0);
        Activity edit = tapRow(open(area, R.id.myCards), R.id.CardsList, 1);
        // The edit screen refuses a name another card already holds, as the add screen does.
        assertEquals("عفوا اسم البطاقة موجود مسبقا", tryAdd(edit, CardJobsTest.MAIN_NAME, "6391770000002001", "2811"));
    }

    @Test
    public void addCardShowsTheBanksMessageForAnEbsError() throws Exception {
        Activity area = myArea("0917200002");
        Activity add = open(open(area, R.id.myCards), R.id.cmdAddCard);
        Ui.type(add, R.id.CardNameValue, "بطاقة منتهية");
        Ui.type(add, R.id.CardNoValue, "6391750000000920");
        Ui.type(add, R.id.ExpDateValue, "2701");
        send(add, R.id.cmdOk);
        // The backend refuses expiry 2701 as an expired card, and the screen stays open with the
        // bank's message.
        assertEquals("عفواً البطاقة منتهية الصلاحية", Ui.toast());
        assertFalse(add.isFinishing());

        // the refused card is not kept on the phone: a retry on the same screen stores it
        assertEquals(1, rows(open(area, R.id.myCards), R.id.CardsList).size());
        // Only the expiry changes, on the same screen, for the retry.
        Ui.type(add, R.id.ExpDateValue, "2811");
        send(add, R.id.cmdOk);
        assertEquals("تم الحفظ بنجاح", Ui.toast());
        assertEquals("2811", CardJobsTest.card("6391750000000920", "CardExpDate"));
        assertEquals(2, rows(open(area, R.id.myCards), R.id.CardsList).size());
    }

    @Test
    public void virtualCardRequestChecksTheIpinTwiceAndShowsRefusals() throws Exception {
        Activity area = myArea("0917200003");
        Activity req = open(open(area, R.id.myCards), R.id.cmdRequestVirtualCard);
        Ui.click(req, R.id.cmdOk);
        // The IPIN checks run in order: empty, non-digit, empty repeat, then mismatch.
        assertEquals("الرجاء إدخال الرقم السري للانترنت", Ui.toast());
        Ui.type(req, R.id.CardIPINValue, "12a4");
        Ui.click(req, R.id.cmdOk);
        assertEquals("يجب أن لا يحتوي الرقم السري للإنترنت على رموز", Ui.toast());
        Ui.type(req, R.id.CardIPINValue, "1234");
        Ui.click(req, R.id.cmdOk);
        assertEquals("الرجاء إعادة إدخال الرقم السري للانترنت", Ui.toast());
        Ui.type(req, R.id.reCardIPINValue, "1243");
        Ui.click(req, R.id.cmdOk);
        assertEquals("عفواً الرقم السري للانترنت غير مطابق", Ui.toast());
        // A mismatch clears both fields, so their joined text is empty.
        assertEquals("", Ui.text(req, R.id.CardIPINValue) + Ui.text(req, R.id.reCardIPINValue));
        // the backend refuses a 3-digit IPIN
        Ui.type(req, R.id.CardIPINValue, "123");
        Ui.type(req, R.id.reCardIPINValue, "123");
        send(req, R.id.cmdOk);
        // The 3-digit IPIN passes the screen's checks, but the backend refuses it.
        assertEquals("عفواً الرقم السري غير صحيح", Ui.toast());
        assertFalse(req.isFinishing());
    }

    @Test
    public void changeIpinChecksTheNewIpinAndTheCurrentOne() throws Exception {
        Activity area = myArea("0917200004");
        Activity ch = open(open(area, R.id.myCards), R.id.cmdChangeIPIN);
        Ui.type(ch, R.id.CardNoValue, "6391750000000920");
        Ui.type(ch, R.id.ExpDateValue, "2811");
        // 0000 is not this card's IPIN, so the backend refuses the request once the new IPIN
        // passes the local checks.
        Ui.type(ch, R.id.CurrentPasswordValue, "0000");
        Ui.type(ch, R.id.NewPasswordValue, "12a4");
        Ui.click(ch, R.id.cmdChPass);
        assertEquals("يجب أن لا يحتوي الرقم السري للإنترنت على رموز", Ui.toast());
        Ui.type(ch, R.id.NewPasswordValue, "1470");
        Ui.type(ch, R.id.reNewPasswordValue, "1407");
        Ui.click(ch, R.id.cmdChPass);
        assertEquals("الأرقام غير متطابقة", Ui.toast());
        // A mismatch clears both new-IPIN fields.
        assertEquals("", Ui.text(ch, R.id.NewPasswordValue) + Ui.text(ch, R.id.reNewPasswordValue));
        // a wrong current IPIN is refused and the card keeps its IPIN
        Ui.type(ch, R.id.NewPasswordValue, "1470");
        Ui.type(ch, R.id.reNewPasswordValue, "1470");
        send(ch, R.id.cmdChPass);
        assertEquals("عفواً الرقم السري غير صحيح", Ui.toast());
        assertFalse(ch.isFinishing());
        // The seeded IPIN still gives the balance, so the refused change left the card as it was.
        assertEquals("420.50", balance(area, "6391750000000920", "2811", "8642"));
    }

    @Test
    public void generateIpinChecksThePhoneTheCardAndTheCode() throws Exception {
        Activity area = myArea("0917200005");
        Activity cards = open(area, R.id.myCards);
        Activity gen = open(cards, R.id.cmdGenerateIPIN);
        // The phone field starts with the registered user's number.
        assertEquals("0917200005", Ui.text(gen, R.id.PhoneNoValue));
        Ui.type(gen, R.id.CardNoValue, "6391750000000912");
        Ui.type(gen, R.id.ExpDateValue, "2811");
        // A 9-digit phone is refused before any request.
        Ui.type(gen, R.id.PhoneNoValue, "091700000");
        Ui.click(gen, R.id.cmdContinue);
        assertEquals("الرجاء إدخال رقم الهاتف بصيغة صحيحة", Ui.toast());
        // the card is not registered to the user's own phone
        Ui.type(gen, R.id.PhoneNoValue, "0917200005");
        send(gen, R.id.cmdContinue);
        assertEquals("رقم الهاتف غير مسجل لهذه البطاقة", Ui.toast());
        // Another phone with a wrong expiry gets the expired-card refusal instead.
        Ui.type(gen, R.id.ExpDateValue, "2812");
        Ui.type(gen, R.id.PhoneNoValue, "0917000001");
        send(gen, R.id.cmdContinue);
        assertEquals("عفواً البطاقة منتهية الصلاحية", Ui.toast());
        // No completion screen was started by the refused requests.
        assertNull(Ui.next());
        // the owner's phone gets a code; a wrong code is refused
        Ui.type(gen, R.id.ExpDateValue, "2811");
        // Correct expiry and the card's phone pass, and the completion screen opens.
        send(gen, R.id.cmdContinue);
        Activity done = Ui.next();
        Ui.type(done, R.id.OTPValue, "x");
        Ui.type(done, R.id.IPINValue, "2222");
        Ui.type(done, R.id.ReIPINValue, "2223");
        Ui.click(done, R.id.cmdOk);
        // The IPIN mismatch is caught on the screen before the code is checked.
        assertEquals("الرقمان السريان غير متطابقين", Ui.toast());
        Ui.type(done, R.id.IPINValue, "2222");
        Ui.type(done, R.id.ReIPINValue, "2222");
        send(done, R.id.cmdOk);
        // The bad code goes to the backend, which refuses it.
        assertEquals("رمز التحقق غير صحيح", Ui.toast());
        assertFalse(done.isFinishing());
    }

    @Test
    public void balanceAsksForTheRightSecretAndShowsBankRefusals() throws Exception {
        Activity area = myArea("0917200006");
        Activity b = open(area, R.id.checckBalance);
        Ui.type(b, R.id.CardNoValue, mainPan());
        // CardAuthTV and the secret label follow the typed PAN: the main card gives 11 and the
        // wallet password, any other card 00 and the internet IPIN.
        assertEquals("11", Ui.text(b, R.id.CardAuthTV));
        assertEquals("كلمة مرور علينا", Ui.text(b, R.id.CardPasswordLabel));
        Ui.type(b, R.id.CardNoValue, "6391750000000920");
        assertEquals("00", Ui.text(b, R.id.CardAuthTV));
        assertEquals("الرقم السري للانترنت", Ui.text(b, R.id.CardPasswordLabel));
        Ui.type(b, R.id.ExpDateValue, "2811");
        Ui.click(b, R.id.cmdInquiry);
        assertEquals("الرجاء إدخال الرقم السري للانترنت", Ui.toast());
        // A 15-digit PAN is refused before any request.
        Ui.type(b, R.id.CardNoValue, "639175000000092");
        Ui.click(b, R.id.cmdInquiry);
        assertEquals("الرجاء إدخال رقم بطاقة صحيح", Ui.toast());
        assertEquals("عفواً البطاقة منتهية الصلاحية", balance(area, "6391750000000920", "2812", "8642"));
        assertEquals("عفواً رقم البطاقة غير صحيح", balance(area, "6391750000009999", "2811", "8642"));
    }

    @Test
    public void voucherCheckNeedsAValidNumberAndThePayersPhone() throws Exception {
        String phone = "0917200007";
        Activity area = myArea(phone);
        Activity v = open(area, R.id.validateVoucher);
        Ui.click(v, R.id.cmdOk);
        assertEquals("الرجاء إدخال رقم الإشعار", Ui.toast());
        // A 7-digit voucher number is refused; 8 digits pass to the phone check.
        Ui.type(v, R.id.VoucherNoValue, "1234567");
        Ui.click(v, R.id.cmdOk);
        assertEquals("رقم الإشعار غير صحيح", Ui.toast());
        Ui.type(v, R.id.VoucherNoValue, "12345678");
        // A 9-digit phone is refused before any request.
        Ui.type(v, R.id.PhoneNoValue, "091720000");
        Ui.click(v, R.id.cmdOk);
        assertEquals("رقم الهاتف غير صحيح", Ui.toast());
        Ui.type(v, R.id.PhoneNoValue, "0917299999");
        send(v, R.id.cmdOk);
        // A well-formed voucher number unknown to the backend gets the not-found toast and no
        // success text.
        assertEquals("لم يتم العثور على العملية", Ui.toast());
        assertFalse(Ui.screen(v).contains("المعاملة صحيحة"));
    }

    @Test
    public void aRequestRepeatedOfflineShowsTheConnectionErrorNotTheLastReply() throws Exception {
        Activity main = Ui.register("مستخدم اختبار البطاقات", "0917200009", CardJobsTest.PASSWORD);
        Activity area = open(main, R.id.MyArea);
        Activity cards = open(area, R.id.myCards);
        // each screen first gets a reply that it handles
        Activity b = open(area, R.id.checckBalance);
        assertEquals("420.50", PaymentJobsTest.balance(b, "6391750000000920", "2811", "8642"));
        Activity ch = open(cards, R.id.cmdChangeIPIN);
        Ui.type(ch, R.id.CardNoValue, "6391750000000920");
        Ui.type(ch, R.id.ExpDateValue, "2811");
        Ui.type(ch, R.id.CurrentPasswordValue, "0000");
        Ui.type(ch, R.id.NewPasswordValue, "1470");
        Ui.type(ch, R.id.reNewPasswordValue, "1470");
        send(ch, R.id.cmdChPass);
        Activity req = open(cards, R.id.cmdRequestVirtualCard);
        Ui.type(req, R.id.CardIPINValue, "123");
        Ui.type(req, R.id.reCardIPINValue, "123");
        send(req, R.id.cmdOk);
        Activity v = open(area, R.id.validateVoucher);
        Ui.type(v, R.id.VoucherNoValue, "12345678");
        Ui.type(v, R.id.PhoneNoValue, "0917200009");
        send(v, R.id.cmdOk);
        Activity add = open(cards, R.id.cmdAddCard);
        Ui.type(add, R.id.CardNameValue, "بطاقة منتهية");
        Ui.type(add, R.id.CardNoValue, "6391750000000920");
        Ui.type(add, R.id.ExpDateValue, "2701");
        send(add, R.id.cmdOk);
        // The transfer starts from the main screen's button rather than from MyArea.
        Ui.click(main, R.id.ImgMoneyTransfer);
        Activity transfer = Ui.next();
        Ui.type(transfer, R.id.RecieverNoValue, "6391750000916001");
        Ui.type(transfer, R.id.InvoiceAmountValue, "30");
        PaymentJobsTest.pin(transfer, "2468");
        Ui.click(transfer, R.id.cmdOk);
        Activity ct = Ui.next();
        send(ct, R.id.cmdOk);
        assertEquals("عفواً الرقم السري غير صحيح", Ui.toast());

        // From here on every request fails to connect.
        Ui.offline();
        Activity[] screens = {b, ch, req, v, add, ct};
        int[] buttons = {R.id.cmdInquiry, R.id.cmdChPass, R.id.cmdOk, R.id.cmdOk, R.id.cmdOk, R.id.cmdOk};
        for (int i = 0; i < screens.length; i++) {
            // Pressing the same button again must show the connection error, not the reply the
            // screen kept from its earlier request.
            assertEquals(screens[i].getClass().getSimpleName(), "خطأ في الاتصال، الرجاء مراجعة الشبكة والمحاولة مرة أخرى.",
                Ui.shown(screens[i], buttons[i]));
        }
    }

    @Test
    public void anEmptyLogSaysSo() throws Exception {
        Activity log = open(myArea("0917200008"), R.id.charityRecord);
        assertEquals("سجل الصدقات وأعمال الخير", Ui.text(log, R.id.PageTitle));
        // With no entries the list holds one placeholder row whose name is the empty-log message.
        assertEquals("عفواً لا يوجد سجل الصدقات وأعمال الخير", CardJobsTest.text(rows(log, R.id.CTLogList).get(0), R.id.MyName));
        // Tapping the placeholder row starts no activity.
        assertNull(tapRow(log, R.id.CTLogList, 0));
    }
}
