/*
 * Base class for the screen tests. Before each test it starts a local HTTP host from CardHostStub
 * on a free port with the test data file, runs AsyncTasks inline, grants the camera, and points
 * pref_serverurl at that host. After each test it stops the host. Subclasses drive screens with
 * start, follow, type and click: follow() takes the next queued start intent and launches that
 * activity with its extras. idle() drains the main looper so posted work and replies land before
 * assertions.
 */
package it.nbf.cartevolution;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.CardHostStub;

/**
 * Screens under Robolectric against the host stand-in of stubs/, started on a free port with
 * pref_serverurl pointing at it, on a terminal with a camera. Requests run on the calling thread, so
 * idle() delivers replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected HttpServer host;
    protected SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port. The data path is relative to the working
        // directory.
        host = CardHostStub.start(0, Paths.get("stubs/cardhost-data.txt"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The URL uses the port actually bound and the /evo path, the only path the host serves;
        // any other path gets 404.
        prefs.edit().putString("pref_serverurl", "http://localhost:" + host.getAddress().getPort() + "/evo").commit();
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    //login through the login screen, as a terminal does
    protected void login(String user, String password) {
        LoginActivity login = start(LoginActivity.class, new Bundle());
        type(login, R.id.login_txtLogin, user);
        type(login, R.id.login_txtPassword, password);
        click(login, R.id.login_btnAccedi);
        // Drains every intent the login queued, so that none is later taken for a start made by
        // another screen.
        while (nextStarted(login) != null) {
            // the start it hands on to is left out
        }
    }

    protected <T extends Activity> T start(Class<T> screen, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        // setup() takes the activity through create, start and resume. idle() then runs what those
        // steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    //the screen that the given one opens, started with the extras it sent
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        // An intent with no extras gives null, so an empty Bundle is passed instead.
        return start(screen, next.getExtras() == null ? new Bundle() : next.getExtras());
    }

    protected static Bundle extras(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value. An odd count makes the last key read past the end of
        // the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    //presses a button of the dialog shown last
    protected static void pressDialogButton(int which) {
        // which is one of the AlertDialog.BUTTON_ constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    //message of the dialog shown last, "" when none
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    //the terminal loses its network
    protected static void goOffline() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
    }

        protected static Intent nextStarted(Activity from) {
        // Each call removes the intent it returns, so a second call gives the next start or null.
        return shadowOf(from).getNextStartedActivity();
    }

    //taps the scan button, reads the code on the scanner screen and hands its result back
    protected static void scan(Activity screen, int button, String code) {
        click(screen, button);
        Intent asked = nextStarted(screen);
        org.junit.Assert.assertEquals(BarcodeScanActivity.class.getName(), asked.getComponent().getClassName());
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, asked).setup().get();
        type(scanner, R.id.barcodescan_txtCodice, code);
        click(scanner, R.id.barcodescan_btnOk);
        org.junit.Assert.assertTrue(scanner.isFinishing());
        // Delivers the scanner's result code and intent back to the calling screen, as if the
        // scanner had returned.
        shadowOf(screen).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }
}
