/*
 * These are stateless helpers shared by the screens: toasts and dialogs, timestamps in a single
 * format, RSA encryption of PINs, bank response messages, version checks, a server reachability
 * probe, input validation and cleanup, MD5 hashing, runtime permissions, URL encoding, SMS
 * sending, local invoice insertion through DataBaseOperations, and QR bitmaps. The class has no
 * instance fields, so callers create it freely with new. Most methods that catch a failure turn it
 * into a fallback value instead of throwing. Those values are "", null, true or false, depending
 * on the method.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Base64;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;

public class PublicMethods {

    /**
     * The same pattern both writes timestamps in getCurrentDateTime and parses LastLogin in
     * AllowedDifference, so stored values read back in the same shape.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * This host is probed on port 443 by CheckServerConnection.
     */
    static final String SERVER_HOST = "www.payments.example";
    /**
     * This is the destination number used by sendSms.
     */
    static final String SMS_GATEWAY = "5550";

    public Toast showCustomToast(Context context, String text, int type) {
        // The type argument is ignored, so every call gives a plain long toast.
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }

    public Toast showMessage(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }

    public AlertDialog showMessageWithTitle(Context context, String title, String text) {
        // The single positive button has no listener, so tapping it just dismisses the dialog.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setPositiveButton("موافق", null).create();
    }

    public String getCurrentDateTime() {
        // Locale.US keeps ASCII digits whatever the device locale, so the string parses back with
        // the same pattern.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    // The phone's clock must not be earlier than the last login the server reported.
    public boolean AllowedDifference(Context context) {
        DataBaseOperations dop = new DataBaseOperations(context);
        Cursor cr = dop.getAccounts(dop);
        try {
            // The method returns true when there is no account row, when LastLogin is null, or
            // when LastLogin does not parse. It returns false only when the current time is before
            // LastLogin. The finally block closes the cursor on every return path.
            if (!cr.moveToFirst()) return true;
            String lastLogin = cr.getString(cr.getColumnIndex("LastLogin"));
            if (lastLogin == null) return true;
            return !new Date().before(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(lastLogin));
        } catch (ParseException e) {
            return true;
        } finally {
            cr.close();
        }
    }

    /**
     * The key is Base64 text holding an X.509 encoded RSA public key. The plaintext is the UUID
     * followed by the text, as UTF-8. The PKCS#1-padded ciphertext is returned as Base64 with no
     * line breaks. Any failure, such as an empty or malformed key, returns "".
     */
    public String EBS_RSA_Encryption(String uuid, String text, String key) {
        try {
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            return Base64.encodeToString(cipher.doFinal((uuid + text).getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public String getEBSResponseMessage(String code) {
        // Codes not listed here map to "", so a caller needs its own message for that case.
        switch (code) {
            case "05": return "عفواً تم رفض العملية من البنك";
            case "12": return "عفواً العملية غير صحيحة";
            case "13": return "عفواً المبلغ غير صحيح";
            case "14": return "عفواً رقم البطاقة غير صحيح";
            case "51": return "عفواً الرصيد غير كافٍ";
            case "54": return "عفواً البطاقة منتهية الصلاحية";
            case "55": return "عفواً الرقم السري غير صحيح";
            case "61": return "عفواً المبلغ يتجاوز الحد المسموح به";
            case "75": return "عفواً تم تجاوز عدد المحاولات المسموح بها للرقم السري";
            case "91": return "عفواً الخدمة غير متاحة حالياً، الرجاء المحاولة لاحقاً";
            default: return "";
        }
    }

    // 3 must update, 2 should update, 1 go on.
    public int CompareVersions(Context context, int CurrentVersionCode, String CurrentVersionName,
                               int LastVersionCode, String LastVersionName, int RemoveVersionCode) {
        // A RemoveVersionCode of 0 or less turns off the forced update. For example, current 12
        // with remove 12 gives 3, and current 12 with last 15 and remove 10 gives 2.
        if (RemoveVersionCode > 0 && CurrentVersionCode <= RemoveVersionCode) return 3;
        if (CurrentVersionCode < LastVersionCode) return 2;
        return 1;
    }

    public boolean CheckServerConnection() {
        // try-with-resources closes the socket. Any failure, including a DNS error or passing the
        // 3000 ms connect timeout, returns false. The call blocks its thread while it waits.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(SERVER_HOST, 443), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getUUID() {
        return UUID.randomUUID().toString();
    }

    public boolean isNumeric(String text) {
        // \d* also matches "", so an empty string counts as numeric. Java's \d covers ASCII 0-9
        // only, so text should go through CleanText first if it may hold other digits.
        return text.matches("\\d*");
    }

    /** A typed amount that parses as a number: digits with at most one point, such as "15", "2.5" or ".5". */
    public boolean isAmount(String text) {
        // "5." also passes, while "" and "." do not.
        return text.matches("\\d+\\.?\\d*|\\.\\d+");
    }

    public boolean CheckPhoneNo(String phone) {
        // The number must be exactly ten ASCII digits starting with 0, such as "0912345678".
        return phone.matches("0\\d{9}");
    }

    public String encryptMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger with signum 1 treats the digest as positive, and %032x restores leading
            // zeros, so the result is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
    }

    public boolean checkPermission(Activity activity, Context context, String permission, int requestCode, String label) {
        // If the permission is not held, the method asks for it and returns false. The user's
        // answer arrives later in the activity's onRequestPermissionsResult under requestCode.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public String EncodeArabicChars(String text) {
        try {
            // This is form-style URL encoding: spaces become "+", and each non-ASCII letter
            // becomes its UTF-8 bytes as %XX escapes.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    // Drops whitespace and control characters and turns any digit (e.g. Arabic-Indic) into ASCII.
    public String CleanText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Characters that are neither whitespace, control characters nor digits are kept
            // unchanged. For example, " 0٩1-2 " becomes "091-2".
            if (Character.isWhitespace(c) || Character.isISOControl(c)) continue;
            sb.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        }
        return sb.toString();
    }

    public void sendSms(Context context, JSONObject json) {
        SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        // The message goes out on the default SMS subscription. divideMessage splits long JSON
        // into parts, and no sent or delivery intents are registered.
        sms.sendMultipartTextMessage(SMS_GATEWAY, null, sms.divideMessage(json.toString()), null, null);
    }

    public boolean insertInvoiceLocal(DataBaseOperations dop, Context context, String TerminalID, String MerchantID,
                                      String MerchantName, String ServiceProviderID, String TerminalNo, int InvoiceType,
                                      float InvoiceAmount, String InvoiceDate, String InvoiceDesc, String InvoiceNo,
                                      String PayerPhone, int Paid, String PayDate, String VoucherNo, int Status,
                                      int InvoiceRead, int PrivateCommission, int CommissionType) {
        // The first argument is passed as 0. The result is true unless the insert reports -1,
        // which is SQLite's failure row id.
        long rowId = dop.insertMerchantInvoice(dop, 0, TerminalID, MerchantID, MerchantName, ServiceProviderID,
                InvoiceType, InvoiceAmount, InvoiceDate, InvoiceDesc, PayerPhone, Paid, PayDate, InvoiceNo,
                VoucherNo, Status, InvoiceRead, PrivateCommission, CommissionType);
        return rowId != -1;
    }

    public Bitmap generateQrCode(String text) {
        try {
            // The matrix is requested at 400 by 400 and copied row by row into an ARGB pixel array
            // at index y * w + x. An encoding failure returns null.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
