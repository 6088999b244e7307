/*
 * Screen where the user types a money amount for a card operation, checks it against the bounds
 * passed in the intent extras, and forwards it to the next step. onCreate first requires
 * connectivity and a stored login and password, otherwise it shows a dialog that leads to
 * LoginActivity and returns early. After that it styles the layout from preferences, fills the
 * labels from the extras, and wires a TextWatcher that treats the typed digits as cents and
 * redisplays them as "0,00". The next button validates the amount and calls isAmountValid, whose
 * result and the minAmount, maxAmount and defaultAmount fields it fills choose between
 * MovimentoCondizActivity, CategoriaActivity and RiepilogoActivity. The cancel and back buttons go
 * to MovimentoMainActivity or OpeListActivity, and every listener reads the shared extras bundle.
 */
package it.nbf.cartevolution;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.FormatUtils;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.text.DecimalFormat;

/**
 * Single activity for the amount form; isOnline, the style helpers, tintDrawable, hideKeyboard,
 * setPortraitOrientation and goBack are members it inherits through MenuLauncherActivity.
 */
public class ImportoActivity extends MenuLauncherActivity {

    /**
     * Default shared preferences, read for the login check, the colours, the currency label and
     * all the limits used in isAmountValid.
     */
    private SharedPreferences preferences;

    private LinearLayout headerLayout;	    // LinearLayout header
    private LinearLayout bodyLayout;		// LinearLayout body

    private TextView titleText;			// TextView del titolo
    private TextView errorsText;			// TextView con i messaggi di errore
    private TextView inputTitleText;		// TextView con l'etichetta del campo di input
    private TextView row1Text;		// TextView riga testo da visualizzare
    private TextView row2Text;		// TextView riga testo da visualizzare
    private TextView row3Text;		// TextView riga testo da visualizzare
    private TextView operationText;		// TextView che mostra il tipo di operazione in corso
    private TextView minValText;		// TextView importo minimo da inserire
    private TextView maxValText;		// TextView importo massimo da inserire

    private EditText amountInput;				// EditText per input importo

    private Button nextButton;			// Button Avanti
    private Button cancelButton;			// Button Annulla
    private Button backButton;			// Button Indietro

    /**
     * Replaced in onCreate by the intent's extras, so it is null when the launching intent carried
     * none; every later extras.getString then throws and the surrounding try blocks decide the
     * fallback.
     */
    private Bundle extras = new Bundle();

    /**
     * Result of the next-button checks, reset on each press before the amount is tested.
     */
    private Boolean inputValid = false;

    /**
     * Rebuilt on every text change with the pattern "0.00", so the field always shows exactly two
     * decimals.
     */
    private DecimalFormat amountFormat;
    /**
     * Points balance read from the SALDOP extra inside isAmountValid, in the same integer units as
     * the amount.
     */
    private Integer balance;
    /**
     * Result of isAmountValid, also left in the field after the call.
     */
    private Boolean valid;

    /**
     * Transaction and card-balance limits from the pref_movcond_* preferences; each is 0 when its
     * preference is empty, and then the matching check is skipped.
     */
    private Integer transactionMin;
    private Integer transactionMax;
    private Integer cardBalanceMin;
    private Integer cardBalanceMax;

    /**
     * Raw numbers for the minimum, maximum and default, each read as a plain value or a percentage
     * according to the matching type field.
     */
    private Integer minValue;
    private Integer maxValue;
    private Integer defaultValue;

    /**
     * Type codes for the three values above: "V" uses the number as is, "P" as a percent of the
     * amount, and any other code leaves the computed default.
     */
    private String minValueType;
    private String maxValueType;
    private String defaultValueType;

    /**
     * Amount in cents taken from the field, followed by the bounds that isAmountValid derives and
     * the next button sends to MovimentoCondizActivity.
     */
    private Integer amount;
    private Integer maxAmount;
    private Integer minAmount;
    private Integer defaultAmount;

    /**
     * Blocca il tasto back.
     */
    @Override
    public void onBackPressed() {
        // The hardware back key goes through goBack instead of finishing the activity directly.
        goBack();
    }

    /**
     * Covers the AlertDialog.setButton(CharSequence, listener) overload used in the offline
     * dialog, which the platform marks as deprecated.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Scratch bitmaps reused in turn for the back, next and cancel icons.
        Bitmap bmCustom;
        Bitmap bmDefault;

        super.onCreate(savedInstanceState);

        // Setta il contenuto del layout
        setContentView(R.layout.movimentoparam_layout);

        // Setta l'orientamento portrait
        setPortraitOrientation();

        // Loaded before the check below because that check reads the stored credentials.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Continues only when online and both the login and a password are stored; the password is
        // read from pref_password and falls back to pref_pwd when that key is absent.
        if(
                isOnline
                        && (!preferences.getString("pref_login", "").equals(""))
                        && !((preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("")))
                ) {
            // Se esistono sia il login che la password procedi...
        } else {

            // Se non esiste login e password esci dalla app...

            AlertDialog alertDialog = new AlertDialog.Builder(ImportoActivity.this).create();

            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));

            // Imposta OK
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                // Pressing OK leaves the screen: the message is passed to LoginActivity under
                // ERRDESCR and this activity is finished.
                public void onClick(DialogInterface dialog, int which) {

                    // Annulla il dialog
                    dialog.cancel();

                    Bundle homeExtras = new Bundle();

                    Intent homeIntent = new Intent(ImportoActivity.this, LoginActivity.class);

                    // Scrive messaggio di errore
                    homeExtras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    homeIntent.putExtras(homeExtras);

                    startActivity(homeIntent);

                    ImportoActivity.this.finish();

                }
            });

            // Mostra il dialog
            alertDialog.show();


            // Returns before any view field is assigned, which is why onResume checks amountInput
            // for null and looks up errorsText again.
            return;
        }

        // Ottiene preferenze utente
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Ottiene valori "extra" passati alla activity
        extras = getIntent().getExtras();

        // Riferimenti layout
        nextButton = (Button) findViewById(R.id.movimentoparam_btnAvanti);
        // All view lookups must happen before the styling and listener code below, which
        // dereferences these fields.
        cancelButton = (Button) findViewById(R.id.movimentoparam_btnAnnulla);
        backButton = (Button) findViewById(R.id.movimentoparam_btnIndietro);
        headerLayout = (LinearLayout) findViewById(R.id.movimentoparam_Header);
        bodyLayout = (LinearLayout) findViewById(R.id.movimentoparam_Layout);
        minValText = (TextView) findViewById(R.id.movimentoparam_txtMinVal);
        maxValText = (TextView) findViewById(R.id.movimentoparam_txtMaxVal);
        titleText = (TextView) findViewById(R.id.movimentoparam_txtTitle);
        errorsText = (TextView) findViewById(R.id.movimentoparam_txtErrors);
        inputTitleText = (TextView) findViewById(R.id.movimentoparam_txtInputTitle);
        row1Text = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto01);
        row2Text = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto02);
        row3Text = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto03);
        operationText = (TextView) findViewById(R.id.movimentoparam_txtOperazione);
        amountInput = (EditText) findViewById(R.id.movimentoparam_txtInputValue);

        // disattiva l'input a schermo intero della tastiera
        amountInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Titolo campo di inserimento
        amountInput.setHint(getResources().getString(R.string.lbl_inserireimporto) + " ( " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " )");

        // Titolo app
        titleText.setText(getResources().getString(R.string.title_importo));

        // Colora componenti layout in base alle impostazioni utente
        styleHeader(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        // Body, labels and buttons share the pref_c02 and pref_fc02 colours; the back button
        // instead uses pref_c01 with pref_cb07.
        styleLayout(bodyLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        styleText(minValText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(maxValText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(errorsText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(inputTitleText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(row1Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(row2Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(row3Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(operationText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleButton(nextButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
        styleButton(cancelButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
        styleButton(backButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

        // Backbutton
        if (!preferences.getString("pref_tb07", "").equals("")) {
            // Se esiste una scritta dedicata viene usata per il campo testo
            backButton.setText(preferences.getString("pref_tb07", ""));
        } else {
            // Opens an image from the app's private files named by pref_backicon (default
            // "ic_back") and scales it to the size of the bundled ic_back so the button keeps its
            // layout; a missing file or an undecodable image makes the code throw and fall to the
            // catch.
            try (FileInputStream imageInput = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
                bmCustom = BitmapFactory.decodeStream(imageInput);
                bmDefault = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
                bmCustom = Bitmap.createScaledBitmap(bmCustom, bmDefault.getWidth(), bmDefault.getHeight(), true);
                BitmapDrawable bd = new BitmapDrawable(getResources(), bmCustom);
                // The scaled custom icon is tinted with pref_cb07 and placed to the left of the
                // text.
                backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
            } catch (Exception ex) {
                // Fallback: the bundled ic_back, tinted with the same pref_cb07 colour as the
                // custom icon would be.
                bmCustom = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
                backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bmCustom), null, null, null);
                BitmapDrawable bd = new BitmapDrawable(getResources(), bmCustom);
                backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
            }
        }

        // Nextbutton
        try {
            // The bundled arrow icon is tinted with pref_bc02; the second setCompoundDrawables
            // call replaces the untinted one, and any exception is ignored, so the button keeps
            // its text either way.
            bmCustom = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bmCustom), null, null, null);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bmCustom);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        // Cancelbutton
        try {
            // Same as the next button, using the bundled cancel icon tinted with pref_bc02.
            bmCustom = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
            cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bmCustom), null, null, null);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bmCustom);
            cancelButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(bd, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        // Listeners per i pulsanti
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Nasconde tastiera
                hideKeyboard();

                Bundle backExtras = new Bundle();
                // Sends the card, reward flag, list, title, the four PARAM values and AMBITO to
                // OpeListActivity.
                Intent backIntent = new Intent(ImportoActivity.this, OpeListActivity.class);

                // Gruppo di operazioni (operazioni BCLI)
                backExtras.putString("IDCARD", extras.getString("IDCARD"));
                backExtras.putString("MOSTRAPREMIO", extras.getString("MOSTRAPREMIO"));

                backExtras.putString("BCLILIST", extras.getString("BCLILIST"));
                backExtras.putString("TITOLO", extras.getString("TITOLO"));
                backExtras.putString("PARAM01", extras.getString("PARAM01"));
                backExtras.putString("PARAM02", extras.getString("PARAM02"));
                backExtras.putString("PARAM03", extras.getString("PARAM03"));
                backExtras.putString("PARAM04", extras.getString("PARAM04"));

                backExtras.putString("AMBITO", extras.getString("AMBITO"));

                backIntent.putExtras(backExtras);

                // Chiude tutte le altre activity
                finish();

                startActivity(backIntent);

            }

        });

        // Se presente una categoria indicare eventuali MIN val e MAX val...
        try {
            // titolo / info categoria
            if ((extras.getString("CATEGORIA").equals("S"))) {
                // When pref_calcolocat is "S" both bound labels are hidden here; the setText calls
                // below do not change visibility, so they stay hidden even when a bound is shown.
                if (preferences.getString("pref_calcolocat", "N").equals("S")) {
                    minValText.setVisibility(View.GONE);
                    maxValText.setVisibility(View.GONE);
                }

                try {
                    // A MINVAL of "" or "1" hides the label; a missing MINVAL throws a
                    // NullPointerException on equals, and the catch also hides it.
                    if (
                            (extras.getString("MINVAL").equals("")
                                    || extras.getString("MINVAL").equals("1"))
                            ) {
                        // Se min è vuoto o vale 1 nasconde l'intestazione
                        minValText.setVisibility(View.GONE);

                    } else {
                        // altrimenti mostra il valore
                        minValText.setText(getResources().getString(R.string.lbl_minvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(extras.getString("MINVAL")));
                    }
                } catch (Exception ex) {
                    minValText.setVisibility(View.GONE);
                }
                try {
                    // Same rule for MAXVAL: "" or "1" hides the label, a missing key hides it
                    // through the catch, and any other value is formatted with the currency label.
                    if (
                            (extras.getString("MAXVAL").equals("")
                                    || extras.getString("MAXVAL").equals("1"))
                            ) {
                        // se max è vuoto o vale 1 nasconde l'intestazione
                        maxValText.setVisibility(View.GONE);

                    } else {
                        // altrimenti mostra il valore
                        maxValText.setText(getResources().getString(R.string.lbl_maxvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(extras.getString("MAXVAL")));
                    }

                } catch (Exception ex) {
                    maxValText.setVisibility(View.GONE);
                }

            } else {
                // Se non esiste una categoria...
                try {
                    // Without a category the bound labels follow the same rules, and the
                    // pref_calcolocat setting is not consulted.
                    if (
                            (extras.getString("MINVAL").equals("")
                                    || extras.getString("MINVAL").equals("1"))
                            ) {
                        // se min è vuoto o vale 1 nasconde l'intestazione
                        minValText.setVisibility(View.GONE);

                    } else {
                        // altrimenti mostra il valore
                        minValText.setText(getResources().getString(R.string.lbl_minvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(extras.getString("MINVAL")));
                    }
                } catch (Exception ex) {
                    minValText.setVisibility(View.GONE);
                }
                try {
                    if (
                            (extras.getString("MAXVAL").equals("")
                                    || extras.getString("MAXVAL").equals("1"))
                            ) {
                        // se max è vuoto o vale 1 nasconde l'intestazione
                        maxValText.setVisibility(View.GONE);

                    } else {
                        // altrimenti mostra il valore
                        maxValText.setText(getResources().getString(R.string.lbl_maxvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(extras.getString("MAXVAL")));
                    }
                } catch (Exception ex) {
                    maxValText.setVisibility(View.GONE);
                }


            }

        } catch (Exception ex) {
            // Se non esiste una categoria nasconde min e max...
            minValText.setVisibility(View.GONE);
            // Reached when CATEGORIA is missing, since equals on the null value throws before any
            // branch runs.
            maxValText.setVisibility(View.GONE);
        }

        // Riga testo 01
        try {
            // Each text row is shown only for a non-empty value; a missing key throws on equals
            // and the catch clears and hides the row.
            if (!extras.getString("RIGATESTO01").equals("")) {
                row1Text.setVisibility(View.VISIBLE);
                row1Text.setText(extras.getString("RIGATESTO01"));

            } else {
                row1Text.setVisibility(View.GONE);

            }
        } catch (Exception ex) {
            row1Text.setText("");
            row1Text.setVisibility(View.GONE);

        }

        // Riga testo 02
        row2Text.setVisibility(View.GONE);
        // Hidden up front and then shown only when RIGATESTO02 has text.
        try {
            if (!extras.getString("RIGATESTO02").equals("")) {
                row2Text.setVisibility(View.VISIBLE);
                row2Text.setText(extras.getString("RIGATESTO02"));

            } else {
                row2Text.setVisibility(View.GONE);

            }
        } catch (Exception ex) {
            row2Text.setVisibility(View.GONE);
            row2Text.setText("");

        }

        // Riga testo 03
        try {
            if (!extras.getString("RIGATESTO03").equals("")) {
                row3Text.setVisibility(View.VISIBLE);
                row3Text.setText(extras.getString("RIGATESTO03"));

            } else {
                row3Text.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            row3Text.setVisibility(View.GONE);
            row3Text.setText("");
        }

        // Titolo operazione
        try {
            // Prefixes the operation description from DESCROPE with the lbl_operazione label; an
            // exception here, such as a null extras bundle, blanks the label.
            operationText.setText(getResources().getString(R.string.lbl_operazione) + ": " + extras.getString("DESCROPE"));
        } catch (Exception ex) {
            operationText.setText("");
        }

        // Listeners campi di testo...

        // EditText importo
        amountInput.setOnClickListener(new View.OnClickListener() {
            // Tapping the field clears the last validation message.
            public void onClick(View v) {
                errorsText.setText("");
            }
        });
        // Shows the numeric keyboard, accepts only digits, comma and dot, and caps the text at 10
        // characters.
        amountInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(10);
        amountInput.setFilters(filterArray);
        amountInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Digits are read as cents: typing 1, 2, 5 gives "0,01", then "0,012" → "0012" → 0.12
            // → "0,12", then "0,125" → "0125" → 1.25 → "1,25"; deleting from "1,25" leaves "1,2" →
            // "12" → "0,12".
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                Double decimalAmount = 0.0;

                // Empty text is left alone, so clearing the field (as onResume does) leaves it
                // blank instead of "0,00".
                if (!sequence.toString().equals("")) {

                    // The watcher is detached while the text is rewritten, because setText would
                    // otherwise call onTextChanged again and recurse.
                    amountInput.removeTextChangedListener(this);

                    amountFormat = new DecimalFormat("0.00");

                    // Sostituisce le virgole o punti eventuali
                    String currentAmount = amountInput.getText().toString().replaceAll("[,.]", "");

                    try {
                        // Every separator has been stripped, so the remaining digits are a cents
                        // count and dividing by 100 gives the decimal amount.
                        decimalAmount = Double.parseDouble(currentAmount) / 100;

                    } catch (Exception ex) {
                        // Text that cannot be parsed becomes 0.0, which is shown as "0,00".
                        decimalAmount = 0.0;
                    }

                    // The "0.00" pattern gives two decimals and no grouping; the replace turns a
                    // dot decimal separator into the comma the rest of the screen expects.
                    amountInput.setText(amountFormat.format(decimalAmount).replace(".", ","));

                    amountInput.addTextChangedListener(this);

                    // The cursor goes back to the end so the next digit is appended on the cents
                    // side.
                    amountInput.setSelection(amountInput.getText().length());

                }
            }

        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            // Three stages: a format check, the MINVAL/MAXVAL bounds, then the screen choice
            // through isAmountValid; any failed stage shows an error and leaves the user on this
            // screen.
            public void onClick(View v) {

                // Nasconde tastiera
                hideKeyboard();

                // The configured currency label is removed before testing for emptiness, so a
                // field holding only that label counts as empty.
                if (!amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").equals("")) {
                    try {
                        // The comma is turned into a dot because Double.parseDouble accepts only a
                        // dot as the decimal point.
                        Double.parseDouble(amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", "."));
                        inputValid = true;
                    } catch (Exception ex) {
                        inputValid = false;
                    }

                    // controlla importo valido
                    if (inputValid) {
                        inputValid = true;
                    } else {
                        // importo non valido
                        inputValid = false;
                        errorsText.setText(getResources().getString(R.string.lbl_importononcorretto));
                    }

                } else {
                    // importo non inserito
                    inputValid = false;
                    errorsText.setText(getResources().getString(R.string.lbl_importononcorretto));
                }

                // se importo valido
                if (inputValid) {

                    // se esiste MIN controlla che sia minore o uguale di importo
                    try {
                        // The bounds are compared in cents: "12,50" becomes "1250", so a MINVAL of
                        // "1000" passes and "1300" fails. A missing MINVAL or MAXVAL throws on
                        // equals and is treated as an invalid amount.
                        if (!extras.getString("MINVAL").equals("")) {
                            BigInteger typedAmount = new BigInteger(amountInput.getText().toString().replace(",", ""));
                            BigInteger minVal = new BigInteger(extras.getString("MINVAL"));
                            inputValid = (typedAmount.compareTo(minVal) >= 0);
                        } else {
                            // importo minimo non specificato
                            inputValid = true;
                        }
                        // MAXVAL is checked only after MINVAL passes, so the first bound that
                        // fails decides the result.
                        if (inputValid) {
                            // se esiste MAX controla che sia maggiore o uguale di importo
                            if (!extras.getString("MAXVAL").equals("")) {
                                BigInteger typedAmount = new BigInteger(amountInput.getText().toString().replace(",", ""));
                                BigInteger maxVal = new BigInteger(extras.getString("MAXVAL"));

                                // Equal values pass: with MAXVAL "1250", the input "12,50" is
                                // accepted.
                                inputValid = (typedAmount.compareTo(maxVal) <= 0);

                            } else {
                                // importo massimo non specificato
                                inputValid = true;
                            }
                        }

                    } catch (Exception ex) {
                        // importo minore o maggiore ai valori MIN e MAX
                        inputValid = false;
                        // Bound failures without an exception leave inputValid false and get their
                        // message from the final else below.
                        errorsText.setText(getResources().getString(R.string.lbl_importo_nonvalido));

                    }

                    // SE NON CI SONO ERRORI...
                    if ((inputValid) && amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").trim().length() > 0) {

                        // ...E SE IL CAMPO IMPORTO È COMPILATO... CON AL MASSIMO 10 CARATTERI...
                        if (amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").trim().length() <= 10) {

                            // Any exception while building the intent, such as a missing CATEGORIA
                            // on the non-conditioned path, is caught with no message, and the user
                            // stays on this screen.
                            try {
                                Intent intent = new Intent();
                                Bundle nextExtras = new Bundle();
                                nextExtras.putString("MOVCOND", "");
                                nextExtras.putString("OPEPARAM01", extras.getString("OPEPARAM01"));

                                // isAmountValid is true only when the conditioning bit is set in
                                // OPEPARAM01 and every limit check passes.
                                if (isAmountValid()) {

                                    // minAmount, maxAmount and defaultAmount are all assigned
                                    // before isAmountValid can return true, so toString here does
                                    // not meet a null.
                                    intent = new Intent(ImportoActivity.this, MovimentoCondizActivity.class);

                                    nextExtras.putString("OPEPARAM01", extras.getString("OPEPARAM01"));
                                    nextExtras.putString("MOVCONDIMPORTO", "");
                                    nextExtras.putString("MOVCONDMINVAL", minAmount.toString());
                                    nextExtras.putString("MOVCONDMAXVAL", maxAmount.toString());
                                    nextExtras.putString("MOVCONDDEFVAL", defaultAmount.toString());

                                } else {


                                    // se category=S allora chiama la Activity CategoriaActivity...
                                    if ((extras.getString("CATEGORIA").equals("S"))) {

                                        // With a category the flow goes to CategoriaActivity and
                                        // the conditioning bounds are sent empty.
                                        intent = new Intent(ImportoActivity.this, CategoriaActivity.class);

                                        nextExtras.putString("MOVCOND", "");
                                        nextExtras.putString("OPEPARAM01", extras.getString("OPEPARAM01"));
                                        nextExtras.putString("MOVCONDIMPORTO", "");
                                        nextExtras.putString("MOVCONDMINVAL", "");
                                        nextExtras.putString("MOVCONDMAXVAL", "");


                                    } else {
                                        // altrimenti chiama la Activity RiepilogoActivity
                                        intent = new Intent(ImportoActivity.this, RiepilogoActivity.class);

                                        // Without a category the flow goes straight to the summary
                                        // screen, again with empty conditioning bounds.
                                        nextExtras.putString("MOVCOND", "");
                                        nextExtras.putString("OPEPARAM01", extras.getString("OPEPARAM01"));
                                        nextExtras.putString("MOVCONDIMPORTO", "");
                                        nextExtras.putString("MOVCONDMINVAL", "");
                                        nextExtras.putString("MOVCONDMAXVAL", "");
                                    }

                                    // The default value is sent empty on both non-conditioned
                                    // paths.
                                    nextExtras.putString("MOVCONDDEFVAL", "");

                                }

                                // Extras shared by all three target screens, copied from the
                                // incoming bundle so the later steps see the same card, operation
                                // and text rows.
                                nextExtras.putString("TITOLO", extras.getString("TITOLO"));
                                nextExtras.putString("TIPOOPE", extras.getString("TIPOOPE"));
                                nextExtras.putString("IDCAUSALE", extras.getString("IDCAUSALE"));
                                nextExtras.putString("IDCARD", extras.getString("IDCARD"));
                                nextExtras.putString("SALDOR", extras.getString("SALDOR"));
                                nextExtras.putString("SALDOP", extras.getString("SALDOP"));
                                nextExtras.putString("CATEGORIA", extras.getString("CATEGORIA"));
                                nextExtras.putString("DESCROPE", extras.getString("DESCROPE"));
                                nextExtras.putString("RICHIESTAPIN", extras.getString("RICHIESTAPIN"));
                                // The amount travels as a cents string with the comma removed:
                                // "12,50" is sent as "1250".
                                nextExtras.putString("VALIMPORTO", amountInput.getText().toString().replace(",", ""));
                                nextExtras.putString("VALPUNTI", "");
                                nextExtras.putString("TELEFONO", "");
                                nextExtras.putString("CATDESCR", "");
                                nextExtras.putString("CATPROD", "");
                                nextExtras.putString("PREVACTIVITY", "I");
                                nextExtras.putString("DESCPREMIO", "");
                                nextExtras.putString("MINVAL", extras.getString("MINVAL"));
                                nextExtras.putString("MAXVAL", extras.getString("MAXVAL"));
                                nextExtras.putString("CLIENTEDESCR", extras.getString("CLIENTEDESCR"));


                                nextExtras.putString("TIPOS", "I");

                                nextExtras.putString("BCLILIST", extras.getString("BCLILIST"));
                                nextExtras.putString("PARAM01", extras.getString("PARAM01"));
                                nextExtras.putString("PARAM02", extras.getString("PARAM02"));
                                nextExtras.putString("PARAM03", extras.getString("PARAM03"));
                                nextExtras.putString("PARAM04", extras.getString("PARAM04"));


                                nextExtras.putString("RIGATESTO01", extras.getString("RIGATESTO01"));
                                nextExtras.putString("RIGATESTO02", extras.getString("RIGATESTO02"));
                                nextExtras.putString("RIGATESTO03", extras.getString("RIGATESTO03"));

                                nextExtras.putString("MOVCONDIMPORTO", "");

                                nextExtras.putString("AMBITO", extras.getString("AMBITO"));

                                intent.putExtras(nextExtras);

                                // Starting the next screen and then finishing this one keeps the
                                // amount form off the back stack.
                                startActivity(intent);

                                ImportoActivity.this.finish();

                            } catch (Exception ex) {

                            }

                        } else {
                            // ...VISTO CHE IL CAMPO IMPORTO È COMPILATO... controlla limite caratteri
                            errorsText.setText(getResources().getString(R.string.lbl_importo_nonvalido));
                        }

                    } else {
                        // importo fuori dai limiti o non compilato
                        errorsText.setText(getResources().getString(R.string.lbl_importo_nonvalido));
                    }

                }

            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            // Leaves the operation and returns to MovimentoMainActivity with the title and
            // parameters.
            public void onClick(View v) {

                // Nasconde tastiera
                hideKeyboard();

                Bundle cancelExtras = new Bundle();
                Intent cancelIntent = new Intent(ImportoActivity.this, MovimentoMainActivity.class);

                try {
                    // Uses the incoming title when it exists and is non-empty; a key holding null
                    // makes equals throw, and the catch uses the title_movimento string instead.
                    cancelExtras.putString("TITOLO", extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("") ? extras.getString("TITOLO") : ImportoActivity.this.getString(R.string.title_movimento));
                } catch (Exception e){
                    cancelExtras.putString("TITOLO", ImportoActivity.this.getString(R.string.title_movimento));
                }
                // The parameters and AMBITO are copied as they are, null included.
                cancelExtras.putString("PARAM01", extras.getString("PARAM01"));
                cancelExtras.putString("PARAM02", extras.getString("PARAM02"));
                cancelExtras.putString("PARAM03", extras.getString("PARAM03"));
                cancelExtras.putString("PARAM04", extras.getString("PARAM04"));

                cancelExtras.putString("AMBITO", extras.getString("AMBITO"));

                cancelIntent.putExtras(cancelExtras);

                startActivity(cancelIntent);

                // Chiude tutte le altre activity
                finish();

            }

        });


        // Butoon indietro
        backButton.setOnClickListener(new View.OnClickListener() {
            // Returns to the operation list, passing the card, customer, list, title, parameters
            // and AMBITO.
            public void onClick(View v) {

                // Nasconde tastiera
                hideKeyboard();

                // The first attempt includes IDCARD and CLIENTEDESCR.
                try {
                    // MENU CHIAMATO DA HOME PRIMA SCHERMATA
                    Bundle backExtras = new Bundle();
                    Intent backIntent = new Intent(ImportoActivity.this, OpeListActivity.class);

                    backExtras.putString("IDCARD", extras.getString("IDCARD"));
                    backExtras.putString("CLIENTEDESCR", extras.getString("CLIENTEDESCR"));


                    backExtras.putString("TITOLO", extras.getString("TITOLO"));
                    backExtras.putString("BCLILIST", extras.getString("BCLILIST"));
                    backExtras.putString("PARAM01", extras.getString("PARAM01"));
                    backExtras.putString("PARAM02", extras.getString("PARAM02"));
                    backExtras.putString("PARAM03", extras.getString("PARAM03"));
                    backExtras.putString("PARAM04", extras.getString("PARAM04"));

                    backExtras.putString("AMBITO", extras.getString("AMBITO"));

                    backIntent.putExtras(backExtras);

                    startActivity(backIntent);

                    ImportoActivity.this.finish();

                } catch (Exception ex) {
                    // MENU CHIAMATO DA RISULTATO SALDO/ALTRO
                    Bundle backExtras = new Bundle();
                    // The catch path rebuilds the intent without IDCARD and CLIENTEDESCR and keeps
                    // the rest.
                    Intent backIntent = new Intent(ImportoActivity.this, OpeListActivity.class);

                    backExtras.putString("TITOLO", extras.getString("TITOLO"));
                    backExtras.putString("BCLILIST", extras.getString("BCLILIST"));
                    backExtras.putString("PARAM01", extras.getString("PARAM01"));
                    backExtras.putString("PARAM02", extras.getString("PARAM02"));
                    backExtras.putString("PARAM03", extras.getString("PARAM03"));
                    backExtras.putString("PARAM04", extras.getString("PARAM04"));

                    backExtras.putString("AMBITO", extras.getString("AMBITO"));

                    backIntent.putExtras(backExtras);

                    startActivity(backIntent);

                    ImportoActivity.this.finish();

                }

            }

        });

    }

    /**
     * Esegue ogni volta che l'activity va in primo piano.
     */
    @Override
    public void onResume() {
        // Runs after onCreate and on every return to the foreground, including after the early
        // return in onCreate.
        super.onResume();

        // Setta l'orientamento portrait
        setPortraitOrientation();

        // Azzera il campo importo (non inizializzato se onCreate è uscito in anticipo)
        if (amountInput != null) {
            // Clearing the field fires the TextWatcher with empty text, which leaves it blank;
            // amountInput is null only when onCreate returned early.
            amountInput.setText("");
        }

        // The error label is looked up again here because onCreate may have returned before
        // assigning it.
        if (isOnline) {
            // Se c'è connettività...
        } else {
            // Se non c'è connettività...
            errorsText = (TextView) findViewById(R.id.movimentoparam_txtErrors);
            errorsText.setText(getResources().getString(R.string.msg_alert_offline_ko));
        }

    }

    /**
     * Nasconde la tastiera quando l'utente tocca lo schermo.
     * @param event
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // nasconde tastiera
        hideKeyboard();
        // Returning true consumes touches that no child view handled, so tapping outside the field
        // only closes the keyboard.
        return true;
    }

    /**
     * Decides whether the operation needs the conditioning screen and fills minAmount, maxAmount
     * and defaultAmount for it. Gives false when the 16 bit of OPEPARAM01 is clear, when any parse
     * fails, or when a limit check fails.
     */
    private Boolean isAmountValid() {

        // Starts false so that every exception path returns false.
        valid = false;

        // A missing or non-numeric OPEPARAM01 makes Integer.parseInt throw, and the outer catch
        // returns false.
        try {

            // controlla flag CONDIZIONAMENTO se attivo...
            valid = ((Integer.parseInt(extras.getString("OPEPARAM01")) & 16) == 16);

            try {
                if (valid) {

                    // The field text is turned into a cents integer: "25,50" → 2550. The
                    // 10-character cap keeps this within int range.
                    amount = Integer.parseInt(amountInput.getText().toString().replaceAll("[,.]",""));

                    // SALDOP is read from the intent with its commas removed, so "1,000" becomes
                    // 1000; a missing SALDOP throws and the result is false.
                    balance = Integer.parseInt(getIntent().getStringExtra("SALDOP").replace(",", ""));

                    /*
                        preferences (servvaluta):
                        minimo dell'importo della transazione
                        massimo dell'importo della transazione
                        minimo del saldo della carta
                        massimo del saldo della carta
                    */
                    transactionMin = (preferences.getString("pref_movcond_movimpdgtmin", "").equals("")) ? 0 : Integer.parseInt(preferences.getString("pref_movcond_movimpdgtmin", "0"));
                    // An empty preference gives 0, and the matching check below is then skipped; a
                    // non-numeric value throws and makes the result false.
                    transactionMax = (preferences.getString("pref_movcond_movimpdgtmax", "").equals("")) ? 0 : Integer.parseInt(preferences.getString("pref_movcond_movimpdgtmax", "0"));
                    cardBalanceMin = (preferences.getString("pref_movcond_cardsaldomin", "").equals("")) ? 0 : Integer.parseInt(preferences.getString("pref_movcond_cardsaldomin", "0"));
                    cardBalanceMax = (preferences.getString("pref_movcond_cardsaldomax", "").equals("")) ? 0 : Integer.parseInt(preferences.getString("pref_movcond_cardsaldomax", "0"));

                    // The conditioning values use the same rule as the limits: empty gives 0, and
                    // any other text must parse as an integer.
                    minValue = (preferences.getString("pref_movcond_minvalvalore", "").equals("")) ? 0 : Integer.parseInt(preferences.getString("pref_movcond_minvalvalore", "0"));
                    maxValue = (preferences.getString("pref_movcond_maxvalvalore", "").equals("")) ? 0 : Integer.parseInt(preferences.getString("pref_movcond_maxvalvalore", "0"));
                    defaultValue = (preferences.getString("pref_movcond_defvalvalore", "").equals("")) ? 0 :  Integer.parseInt(preferences.getString("pref_movcond_defvalvalore", "0"));

                    // Types are read with "" as default, which falls to the switch default and
                    // keeps the computed base value.
                    minValueType = preferences.getString("pref_movcond_minvaltipo", "");
                    maxValueType = preferences.getString("pref_movcond_maxvaltipo", "");
                    defaultValueType = preferences.getString("pref_movcond_defvaltipo", "");

                    // Default minimo
                    minAmount = 1;

                    // The minimum is never below 1. "V" raises it to the configured value, and "P"
                    // takes a percent of the amount with integer division, so 10% of 2550 gives
                    // 255.
                    if (!preferences.getString("pref_movcond_minvalvalore", "").equals("")) {

                        switch (minValueType) {
                            case "V": // valore

                                // With "V" and a value of 0 or less, the minimum stays at 1.
                                minAmount = (minValue > minAmount) ? minValue : minAmount;

                                break;
                            case "P": // percentuale

                                // The percentage is applied only when both the percent and the
                                // amount are positive, and only if it exceeds the current minimum.
                                if (minValue > 0 && amount > 0) {
                                    if ((minValue * amount) / 100 > minAmount) {
                                        minAmount = (minValue * amount) / 100;
                                    }

                                }

                                break;
                            default:
                                break;
                            }

                        }

                        // Default massimo
                        maxAmount = (amount < balance) ? amount : balance;

                        // The base maximum is the smaller of the amount and the balance, and the
                        // configured value can only lower it. With amount 2550 and balance 1000
                        // the base is 1000, and "P" 50 gives 1275, which does not lower it.
                        if (!preferences.getString("pref_movcond_maxvalvalore", "").equals("")) {

                            switch (maxValueType) {
                                case "V": // valore

                                    // With "V" the maximum becomes the configured value when that
                                    // is smaller: with a base of 1000 and a value of 800, the
                                    // maximum is 800.
                                    maxAmount = (maxValue < maxAmount) ? maxValue : maxAmount;

                                    break;
                                case "P": // percentuale

                                    // Percent of the amount with integer division, used only when
                                    // it is below the current maximum.
                                    if (maxValue > 0 && amount > 0) {
                                        if ((maxValue * amount) / 100 < maxAmount) {
                                            maxAmount = (maxValue * amount) / 100;
                                        }
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }

                        // Default saldo di default
                        defaultAmount = maxAmount;

                        // The default starts at the maximum. "V" takes the configured value capped
                        // at the maximum; "P" 20 on amount 2550 gives 510, and a result at or
                        // above the maximum falls back to the maximum.
                        if (!preferences.getString("pref_movcond_defvalvalore", "").equals("")) {

                            switch (defaultValueType) {
                                case "V": // valore

                                    // A "V" value larger than the maximum is capped: value 1500
                                    // with maximum 1000 gives a default of 1000.
                                    defaultAmount = (defaultValue < maxAmount) ? defaultValue : maxAmount;

                                    break;
                                case "P": // percentuale

                                    // A percent or an amount of 0 or less skips this block, so the
                                    // default stays at the maximum.
                                    if (defaultValue > 0 && amount > 0) {
                                        if ((defaultValue * amount) / 100 < maxAmount) {
                                            defaultAmount = (defaultValue * amount) / 100;
                                        } else {
                                            defaultAmount = maxAmount;
                                        }
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }

                    if (balance > 0) {
                        // Se il saldo punti dell'utente è maggiore di zero l'operazione è valida...
                        valid = true;
                    }

                    // Se settati maggiori di zero...

                    if (!preferences.getString("pref_movcond_movimpdgtmin", "").equals("")) {
                        // Se è stato impostato un valore minimo sul movimento...
                        if(valid && (amount < transactionMin)) {
                            // ... e l'importo del movimento è minore di esso l'operazione non è valida
                            valid = false;
                        }
                    }

                    // With a transaction maximum set, an amount above it fails; an empty
                    // preference skips the check even though the field holds 0.
                    if(!preferences.getString("pref_movcond_movimpdgtmax", "").equals("")) {
                        // Se è stato impostato un valore massimo sul movimento...
                        if(valid && (amount > transactionMax)) {
                            // ... e l'importo del movimento è maggiore di esso l'operazione non è valida
                            valid = false;
                        }
                    }

                    // The card balance limits are applied to the balance from SALDOP, not to the
                    // amount.
                    if(!preferences.getString("pref_movcond_cardsaldomin", "").equals("")) {
                        // Se è stato impostato un saldo punti minimo della carta...
                        if(valid && (balance < cardBalanceMin)) {
                            // ... e il saldo punti della carta è minore di esso l'operazione non è valida
                            valid = false;
                        }
                    }

                    // With a card balance maximum set, a balance above it fails the check.
                    if(!preferences.getString("pref_movcond_cardsaldomax", "").equals("")) {
                        // Se è stato impostato un saldo punti massimo della carta...
                        if(valid && (balance > cardBalanceMax)) {
                            // ... e il saldo punti della carta è maggiore di esso l'operazione non è valida
                            valid = false;
                        }
                    }

                    if (minAmount < 1) {
                        minAmount = 1;
                    }

                    // The default is capped at the balance after the type rules have been applied.
                    if (defaultAmount > balance) {
                        defaultAmount = balance;
                    }

                    // The bound checks run only while valid is still true, so the first failure
                    // fixes the result.
                    if (valid && (maxAmount < 1)) {
                        valid = false;
                    }

                    // A minimum above the typed amount fails: "P" 110 on amount 1000 gives 1100 >
                    // 1000.
                    if(valid && (minAmount > amount)) {
                        valid = false;
                    }

                    // Contradictory bounds fail, for example a "V" minimum of 500 with a balance
                    // of 300 that caps the maximum at 300.
                    if (valid && (minAmount > maxAmount)) {
                        valid = false;
                    }

                    // This is the only return that can give true, and it comes after all three
                    // bound fields have been assigned.
                    return valid;
                }

            } catch (Exception ex) {
                // non esiste limite di saldo
                valid = false;
            }

        } catch (Exception ex) {
            // flag condizionamento non attivo
            valid = false;
        }

        // Reached when the conditioning bit is clear or an exception occurred; valid is false in
        // both cases.
        return valid;

    }
}
