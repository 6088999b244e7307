/*
 * Shows a screen where the user supplies a card code by typing it, scanning it with the camera, or
 * jumping to a customer search, then checks the code against stored format and length rules and
 * opens OpeListActivity with it. onCreate does nearly all the work, in order: it sends the user to
 * login when offline or without saved credentials, styles the views from preference colors, writes
 * the pipe-separated PARAM01 settings into SharedPreferences, derives the enabled input modes and
 * scanner formats from those stored values, binds the button listeners, and finally locks every
 * control when the campaign is not active or is outside its dates. The scan path runs
 * startBarcodeScan, and onActivityResult then applies the same rule loop as the Next button to the
 * returned code. Both paths share the prefs instance, the errorMessage and cardValid fields, the
 * incoming extras and scanFormats, and both forward TITOLO and PARAM01 to PARAM04 to the next
 * screen.
 */
package it.nbf.cartevolution;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Extends MenuLauncherActivity, which supplies the helpers called here but not defined here, such
 * as styleButton, tintDrawable, buildMenu, hideKeyboard, checkConnectivity, hasFrontCamera and
 * goBack, along with the isOnline flag read after each connectivity check.
 */
public class MovimentoMainActivity extends MenuLauncherActivity {
    private Button menuButton;
    private Button searchButton;
    private Button detectButton;
    private Button nextButton;
    private EditText cardInput;
    private LinearLayout mainLayout;
    private LinearLayout headerLayout;
    /**
     * Starts as the lbl_cardnonvalida text and may be replaced by pref_messaggio02mov. It is set
     * to the empty string once a code passes, and both the rule loops and the navigation checks
     * read an empty value as success.
     */
    private String errorMessage;
    private TextView titleText;
    private TextView errorText;
    private TextView helpText;
    /**
     * Holds PARAM01 split on the pipe character; it is read only while copying the fields into
     * preferences.
     */
    private String[] params;
    private SharedPreferences prefs;
    private Bitmap bitmap;
    private BitmapDrawable logoDrawable;
    /**
     * These input-mode switches come from the pref_tipoopemov bitmask. They stay true when that
     * value is empty or not a number, and also when the device was offline by the time onCreate
     * reached the mode setup.
     */
    private Boolean cardEnabled=true;
    private Boolean cameraEnabled=true;
    private Boolean searchEnabled=true;
    private SlideMenu slideMenu;

    /**
     * Replaced in onCreate by the launching intent's extras. The listeners and onActivityResult
     * read TITOLO and PARAM01 to PARAM04 from it and pass them on unchanged.
     */
    private Bundle extras = new Bundle();
    /**
     * Holds the outcome of the most recent validation run; the Next button and the scan result
     * handler both write it.
     */
    private Boolean cardValid = false;
    /**
     * Holds the comma-separated scanner formats sent as SCAN_FORMATS. It stays empty, and the
     * extra is then left out, when pref_supportomov is empty or the device was offline during
     * setup.
     */
    private String scanFormats = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movimento_layout);
        // Refreshes connectivity so the isOnline check below reflects the current network state.
        checkConnectivity();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Entry needs a network connection, a saved login and a password. The password is read
        // from pref_password, falling back to pref_pwd only when that key is absent. If any check
        // fails, the alert offers a way back to LoginActivity and the method returns before any
        // view is looked up or styled.
        if (!isOnline || prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MovimentoMainActivity.this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starting login with ERRDESCR and then finishing this activity removes it
                    // from the back stack, so Back on the login screen does not return here.
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    Intent intentLogin = new Intent(MovimentoMainActivity.this, LoginActivity.class);
                    bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    intentLogin.putExtras(bundle);
                    startActivity(intentLogin);
                    finish();
                }
            });
            alertDialog.show();
            return;
        }

        // Replaces the empty Bundle from the field initialiser; its PARAM01 drives the settings
        // written further down.
        extras = getIntent().getExtras();

        headerLayout = (LinearLayout) findViewById(R.id.movimento_Header);
        menuButton = (Button) findViewById(R.id.movimento_menuButton);
        searchButton = (Button) findViewById(R.id.movimento_btnCerca);
        detectButton = (Button) findViewById(R.id.movimento_btnRileva);
        nextButton = (Button) findViewById(R.id.movimento_btnAvanti);
        cardInput = (EditText) findViewById(R.id.movimento_txtNCard);
        mainLayout = (LinearLayout) findViewById(R.id.movimento_Layout);
        // Default error text, which pref_messaggio02mov may override later when the device is
        // online.
        errorMessage = getResources().getString(R.string.lbl_cardnonvalida);
        titleText = (TextView) findViewById(R.id.movimento_txtTitle);
        errorText = (TextView) findViewById(R.id.movimento_txtErrors);
        helpText = (TextView) findViewById(R.id.movimento_txtHelp);

        // IME_FLAG_NO_EXTRACT_UI keeps the soft keyboard from switching to its full-screen editor
        // in landscape, so the field itself stays in view while typing.
        cardInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        try{
            titleText.setText(getResources().getString(R.string.lbl_nuovo)+" "+getResources().getString(R.string.title_movimento));
        } catch (Exception ex) {
            titleText.setText(getResources().getString(R.string.lbl_nuovo)+" "+getResources().getString(R.string.title_movimento));
        }
        nextButton.setText(getResources().getString(R.string.lbl_avanti));

        // Each style call reads a color preference and falls back to a string resource when the
        // key is missing. pref_c01 and pref_fc01 style the header, pref_c02 the body, pref_fc02
        // the texts, and pref_bc02 the three action buttons.
        styleHeader(headerLayout, titleText, prefs.getString("pref_c01",getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01",getResources().getString(R.string.lbl_fc01)));
        styleLayout(mainLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        styleText(errorText, prefs.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
        styleText(helpText, prefs.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
        styleButton(searchButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)));
        styleButton(detectButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)));
        styleButton(nextButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)));

        styleButton(menuButton, prefs.getString("pref_c01",getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
        // A non-empty pref_tb06 puts text on the menu button in place of an icon, so the icon
        // loading below is skipped.
        if (!prefs.getString("pref_tb06","").equals("")) {
            menuButton.setText(prefs.getString("pref_tb06",""));
        } else {
            // The icon file name comes from pref_menuicon and is opened from app-private storage,
            // and try-with-resources closes the stream. Any failure, such as a missing file or a
            // decode that yields no bitmap, falls back to the bundled ic_menu.
            try (FileInputStream imageInput = openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {
                bitmap = BitmapFactory.decodeStream(imageInput);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);

                // The custom icon is scaled to the pixel size of the bundled ic_menu and then
                // tinted with pref_cb06. For example, a 192 by 192 file against a 48 by 48 bundled
                // icon gives a 48 by 48 drawable.
                BitmapDrawable bd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, prefs.getString("pref_cb06",getString(R.string.lbl_cb06))), null, null, null);
            } catch (Exception ex) {
                // The bundled icon already has the target size, so it is tinted without scaling.
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
                BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, prefs.getString("pref_cb06",getString(R.string.lbl_cb06))), null, null, null);
            }
        }

       // Each action button gets its bundled icon tinted with pref_bc02. A failure only leaves
       // that button's icon untinted or missing and does not stop onCreate.
       try {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
            detectButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            detectButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, prefs.getString("pref_bc02",getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        try {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, prefs.getString("pref_bc02",getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        try {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
            searchButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, prefs.getString("pref_bc02",getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        try {
            // If the menu view is missing or any setup step throws, the outer catch hides the menu
            // button, so it cannot toggle a menu that was never built.
            slideMenu = (SlideMenu)findViewById(R.id.movimento_slideMenu);
            try {
                // pref_tad03 holds seconds as a decimal string, converted to milliseconds: "2.5"
                // gives 2500. An empty or non-numeric value falls back to MENU_SLIDE_SECONDS.
                slideMenu.init(this, R.menu.activity_menu, this, (int)(Double.parseDouble(prefs.getString("pref_tad03", ""))*1000.0),getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03",getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
            } catch (Exception ex) {
                // Any failure in the first init, not only a bad duration, retries with the default
                // duration and the same colors.
                slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.MENU_SLIDE_SECONDS.intValue()*1000,getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03",getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
            }
            // The menu logo is read from the file named by pref_menulogo. An empty name or an
            // unreadable file falls back to the bundled logo_menu.
            try (FileInputStream imageInput = openFileInput(prefs.getString("pref_menulogo", ""))) {
                Bitmap logoBmp = BitmapFactory.decodeStream(imageInput);
                logoDrawable = new BitmapDrawable(getResources(),logoBmp);
            } catch (Exception ex) {
                logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.logo_menu));
            }
            // Each color handed to the menu is lbl_prefcolor followed by the stored color value.
            // The toggle below builds its colors the same way.
            buildMenu(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03",getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03",getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }
            });
        } catch (Exception ex) {
            menuButton.setVisibility(View.INVISIBLE);
        }

        // The help text is pref_movimento_msg01, with a limit line before it when pref_limite is
        // "S". Service types B, P and E show the credit label with the currency from
        // pref_servimportovaluta; any other type shows the points label. For example, type "B"
        // with limit "500" gives "<credit label>: <currency> 500". When pref_limitesottoscorta is
        // "S", the pref_limitedescr line follows the limit line.
        String szMessage = prefs.getString("pref_movimento_msg01", "");
        if (prefs.getString("pref_limite", "").equals("S")) {
            String szLimite;
            if (prefs.getString("pref_servtipo", "").equals("B") || prefs.getString("pref_servtipo", "").equals("P")||prefs.getString("pref_servtipo", "").equals("E")) {
                szLimite = getString(R.string.lbl_limitecredito) + ": "+prefs.getString("pref_servimportovaluta",getResources().getString(R.string.lbl_euro)) + " " + prefs.getString("pref_limiteval", "");
            } else {
                szLimite = getString(R.string.lbl_limitepunti) + ": "+prefs.getString("pref_limiteval", "");
            }
            if (prefs.getString("pref_limitesottoscorta", "").equals("S")) {
                szLimite = szLimite + "\n" + prefs.getString("pref_limitedescr", "");
            }
            helpText.setText(szLimite+"\n"+szMessage);
        } else {
            helpText.setText(szMessage);
        }

        // PARAM01 carries the pipe-separated movement settings, in the order of the keys below
        SharedPreferences.Editor editor = prefs.edit();
        // Splitting with limit -1 keeps empty fields, so "3||" yields three fields. An empty field
        // takes the listed default, and fields past the eighth are ignored. Keys beyond the number
        // of fields given are not written and keep whatever was stored before: "3|2" sets only the
        // operation type and support code.
        if (extras.containsKey("PARAM01") && !extras.getString("PARAM01").equals("")) {
            params = extras.getString("PARAM01").split("\\|",-1);
            for (int i=0;i<params.length;i++) {
                if (i==0) {
                    editor.putString("pref_tipoopemov",(!params[i].equals("") && params[i]!=null?params[i]:"7"));
                } else if (i==1) {
                    editor.putString("pref_supportomov",(!params[i].equals("") && params[i]!=null?params[i]:"15"));
                } else if (i==2) {
                    editor.putString("pref_tipoformatomov",(!params[i].equals("") && params[i]!=null?params[i]:"CARD_NBF1*NONE"));
                } else if (i==3) {
                    editor.putString("pref_formatomov",(!params[i].equals("") && params[i]!=null?params[i]:"*"));
                } else if (i==4) {
                    editor.putString("pref_minlenmov",(!params[i].equals("") && params[i]!=null?params[i]:"1*"));
                } else if (i==5) {
                    editor.putString("pref_maxlenmov",(!params[i].equals("") && params[i]!=null?params[i]:"20*"));
                } else if (i==6) {
                    editor.putString("pref_messaggio01mov",(!params[i].equals("") && params[i]!=null?params[i]:getString(R.string.lbl_inserirecard)));
                } else if (i==7) {
                    editor.putString("pref_messaggio02mov",(!params[i].equals("") && params[i]!=null?params[i]:getString(R.string.lbl_cardnonvalida)));
                }
            }
        } else {
            // Without PARAM01, all eight keys are reset. Mode 7 enables all three inputs, support
            // 15 allows all four barcode formats, and the rule strings "CARD_NBF1*NONE", "1*" and
            // "20*" pair each format type with its own length bounds.
            editor.putString("pref_tipoopemov","7");
            editor.putString("pref_supportomov","15");
            editor.putString("pref_tipoformatomov","CARD_NBF1*NONE");
            editor.putString("pref_formatomov","*");
            editor.putString("pref_minlenmov","1*");
            editor.putString("pref_maxlenmov","20*");
            editor.putString("pref_messaggio01mov",getString(R.string.lbl_inserirecard));
            editor.putString("pref_messaggio02mov",getString(R.string.lbl_cardnonvalida));
        }
        // commit writes synchronously, so the reads right below already see the new values.
        editor.commit();
        // Connectivity is checked again. If the device is offline now, the listeners below are
        // never bound, but the campaign lock at the end still runs.
        checkConnectivity();
        if (isOnline) {
            // map the support code to the barcode formats accepted by the scanner
            if (!prefs.getString("pref_supportomov", "").equals("")) {
                try {
                    // The codes act as a four-bit mask: 1 is QR_CODE, 2 is CODE_128, 4 is CODE_39
                    // and 8 is EAN_13. For example, 10 = 2 + 8 gives "CODE_128,EAN_13". The
                    // default 15, and any value not listed here including non-numeric text,
                    // selects all four.
                    if (prefs.getString("pref_supportomov", "").equals("1")) {
                        scanFormats = "QR_CODE";
                    } else if (prefs.getString("pref_supportomov", "").equals("2")) {
                        scanFormats = "CODE_128";
                    } else if (prefs.getString("pref_supportomov", "").equals("3")) {
                        scanFormats = "QR_CODE,CODE_128";
                    } else if (prefs.getString("pref_supportomov", "").equals("4")) {
                        scanFormats = "CODE_39";
                    } else if (prefs.getString("pref_supportomov", "").equals("5")) {
                        scanFormats = "QR_CODE,CODE_39";
                    } else if (prefs.getString("pref_supportomov", "").equals("6")) {
                        scanFormats = "CODE_128,CODE_39";
                    } else if (prefs.getString("pref_supportomov", "").equals("7")) {
                        scanFormats = "QR_CODE,CODE_128,CODE_39";
                    } else if (prefs.getString("pref_supportomov", "").equals("8")) {
                        scanFormats = "EAN_13";
                    } else if (prefs.getString("pref_supportomov", "").equals("9")) {
                        scanFormats = "QR_CODE,EAN_13";
                    } else if (prefs.getString("pref_supportomov", "").equals("10")) {
                        scanFormats = "CODE_128,EAN_13";
                    } else if (prefs.getString("pref_supportomov", "").equals("11")) {
                        scanFormats = "QR_CODE,CODE_128,EAN_13";
                    } else if (prefs.getString("pref_supportomov", "").equals("12")) {
                        scanFormats = "CODE_39,EAN_13";
                    } else if (prefs.getString("pref_supportomov", "").equals("13")) {
                        scanFormats = "QR_CODE,CODE_39,EAN_13";
                    } else if (prefs.getString("pref_supportomov", "").equals("14")) {
                        scanFormats = "CODE_128,CODE_39,EAN_13";
                    } else {
                        scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                    }
                } catch (Exception ex) {
                    scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                }
            }

            // An empty pref_messaggio01mov keeps the layout's hint, and an empty
            // pref_messaggio02mov keeps lbl_cardnonvalida as the error text.
            if (!prefs.getString("pref_messaggio01mov","").equals("")) {
                cardInput.setHint(prefs.getString("pref_messaggio01mov",""));
            }
            if (!prefs.getString("pref_messaggio02mov","").equals("")) {
                errorMessage = prefs.getString("pref_messaggio02mov","");
            }

            // operation type bitmask: 1 = card number input, 2 = camera scan, 4 = customer search
            if (!prefs.getString("pref_tipoopemov","").equals("")) {
                try {
                    // For example, "6" = 2 + 4 enables camera and search but not typing, and "1"
                    // leaves typing only. Text that is not an integer turns all three on.
                    cardEnabled = ((Integer.parseInt(prefs.getString("pref_tipoopemov", "")) & 1) == 1);
                    cameraEnabled = ((Integer.parseInt(prefs.getString("pref_tipoopemov", "")) & 2) == 2);
                    searchEnabled = ((Integer.parseInt(prefs.getString("pref_tipoopemov", "")) & 4) == 4);
                } catch (Exception ex) {
                    cardEnabled = true;
                    cameraEnabled = true;
                    searchEnabled = true;
                }
            }

            // The field stays visible but cannot be edited. The Next button also checks
            // cardEnabled, so it does nothing in this mode.
            if (!cardEnabled) {
                cardInput.setEnabled(false);
                cardInput.setClickable(false);
            }

            // The scan button needs both a camera with autofocus and the camera bit; a device with
            // only a fixed-focus camera hides it.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && cameraEnabled) {
                detectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] perms = {Manifest.permission.CAMERA};
                        // Without the CAMERA permission, EasyPermissions shows the rationale and
                        // requests the permission with code 1. onRequestPermissionsResult starts
                        // the scan once the permission is granted.
                        if (!EasyPermissions.hasPermissions(getBaseContext(), perms)) {
                            EasyPermissions.requestPermissions(
                                    new PermissionRequest.Builder(MovimentoMainActivity.this, 1, perms)
                                            .setRationale("\""+getString(R.string.lbl_app_name)+"\" "+getString(R.string.permission_camera))
                                            .setNegativeButtonText(getString(R.string.btn_annulla))
                                            .setPositiveButtonText(getString(R.string.btn_ok))
                                            .build());
                        } else {
                            startBarcodeScan();
                        }
                    }
                });
                // only one operation type enabled: start the scan right away, posted so that it
                // runs after the campaign lock below, and only if that left the button enabled
                if (!cardEnabled && !searchEnabled) {
                    detectButton.post(new Runnable() {
                        @Override
                        public void run() {
                            if (detectButton.isEnabled()) detectButton.callOnClick();
                        }
                    });
                }
            } else {
                detectButton.setVisibility(View.INVISIBLE);
            }

            if (searchEnabled) {
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        Bundle bundle = new Bundle();
                        // Opens the customer list with AMBITO "M" and the incoming TITOLO, or the
                        // customer-list title when TITOLO is missing or empty. PARAM01 to PARAM04
                        // are passed through unchanged, and this screen then finishes.
                        Intent intentClienteList = new Intent(MovimentoMainActivity.this, ClienteListActivity.class);
                        bundle.putString("AMBITO", "M");
                        try {
                            bundle.putString("TITOLO",extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")?extras.getString("TITOLO"):getString(R.string.title_clientelist));
                        } catch (Exception ex) {
                            bundle.putString("TITOLO", getString(R.string.title_clientelist));
                        }
                        bundle.putString("PARAM01",extras.getString("PARAM01"));
                        bundle.putString("PARAM02",extras.getString("PARAM02"));
                        bundle.putString("PARAM03",extras.getString("PARAM03"));
                        bundle.putString("PARAM04",extras.getString("PARAM04"));
                        intentClienteList.putExtras(bundle);
                        startActivity(intentClienteList);
                        finish();
                    }
                });
            } else {
                searchButton.setVisibility(View.INVISIBLE);
            }

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // Nothing happens when the trimmed text is empty or typing is disabled, and no
                    // error is shown in either case.
                    if (!cardInput.getText().toString().trim().equals("") && cardEnabled) {
                        // If any of the three rule strings is empty, the code is accepted with no
                        // checks at all.
                        if (!prefs.getString("pref_tipoformatomov", "").equals("") && !prefs.getString("pref_minlenmov", "").equals("") && !prefs.getString("pref_maxlenmov", "").equals("")) {
                            try {
                                // The three strings split on "*" into parallel lists, one entry
                                // per allowed format. With the defaults, aTipo is [CARD_NBF1,
                                // NONE], aMin is [1, ""] and aMax is [20, ""]. For "ABC", a
                                // failing isCardValid rejects entry 0, but entry 1 has no content
                                // or length checks and passes, so errorMessage is cleared.
                                String[] aTipo = prefs.getString("pref_tipoformatomov", "").split("\\*", -1);
                                String[] aMin = prefs.getString("pref_minlenmov", "").split("\\*", -1);
                                String[] aMax = prefs.getString("pref_maxlenmov", "").split("\\*", -1);

                                // Each entry is tried in turn, and the code is accepted when any
                                // entry passes; once errorMessage is empty, the later entries are
                                // skipped. If a length list is shorter than aTipo, indexing it
                                // throws, and the outer catch marks the code invalid.
                                for (int i = 0; i < aTipo.length; i++) {
                                    cardValid = true;
                                    if (errorMessage.equals(""))
                                        continue;

                                    if (cardValid) {
                                        // PERS and NONE add no content check, so only the length
                                        // bounds apply to them.
                                        if (aTipo[i].equals("CARD_NBF1")) {
                                            if (!isCardValid(cardInput.getText().toString().trim()))
                                                cardValid = false;
                                        } else if (aTipo[i].equals("COUPON_NBF1")) {
                                            if (!isCouponValid(cardInput.getText().toString().trim()))
                                                cardValid = false;
                                        } else if (aTipo[i].equals("GIOCATA_NBF1")) {
                                            if (!isGiocataValid(cardInput.getText().toString().trim()))
                                                cardValid = false;
                                        } else if (aTipo[i].equals("PERS")) {
                                        } else if (aTipo[i].equals("NONE")) {
                                        }
                                    }

                                    // A minimum that is not a number rejects the code, and an
                                    // empty minimum skips the check.
                                    if (cardValid && !aMin[i].equals("")) {
                                        try {
                                            if (cardInput.getText().toString().trim().length() < Integer.parseInt(aMin[i])) {
                                                cardValid = false;
                                            }
                                        } catch (Exception ex) {
                                            cardValid = false;
                                        }
                                    }
                                    // A maximum that is not a number is ignored, so the code can
                                    // still pass; an empty maximum skips the check.
                                    if (cardValid && !aMax[i].equals("")) {
                                        try {
                                            if (cardInput.getText().toString().trim().length() > Integer.parseInt(aMax[i])) {
                                                cardValid = false;
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                    if (cardValid)
                                        errorMessage = "";
                                }
                            } catch (Exception ex) {
                                cardValid = false;
                            }
                        } else {
                            cardValid = true;
                        }
                        if (cardValid)
                            errorMessage = "";

                        if (errorMessage.equals("")) {
                            Bundle bundle = new Bundle();
                            Intent intentOpe = new Intent(MovimentoMainActivity.this, OpeListActivity.class);
                            // IDCARD carries the text as typed, while the checks used the trimmed
                            // text, so surrounding spaces are passed on. Unlike the scan path,
                            // this bundle also sets BCLILIST to "N".
                            bundle.putString("IDCARD", cardInput.getText().toString());
                            bundle.putString("BCLILIST","N");
                            try {
                                bundle.putString("TITOLO",extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")?extras.getString("TITOLO"):getString(R.string.title_movimento));
                            } catch (Exception ex) {
                                bundle.putString("TITOLO", getString(R.string.title_movimento));
                            }
                            bundle.putString("PARAM01", extras.getString("PARAM01"));
                            bundle.putString("PARAM02", extras.getString("PARAM02"));
                            bundle.putString("PARAM03",extras.getString("PARAM03"));
                            bundle.putString("PARAM04",extras.getString("PARAM04"));
                            bundle.putString("PREVACT","MAIN");
                            intentOpe.putExtras(bundle);
                            startActivity(intentOpe);
                            finish();
                        } else {
                            // Only the text changes here; errorText keeps whatever visibility the
                            // layout gave it.
                            errorText.setText(errorMessage);
                        }
                    }
                }
            });
        }

        // disable all input when the campaign is not active or outside its validity period
        try {
            // Both dates must be yyyyMMdd strings. An empty or malformed date, or a
            // pref_campnrgiorni that is not an integer, throws into the catch, which shows
            // lbl_campnonoperativa and locks the screen.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date today = Calendar.getInstance().getTime();
            Date dataInizioCampagna = sdf.parse(prefs.getString("pref_campdatainizio", ""));
            Date dataFineCampagna = sdf.parse(prefs.getString("pref_campdatafine", ""));

            Calendar cal = Calendar.getInstance();
            cal.setTime(dataFineCampagna);
            // The cutoff is midnight at the start of the day after the end date plus
            // pref_campnrgiorni days. With "0" the whole end day is still allowed; with "3" the
            // third day after the end date is the last allowed day.
            cal.add(Calendar.DATE, Integer.parseInt(prefs.getString("pref_campnrgiorni","")));
            cal.add(Calendar.DATE,1);
            Date dataFineCampagnaGiorni = cal.getTime();

            // The state is checked only after the dates parse, so a campaign that is not "A" but
            // has bad dates shows the not-operative message rather than the not-active one.
            if (!prefs.getString("pref_campstatocamp", "").equals("A")) {
                errorText.setText(getResources().getString(R.string.lbl_campnonattiva));
                nextButton.setClickable(false);
                detectButton.setClickable(false);
                searchButton.setClickable(false);
                // The three buttons and their icons are restyled with the fixed color a8a8a8 in
                // place of pref_bc02.
                styleButton(nextButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                styleButton(detectButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                styleButton(searchButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");

                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                BitmapDrawable bd1 = new BitmapDrawable(getResources(), bitmap);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd1, "a8a8a8"), null, null, null);

                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                BitmapDrawable bd2 = new BitmapDrawable(getResources(), bitmap);
                detectButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd2, "a8a8a8"), null, null, null);

                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                BitmapDrawable bd3 = new BitmapDrawable(getResources(), bitmap);
                searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd3, "a8a8a8"), null, null, null);

                nextButton.setEnabled(false);
                detectButton.setEnabled(false);
                searchButton.setEnabled(false);
                cardInput.setEnabled(false);
                cardInput.setClickable(false);
                // Clearing both hint and text leaves the locked field empty, so none of the
                // configured prompt stays visible.
                cardInput.setHint("");
                cardInput.setText("");
            } else {
                // Only days before the start date, or after the cutoff computed above, are
                // blocked; the start day itself is allowed.
                if (today.before(dataInizioCampagna) || today.after(dataFineCampagnaGiorni)) {
                    errorText.setText(getResources().getString(R.string.lbl_campnonoperativa));
                    nextButton.setClickable(false);
                    detectButton.setClickable(false);
                    searchButton.setClickable(false);
                    styleButton(nextButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    styleButton(detectButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    styleButton(searchButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");

                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                    BitmapDrawable bd1 = new BitmapDrawable(getResources(), bitmap);
                    nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd1, "a8a8a8"), null, null, null);

                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                    BitmapDrawable bd2 = new BitmapDrawable(getResources(), bitmap);
                    detectButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd2, "a8a8a8"), null, null, null);

                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                    BitmapDrawable bd3 = new BitmapDrawable(getResources(), bitmap);
                    searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd3, "a8a8a8"), null, null, null);

                    nextButton.setEnabled(false);
                    detectButton.setEnabled(false);
                    searchButton.setEnabled(false);
                    cardInput.setEnabled(false);
                    cardInput.setClickable(false);
                    cardInput.setHint("");
                    cardInput.setText("");
                }
            }
        } catch (Exception ex1) {
            // The same full lock as above is applied whenever the campaign data cannot be read.
            errorText.setText(getResources().getString(R.string.lbl_campnonoperativa));
            nextButton.setClickable(false);
            detectButton.setClickable(false);
            searchButton.setClickable(false);
            styleButton(nextButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
            styleButton(detectButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
            styleButton(searchButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
            BitmapDrawable bd1 = new BitmapDrawable(getResources(), bitmap);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd1, "a8a8a8"), null, null, null);

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
            BitmapDrawable bd2 = new BitmapDrawable(getResources(), bitmap);
            detectButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd2, "a8a8a8"), null, null, null);

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
            BitmapDrawable bd3 = new BitmapDrawable(getResources(), bitmap);
            searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd3, "a8a8a8"), null, null, null);

            nextButton.setEnabled(false);
            detectButton.setEnabled(false);
            searchButton.setEnabled(false);
            cardInput.setEnabled(false);
            cardInput.setClickable(false);
            cardInput.setHint("");
            cardInput.setText("");
        }}

    /**
     * Builds the scanner intent from scanFormats, the camera choice, the display size and a button
     * color, then starts BarcodeScanActivity for a result with request code 0, which
     * onActivityResult checks.
     */
    private void startBarcodeScan() {
        hideKeyboard();
        Intent cameraIntent = new Intent(MovimentoMainActivity.this, BarcodeScanActivity.class);
        if (!scanFormats.equals("")) {
            cameraIntent.putExtra("SCAN_FORMATS", scanFormats);
        }
        try {
            String szCamera="";
            // A pref_cameramode of "F" or "R" is used as stored. Otherwise the front camera is
            // chosen when hasFrontCamera reports one, and the rear camera when it does not.
            if (prefs.getString("pref_cameramode","")!=null && (prefs.getString("pref_cameramode","").equals("F") || prefs.getString("pref_cameramode","").equals("R"))) {
                szCamera = prefs.getString("pref_cameramode","");
            }
            if (szCamera.equals("")) {
                if (hasFrontCamera())
                    szCamera = "F";
                else
                    szCamera = "R";
            }
            // The extra's value is the stored pref_cameramode whenever that key exists, even if it
            // holds something other than F or R, and szCamera only when the key is absent. For
            // example, a stored "" on a device with a front camera puts FRONT_CAMERA with the
            // value "".
            if (szCamera.equals("F"))
                cameraIntent.putExtra("FRONT_CAMERA", prefs.getString("pref_cameramode",szCamera));
            else if (szCamera.equals("R"))
                cameraIntent.putExtra("REAR_CAMERA", prefs.getString("pref_cameramode",szCamera));
            else
                cameraIntent.putExtra("FRONT_CAMERA", prefs.getString("pref_cameramode",szCamera));

        } catch (Exception ex) {
        }
        try {
            // The scan area spans the full display width and a quarter of its height, so a 1080 by
            // 1920 display gives 1080 by 480. A failure leaves both extras out.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            cameraIntent.putExtra("SCAN_WIDTH", width);
            cameraIntent.putExtra("SCAN_HEIGHT", height/4);
        } catch (Exception ex) {
        }
        // The color resource is reduced to RGB by masking off the alpha byte, then written as six
        // upper-case hex digits; 0xFF3366CC becomes "3366CC".
        cameraIntent.putExtra("BC02",String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
        // CLEAR_TOP reuses an existing scanner instance in the task rather than stacking another
        // one, and setPackage keeps the intent inside this app.
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        cameraIntent.setPackage(getPackageName());

        SharedPreferences.Editor editor = prefs.edit();
        // The flag is committed synchronously before the scanner starts, so it is already stored
        // by the time that activity runs.
        editor.putString("pref_noreload", "S");
        editor.commit();

        startActivityForResult(cameraIntent,0);
    }

    /**
     * Request code 1 is the camera request from the scan button. A grant starts the scan right
     * away, and a denial does nothing here. The results are also forwarded to EasyPermissions so
     * that its callbacks on this activity run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startBarcodeScan();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    /**
     * Request code 0 is the scanner. Only RESULT_OK is handled, so a cancelled scan leaves the
     * screen unchanged. Any other request code shows the invalid-card message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // SCAN_RESULT holds the decoded text. It goes through the same rule loop as the
                // Next button, but without trimming and without the cardEnabled check, so scanning
                // works even when typing is disabled.
                String cardId = intent.getStringExtra("SCAN_RESULT");
                if (!cardId.equals("")) {
                    if (!prefs.getString("pref_tipoformatomov", "").equals("") && !prefs.getString("pref_minlenmov","").equals("") && !prefs.getString("pref_maxlenmov","").equals("")) {
                        try {
                            String[] aTipo = prefs.getString("pref_tipoformatomov", "").split("\\*", -1);
                            String[] aMin = prefs.getString("pref_minlenmov", "").split("\\*", -1);
                            String[] aMax = prefs.getString("pref_maxlenmov", "").split("\\*", -1);

                            // As with typed input, the code is accepted once any format entry
                            // passes its content and length checks. A length list shorter than
                            // aTipo makes the code invalid.
                            for (int i = 0; i < aTipo.length; i++) {
                                cardValid = true;
                                if (errorMessage.equals(""))
                                    continue;

                                if (cardValid) {
                                    if (aTipo[i].equals("CARD_NBF1")) {
                                        if (!isCardValid(cardId))
                                            cardValid = false;
                                    } else if (aTipo[i].equals("COUPON_NBF1")) {
                                        if (!isCouponValid(cardId))
                                            cardValid = false;
                                    } else if (aTipo[i].equals("GIOCATA_NBF1")) {
                                        if (!isGiocataValid(cardId))
                                            cardValid = false;
                                    } else if (aTipo[i].equals("PERS")) {
                                    } else if (aTipo[i].equals("NONE")) {
                                    }
                                }

                                if (cardValid && !aMin[i].equals("")) {
                                    try {
                                        // A minimum that is not a number rejects the code, while a
                                        // maximum that is not a number is ignored below.
                                        if (cardId.length() < Integer.parseInt(aMin[i])) {
                                            cardValid = false;
                                        }
                                    } catch (Exception ex) {
                                        cardValid = false;
                                    }
                                }

                                if (cardValid && !aMax[i].equals("")) {
                                    try {
                                        if (cardId.length() > Integer.parseInt(aMax[i])) {
                                            cardValid = false;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }

                                if (cardValid)
                                    errorMessage = "";
                            }
                        } catch (Exception ex) {
                            cardValid = false;
                        }
                    } else {
                        cardValid = true;
                    }
                    if (cardValid)
                        errorMessage = "";

                    if (errorMessage.equals("")) {
                        Bundle bundle = new Bundle();
                        Intent intentOpe = new Intent(MovimentoMainActivity.this, OpeListActivity.class);
                        // This bundle carries the scanned text as IDCARD and, unlike the typed
                        // path, sets no BCLILIST.
                        bundle.putString("IDCARD", cardId);
                        try {
                            bundle.putString("TITOLO", extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")?extras.getString("TITOLO"):getString(R.string.title_movimento));
                        } catch (Exception ex) {
                            bundle.putString("TITOLO", getString(R.string.title_movimento));
                        }
                        bundle.putString("PARAM01", extras.getString("PARAM01"));
                        bundle.putString("PARAM02", extras.getString("PARAM02"));
                        bundle.putString("PARAM03", extras.getString("PARAM03"));
                        bundle.putString("PARAM04", extras.getString("PARAM04"));
                        bundle.putString("PREVACT", "MAIN");
                        intentOpe.putExtras(bundle);
                        startActivity(intentOpe);
                        finish();
                    } else {
                        // Unlike the Next button, this path makes errorText visible before setting
                        // the message.
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(errorMessage);
                    }
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    // An empty scan shows pref_messaggio02mov, or lbl_cardnonvalida when that
                    // value is empty.
                    errorText.setText((prefs.getString("pref_messaggio02mov", "").equals("") || prefs.getString("pref_messaggio02mov", "") == null ? getResources().getString(R.string.lbl_cardnonvalida) : prefs.getString("pref_messaggio02mov", "")));
                }
            }
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText((prefs.getString("pref_messaggio02mov", "").equals("") || prefs.getString("pref_messaggio02mov", "") == null ? getResources().getString(R.string.lbl_cardnonvalida) : prefs.getString("pref_messaggio02mov", "")));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only connectivity is checked on resume; credentials and campaign state are not checked
        // again.
        checkConnectivity();
        // Unlike onCreate, only connectivity is checked here. Going offline sends the user back to
        // login.
        // onCreate's own alert is already up when it stopped early, leaving menuButton unbound.
        if (!isOnline && menuButton != null) {
            // A new alert is built on each resume while offline. Its OK button goes to
            // LoginActivity with ERRDESCR and finishes this screen.
            final AlertDialog alertDialog = new AlertDialog.Builder(MovimentoMainActivity.this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    Intent intentLogin = new Intent(MovimentoMainActivity.this, LoginActivity.class);
                    bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    intentLogin.putExtras(bundle);
                    startActivity(intentLogin);
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through goBack from the parent activity instead of the default behaviour.
        goBack();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the screen hides the keyboard and is consumed.
        hideKeyboard();
        return true;
    }
}
