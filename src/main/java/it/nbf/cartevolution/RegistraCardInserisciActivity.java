/*
 * Lets the user type, scan or look up a card code, checks it against this screen's configured
 * format and length limits, and asks the server for that card's registry record. On success it
 * opens the registry field list screen. onCreate first checks connectivity and stored credentials.
 * It then splits the pipe-separated PARAM01 extra into preferences and reads them back to set the
 * scan formats, the hint, the messages and an operation bitmask that enables edit, scan, search
 * and empty-code next. The scanner comes back through onActivityResult with request code 0, the
 * camera permission through request code 1, and server replies through handleResponse.
 */
package it.nbf.cartevolution;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.CardListResponse;
import it.nbf.evoapplibrary.Constants;
import it.nbf.evoapplibrary.ResponseParser;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;

import org.w3c.dom.Document;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Connectivity, offline alert, styling, tinting, keyboard and menu helpers such as
 * checkConnectivity, isOnline, styleButton and buildMenu are not defined here, so they come from
 * MenuLauncherActivity.
 */
public class RegistraCardInserisciActivity extends MenuLauncherActivity {

    /**
     * handleResponse matches the operation string against this value; a successful reply for any
     * other operation is ignored.
     */
    static private String cardListAction = "CARDANAGLIST";
    /**
     * Sent as OPE to the next screen when the parsed reply carries a non-empty card id.
     */
    static private String updateAction = "UPD";
    /**
     * Sent as OPE when the parsed reply's card id is empty.
     */
    static private String addAction = "ADD";

    private EditText codeEditText;
    private Button scanButton;
    private Button searchButton;
    private Button nextButton;
    private Button menuButton;
    private TextView titleText;
    private TextView helpText;
    private TextView errorText;
    private LinearLayout headerLayout;
    private LinearLayout mainLayout;
    private Bitmap iconBitmap;
    private BitmapDrawable logoDrawable;
    /**
     * Fields of PARAM01 after splitting on '|'; only indices 0 to 8 are stored in preferences.
     */
    private String[] params;
    private SharedPreferences prefs;
    /**
     * Last parsed card-list reply; handleResponse reads its errors, message, id and string form.
     */
    private CardListResponse cardResult;

    /**
     * Starts as the bundled lbl_cardnonvalida text in onCreate and is replaced by the configured
     * message02 when that preference is non-empty and the device is online.
     */
    private String invalidCardMessage;
    /**
     * The four flags stay true until onCreate decodes pref_tipooperegistracardinserisci; if the
     * device is offline at that point they are never decoded.
     */
    private Boolean canEditCode = true;
    private Boolean canScan = true;
    private Boolean canSearch = true;
    private Boolean canNextWithEmptyCode = true;
    /**
     * Written only in onActivityResult from the validation of a scanned code.
     */
    private Boolean scanResultValid = false;
    /**
     * Replaced in onCreate by the launching intent's extras; the IDCARD, title and PARAM keys are
     * read from it, and PARAM01 to PARAM06 are copied from it in handleResponse.
     */
    private Bundle extras = new Bundle();
    /**
     * Left empty when the support preference is empty; startScan then sends no SCAN_FORMATS extra.
     */
    private String scanFormats = "";
    private SlideMenu slideMenu;

    /**
     * Nothing is stored here: this only asks CardService for the card list of cardCode. An empty
     * code is passed through unchanged when empty-code next is allowed.
     */
    private void saveCard(String cardCode) {
        // The same "SP_RegistraCardIns" tag is passed to parseCardList in handleResponse; keep both
        // in step.
        CardService.requestCardList(RegistraCardInserisciActivity.this, cardCode, "SP_RegistraCardIns");
    }

    /**
     * On a true result with the card-list operation, parses the reply and takes one of three
     * outcomes in order: host error dialog, app error text, or navigation. A false result shows
     * the given message. Any exception shows the generic lbl_erroreope message.
     */
    @Override
    public void handleResponse(Boolean result, Document doc, String operation, String message, ProgressDialog progress) {
        try {
            if (result) {
                if (operation.equals(cardListAction)) {
                    cardResult = ResponseParser.parseCardList(this, result, doc, operation, message, progress, "SP_RegistraCardIns");
                    // An empty host error and an empty app error together mean success. For
                    // example, host "" and app "X" puts "X" in errorText and stays on this screen.
                    if (!cardResult.getHostError().equals(""))
                        AppUtils.showMessage(RegistraCardInserisciActivity.this, cardResult.getHostError());
                    else if (!cardResult.getAppError().equals(""))
                        errorText.setText(cardResult.getAppError());
                    else {
                        Bundle newExtras = new Bundle();
                        Intent i = new Intent(RegistraCardInserisciActivity.this, RegistraCardCampiAnagraficaListaActivity.class);
                        // Only these six configuration keys are carried forward from the incoming
                        // extras; other incoming keys are not copied into the new bundle.
                        String[] paramKeys = {"PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06"};
                        newExtras = AppUtils.copyExtras(newExtras, extras, paramKeys);
                        newExtras.putString("TITOLOREGCARD_ANAGRAFICA", cardResult.getMessage01());
                        newExtras.putString("TITOLOREGCARD_INSERISCI", titleText.getText().toString());
                        // The whole parsed reply is passed as its toString form, so the next
                        // screen rebuilds the fields from that string.
                        newExtras.putString("CAMPICARD", cardResult.toString());
                        newExtras.putString("IDCARD", cardResult.getIdCard());
                        // Example: getIdCard() returns "" gives OPE "ADD"; "123" gives OPE "UPD".
                        newExtras.putString("OPE", cardResult.getIdCard().equals("") ? addAction : updateAction);
                        newExtras.putString("AMBITO", "REGCARD");
                        i.putExtras(newExtras);
                        startActivity(i);
                        // Finishing removes this screen from the back stack, so leaving the next
                        // screen does not return here.
                        finish();
                    }
                }
            } else
                AppUtils.showMessage(RegistraCardInserisciActivity.this, message);
        } catch (Exception ex) {
            // Parse, navigation and null errors inside the handler all end up here with the same
            // generic message.
            AppUtils.showMessage(RegistraCardInserisciActivity.this, getString(R.string.lbl_erroreope));
        }
    }

    /**
     * Request code 0 is the BarcodeScanActivity launched by startScan.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            // A cancelled or failed scan returns quietly without showing the invalid-card text.
            if (resultCode != RESULT_OK)
                return;
            String contents = intent.getStringExtra("SCAN_RESULT");
            // avviso l'utente se card per configurazione non è valida
            if (!contents.equals("")) {
                // Uses the same format, min and max length preferences as the typed code, so
                // scanned and typed codes pass the same rule.
                scanResultValid = AppUtils.isValidCode(contents, prefs.getString("pref_tipoformatoregistracardinserisci", ""),
                        prefs.getString("pref_minlenregistracardinserisci", ""),
                        prefs.getString("pref_maxlenregistracardinserisci", ""));
                // A valid scan goes straight to the server request; the return keeps the error
                // lines below from running.
                if (scanResultValid) {
                    saveCard(contents);
                    return;
                }
            }
        }
        // Reached for an empty or invalid scan. Visibility is forced on here because the message
        // must show even if the layout hid the view.
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(invalidCardMessage);
    }

    public void onResume() {
        super.onResume();
        checkConnectivity();
        // Runs on every return to the screen, including coming back from the scanner.
        // onCreate's own alert is already up when it stopped early, leaving menuButton unbound.
        if (!isOnline && menuButton != null) showOfflineAlert(LoginActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back navigation is left entirely to the inherited goBack.
     */
    public void onBackPressed() {
        goBack();
    }

    /**
     * Touches that no child view consumes close the soft keyboard; returning true marks the event
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideKeyboard();
        return true;
    }

    /**
     * Layout is set before the gate so the offline alert has a window. If the device is offline or
     * login or password is empty, no control is bound and no listener is set. The password is read
     * from pref_password, falling back to pref_pwd.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registracardinserisci_layout);
        checkConnectivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!isOnline || prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals(""))
            showOfflineAlert(LoginActivity.class);
        else {
            // From here on extras is the launching intent's bundle, not the empty default.
            extras = this.getIntent().getExtras();
            // get controls
            headerLayout = (LinearLayout) findViewById(R.id.registracardinserisci_Header);
            menuButton = (Button) findViewById(R.id.registracardinserisci_menuButton);
            searchButton = (Button) findViewById(R.id.registracardinserisci_btnCerca);
            scanButton = (Button) findViewById(R.id.registracardinserisci_btnRileva);
            nextButton = (Button) findViewById(R.id.registracardinserisci_btnAvanti);
            codeEditText = (EditText) findViewById(R.id.registracardinserisci_txtCodice);
            mainLayout = (LinearLayout) findViewById(R.id.registracardinserisci_Layout);
            invalidCardMessage = getResources().getString(R.string.lbl_cardnonvalida);
            titleText = (TextView) findViewById(R.id.registracardinserisci_txtTitle);
            errorText = (TextView) findViewById(R.id.registracardinserisci_txtErrors);
            helpText = (TextView) findViewById(R.id.registracardinserisci_txtHelp);
            // apply preferences
            codeEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            // apply IDCARD & TITOLOREGCARD_INSERISCI
            try {
                // Prefills the code with a non-empty IDCARD extra; any exception while reading it
                // leaves the field empty.
                if (extras.containsKey("IDCARD") && !extras.getString("IDCARD").equals(""))
                    codeEditText.setText(extras.getString("IDCARD"));
            } catch (Exception ignored) {
                codeEditText.setText("");
            }
            try {
                // Title priority is TITOLOREGCARD_INSERISCI, then TITOLO, then empty text; an
                // exception leaves the layout's title untouched.
                titleText.setText((extras.containsKey("TITOLOREGCARD_INSERISCI") && !extras.getString("TITOLOREGCARD_INSERISCI").equals("")) ?
                        extras.getString("TITOLOREGCARD_INSERISCI") : (extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : "");
            } catch (Exception ignored) {
            }
            // apply colors
            styleHeader(headerLayout, titleText, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
            // Every colour comes from a preference with a bundled string resource as its default,
            // so an unconfigured app still has a complete theme.
            styleLayout(mainLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            styleText(errorText, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            styleText(helpText, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            styleButton(searchButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
                    prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            styleButton(scanButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
                    prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            styleButton(nextButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
                    prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            styleButton(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                    prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
            // menu icon
            if (!prefs.getString("pref_tb06", "").equals(""))
                menuButton.setText(prefs.getString("pref_tb06", ""));
            else {
                // A non-empty pref_tb06 text replaces the icon. Otherwise the icon file named by
                // pref_menuicon (default "ic_menu") is read from internal storage, scaled and
                // tinted with pref_cb06. If reading or decoding fails, the bundled icon is used
                // with the same tint.
                try (FileInputStream imageInput = openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {
                    iconBitmap = BitmapFactory.decodeStream(imageInput);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    // The custom bitmap is resized to the bundled ic_menu size. For example, a
                    // 256x256 file becomes whatever width and height ic_menu decodes to, so the
                    // button keeps the same dimensions.
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap,
                            BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(),
                            BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                } catch (Exception ignored) {
                    // The fallback bundled bitmap is used at its own size, so no scaling is
                    // needed.
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                }
            }
            // rileva icon
            try {
                // Each button icon is first set untinted and then replaced by a tinted copy, so a
                // failure during tinting still leaves the plain icon. The three icon blocks reuse
                // iconBitmap, so the field ends holding the last decoded icon.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                scanButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                scanButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ignored) {
            }
            // avanti icon
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ignored) {
            }
            // cerca icon
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                searchButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ignored) {
            }
            // menu
            try {
                // Any failure in this block, including a missing slide menu view, hides the menu
                // button instead of leaving it without a listener.
                slideMenu = (SlideMenu) findViewById(R.id.registracardinserisci_slideMenu);
                try {
                    // pref_tad03 is in seconds and is converted to milliseconds. For example,
                    // "0.4" gives 400. Empty or non-numeric text throws and falls back to
                    // Constants.Defaults.MENU_SLIDE_SECONDS times 1000.
                    slideMenu.init(this, R.menu.activity_menu, this, (int) (1000 * Double.parseDouble(prefs.getString("pref_tad03", ""))),
                            getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                } catch (Exception ignored) {
                    slideMenu.init(this, R.menu.activity_menu, this, 1000 * Constants.Defaults.MENU_SLIDE_SECONDS,
                            getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }
                // The menu logo is read from the internal file named by pref_menulogo; an empty
                // name or any read or decode failure uses the bundled logo_menu.
                try (FileInputStream imageInput = openFileInput(prefs.getString("pref_menulogo", ""))) {
                    Bitmap logoBitmap = BitmapFactory.decodeStream(imageInput);
                    logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
                } catch (Exception ignored) {
                    logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_menu));
                }
                buildMenu(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)),
                        logoDrawable.getBitmap());
                // Toggling passes the same two colours as init, so the menu looks the same on
                // every open.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hideKeyboard();
                        slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                                getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                    }
                });
            } catch (Exception ignored) {
                menuButton.setVisibility(View.INVISIBLE);
            }
            // load configuration
            SharedPreferences.Editor ed = prefs.edit();
            // A limit of -1 keeps trailing empty fields. For example, "3||0" gives ["3","","0"]:
            // index 0 stores "3", index 1 stores default "15" and index 2 stores "0". Indices 3 to
            // 8 are not written in that case and keep their earlier values. Fields after index 8
            // are ignored.
            if (extras.containsKey("PARAM01") && !extras.getString("PARAM01").equals("")) {
                params = extras.getString("PARAM01").split("\\|", -1);
                for (int i = 0; i < params.length; i++) {
                    if (i == 0) {
                        // Defaults by index: operation type "7", support "15", message01
                        // lbl_inserirecard, message02 lbl_cardnonvalida, and empty text for
                        // format, min and max length and info label.
                        ed.putString("pref_tipooperegistracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : "7");
                    } else if (i == 1) {
                        ed.putString("pref_supportoregistracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : "15");
                    } else if (i == 2) {
                        ed.putString("pref_tipoformatoregistracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : "");
                    } else if (i == 3) {
                        ed.putString("pref_formatoregistracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : "");
                    } else if (i == 4) {
                        ed.putString("pref_minlenregistracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : "");
                    } else if (i == 5) {
                        ed.putString("pref_maxlenregistracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : "");
                    } else if (i == 6) {
                        ed.putString("pref_messaggio01registracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : getString(R.string.lbl_inserirecard));
                    } else if (i == 7) {
                        ed.putString("pref_messaggio02registracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : getString(R.string.lbl_cardnonvalida));
                    } else if (i == 8) {
                        ed.putString("pref_lblinformazioniregistracardinserisci", ((!params[i].equals("")) && (params[i] != null)) ? params[i] : "");
                    }
                }
            } else {
                // Without PARAM01, every setting is reset to the same defaults that empty PARAM01
                // fields receive.
                ed.putString("pref_tipooperegistracardinserisci", "7");
                ed.putString("pref_supportoregistracardinserisci", "15");
                ed.putString("pref_tipoformatoregistracardinserisci", "");
                ed.putString("pref_formatoregistracardinserisci", "");
                ed.putString("pref_minlenregistracardinserisci", "");
                ed.putString("pref_maxlenregistracardinserisci", "");
                ed.putString("pref_messaggio01registracardinserisci", getString(R.string.lbl_inserirecard));
                ed.putString("pref_messaggio02registracardinserisci", getString(R.string.lbl_cardnonvalida));
                ed.putString("pref_lblinformazioniregistracardinserisci", "");
            }
            // commit writes synchronously, so the values are stored before the preference reads
            // below configure the screen.
            ed.commit();
            // Connectivity is checked again. When offline now, none of the following runs, so the
            // hint, flags and scan formats are not applied and no button gets a click listener.
            checkConnectivity();
            //apply params settings
            if (isOnline) {
                // format
                if (!prefs.getString("pref_supportoregistracardinserisci", "").equals(""))
                    try {
                        // The support code is a sum of bits: 1 QR_CODE, 2 CODE_128, 4 CODE_39, 8
                        // EAN_13. For example, "5" = 1 + 4 gives "QR_CODE,CODE_39". "0" asks for
                        // ALL_FORMATS, and any unlisted value, including the default "15", gives
                        // all four named formats.
                        String sf = prefs.getString("pref_supportoregistracardinserisci", "");
                        if (sf.equals("0")) scanFormats = "ALL_FORMATS";
                        else if (sf.equals("1")) scanFormats = "QR_CODE";
                        else if (sf.equals("2")) scanFormats = "CODE_128";
                        else if (sf.equals("3")) scanFormats = "QR_CODE,CODE_128";
                        else if (sf.equals("4")) scanFormats = "CODE_39";
                        else if (sf.equals("5")) scanFormats = "QR_CODE,CODE_39";
                        else if (sf.equals("6")) scanFormats = "CODE_128,CODE_39";
                        else if (sf.equals("7")) scanFormats = "QR_CODE,CODE_128,CODE_39";
                        else if (sf.equals("8")) scanFormats = "EAN_13";
                        else if (sf.equals("9")) scanFormats = "QR_CODE,EAN_13";
                        else if (sf.equals("10")) scanFormats = "CODE_128,EAN_13";
                        else if (sf.equals("11")) scanFormats = "QR_CODE,CODE_128,EAN_13";
                        else if (sf.equals("12")) scanFormats = "CODE_39,EAN_13";
                        else if (sf.equals("13")) scanFormats = "QR_CODE,CODE_39,EAN_13";
                        else if (sf.equals("14")) scanFormats = "CODE_128,CODE_39,EAN_13";
                        else scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                    } catch (Exception ex) {
                        // Defensive default that matches the chain's final else, all four formats.
                        scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                    }
                // label
                if (!prefs.getString("pref_messaggio01registracardinserisci", "").equals(""))
                    codeEditText.setHint(prefs.getString("pref_messaggio01registracardinserisci", ""));
                // error message
                if (!prefs.getString("pref_messaggio02registracardinserisci", "").equals(""))
                    invalidCardMessage = prefs.getString("pref_messaggio02registracardinserisci", "");
                //help text
                if (!prefs.getString("pref_lblinformazioniregistracardinserisci", "").equals(""))
                    helpText.setText(prefs.getString("pref_lblinformazioniregistracardinserisci", ""));
                //tipo operazione
                if (!prefs.getString("pref_tipooperegistracardinserisci", "").equals(""))
                    try {
                        // Bits of the operation type: 1 edit the code, 2 scan, 4 search, 8 allow
                        // Next with an empty code. Default "7" enables edit, scan and search but
                        // not empty Next. Non-numeric text throws and enables all four.
                        Integer operationType = Integer.parseInt(prefs.getString("pref_tipooperegistracardinserisci", ""));
                        canEditCode = (operationType & 1) == 1;
                        canScan = (operationType & 2) == 2;
                        canSearch = (operationType & 4) == 4;
                        canNextWithEmptyCode = (operationType & 8) == 8;
                    } catch (Exception ex) {
                        canEditCode = true;
                        canScan = true;
                        canSearch = true;
                        canNextWithEmptyCode = true;
                    }
                // text enabling
                if (!canEditCode) {
                    // Only input is blocked; a code prefilled from IDCARD stays visible and is
                    // still sent by Next.
                    codeEditText.setEnabled(false);
                    codeEditText.setClickable(false);
                }
                // scan
                if (getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_AUTOFOCUS) && canScan) {
                    // The scan button works only when the device reports an autofocus camera and
                    // the scan bit is set; otherwise it is hidden. A click clears the error and
                    // the typed code first, so a later valid scan is the only code sent.
                    // Permission request code 1 must match the case in onRequestPermissionsResult.
                    scanButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorText.setText("");
                            codeEditText.setText("");
                            String[] perms = {Manifest.permission.CAMERA};
                            if (!EasyPermissions.hasPermissions(getBaseContext(), perms)) {
                                EasyPermissions.requestPermissions(new PermissionRequest.Builder(RegistraCardInserisciActivity.this, 1, perms)
                                        .setRationale("\"" + getString(R.string.lbl_app_name) + "\" " + getString(R.string.permission_camera)).setNegativeButtonText(getString(R.string.btn_annulla)).setPositiveButtonText(getString(R.string.btn_ok)).build());
                            } else {
                                startScan();
                            }
                        }
                    });
                    // Scan is the only enabled operation here when no other bit is set (value 2).
                    // In that case the scanner opens at once, without a tap.
                    if (!canEditCode && !canSearch && !canNextWithEmptyCode)
                        scanButton.callOnClick();
                } else scanButton.setVisibility(View.INVISIBLE);
                // search
                if (canSearch) {
                    // The intent's full original extras are forwarded, not only the PARAM keys,
                    // with the REGCARD scope and the current title added. This screen then
                    // finishes.
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            hideKeyboard();
                            Bundle newExtras = getIntent().getExtras();
                            Intent i = new Intent(RegistraCardInserisciActivity.this, ClienteListActivity.class);
                            newExtras.putString("AMBITO", "REGCARD");
                            newExtras.putString("TITOLOREGCARD_INSERISCI", titleText.getText().toString());
                            newExtras.putString("AMBITO", "REGCARD");
                            i.putExtras(newExtras);
                            startActivity(i);
                            finish();
                        }
                    });
                } else
                    searchButton.setVisibility(View.INVISIBLE);
                // next
                nextButton.setOnClickListener(new View.OnClickListener() {
                    // Next always gets a listener while online, whatever the flags say; only the
                    // empty-code case depends on bit 8.
                    public void onClick(View v) {
                        hideKeyboard();
                        String cardCode = codeEditText.getText().toString().trim();
                        // avviso l'utente se card per configurazione non è valida
                        if (cardCode.equals("")) {
                            // Without bit 8, an empty code is ignored with no message. With it, an
                            // empty code is sent to saveCard as is.
                            if (!canNextWithEmptyCode) return;
                            else saveCard("");
                        } else {
                            // A non-empty code is always validated, whatever canNextWithEmptyCode says.
                            Boolean cardValid = AppUtils.isValidCode(cardCode, prefs.getString("pref_tipoformatoregistracardinserisci", ""),
                                    prefs.getString("pref_minlenregistracardinserisci", ""),
                                    prefs.getString("pref_maxlenregistracardinserisci", ""));
                            if (cardValid.booleanValue()) {
                                saveCard(cardCode);
                            } else {
                                errorText.setText(invalidCardMessage);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the scanner intent inside this package and waits for its result under request code 0,
     * which onActivityResult handles.
     */
    private void startScan() {
        hideKeyboard();
        Intent i = new Intent(RegistraCardInserisciActivity.this, BarcodeScanActivity.class);
        if (!scanFormats.equals("")) i.putExtra("SCAN_FORMATS", scanFormats);
        try {
            String onCameraMode = "";
            // Only "F" or "R" are taken from pref_cameramode. Any other value, or an unset one,
            // picks the front camera when hasFrontCamera reports one, else the rear.
            if (prefs.getString("pref_cameramode", "") != null) {
                if (prefs.getString("pref_cameramode", "").equals("F")) onCameraMode = "F";
                if (prefs.getString("pref_cameramode", "").equals("R")) onCameraMode = "R";
            }
            if (onCameraMode.equals("")) onCameraMode = hasFrontCamera() ? "F" : "R";
            // The extra's key names the chosen camera, while its value is the raw pref_cameramode,
            // or the computed mode when that preference is unset. Example: unset preference with a
            // front camera gives FRONT_CAMERA="F".
            i.putExtra(onCameraMode.equals("F") ? "FRONT_CAMERA" : (onCameraMode.equals("R") ? "REAR_CAMERA" : "FRONT_CAMERA"),
                    prefs.getString("pref_cameramode", onCameraMode));
        } catch (Exception ex) {
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The scan window is the full screen width and a quarter of its height. For example,
            // 1080x1920 gives 1080x480.
            i.putExtra("SCAN_WIDTH", metrics.widthPixels);
            i.putExtra("SCAN_HEIGHT", metrics.heightPixels / 4);
        } catch (Exception ex2) {
        }
        // params
        try {
            // Header and extra texts for the scanner come from preferences, with bundled strings
            // as defaults.
            i.putExtra("INFOTESTATA", prefs.getString("pref_lblbarcoderead1registracardinserisci", getString(R.string.lbl_letturacodice)));
        } catch (Exception ex) {
        }
        try {
            i.putExtra("INFOAGG", prefs.getString("pref_lblbarcoderead2registracardinserisci", getString(R.string.msg_default_status)));
        } catch (Exception ex) {
        }
        // Alpha is masked off and the RGB part is formatted as six upper-case hex digits. For
        // example, 0xFF1A2B3C gives "1A2B3C".
        i.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.setPackage(this.getPackageName());
        prefs.edit();
        SharedPreferences.Editor e = prefs.edit();
        // pref_noreload is set to "S" and committed synchronously, so it is stored before the
        // scanner activity starts.
        e.putString("pref_noreload", "S");
        e.commit();
        RegistraCardInserisciActivity.this.startActivityForResult(i, 0);
    }

    /**
     * Request code 1 comes from the scan button's camera permission request; a grant goes straight
     * to startScan. All results are then passed to EasyPermissions as well, so its own callbacks
     * on this activity run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as not
                // granted and no scan starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startScan();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
