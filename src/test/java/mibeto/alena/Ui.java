package mibeto.alena;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helper: drives the app's screens in Robolectric the way a user moves through them. */
final class Ui {
    private Ui() {
    }

    /** Starts the activity that the manifest names as the launcher. */
    static Activity launch() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(i);
    }

    static Activity start(Intent i) throws Exception {
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Lets the clock run for the given seconds, then runs what is due on the main thread. */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits up to 30 s for background work to make the condition true, running the main thread meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the next activity that the app started, or returns null when it started none. */
    static Activity next() throws Exception {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : start(i);
    }

    /** Waits for the app to start an activity and opens it. */
    static Activity awaitNext() throws Exception {
        Intent[] got = new Intent[1];
        await(() -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return got[0] == null ? null : start(got[0]);
    }

    /** Takes the device's network away, as flight mode does: the screens' isOnline() then answers false. */
    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts that the screen shows, one view a line. */
    static String screen(Activity a) {
        StringBuilder b = new StringBuilder(a.getClass().getSimpleName()).append('\n');
        texts(a.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the view, then waits for the message dialog that the step brings up and returns its text, or null when none comes. */
    static String shown(Activity a, int id) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        click(a, id);
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
        TextView text = ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog().findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    /** Taps the row at the position in the list of the dialog that shows last. */
    static void pick(int listId, int position) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = (ListView) d.findViewById(listId);
        shadowOf(l).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the backend sent by SMS to the phone, as its log shows them. */
    static List<String> smsTo(String phone) throws Exception {
        Pattern p = Pattern.compile("SMS to " + phone + ": (.+)$");
        List<String> got = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("backend.log")))) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                got.add(m.group(1));
            }
        }
        return got;
    }

    /** Waits for an SMS to the phone beyond the ones already seen, and returns it. */
    static String sms(String phone, int seen) throws Exception {
        List<String>[] got = new List[1];
        await(() -> {
            try {
                return (got[0] = smsTo(phone)).size() > seen;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        if (got[0].size() <= seen) {
            throw new AssertionError("no SMS to " + phone);
        }
        return got[0].get(got[0].size() - 1);
    }

    /** Waits until the screen that asked for the serial has its answer: the user types once the progress dialog is gone. */
    static void answered(Activity a) throws InterruptedException {
        await(() -> a.findViewById(R.id.LateSmsAlert).getVisibility() == View.VISIBLE);
    }

    /** Registers a new account from the launcher, with the serial that the backend sent, and returns MainActivity. */
    static Activity register(String name, String phone, String password) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-" + phone);
        launch();
        idle(2);
        Activity reg = next();
        type(reg, R.id.CustomerNameValue, name);
        type(reg, R.id.CustomerPhoneValue, phone);
        type(reg, R.id.passwordValue, password);
        type(reg, R.id.password2Value, password);
        click(reg, R.id.SecurityQuestionValue);
        pick(R.id.MyList, 0);
        type(reg, R.id.SecurityQuestionAnswerValue, "khartoum");
        ((android.widget.CheckBox) reg.findViewById(R.id.AgreeOnPrivacyPolicy)).setChecked(true);
        int seen = smsTo(phone).size();
        click(reg, R.id.cmdOk);
        Activity verify = next();
        String serial = sms(phone, seen);
        answered(verify);
        type(verify, R.id.SerialValue, serial);
        click(verify, R.id.cmdOk);
        return awaitNext();
    }

    /** From the launcher, signs in with an existing phone and restores the account by password; returns the next screen. */
    static Activity restoreByPassword(String phone, String password) throws Exception {
        launch();
        idle(2);
        Activity reg = next();
        type(reg, R.id.CustomerPhoneValue, phone);
        click(reg, R.id.cmdSignIn);
        Activity choice = next();
        int seen = smsTo(phone).size();
        click(choice, R.id.cmdVerifyByPassword);
        Activity restore = next();
        String serial = sms(phone, seen);
        answered(restore);
        type(restore, R.id.SerialValue, serial);
        type(restore, R.id.ByPasswordValue, password);
        click(restore, R.id.cmdOk);
        return awaitNext();
    }
}
