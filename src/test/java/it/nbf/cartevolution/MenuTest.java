/*
 * Checks the slide menu that InfoActivity builds from the logged-in terminal's menu data, the
 * screens its entries open, kiosk restarts, language and the info texts, driving options through
 * the shared prefs. rows digs the menu's row TextViews out of the SlideMenu view tree, and info
 * opens a fresh screen each time, so a pref changed between two calls shows on the second. Most
 * tests log in first so that menu data exists; the last one covers a logged-out start and an
 * offline one.
 */
package it.nbf.cartevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import it.nbf.evoslidemenu.SlideMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends ScreenTest {

    //the rows the slide menu shows
    private static List<TextView> rows(InfoActivity info) {
        SlideMenu menu = (SlideMenu) info.findViewById(R.id.info_slideMenu);
        // The rows sit in the first child of the SlideMenu's second child.
        ViewGroup items = (ViewGroup) ((ViewGroup) menu.getChildAt(1)).getChildAt(0);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            rows.add((TextView) items.getChildAt(i));
        }
        return rows;
    }

    private InfoActivity info() {
        return start(InfoActivity.class, extras("TITOLO", "Informazioni"));
    }

    @Test
    public void slideMenuShowsTheVisibleEntriesOfMenuData() {
        login("term01", "pass01");
        List<TextView> rows = rows(info());
        // Only the five visible entries are shown by default, from Movimento to Sito.
        assertEquals(5, rows.size());
        assertEquals("Movimento", rows.get(0).getText().toString());
        assertEquals("Sito", rows.get(4).getText().toString());

        // With pref_showallmenu S a new screen also lists the disabled entries, so Coupon appears
        // as a sixth row.
        prefs.edit().putString("pref_showallmenu", "S").commit();
        TextView coupon = rows(info()).get(5);
        assertEquals("Coupon", coupon.getText().toString());
        // a disabled entry is dimmed
        assertTrue(Color.alpha(coupon.getCurrentTextColor()) < Color.alpha(rows.get(0).getCurrentTextColor()));
    }

    @Test
    public void liteModeWithoutTheFullVersionAddsOneEntryPastFiveItems() {
        login("term01", "pass01");
        prefs.edit().putString("pref_litemode", "S").commit();
        List<TextView> rows = rows(info());
        // Lite mode without the full version appends one extra row with no text.
        assertEquals(6, rows.size());
        assertEquals("", rows.get(5).getText().toString());
    }

    @Test
    public void menuClickOpensTheEntrysScreenWithTitleAndParams() {
        login("term01", "pass01");
        InfoActivity info = info();
        click(info, R.id.info_menuButton);
        // The menu button shows the menu that the row click below acts on.
        assertTrue(shown(info, R.id.info_slideMenu));
        // the area under the rows shows the rows' colour, not their pressed one
        assertEquals(Color.parseColor("#" + info.getString(R.string.lbl_c03)),
                ((ColorDrawable) info.findViewById(R.id.info_slideMenu).getBackground()).getColor());
        rows(info).get(1).performClick();

        // Opening another flow's screen finishes the info screen.
        assertTrue(info.isFinishing());
        Intent next = nextStarted(info);
        assertEquals(RegistraCardInserisciActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Registrazione carta", next.getStringExtra("TITOLO"));
        // The entry's parameters arrive as PARAM01, here the same registration string the card
        // flow tests use.
        assertTrue(next.getStringExtra("PARAM01").startsWith("15|15|CARD_NBF1"));
    }

    @Test
    public void urlCodeOpensItsAddressAndTheCurrentScreensCodeDoesNothing() {
        login("term01", "pass01");
        InfoActivity info = info();
        rows(info).get(4).performClick();
        Intent browser = nextStarted(info);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A URL entry starts a view intent on its address under the host and keeps the info screen
        // open.
        assertEquals("http://localhost:8080/sito", browser.getDataString());
        assertFalse(info.isFinishing());

        // Called directly with the CREDITS code, the click starts nothing and leaves the screen
        // open.
        info.onMenuItemClick(3, "CREDITS", "01", "M04", "", "Informazioni", "", "", "", "", "", "", "CREDITS");
        assertNull(nextStarted(info));
        assertFalse(info.isFinishing());
    }

    @Test
    public void kioskRestartGoesBackToTheStartUnlessTheScreenAskedToBeKept() {
        login("term01", "pass01");
        prefs.edit().putString("pref_iskiosk", "S").putString("pref_noreload", "S").commit();
        InfoActivity info = info();
        // In kiosk mode the first restart only consumes pref_noreload, clearing it, and the screen
        // stays.
        info.onRestart();
        assertEquals("", prefs.getString("pref_noreload", "x"));
        assertFalse(info.isFinishing());

        // Without pref_noreload the restart finishes the screen and starts MainActivity.
        info.onRestart();
        assertTrue(info.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(info).getComponent().getClassName());
    }

    @Test
    public void firstRestartRecordsWhetherTheHomeAppIsTheKioskLauncher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "it.nbf.kiosklauncher";
        home.activityInfo.name = "Home";
        // The registered home activity makes that package the resolved home app, so the first
        // restart stores pref_iskiosk as S.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        login("term01", "pass01");
        info().onRestart();
        assertEquals("S", prefs.getString("pref_iskiosk", ""));
    }

    @Test
    public void languageSettingBecomesTheLocale() {
        // Set before login, so the screens opened afterwards pick the language up.
        prefs.edit().putString("pref_lang", "en").commit();
        login("term01", "pass01");
        InfoActivity info = info();
        assertEquals("en", Locale.getDefault().getLanguage());
        // Both the default locale and the screen's resources change, so bundled strings follow the
        // setting.
        assertEquals("en", info.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void infoShowsTheTerminalsTextsElseTheBundledOnes() {
        login("term01", "pass01");
        InfoActivity info = info();
        // Without terminal texts in the prefs, the bundled strings are shown.
        assertEquals(info.getString(R.string.lbl_info_descrwl), text(info, R.id.info_lblDescr));
        assertEquals(info.getString(R.string.lbl_info_emailwl), text(info, R.id.info_lblEmail));

        prefs.edit().putString("pref_infodescr1", "Punto vendita Centro").putString("pref_infodescr2", "centro@example.it").commit();
        info = info();
        assertEquals("Punto vendita Centro", text(info, R.id.info_lblDescr));
        assertEquals("centro@example.it", text(info, R.id.info_lblEmail));
        // The email label becomes a mailto link to the configured address.
        assertEquals("mailto:centro@example.it", ((TextView) info.findViewById(R.id.info_lblEmail)).getUrls()[0].getURL());
    }

    @Test
    public void infoOfflineOrLoggedOutLeadsToLogin() {
        InfoActivity loggedOut = info();
        // Without a login, the screen shows an alert whose positive button leads to the login
        // screen with the offline message as ERRDESCR.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent next = nextStarted(loggedOut);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(loggedOut.getString(R.string.msg_alert_offline_ko), next.getStringExtra("ERRDESCR"));

        login("term01", "pass01");
        goOffline();
        info();
        assertEquals(loggedOut.getString(R.string.msg_alert_offline_ko), dialogMessage());
        // Offline after login, the same message is shown in exactly one open dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
}
