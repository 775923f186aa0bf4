package mibeto.alena;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher, as the README's start command does, and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOnEmptyDatabaseEndsOnRegistration() throws Exception {
        Activity splash = Ui.launch();
        System.out.println(Ui.screen(splash));
        Ui.idle(2);
        Activity shown = Ui.next();
        System.out.println(Ui.screen(shown));
        assertEquals(Registration.class, shown.getClass());
    }
}
