/*
 * Gives each screen its shared state and helpers. onCreate loads the default preferences, and both
 * onCreate and onResume refresh the online flag, so subclasses must call super.onCreate before
 * reading prefs or isOnline. The styling helpers turn stored hex colours into view colours and
 * leave the view unchanged when a colour does not parse. Service replies arrive through
 * handleResponse, whose progress-dialog form forwards to the plain form.
 */
package it.nbf.evoapplibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Base of every screen: preferences, connectivity state, styling from stored colours and the
 * service callbacks.
 */
public class AppActivity extends Activity {

    protected SharedPreferences prefs;
    /**
     * Stays false until checkConnectivity first runs in onCreate.
     */
    protected Boolean isOnline = false;
    /**
     * The request in progress; ServiceTask keeps itself here when it starts.
     */
    protected AsyncTask<?, ?, ?> runningTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        checkConnectivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkConnectivity();
    }

    //aggiorna isOnline dallo stato della rete
    public void checkConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        isOnline = network != null && network.isConnected();
    }

    //schermo large o superiore
    public boolean isTablet() {
        // True for large and extra-large screen layouts, with the size bits compared after
        // masking.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void hideKeyboard() {
        View focused = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, the window's decor view supplies the token, so the call always has
        // one.
        imm.hideSoftInputFromWindow((focused != null ? focused : getWindow().getDecorView()).getWindowToken(), 0);
    }

    /**
     * The hardware back key is blocked: screens are left through their own buttons.
     */
    public void goBack() {
    }

    public void setPortraitOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public boolean hasFrontCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Stored colours come without '#': the lbl_prefcolor string is put before them. An unparsable
     * colour throws, so the caller leaves the view as it is.
     */
    private int parseColour(String hex) {
        // The prefix string is looked up by name at run time, not through a resource constant.
        return Color.parseColor(getString(getResources().getIdentifier("lbl_prefcolor", "string", getPackageName())) + hex);
    }

    public Drawable tintDrawable(Drawable drawable, String hex) {
        try {
            // mutate keeps the tint from being shared with other drawables loaded from the same
            // resource.
            drawable.mutate().setColorFilter(parseColour(hex), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
        }
        return drawable;
    }

    public void styleHeader(LinearLayout layout, TextView title, String background, String foreground) {
        styleLayout(layout, background);
        styleText(title, foreground);
    }

    public void styleLayout(LinearLayout layout, String background) {
        try {
            layout.setBackgroundColor(parseColour(background));
        } catch (Exception e) {
        }
    }

    public void styleText(TextView text, String foreground) {
        try {
            text.setTextColor(parseColour(foreground));
        } catch (Exception e) {
        }
    }

    public void styleButton(Button button, String background, String foreground) {
        try {
            // Both colours are parsed before either is applied, so one bad colour leaves the
            // button wholly unstyled.
            int back = parseColour(background);
            int fore = parseColour(foreground);
            button.setBackgroundColor(back);
            button.setTextColor(fore);
        } catch (Exception e) {
        }
    }

    public void applyLinkColor(TextView text, String hex) {
        try {
            text.setLinkTextColor(parseColour(hex));
        } catch (Exception e) {
        }
    }

    //contenuto di un file privato dell'app, "" se assente
    public String readFileContent(String name) {
        try (InputStream in = openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns no more bytes; the bytes are decoded as
            // UTF-8 once, at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            // A missing file and any read error both yield an empty string, so callers cannot tell
            // them apart.
            return "";
        }
    }

    //risposta del servizio, con il dialog di attesa della richiesta
    public void handleResponse(Boolean executed, Document response, String operation, String message, ProgressDialog progress) {
        // Subclasses that need the dialog override this form; the others override the
        // four-argument one.
        handleResponse(executed, response, operation, message);
    }

    //risposta del servizio
    public void handleResponse(Boolean executed, Document response, String operation, String message) {
    }

    public boolean isCardValid(String code) {
        // Cards, coupons and plays are all checked the same way, by check digit.
        return AppUtils.hasCheckDigit(code);
    }

    public boolean isCouponValid(String code) {
        return AppUtils.hasCheckDigit(code);
    }

    public boolean isGiocataValid(String code) {
        return AppUtils.hasCheckDigit(code);
    }
}
