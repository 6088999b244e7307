/*
 * Walks the app screen by screen under Robolectric and prints the simple class name of each
 * activity it reaches. It starts MainActivity, then keeps building whichever activity the current
 * screen started, passing it the same intent so its extras arrive, until a screen starts nothing.
 * With the login property set, it closes the help screen, then fills and submits the login form
 * and prints the form's error label.
 */
package it.nbf.cartevolution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric, its host, against the host stand-in at url_service
 * (java stubs/CardHostStub.java 8080), and prints each screen it reaches. With -Dlogin and
 * -Dpassword it logs in from the login screen and goes on to the first menu screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        // AsyncTask work then runs on the calling thread, so the looper idles that follow see its
        // results instead of leaving them pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity screen = show(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The loop ends at the first screen that started no activity; shadowOf(screen) reads only
        // the newest screen's started intents.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            screen = show(Robolectric.buildActivity(classOf(next), next).setup().get());
            if (screen instanceof HelpLoginActivity && System.getProperty("login") != null) {
                // Closing help lets that screen start the login screen, which the next pass of the
                // loop fills in.
                screen.findViewById(R.id.helplogin_btnClose).performClick();
            } else if (screen instanceof LoginActivity && System.getProperty("login") != null) {
                ((EditText) screen.findViewById(R.id.login_txtLogin)).setText(System.getProperty("login"));
                ((EditText) screen.findViewById(R.id.login_txtPassword)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.login_btnAccedi).performClick();
                // Runs the work posted by the click, including handling of the login reply, before
                // the error label is read.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println(((TextView) screen.findViewById(R.id.login_txtErrors)).getText());
            }
        }
    }

    private static Activity show(Activity screen) {
        // Lets posted setup work run, so an activity the screen starts on its own is queued before
        // the loop asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Schermata: " + screen.getClass().getSimpleName());
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Robolectric needs the class itself to build the screen, so it is loaded from the
            // intent's component name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
