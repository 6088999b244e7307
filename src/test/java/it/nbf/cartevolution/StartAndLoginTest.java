/*
 * Covers the first start and the login screen. A new terminal goes from help to login, then back
 * to MainActivity and on to the movement screen. Help pages come from listed pictures in app
 * storage, and sending the login hides the keyboard. An unreachable host or a wrong password each
 * leave the user on the login screen with an error. These tests log in by hand, not through
 * ScreenTest's login helper.
 */
package it.nbf.cartevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import it.nbf.evoapplibrary.AppUtils;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartAndLoginTest extends ScreenTest {

    @Test
    public void newTerminalStartsFromHelpThenLoginThenFirstMenuScreen() {
        MainActivity main = start(MainActivity.class, new Bundle());
        HelpLoginActivity help = follow(main, HelpLoginActivity.class);
        // no listed picture is on the terminal: the four bundled ones
        assertEquals(4, ((ViewPager) help.findViewById(R.id.helplogin_viewPager)).getAdapter().getCount());
        click(help, R.id.helplogin_btnClose);
        LoginActivity login = follow(help, LoginActivity.class);
        type(login, R.id.login_txtLogin, "term01");
        type(login, R.id.login_txtPassword, "pass01");
        click(login, R.id.login_btnAccedi);

        // The login stores the host's settings in preferences. Status A is what leaves the card
        // field enabled on the movement screen.
        assertEquals("A", prefs.getString("pref_campstatocamp", ""));
        assertTrue(login.isFinishing());
        MainActivity again = follow(login, MainActivity.class);
        MovimentoMainActivity movement = follow(again, MovimentoMainActivity.class);
        assertTrue(movement.findViewById(R.id.movimento_txtNCard).isEnabled());
    }

    @Test
    public void helpPagesComeFromTheListedPicturesOnTheTerminalAndBackLeadsToLogin() throws Exception {
        // Two listed names are written as 8x8 PNGs into the app's files. The pager then shows just
        // those 2 instead of the four bundled pictures.
        for (String name : new String[]{"help01.png", "help03.png"}) {
            try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        HelpLoginActivity help = start(HelpLoginActivity.class, new Bundle());
        assertEquals(2, ((ViewPager) help.findViewById(R.id.helplogin_viewPager)).getAdapter().getCount());
        // Back from help finishes the screen and starts the login.
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(help).getComponent().getClassName());
    }

    @Test
    public void sendingTheLoginHidesTheKeyboard() {
        LoginActivity login = start(LoginActivity.class, new Bundle());
        EditText user = (EditText) login.findViewById(R.id.login_txtLogin);
        AppUtils.showKeyboard(user);
        InputMethodManager keyboard = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        click(login, R.id.login_btnAccedi);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void anUnreachableHostReachesTheScreensErrorPath() {
        // Port 1 is used so that nothing answers. The connection fails, the error line shows the
        // unreachable-service text, and the login screen stays open.
        prefs.edit().putString("pref_serverurl", "http://localhost:1/evo").commit();
        LoginActivity login = start(LoginActivity.class, new Bundle());
        type(login, R.id.login_txtLogin, "term01");
        type(login, R.id.login_txtPassword, "pass01");
        click(login, R.id.login_btnAccedi);
        assertTrue(text(login, R.id.login_txtErrors).startsWith("Servizio non raggiungibile"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheHostErrorAndClearsThePassword() {
        LoginActivity login = start(LoginActivity.class, new Bundle());
        type(login, R.id.login_txtLogin, "term01");
        type(login, R.id.login_txtPassword, "sbagliata");
        click(login, R.id.login_btnAccedi);

        assertEquals("Credenziali non valide", text(login, R.id.login_txtErrors));
        // The last dialog shown is closed again. Both the password field and the stored
        // pref_password are cleared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(login, R.id.login_txtPassword));
        assertEquals("", prefs.getString("pref_password", ""));
    }
}
