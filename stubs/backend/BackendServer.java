// Small working replacement of the app's HTTPS backend (accounts, cards, orgs, bills, invoices).
// Usage: java backend.BackendServer SEED.json DIR STOREPASS [LOG]; DIR holds server.p12 and store.json.
// The store is reseeded at each start (its RSA key is kept); SMS are logged as "SMS to PHONE: CODE".
package backend;

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.crypto.Cipher;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class BackendServer {
    static final String ORG = "OrgID OrgNameAndroid OrgTypeID OrgDesc OrgStartDate OrgStopDate Status StatusDesc Suspended DbName ApplicationID HaveSub SubServiceLabel EBSID DateValid",
        SVC = "ServiceID OrgID ServiceNameAndroid ServicePayRule ServiceDesc PrivateCommission CommissionType ServiceStartDate ServiceStopDate Status StatusDesc ServiceValue CustCodeDescAndroid Suspended ServiceProviderID HaveCustomer SpecialServiceID IsSub",
        INV = "InvoiceNo InvoiceDate MerchantID MerchantName ServiceProviderID InvoiceAmount PayerPhone Status InvoiceDesc VoucherNo PayDate InvoiceRead PaymentRead MerchantRead Sequence PrivateCommission CommissionType",
        TL = "TransID TransDate AccountID TransCat TransAmount UUID TransDesc PayeeName VoucherNo",
        CARD = "CardID CardPAN CardName CardExpDate MainCard DefaultCard",
        MER = "MerchantName ServiceProviderID PrivateCommission CommissionType",
        TERM = " TerminalID TerminalNo TerminalType TerminalAppType TerminalCanceled EBSTerminalTMK";
    static final SecureRandom RND = new SecureRandom();
    static M db, acc;
    static Path store;
    static PrivateKey priv;

    static class Fail extends RuntimeException {
        final M r;
        Fail(M r) { super(null, null, false, false); this.r = r; }
    }

    public static void main(String[] a) throws Exception {
        int port = Integer.getInteger("backend.port", 443);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (BindException e) {
            System.err.println("backend: port " + port + " is busy (another backend running?)");
            System.exit(1);
            return;
        }
        if (a.length > 3) {
            PrintStream log = new PrintStream(new FileOutputStream(a[3]), true, UTF_8);
            System.setOut(log);
            System.setErr(log);
        }
        char[] pw = a[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1] + "/server.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        store = Path.of(a[1], "store.json");
        Object key = Files.exists(store) ? Json.parse(Files.readString(store)).get("Key") : null;
        db = Json.parse(Files.readString(Path.of(a[0])));
        if (key == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            Base64.Encoder e = Base64.getEncoder();
            key = new M().p("Private", e.encodeToString(kp.getPrivate().getEncoded()),
                "Public", e.encodeToString(kp.getPublic().getEncoded()), "Date", now());
        }
        db.put("Key", key);
        priv = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(db.m("Key").s("Private"))));
        save();
        s.createContext("/", BackendServer::handle);
        s.start();
        System.out.println("backend listening on 127.0.0.1:" + port + ", store " + store);
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), ep = path.substring(path.lastIndexOf('/') + 1), q = x.getRequestURI().getRawQuery();
        if (x.getRequestMethod().equals("POST")) q = new String(x.getRequestBody().readAllBytes(), US_ASCII);
        M req = new M(), r;
        synchronized (BackendServer.class) {
            try {
                if (q != null) for (String p : q.split("&"))
                    if (p.startsWith("msg=")) req = Json.parse(URLDecoder.decode(p.substring(4), UTF_8));
                acc = null;
                try { r = route(ep, req); } catch (Fail f) { r = f.r; }
                save();
            } catch (Exception e) {
                e.printStackTrace();
                r = err("9999", "طلب غير صالح");
            }
        }
        System.out.println(now() + " " + x.getRequestMethod() + " " + ep + " " + req.s("MainJsonChoice") + " -> " + r.s("ErrorCode") + " " + r.s("ResponseCode") + " " + r.s("ResponseStatusAndroid"));
        byte[] b = Json.write(r).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static void save() throws IOException {
        Path t = store.resolveSibling("store.tmp");
        Files.writeString(t, Json.write(db));
        Files.move(t, store, StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- helpers
    static M ok(String st) { return err("0000", st); }
    static M err(String code, String st) { return new M().p("ErrorCode", code, "ResponseStatusAndroid", st); }
    static Fail fail(String msg) { return new Fail(err("9999", msg)); }
    static Fail bank(String code) { return new Fail(err("8888", "EBS_ERROR").p("ResponseCode", code)); }
    static String or(String a, String b) { return a.isEmpty() ? b : a; }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
    static void sms(String phone, String text) { System.out.println("SMS to " + phone + ": " + text); }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(RND.nextInt(10));
        return b.toString();
    }

    static String next(String k) {
        M s = db.m("Seq");
        s.put(k, "" + (Long.parseLong(or(s.s(k), "0")) + 1));
        return s.s(k);
    }

    static M find(String list, String k, String v) {
        for (M m : db.l(list)) if (!v.isEmpty() && m.s(k).equals(v)) return m;
        return null;
    }

    static M byPhone(String ph) { return find("Accounts", "PhoneNumber", ph); }
    static M card(String pan) { return find("Cards", "PAN", pan); }
    static String mask(String p) { return p.length() > 10 ? p.substring(0, 6) + "******" + p.substring(p.length() - 4) : p; }

    static BigDecimal num(String s) {
        try { return new BigDecimal(s.trim()); } catch (Exception e) { throw fail("مبلغ غير صحيح"); }
    }

    static String money(BigDecimal d) { return d.setScale(2, RoundingMode.HALF_UP).toPlainString(); }
    static void add(M card, BigDecimal d) { card.put("Balance", money(num(card.s("Balance")).add(d))); }
    static void credit(String who, BigDecimal d) { M c = db.m("Credits"); c.put(who, money(num(or(c.s(who), "0")).add(d))); }
    static String dues(String s, BigDecimal paid) { return num(or(s, "0")).subtract(paid).max(BigDecimal.ZERO).setScale(0, RoundingMode.CEILING).toPlainString(); }

    static BigDecimal fee(M src) {
        return src.s("CommissionType").equals("1") ? num(or(src.s("PrivateCommission"), "0")) : BigDecimal.ZERO;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static boolean sameHash(String a, String b) {
        return !a.isEmpty() && a.toLowerCase().replaceFirst("^0+", "").equals(b.toLowerCase().replaceFirst("^0+", ""));
    }

    /** Decrypts Base64(RSA/ECB/PKCS1(uuid + text)); null when it fails or the uuid does not match. */
    static String pin(String enc, String uuid) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, priv);
            String t = new String(c.doFinal(Base64.getMimeDecoder().decode(enc.replaceAll("\\s", ""))), UTF_8);
            return t.startsWith(uuid) ? t.substring(uuid.length()) : null;
        } catch (Exception e) { return null; }
    }

    static boolean passOk(M a, String pin) { return pin != null && sameHash(md5(pin), a.s("Password")); }

    /** Checks card, expiry and PIN ("11": the owner's account password on its main card, or the IPIN). */
    static M auth(M q) {
        M k = card(q.s("PAN"));
        if (k == null) throw bank("14");
        if (!k.s("ExpDate").equals(q.s("expDate"))) throw bank("54");
        String p = pin(or(q.s("IPIN"), q.s("userPassword")), q.s("UUID")), ipin = k.s("IPIN");
        M o = byPhone(k.s("Phone"));
        boolean ok = p != null && (!ipin.isEmpty() && ipin.equals(p)
            || q.s("authenticationType").equals("11") && o != null && o.s("MainPAN").equals(k.s("PAN")) && passOk(o, p));
        if (!ok) throw bank("55");
        return k;
    }

    static M charge(M q, BigDecimal amt, BigDecimal fee) {
        M k = auth(q);
        if (amt.signum() <= 0) throw fail("مبلغ غير صحيح");
        if (num(k.s("Balance")).compareTo(amt.add(fee)) < 0) throw bank("51");
        add(k, amt.add(fee).negate());
        return k;
    }

    static M record(M q, M k, String st, String cat, BigDecimal amt, String payee, String desc) {
        String v;
        do v = digits(8); while (find("Trans", "VoucherNo", v) != null);
        M t = new M().p("TransID", next("Trans"), "TransDate", now(), "AccountID", acc.s("AccountID"), "TransCat", cat,
            "TransAmount", money(amt), "UUID", q.s("UUID"), "TransDesc", desc, "PayeeName", payee, "VoucherNo", v,
            "PAN", k.s("PAN"), "Phone", acc.s("PhoneNumber"), "ApplicationID", or(q.s("ApplicationID"), "0"),
            "Type", or(q.s("MainJsonChoice"), "Payment"), "Delivered", "1");
        db.l("Trans").add(t);
        M r = ok(st);
        r.putAll(pick(t, TL));
        r.put("TranAccountID", r.remove("AccountID"));
        return r;
    }

    static M pick(M src, String keys) {
        M o = new M(), d = db.m("Defaults");
        for (String k : keys.split(" ")) o.put(k, src.get(k) instanceof String ? src.s(k) : d.s(k));
        return o;
    }

    static M settings(M r) {
        M k = db.m("Key");
        return r.p("EBSPublicKey", k.s("Public"), "EBSPublicKeyDate", k.s("Date"), "VersionCode", "0",
            "VersionName", "0.0.0", "RemoveVersionCode", "0", "NecCommission", "0");
    }

    static void list(M r, String count, String key, List<M> l) { r.put(count, "" + l.size()); r.put(key, l); }

    static void catalog(M r) {
        List<M> o = new ArrayList<>(), s = new ArrayList<>();
        for (M g : db.l("Orgs")) {
            o.add(pick(g, ORG));
            for (M v : g.l("Services")) s.add(pick(v, SVC).p("OrgID", g.s("OrgID")));
        }
        list(r, "OrgsCount", "MyOrgs", o);
        list(r, "ServicesCount", "MyServices", s);
    }

    static void accountLists(M r, M a, boolean all) {
        List<M> t = new ArrayList<>(), c = new ArrayList<>(), i = new ArrayList<>();
        for (M m : db.l("Trans"))
            if (m.s("AccountID").equals(a.s("AccountID")) && (all || !m.s("Delivered").equals("1"))) { t.add(pick(m, TL)); m.put("Delivered", "1"); }
        for (M m : a.l("Cards")) c.add(pick(m, CARD));
        for (M m : db.l("Invoices"))
            if (m.s("PayerPhone").equals(a.s("PhoneNumber")) || !a.s("MerchantID").equals("0") && m.s("MerchantID").equals(a.s("MerchantID"))) i.add(pick(m, INV));
        list(r, "TransLogCount", "translog", t);
        list(r, "CardsCount", "MyCards", c);
        if (all) list(r, "InvoicesCount", "invoicelog", i);
        catalog(r);
    }

    static M org(String id) {
        M g = find("Orgs", "OrgID", id);
        if (g == null) throw fail("الجهة غير موجودة");
        return g;
    }

    static M svc(M g, String id) {
        for (M s : g.l("Services")) {
            if (s.s("ServiceID").equals(id) || s.s("SpecialServiceID").equals(id)) return s;
            for (M b : s.l("Subs")) if (b.s("ServiceID").equals(id)) return s;
        }
        return null;
    }

    // ---- endpoints
    static M route(String ep, M q) {
        String c = q.s("MainJsonChoice");
        switch (ep) {
            case "01Register.php": return register(q, c);
            case "13SyncAccount.php": return sync(q);
            case "18GenerateIPIN.php": return generateIpin(q, c);
            case "21ErrorLogging.php": db.l("ErrorLogs").addAll(q.l("ErrorLogs")); return ok("ERROR_LOG_INSERTED_SUCCESSFULLY");
        }
        for (String k : new String[] {"entityId", "CustomerPhone", "PhoneNumber", "PhoneNo"}) if (acc == null) acc = byPhone(q.s(k));
        M a = acc;
        if (a == null) throw fail("الحساب غير موجود");
        if (a.s("AdminSuspended").equals("1")) return err("1111", "ACCOUNT_SUSPENDED");
        if (!q.s("DeviceID").isEmpty() && !q.s("DeviceID").equals(a.s("DeviceID"))) return err("2222", "ACCOUNT_NEED_VERIFICATION");
        switch (ep) {
            case "20AddAppCards.php": return appCards(q, a, c);
            case "08BalanceInquiry.php":
                return ok("BALANCE_INQUIRY_SUCCESSFUL").p("Balance", "{\"available\":" + auth(q).s("Balance") + "}");
            case "14ChangeIPIN.php": {
                M k = auth(q);
                String n = pin(q.s("newIPIN"), q.s("UUID"));
                if (n == null || !n.matches("\\d{4,6}")) throw fail("الرقم السري الجديد غير صالح");
                k.put("IPIN", n);
                return ok("IPIN_CHANGED_SUCCESSFULLY");
            }
            case "12ForgetPassword.php": {
                String h = a.s("SecurityQuestionAnswer"), r = q.s("RoboSecurityQuestionAnswer");
                if (!q.s("securityQuestion").equals(a.s("SecurityQuestionID"))
                    || !(sameHash(r, h) || sameHash(r, md5(h)) || sameHash(md5(r), h)) || q.s("newRoboPassword").isEmpty())
                    throw fail("إجابة سؤال الاسترجاع غير صحيحة");
                a.put("Password", q.s("newRoboPassword"));
                return ok("USER_PASSWORD_RESET_SUCCESSFUL");
            }
            case "17CheckAlenaVoucher.php": {
                M t = find("Trans", "VoucherNo", q.s("VoucherNo"));
                if (t == null || !t.s("Phone").equals(q.s("PhoneNo"))) throw fail("لم يتم العثور على العملية");
                return ok("GET_UUID_SUCCESSFULLY").p("ApplicationID", t.s("ApplicationID"), "UUID", t.s("UUID"), "TransDate", t.s("TransDate"),
                    "originalTranType", t.s("Type"), "PAN", mask(t.s("PAN")), "tranAmount", t.s("TransAmount"));
            }
            case "03OrgsPayments.php": return orgPayments(q, c);
            case "11CharityPayments.php": {
                M g = org(q.s("OrgID")), v = svc(g, q.s("ServiceID"));
                BigDecimal amt = num(q.s("PaymentAmount")), f = fee(v != null ? v : q);
                M k = charge(q, amt, f);
                credit("org:" + g.s("OrgID"), amt);
                return record(q, k, "CHARITY_PAYMENT_SUCCESSFULLY", "3", amt.add(f), g.s("OrgNameAndroid"),
                    (v != null ? v.s("ServiceNameAndroid") : "تبرع") + (q.s("CustomerNo").isEmpty() ? "" : " - " + q.s("CustomerNo")));
            }
            case "04Invoices.php": return payInvoice(q, a);
            case "invoices.php": {
                if (a.s("MerchantID").equals("0") || !a.s("MerchantID").equals(q.s("MerchantID"))) throw fail("التاجر غير موجود");
                List<M> l = new ArrayList<>();
                for (M i : db.l("Invoices"))
                    if (i.s("MerchantID").equals(a.s("MerchantID")) && !i.s("Status").equals(i.s("Sent"))) {
                        l.add(pick(i, INV));
                        i.put("Sent", i.s("Status"));
                        if (i.s("Status").equals("3")) i.put("PaymentRead", "1");
                    }
                return ok("GET_UNREAD_MERCHANT_INVOICES_SUCCESSFULLY").p("ResponseCount", "" + l.size(), "Invoice", l, "ResponseDate", now());
            }
            case "02PublicPayments.php": return publicPayments(q, c);
            case "05CardTransfer.php": return transfer(q, a, c);
        }
        throw fail("طلب غير معروف");
    }

    static M register(M q, String c) {
        String ph = q.s("CustomerPhone");
        M a = byPhone(ph);
        boolean restore = q.containsKey("AuthType");
        switch (c) {
            case "CreateAndSendSerial": {
                String serial = digits(5);
                if (a != null) {
                    if (restore) { a.put("Serial", serial); sms(ph, serial); }
                    return settings(ok("CUSTOMER_FOUND_SUCCESSFULLY"));
                }
                if (restore) throw fail("رقم الهاتف غير مسجل");
                if (!ph.matches("0\\d{9}")) throw fail("رقم الهاتف غير صحيح");
                db.m("Pending").put(ph, serial);
                sms(ph, serial);
                return settings(ok("SERIAL_SENT_SUCCESSFULLY"));
            }
            case "CreateAccount": {
                if (a != null) return settings(ok("CUSTOMER_FOUND_SUCCESSFULLY"));
                if (q.s("Serial").isEmpty() || !db.m("Pending").s(ph).equals(q.s("Serial"))) throw fail("رمز التنشيط غير صحيح");
                db.m("Pending").remove(ph);
                String pan = String.format("639176%010d", Long.parseLong(next("Card")));
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, 5);
                String exp = new SimpleDateFormat("yyMM").format(cal.getTime());
                db.l("Cards").add(new M().p("PAN", pan, "ExpDate", exp, "IPIN", "", "Balance", db.s("OpeningBalance"), "Phone", ph));
                a = new M().p("AccountID", next("Account"), "PhoneNumber", ph, "CustomerName", q.s("CustomerName"), "DeviceID", q.s("DeviceID"),
                    "Password", q.s("RoboPassword"), "SecurityQuestionID", q.s("securityQuestion"),
                    "SecurityQuestionAnswer", q.s("RoboSecurityQuestionAnswer"), "AdminSuspended", "0", "LastLogin", now(), "MerchantID", "0", "MainPAN", pan);
                a.l("Cards").add(new M().p("CardID", "1", "CardPAN", pan, "CardName", "بطاقة علينا الإفتراضية", "CardExpDate", exp, "MainCard", "1", "DefaultCard", "1"));
                db.l("Accounts").add(a);
                return settings(ok("ACCOUNT_CREATED_SUCCESSFULLY").p("AccountID", a.s("AccountID"), "CustomerName", a.s("CustomerName"),
                    "CustomerPassword", a.s("Password"), "PAN", pan, "expDate", exp));
            }
            case "RestoreAccount": {
                if (a == null) throw fail("رقم الهاتف غير مسجل");
                if (a.s("Serial").isEmpty() || !a.s("Serial").equals(q.s("Serial"))) throw fail("رمز التنشيط غير صحيح");
                boolean ok = q.s("AuthType").equals("2")
                    ? q.s("securityQuestion").equals(a.s("SecurityQuestionID")) && sameHash(q.s("RoboSecurityQuestionAnswer"), a.s("SecurityQuestionAnswer"))
                    : passOk(a, pin(q.s("userPassword"), q.s("UUID")));
                if (!ok) throw fail("بيانات التحقق غير صحيحة");
                a.remove("Serial");
                a.p("DeviceID", q.s("DeviceID"), "LastLogin", now());
                M r = ok("ACCOUNT_RESTORE_BY_CHECK_SUCCESSFULLY");
                r.putAll(pick(a, "AccountID PhoneNumber DeviceID CustomerName MerchantID" + (a.s("MerchantID").equals("0") ? "" : " " + MER)));
                r.p("AccountPassword", a.s("Password"));
                r.putAll(pick(a, "SecurityQuestionID SecurityQuestionAnswer AdminSuspended LastLogin"));
                accountLists(r, a, true);
                return settings(r);
            }
            case "EBSRegister": {
                if (a == null) throw fail("الحساب غير موجود");
                String p = pin(or(q.s("IPIN"), q.s("userPassword")), q.s("UUID"));
                if (p == null || !p.matches("\\d{4,6}")) throw bank("55");
                card(a.s("MainPAN")).put("IPIN", p);
                return ok("EBS_REGISTER_SUCCESSFULLY");
            }
        }
        throw fail("طلب غير معروف");
    }

    static M sync(M q) {
        M a = byPhone(q.s("CustomerPhone"));
        if (a == null) throw fail("الحساب غير موجود");
        a.put("LastLogin", now());
        M r = ok("GET_ACCOUNT_INFO_SUCCESSFULLY").p("CustomerPassword", a.s("Password"));
        r.putAll(pick(a, "AdminSuspended MerchantID" + (a.s("MerchantID").equals("0") ? "" : " " + MER + TERM) + " DeviceID LastLogin"));
        accountLists(r, a, false);
        return settings(r);
    }

    static M generateIpin(M q, String c) {
        M k = card(q.s("PAN"));
        if (k == null) throw bank("14");
        if (!k.s("ExpDate").equals(q.s("ExpDate"))) throw bank("54");
        String ph = q.s("PhoneNo").replaceFirst("^249", "0");
        if (!ph.equals(k.s("Phone"))) throw fail("رقم الهاتف غير مسجل لهذه البطاقة");
        if (c.equals("doGenerateCompletionIPIN")) {
            if (k.s("OTP").isEmpty() || !k.s("OTP").equals(q.s("OTP"))) throw fail("رمز التحقق غير صحيح");
            String p = pin(q.s("IPIN"), q.s("UUID"));
            if (p == null || !p.matches("\\d{4,6}")) throw fail("الرقم السري غير صالح");
            k.remove("OTP");
            k.put("IPIN", p);
            return ok("IPIN_GENERATED_SUCCESSFULLY").p("ResponseCode", "0");
        }
        String otp = digits(6);
        k.put("OTP", otp);
        sms(ph, otp);
        return ok("GENERATE_IPIN_REQUEST_SUCCESSFUL").p("ResponseCode", "0");
    }

    static M appCards(M q, M a, String c) {
        String id = q.s("CardID"), pan = q.s("CardNo");
        List<M> l = a.l("Cards");
        M old = null;
        for (M m : l) if (m.s("CardPAN").equals(pan)) old = m;
        if (old == null) for (M m : l) if (m.s("CardID").equals(id) && !m.s("MainCard").equals("1")) old = m;
        if (c.equals("DeleteCard")) {
            if (old != null && old.s("MainCard").equals("1")) throw fail("لا يمكن حذف البطاقة الرئيسية");
            l.remove(old);
            return ok("DELETE_CARD_SUCCESSFULLY");
        }
        if (!pan.matches("\\d{16,19}")) throw fail("رقم البطاقة غير صحيح");
        if (card(pan) != null && !card(pan).s("ExpDate").equals(q.s("CardExpDate"))) throw bank("54");
        if (old == null) l.add(old = new M().p("MainCard", "0", "DefaultCard", "0"));
        old.p("CardID", id, "CardPAN", pan, "CardName", q.s("CardName"), "CardExpDate", q.s("CardExpDate"));
        return ok("INSERT_CARD_SUCCESSFULLY");
    }

    static M orgPayments(M q, String c) {
        M g = org(q.s("OrgID")), v = svc(g, q.s("ServiceID"));
        if (c.equals("getOrgSubServices")) {
            List<M> l = new ArrayList<>();
            for (M s : g.l("Services")) if (v == null || s == v) l.addAll(s.l("Subs"));
            if (l.isEmpty()) throw fail("لا توجد خدمات فرعية");
            return ok("GET_ORG_SUB_SERVICES_SUCCESSFULLY").p("MyOrgServices", l);
        }
        M u = null;
        for (M m : db.l("Customers")) if (m.s("OrgID").equals(g.s("OrgID")) && m.s("CustomerNo").equals(q.s("CustomerNo"))) u = m;
        if (u == null) throw fail("رقم العميل غير صحيح");
        if (c.equals("GetCustomer"))
            return ok("GET_CUSTOMER_SUCCESSFULLY").p("MyPayCustomer", List.of(pick(u, "PayCustomerName RequiredAmount TotalAmount").p("AddedInfo", u.get("AddedInfo") != null ? u.get("AddedInfo") : List.of())));
        if (!c.equals("SetPayment")) throw fail("طلب غير معروف");
        BigDecimal amt = num(q.s("PaymentAmount")), f = fee(v != null ? v : q);
        M k = charge(q, amt, f);
        u.p("RequiredAmount", dues(u.s("RequiredAmount"), amt), "TotalAmount", dues(u.s("TotalAmount"), amt));
        credit("org:" + g.s("OrgID"), amt);
        return record(q, k, "ORG_PAYMENT_SUCCESSFULLY", "1", amt.add(f), g.s("OrgNameAndroid"),
            (v != null ? v.s("ServiceNameAndroid") + " - " : "") + u.s("PayCustomerName") + " (" + u.s("CustomerNo") + ")");
    }

    static M payInvoice(M q, M a) {
        M m = q.s("MerchantID").equals("0") ? null : find("Accounts", "MerchantID", q.s("MerchantID")), i = find("Invoices", "InvoiceNo", q.s("InvoiceNo"));
        if (m == null || i == null && m != a || i != null && !i.s("MerchantID").equals(m.s("MerchantID"))) throw fail("الفاتورة غير موجودة");
        BigDecimal amt = num(q.s("InvoiceAmount")), f = fee(m);
        if (i != null) {
            if (i.s("Status").equals("3")) throw fail("تم سداد الفاتورة مسبقاً");
            if (!i.s("PayerPhone").isEmpty() && !i.s("PayerPhone").equals(a.s("PhoneNumber"))) throw fail("الفاتورة غير موجهة إليك");
            if (num(i.s("InvoiceAmount")).compareTo(amt) != 0) throw fail("المبلغ لا يطابق قيمة الفاتورة");
            if (!q.s("InvoiceSeq").equals(or(i.s("Sequence"), "0"))) throw fail("تسلسل الفاتورة لا يطابق");
        }
        M k = charge(q, amt, f);
        if (i == null) db.l("Invoices").add(i = new M().p("InvoiceNo", q.s("InvoiceNo"), "InvoiceDate", now(), "MerchantID", m.s("MerchantID"),
            "MerchantName", m.s("MerchantName"), "ServiceProviderID", m.s("ServiceProviderID"), "InvoiceAmount", money(amt),
            "PayerPhone", k.s("Phone"), "InvoiceDesc", q.s("InvoiceType"), "Sequence", or(q.s("InvoiceSeq"), "0"), "MerchantRead", "1",
            "PrivateCommission", m.s("PrivateCommission"), "CommissionType", m.s("CommissionType")));
        add(card(m.s("MainPAN")), amt);
        M r = record(q, k, "INVOICE_PAYMENT_SUCCESSFULLY", "5", amt.add(f), m.s("MerchantName"), "سداد الفاتورة رقم " + i.s("InvoiceNo"));
        i.p("Status", "3", "PayDate", r.s("TransDate"), "VoucherNo", r.s("VoucherNo"), "PaymentRead", "0");
        return r;
    }

    static M publicPayments(M q, String c) {
        M g = null, v = null;
        for (M o : db.l("Orgs"))
            for (M s : o.l("Services"))
                if (v == null && (q.s("payeeId").isEmpty() ? s.s("ServiceID").equals(q.s("ServiceID")) : s.s("ServiceProviderID").equals(q.s("payeeId")))) { g = o; v = s; }
        if (v == null) throw fail("الخدمة غير موجودة");
        String h = v.s("HaveCustomer"), no = or(q.s("InvoiceNo"), q.s("ToPhone"));
        boolean e15 = g.s("OrgID").equals("53");
        M b = null;
        for (M x : db.l("Bills")) if (x.s("payeeId").equals(v.s("ServiceProviderID")) && x.s("BillNo").equals(no)) b = x;
        if (b == null && (e15 || "357".contains(h) || c.equals("BillInquiry"))) throw fail("لا توجد فاتورة بهذا الرقم");
        if (c.equals("BillInquiry")) {
            auth(q);
            return ok("BILL_INQUIRY_SUCCESSFUL").p("0", "اسم المشترك", "1", b.s("Name"), "2", "المبلغ المستحق", "3", b.s("Amount"), "4", "رقم الفاتورة", "5", b.s("BillNo"));
        }
        if (b != null && num(b.s("Amount")).signum() <= 0) throw fail("تم سداد هذه الفاتورة");
        BigDecimal amt = num(q.s("tranAmount")), f = fee(v);
        M k = charge(q, amt, f);
        String d = v.s("ServiceNameAndroid") + " - " + no;
        for (M x : v.l("Subs")) if (x.s("ServiceID").equals(q.s("SubServiceID"))) d = x.s("ServiceNameAndroid") + " - " + no;
        if (b != null) b.put("Amount", dues(b.s("Amount"), amt));
        else if (h.equals("1")) d += " - " + digits(20);
        else { M t = db.m("TopUps"); t.put(no, money(num(or(t.s(no), "0")).add(amt))); }
        credit("payee:" + v.s("ServiceProviderID"), amt);
        return record(q, k, "PAYMENT_SUCCESSFULLY", e15 ? "6" : "0", amt.add(f), g.s("OrgNameAndroid"), d);
    }

    static M transfer(M q, M a, String c) {
        String to = q.s("toCard");
        boolean voucher = c.equals("GenerateVoucher") || to.isEmpty();
        M d = voucher ? null : card(to);
        if (!voucher && d == null) throw bank("14");
        BigDecimal amt = num(q.s("PaymentAmount"));
        M k = charge(q, amt, BigDecimal.ZERO);
        if (!voucher) {
            add(d, amt);
            return record(q, k, "CARD_TRANSFER_SUCCESSFUL", "2", amt, mask(to), "تحويل إلى البطاقة " + mask(to));
        }
        String no = or(q.s("voucherNumber"), a.s("PhoneNumber")), code = digits(6);
        db.l("Vouchers").add(new M().p("VoucherNumber", no, "VoucherCode", code, "Amount", money(amt), "PAN", k.s("PAN"), "Date", now()));
        sms(no, "voucher " + code);
        return record(q, k, "VOUCHER_GENERATED_SUCCESSFULLY", "2", amt, no, "قسيمة صرف نقدي").p("VoucherNumber", no, "VoucherCode", code);
    }
}
