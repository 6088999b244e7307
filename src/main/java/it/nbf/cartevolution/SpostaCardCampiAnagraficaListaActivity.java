/*
 * Builds a data-entry form at run time from a list of card records passed in the launching intent
 * under "CAMPICARD", checks what the user typed, and sends the field codes and values to a service
 * as a "SPOSTACARDREG" request. onCreate first checks connectivity and stored credentials and
 * styles the screen from preferences. It then walks the records in order, adding a section header
 * row whenever the section changes and a label-plus-widget row for each record with a non-empty
 * code. The widget is a checkbox, a text box, a date box with slash insertion, a spinner or a link
 * icon, depending on the record's kind and type. The confirm button runs submitForm, which calls
 * validateForm and then reads each row's widget by the record's index; the service reply returns
 * through handleResponse, which opens the outcome screen, while back and cancel move to other
 * screens with selected extras carried forward.
 */
package it.nbf.cartevolution;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.CardRecord;
import it.nbf.evoapplibrary.CardListResponse;
import it.nbf.evoapplibrary.MessageResponse;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServiceTask;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class SpostaCardCampiAnagraficaListaActivity extends MenuLauncherActivity {

    /**
     * Default shared preferences, read for the login test in onCreate and for every colour and
     * icon setting.
     */
    private SharedPreferences  prefs;
    /**
     * Replaced in onCreate by the launching intent's extras; the navigation methods and
     * handleResponse copy named keys out of it. If onCreate stops at the offline test, it stays
     * this empty bundle.
     */
    private Bundle             extras        = new Bundle();

    private TextView           titleView;

    /**
     * Sent with the ServiceTask and compared in handleResponse with the reply's request type, so
     * that replies to other requests are ignored.
     */
    private String             requestType   = "SPOSTACARDREG";
    /**
     * Holds the task started by the last submission.
     */
    private AsyncTask<?, ?, ?> submitTask;

    private Bitmap             backIcon;

    private Button             backButton,
            cancelButton,
            confirmButton;

    /**
     * Parser over the "CAMPICARD" string; campi takes its rows, and their order decides the order
     * of the rows in formLayout.
     */
    private CardListResponse   campiReader;
    private CardRecord          currentCampo;
    private List<CardRecord>    campi         = new LinkedList<>();
    /**
     * One EditText per DATE record, in the order the records appear; dateIndex is the position of
     * the last one added and starts at -1, so the first add makes it 0.
     */
    private List<EditText>     dateFields     = new ArrayList<EditText>();
    /**
     * rowLayout is a scratch reference that each new row reassigns, so after the loop it no longer
     * points at any record's row.
     */
    private LinearLayout       rootLayout,
            formLayout,
            rowLayout;
    /**
     * Scratch references to the widget being built in the current loop pass; each pass creates new
     * objects instead of reusing the old ones.
     */
    private TextView           labelView;
    private EditText           editText;
    private CheckBox           checkBox;
    private Spinner            selectSpinner;
    private ArrayAdapter<String> spinnerAdapter;

    /**
     * Section of the last header added; starting empty means the first record with a non-empty
     * section always gets a header.
     */
    private String             lastSection    = "";

    /**
     * Options of the current SELECT record after splitting on "|".
     */
    private String[]           selectOptions;

    private int                dateIndex         = -1;

    /**
     * Shared by the watchers of all date fields: onTextChanged sets it to true on a deletion, and
     * afterTextChanged reads it to decide whether to put back a missing slash.
     */
    private Boolean            dateSlashPending  = false;

    /**
     * Scratch position of the stored value among the spinner options; it is reset to 0 after each
     * spinner so that the next search starts clean.
     */
    private Integer            selectIndex       = 0;

    /**
     * Per-field results used inside validateForm; both are set back to true for each non-empty
     * text box before its checks run.
     */
    private boolean            fieldsValid       = false,
            lengthValid       = false;

    /**
     * Sends the user back to the screen named by the "INTENT_CALLER" extra. "CLIENTELISTACTIVITY"
     * selects ClienteListActivity, and any other value, including a missing one, selects
     * SpostaCardInserisciActivity.
     */
    private void goToCaller() {
        hideKeyboard();
        String callerName;

        // A missing extra becomes "" because a switch on a null String throws a
        // NullPointerException.
        callerName = (getIntent().getStringExtra("INTENT_CALLER") == null ? "" : getIntent().getStringExtra("INTENT_CALLER"));

        Class<?> targetClass;

        switch (callerName) {

            case "CLIENTELISTACTIVITY":
                targetClass = ClienteListActivity.class;
                break;

            default:
                targetClass = SpostaCardInserisciActivity.class;
                break;

        }

        Bundle toSend = new Bundle();
        Intent toOpen = new Intent(this, targetClass);

        // These ten keys are copied from extras into the new bundle through AppUtils.copyExtras;
        // unlike returnToInserisci, they include both card ids.
        String[] keys = {"TITOLOSPOSTACARD_INSERISCI", "AMBITO",
                "PARAM01", "PARAM02", "PARAM03",
                "PARAM04", "PARAM05", "PARAM06",
                "IDCARDNUOVA", "IDCARDVECCHIA"};

        toOpen.putExtras(AppUtils.copyExtras(toSend, extras, keys));

        // Finishing first removes this screen from the back stack, so pressing back on the target
        // screen does not return here.
        finish();
        startActivity(toOpen);

    }

    /**
     * Cancel path: always opens SpostaCardInserisciActivity and forwards eight keys, leaving out
     * the two card ids.
     */
    private void returnToInserisci() {
        hideKeyboard();
        Bundle toSend = new Bundle();
        Intent toOpen = new Intent(this, SpostaCardInserisciActivity.class);

        String[] keys = {"TITOLOSPOSTACARD_INSERISCI", "AMBITO",
                "PARAM01", "PARAM02", "PARAM03",
                "PARAM04", "PARAM05", "PARAM06"};

        toOpen.putExtras(AppUtils.copyExtras(toSend, extras, keys));

        finish();
        startActivity(toOpen);
    }

    /**
     * Runs only when validateForm passes. It joins the code of each coded record and the value of
     * its widget with "|". Example: codes "A" and "B", a text box holding " x " and a checked
     * checkbox give "A|B" and "x|S" once the trailing bar is removed; an unchecked box would give
     * "x|".
     */
    private void submitForm() {

        if (validateForm()) {

            String campiNomi = "", campiValori = "";

            for (int i = 0; i < campi.size(); i++) {

                // Records with an empty code have no input row, so they contribute neither a name
                // nor a value.
                if (!campi.get(i).getCode().equals("") && campi.get(i).getCode() != null) {

                    // Relies on record i sitting at child i of formLayout, with child 0 the label
                    // and child 1 the input; a row without a second child gives null here, which
                    // matches none of the branches below, so the record is skipped.
                    View v = ((LinearLayout) formLayout.getChildAt(i)).getChildAt(1);

                    if (v instanceof EditText) {

                        campiNomi += campi.get(i).getCode() + "|";
                        campiValori += ((EditText) v).getText().toString().trim() + "|";

                    } else {

                        if (v instanceof CheckBox) {

                            campiNomi += campi.get(i).getCode() + "|";
                            campiValori += (((CheckBox) v).isChecked() ? "S" : "") + "|";

                        } else {

                            if (v instanceof Spinner) {

                                campiNomi += campi.get(i).getCode() + "|";
                                // The spinner sends the option text itself, trimmed, so a blank
                                // option sends an empty value.
                                campiValori += (((Spinner) v).getSelectedItem()).toString().trim() + "|";

                            }

                        }// if select/check/edit

                    }// select/check

                }// if not empty

            }// for

            // v01 and the two card ids come straight from the launching intent; v03 and v04 drop
            // the trailing separator added by the loop above.
            List<RequestParam> nvps = new ArrayList<RequestParam>();
            nvps.add(new RequestParam("v01", getIntent().getStringExtra("OPE")));
            nvps.add(new RequestParam("v02", getIntent().getStringExtra("IDCARDNUOVA")));	// IDCARD
            nvps.add(new RequestParam("v03", campiNomi.substring(0, campiNomi.length() - 1)));		// campiNomi
            nvps.add(new RequestParam("v04", campiValori.substring(0, campiValori.length() - 1)));// campiValori
            nvps.add(new RequestParam("v05", getIntent().getStringExtra("IDCARDVECCHIA")));	// IDCARDOLD

            // The reply arrives in handleResponse, matched by requestType.
            submitTask = new ServiceTask(this, requestType, nvps).execute();
            // Logs only the request name, not the values sent.
            Log.d("SP_SpostaCardCampi", requestType);
        }// if campiValidi

    }

    /**
     * The system back key goes through goBack, while the on-screen back button uses goToCaller.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * The deprecation warning covers Html.fromHtml(String), setBackgroundDrawable and
     * getDrawable(int) used below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.spostacardcampianagraficalista_layout);
        // Must run before the test below, which reads isOnline.
        checkConnectivity();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Offline, an empty login or an empty password shows the offline alert pointing at
        // LoginActivity and builds nothing else, so the buttons and layouts stay null. The
        // password falls back to "pref_pwd" when "pref_password" is absent.
        if (!isOnline || prefs.getString("pref_login", "").equals("") ||
                prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
            showOfflineAlert(LoginActivity.class);
        } else {

            // From here on, extras is the intent's own bundle, and all later key lookups read it.
            extras = getIntent().getExtras();

            backButton = (Button) findViewById(R.id.spostacardcampianagraficalista_btnIndietro);

            titleView = (TextView) findViewById(R.id.spostacardcampianagraficalista_txtTitle);
            rootLayout = (LinearLayout) findViewById(R.id.spostacardcampianagraficalista_Layout);
            formLayout = (LinearLayout) findViewById(R.id.spostacardcampianagraficalista_LinearLayout);

            // The title is "TITOLOSPOSTACARD_ANAGRAFICA" when present and non-empty, otherwise "";
            // any exception is swallowed and leaves the layout's own text.
            try {
                titleView.setText(extras.containsKey("TITOLOSPOSTACARD_ANAGRAFICA") &&
                                !extras.getString("TITOLOSPOSTACARD_ANAGRAFICA").equals("") ?
                        extras.getString("TITOLOSPOSTACARD_ANAGRAFICA") : "");

            } catch (Exception e) {

            }

            // Screen and back button colours come from preferences, with string resources as
            // defaults.
            styleLayout(rootLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            styleButton(backButton,
                    prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                    prefs.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

            // A non-empty "pref_tb07" turns the back button into a text button and skips the icon
            // entirely.
            if (!prefs.getString("pref_tb07", "").equals("")) {
                backButton.setText(prefs.getString("pref_tb07", ""));
            } else {
                // Opens the icon file named by "pref_backicon" from the app's private files and
                // scales it to the size of the bundled ic_back drawable, so a custom icon takes
                // the same space. The try-with-resources closes the stream.
                try (FileInputStream imageInput = openFileInput(prefs.getString("pref_backicon", "ic_back"))) {
                    backIcon =
                            BitmapFactory.decodeStream(imageInput);
                    BitmapDrawable iconDrawable =
                            new BitmapDrawable(getResources(),
                                    Bitmap.createScaledBitmap(backIcon,
                                            BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(),
                                            BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));

                    backButton.setCompoundDrawablesWithIntrinsicBounds(
                            tintDrawable(iconDrawable, prefs.getString("pref_cb07", getString(R.string.lbl_cb07))), null,
                            null, null);

                } catch (Exception e) {
                    // Any failure, such as a missing file or an image that cannot be decoded,
                    // falls back to the bundled drawable, tinted with the same colour as the
                    // custom icon.
                    backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
                    backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), backIcon), null,
                            null, null);

                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), backIcon);

                    backButton.setCompoundDrawablesWithIntrinsicBounds(
                            tintDrawable(iconDrawable, prefs.getString("pref_cb07", getString(R.string.lbl_cb07))), null,
                            null, null);
                }

            }

            // The on-screen back button goes to the caller screen, not through goBack.
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToCaller();
                }
            });

            // ////////////////////
            // DETTAGLIO CARD
            //////

            extras.containsKey("CAMPICARD");
            // The records are rebuilt from the "CAMPICARD" string each time the screen is created.
            campiReader = new CardListResponse(extras.getString("CAMPICARD"));
            campi = campiReader.getCardRows();

            // Each record adds zero, one or two rows: a header row when its section is non-empty
            // and differs from the last one, then an input row when its code is non-empty.
            // Example: sections "A", "A", "B" give headers before the first and third records
            // only.
            for (int i = 0; i < campi.size(); i++) {

                currentCampo = campi.get(i);

                // Only a change from the previous section starts a header, so records of one
                // section must be adjacent; a section that comes back after another gets a second
                // header.
                if (!currentCampo.getSection().equals("") && !currentCampo.getSection().equals(lastSection)) {

                    rowLayout = new LinearLayout(this);
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);

                    // The colour string is the "lbl_prefcolor" resource followed by the preference
                    // value; if Color.parseColor rejects it, the exception is swallowed and the
                    // default background stays.
                    try {
                        rowLayout.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) +
                                prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
                    } catch (Exception e) {

                    }

                    labelView = new TextView(this);
                    labelView.setText(Html.fromHtml(currentCampo.getSectionTitle()));
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(10, 5, 10, 5);

                    labelView.setLayoutParams(layoutParams);
                    // Header text is 26 on tablets and 11 on other devices, smaller than the 13
                    // used for field labels.
                    labelView.setTextSize((isTablet() ? 26.0f : 11.0f));
                    labelView.setGravity(Gravity.CENTER_VERTICAL);

                    try {
                        labelView.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) +
                                prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
                        labelView.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) +
                                prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
                    } catch (Exception e) {

                    }

                    rowLayout.addView(labelView);
                    formLayout.addView(rowLayout);

                    lastSection = currentCampo.getSection();

                }// if new section

                // Records with an empty code carry only section information and get no input row.
                if (!currentCampo.getCode().equals("")) {

                    rowLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(20, 5, 20, 5);
                    rowLayout.setLayoutParams(layoutParams);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);

                    labelView = new TextView(this);
                    labelView.setText(Html.fromHtml(currentCampo.getLabel()));
                    // Width 0 with weight 0.70 shares the free width by weight: next to a text box
                    // or spinner of weight 1, the label gets 0.70 / 1.70, about 41 percent.
                    labelView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0.70f));

                    try {
                        labelView.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) +
                                prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
                    } catch (Exception e) {
                        labelView.setTextColor(Color.BLACK);
                    }

                    labelView.setTextSize((isTablet() ? 26.0f : 13.0f));
                    labelView.setGravity(Gravity.CENTER_VERTICAL);

                    rowLayout.addView(labelView);

                    // Kind "INPUT" gives a checkbox or text box, "SELECT" gives a spinner and
                    // "URL" gives a link icon; any other kind leaves a row with the label alone.
                    if (currentCampo.getKind().equals("INPUT")) {

                        if (currentCampo.getType().equals("CHECKBOX")) {

                            checkBox = new CheckBox(this);
                            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            checkBox.setGravity(Gravity.RIGHT);
                            // Each input takes its record index as its view id.
                            checkBox.setId(i);
                            // A stored value of "S" checks the box, the same value submitForm
                            // sends for a checked box.
                            checkBox.setChecked(currentCampo.getValue().equals("S"));
                            checkBox.setTextSize((isTablet() ? 26.0f : 13.0f));

                            rowLayout.addView(checkBox);

                        } else {
                            // Every non-checkbox input builds this text box first; the type
                            // branches below decide its keyboard, and the DATE branch adds its own
                            // box from dateFields to the row instead.
                            editText = new EditText(this);
                            editText.setId(i);
                            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                            editText.setSingleLine(false);
                            editText.setLines(1);
                            editText.setSingleLine(true);

                            editText.setTextSize((isTablet() ? 26.0f : 13.0f));

                            editText.setLayoutParams(new LinearLayout.LayoutParams(0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                            // A hint is set only when the record supplies a non-empty one.
                            if (!currentCampo.getHint().equals("") && currentCampo.getHint() != null) {
                                editText.setHint(currentCampo.getHint());
                            }

                            //Aggiungo filtro su campi edit al massimo numero di caratteri
                            InputFilter[] FilterArray;

                            if (currentCampo.getType().equals("TEXT")) {
                                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                // setRawInputType replaces the whole input type, so this second
                                // call is the one in effect and carries the text class too.
                                editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                                rowLayout.addView(editText);

                            } else {

                                // The password transformation only masks the text on screen;
                                // submitForm still reads the plain text through getText.
                                if (currentCampo.getType().equals("PASSWORD")) {
                                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                                    rowLayout.addView(editText);
                                } else {
                                    // A HIDDEN field is shown but disabled; submitForm reads every
                                    // EditText, so its value is still sent.
                                    if (currentCampo.getType().equals("HIDDEN")) {
                                        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                        editText.setEnabled(false);
                                        editText.setClickable(false);

                                        rowLayout.addView(editText);
                                    } else {
                                        // EMAIL and TEL get a plain text keyboard; their format is
                                        // checked only in validateForm.
                                        if (currentCampo.getType().equals("EMAIL") || currentCampo.getType().equals("TEL")) {
                                            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);

                                            rowLayout.addView(editText);
                                        } else {

                                            // The digits key listener keeps typed characters to
                                            // 0-9, and the number class gives a numeric keyboard.
                                            if (currentCampo.getType().equals("NUMBER")) {
                                                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                                                rowLayout.addView(editText);
                                            } else {

                                                if (currentCampo.getType().equals("DATE")) {
                                                    // dateIndex is advanced before the add, so
                                                    // get(dateIndex) below always refers to the box just
                                                    // created.
                                                    dateIndex++;

                                                    dateFields.add(new EditText(this));
                                                    dateFields.get(dateIndex).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                                                    dateFields.get(dateIndex).setId(i);
                                                    dateFields.get(dateIndex).setSingleLine(false);
                                                    dateFields.get(dateIndex).setLines(1);
                                                    dateFields.get(dateIndex).setTextSize((isTablet() ? 26.00f : 13.00f));
                                                    dateFields.get(dateIndex)
                                                            .setLayoutParams(new LinearLayout.LayoutParams(0,
                                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                                                    if (!currentCampo.getHint().equals("") && currentCampo.getHint() != null) {
                                                        dateFields.get(dateIndex).setHint(currentCampo.getHint());
                                                    }

                                                    // Digits and "/" are the only characters the key
                                                    // listener accepts.
                                                    dateFields.get(dateIndex).setKeyListener(DigitsKeyListener.getInstance("0123456789/"));

                                                    // Each watcher needs its own field, but dateIndex
                                                    // keeps growing as later DATE records are added, so
                                                    // the current value is copied into a final variable
                                                    // the listener can capture.
                                                    final int index = dateIndex;
                                                    dateFields.get(index).addTextChangedListener(new TextWatcher() {

                                                        // On insertion, reaching length 2 or 5 appends a
                                                        // slash and moves the cursor to the end. Example:
                                                        // typing 1, 2 gives "12/", then 0, 3 gives "12/03/".
                                                        // The append fires this method again with length 3
                                                        // or 6, which returns at once.
                                                        @Override
                                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                            // count is 0 when characters were removed, so a
                                                            // deletion only flags the field for the repair in
                                                            // afterTextChanged.
                                                            if (count != 0) {
                                                                if (s.toString().length() != 2 && s.toString().length() != 5) {
                                                                    return;
                                                                } else {
                                                                    dateFields.get(index).append("/");
                                                                    dateFields.get(index)
                                                                            .setSelection(dateFields.get(index).length());
                                                                    dateSlashPending = false;
                                                                }
                                                            } else {
                                                                dateSlashPending = true;
                                                            }// if count>0
                                                        }

                                                        @Override
                                                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                                                      int after) {

                                                        }

                                                        @Override
                                                        public void afterTextChanged(Editable s) {
                                                            // After a deletion, a missing slash is put back.
                                                            // Example: deleting the slash of "12/3" leaves
                                                            // "123", which becomes "12/3" again; a length of 6
                                                            // with one slash, such as "12/034", becomes
                                                            // "12/03/4". Any other length returns and leaves the
                                                            // flag set.
                                                            if (dateSlashPending) {
                                                                int slashCounter = 0;
                                                                for (int i = 0; i < s.toString().length(); i++) {
                                                                    if (s.toString().charAt(i) == '/') {
                                                                        slashCounter++;
                                                                    }// if is slash
                                                                }// for
                                                                // The setText below fires the watcher again; those
                                                                // nested calls return early because the new length
                                                                // (4 or 7) is neither 2, 3, 5 nor 6.
                                                                if (s.toString().length() == 3 &&
                                                                        !s.toString().contains("/")) {
                                                                    dateFields.get(index)
                                                                            .setText(dateFields.get(index)
                                                                                    .getText()
                                                                                    .toString()
                                                                                    .substring(0, 2) +
                                                                                    "/" +
                                                                                    dateFields.get(index)
                                                                                            .getText()
                                                                                            .toString()
                                                                                            .substring(2, 3));
                                                                } else {
                                                                    if (s.toString().length() == 6 && slashCounter == 1) {
                                                                        dateFields.get(index)
                                                                                .setText(dateFields.get(index)
                                                                                        .getText()
                                                                                        .toString()
                                                                                        .substring(0, 5) +
                                                                                        "/" +
                                                                                        dateFields.get(index)
                                                                                                .getText()
                                                                                                .toString()
                                                                                                .substring(5, 6));
                                                                    } else {
                                                                        return;
                                                                    }// if len==6
                                                                }// if len==3
                                                                dateFields.get(index)
                                                                        .setSelection(dateFields.get(index).length());
                                                                dateSlashPending = false;
                                                            } else {
                                                                // Without a pending repair, a text of 10 or more
                                                                // characters is parsed as dd/MM/yyyy, and a text
                                                                // that fails is erased. Example: "31/02/2024" has no
                                                                // such day, so the box is cleared.
                                                                if (dateFields.get(index).getText().toString().length() >= 10) {

                                                                    SimpleDateFormat df =
                                                                            new SimpleDateFormat("dd/MM/yyyy");
                                                                    // Non-lenient parsing rejects out-of-range days and
                                                                    // months instead of rolling them into the next
                                                                    // month.
                                                                    df.setLenient(false);

                                                                    try {
                                                                        df.parse(s.toString());
                                                                    } catch (Exception e) {
                                                                        dateFields.get(index).setText("");
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    });

                                                    // limite di lunghezza del campo data (10 se non indicato)
                                                    try {

                                                        // A maxLength that is not a number makes parseInt
                                                        // throw; the catch then skips both branches, so the
                                                        // box gets no length filter at all.
                                                        if (!currentCampo.getMaxLength().equals("")) {
                                                            FilterArray = new InputFilter[]{
                                                                    new InputFilter.LengthFilter(Integer.parseInt(currentCampo.getMaxLength()))};
                                                            dateFields.get(dateIndex).setFilters(FilterArray);
                                                        } else {
                                                            FilterArray = new InputFilter[]{new InputFilter.LengthFilter(10)};
                                                            dateFields.get(dateIndex).setFilters(FilterArray);
                                                        }// if there is maxlenght

                                                    } catch (Exception e) {

                                                    }

                                                    // The stored value is set after the watcher is
                                                    // attached, so it goes through it: "12/03/2024"
                                                    // arrives as a 10-character insertion, is parsed,
                                                    // and is cleared if it is not a valid date.
                                                    dateFields.get(dateIndex).setText((!currentCampo.getValue().equals("")
                                                            ? currentCampo.getValue() : ""));

                                                    rowLayout.addView(dateFields.get(dateIndex));

                                                } else {
                                                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT);

                                                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                                    rowLayout.addView(editText);
                                                }// if dateformat
                                            }// if numeric
                                        }// if email
                                    }// if readonly
                                }// if password
                            }// if text

                            // The record's maxLength, when numeric, limits the text box; a
                            // non-numeric value is swallowed and leaves no limit.
                            try {

                                if (!currentCampo.getMaxLength().equals("")) {
                                    FilterArray = new InputFilter[]{
                                            new InputFilter.LengthFilter(Integer.parseInt(currentCampo.getMaxLength()))};
                                    editText.setFilters(FilterArray);
                                }// if there is maxlenght

                            } catch (Exception e) {

                            }

                            // The stored value is filled in after the filter is set.
                            editText.setText((!currentCampo.getValue().equals("") ? currentCampo.getValue() : ""));

                            // Moves the cursor to the end of the stored value; any exception is
                            // ignored.
                            try {
                                editText.setSelection(editText.getText().length());
                            } catch (Exception e) {

                            }

                        }// if not checkbox

                    } else {

                        // A SELECT record with an empty options string gets no spinner.
                        if (currentCampo.getKind().equals("SELECT")) {

                            if (!currentCampo.getOptions().equals("")) {
                                currentCampo.getOptionLabels();
                                // The -1 limit keeps empty items: "A|B|" gives "A", "B" and "", so
                                // a blank choice stays selectable and the required check in
                                // validateForm can reject it.
                                selectOptions = (currentCampo.getOptions()).split("\\|", -1);
                            } else {
                                selectOptions = new String[0];
                            }// if has params

                            // With no options the row keeps only its label; getChildAt(1) then
                            // returns null, and submitForm and validateForm skip the record.
                            if (selectOptions.length > 0) {

                                selectSpinner = new Spinner(this);
                                selectSpinner.setId(i);
                                selectSpinner.setLayoutParams(new LinearLayout.LayoutParams(0,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                                spinnerAdapter = new ArrayAdapter<String>(this,
                                        android.R.layout.simple_spinner_item, selectOptions);

                                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                selectSpinner.setAdapter(spinnerAdapter);

                                if (!currentCampo.getValue().equals("")) {

                                    try {

                                        // Keeps the first position whose text equals the stored
                                        // value. Example: options "", "X", "Y" with value "Y" give
                                        // 0, 0, then 2. With no match the spinner stays on
                                        // position 0.
                                        for (int selectedPosition = 0; selectedPosition < selectOptions.length;
                                             selectedPosition++) {

                                            if (selectIndex == 0) {
                                                selectIndex =
                                                        (selectOptions[selectedPosition].equals(currentCampo.getValue()) ?
                                                                selectedPosition : 0);
                                            }
                                        }

                                        selectSpinner.setSelection(selectIndex);

                                        // Reset so that the next spinner's search starts again
                                        // from 0.
                                        selectIndex = 0;

                                    } catch (Exception e) {

                                    }
                                }// if has saved value

                                rowLayout.addView(selectSpinner);

                            }// if select options
                            //..........................INIZIO CAMPO URL.............................

                        } else {

                            // A URL record shows an icon that opens the record's value with
                            // ACTION_VIEW.
                            if (currentCampo.getKind().equals("URL")) {

                                //Creo un button per andare al link
                                ImageView ico = new ImageView(this);

                                ico.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_infologin));

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                // 40 dp side margins, converted to pixels with dpToPx.
                                params.setMargins(dpToPx(40), 0, dpToPx(40), 0);

                                ico.setLayoutParams(params);

                                // The icon is tinted with the "pref_bc02" colour; if parsing fails
                                // it is tinted black.
                                try {
                                    ico.getBackground()
                                            .setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) +
                                                            prefs.getString("pref_bc02",
                                                                    getResources().getString(R.string.lbl_fc02))),
                                                    PorterDuff.Mode.SRC_ATOP);
                                } catch (Exception e) {
                                    ico.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                }

                                // currentCampo changes on each pass of the loop, so the link is
                                // copied into a final variable for the click listener.
                                final String url = currentCampo.getValue();

                                // A failure to open the link, such as no app able to handle it, is
                                // logged and not shown to the user.
                                ico.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(ie);
                                        } catch (Exception e) {
                                            Log.e("SP_SpostaCardCampi", e.getMessage());
                                        }

                                    }
                                });

                                rowLayout.addView(ico);

                                rowLayout.setPadding(0, 0, 0, 0);
                            }//if url
                            //..........................FINE CAMPO URL.............................

                        }// if select
                    }// if edittext

                    // The input row is added only after its widget is in place, keeping the label
                    // at child 0 and the input at child 1.
                    formLayout.addView(rowLayout);

                }// if has name

            }// per ogni campo

            // The cancel and confirm buttons go in one last row after all the record rows.
            rowLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 5, 25, 25);
            rowLayout.setLayoutParams(layoutParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            // The button pair is inflated against rowLayout for its layout parameters but not
            // attached, then added explicitly below.
            LinearLayout buttonsLayout =
                    (LinearLayout) this.getLayoutInflater().inflate(R.layout.ll_annulla_conferma, rowLayout, false);
            cancelButton = (Button) buttonsLayout.findViewById(R.id.btnAnnulla);
            confirmButton = (Button) buttonsLayout.findViewById(R.id.btnConferma);

            styleButton(cancelButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            styleButton(confirmButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));

            rowLayout.addView(buttonsLayout);
            formLayout.addView(rowLayout);

            // Confirm validates the form and, when it passes, submits it.
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitForm();

                }
            });

            // Cancel leaves without sending anything and goes to the insert screen.
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    returnToInserisci();
                }
            });

            rowLayout = new LinearLayout(this);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 5, 20, 5);
            rowLayout.setLayoutParams(layoutParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        }// if prefs
    }

    @Override
    public void onResume() {
        // Connectivity is checked again on each resume, so a connection lost while the app was in
        // the background brings up the offline alert on return.
        super.onResume();
        checkConnectivity();

        // onCreate's own alert is already up when it stopped early, leaving backButton unbound.
        if (!isOnline && backButton != null) {
            showOfflineAlert(LoginActivity.class);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity hides the keyboard, and returning true marks
        // the event as handled.
        hideKeyboard();
        return true;
    }

    /**
     * Checks every record's widget, found by the same index lookup as submitForm, and gathers all
     * messages into one text, one line per problem, shown together. It returns true only when no
     * message was added.
     */
    public boolean validateForm() {
        hideKeyboard();

        String errorMsg = "";

        // A required empty text box, an unchecked required checkbox and a blank required spinner
        // each add the "obbligatorio" message.
        for (int i = 0; i < campi.size(); i++) {

            // Child 0 of each row is the label, so child 1 is the input being checked.
            View v = ((LinearLayout) formLayout.getChildAt(i)).getChildAt(1);

            if (v instanceof EditText) {

                if (!((EditText) v).getText().toString().trim().equals("")) {

                    // Reset for each field so that a failure on an earlier field does not suppress
                    // the checks on this one.
                    fieldsValid = true;
                    lengthValid = true;

                    if (campi.get(i).getType().equals("DATE")) {
                        //////////////////////////////////
                        // valido la data in formato dd/MM/yyyy
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        df.setLenient(false);

                        try {
                            // Only a text of exactly 10 characters is parsed; "1/3/2024" fails
                            // here on length alone and gets the date-format message.
                            if (((EditText) v).getText().toString().trim().length() == 10) {
                                df.parse(((EditText) v).getText().toString().trim());
                            } else {
                                errorMsg += String.format(getString(R.string.lbl_campo_nomecampo_formatodata), campi.get(i).getDescription()) + "\n";
                                fieldsValid = false;
                            }// if len==10

                        } catch (Exception e) {

                            errorMsg += String.format(getString(R.string.lbl_campo_nomecampo_formatodata), campi.get(i).getDescription()) + "\n";
                            fieldsValid = false;

                        }

                        /////////////////
                        //fine validate

                    } else {

                        // The email check uses the platform's Patterns.EMAIL_ADDRESS on the
                        // trimmed text.
                        if (campi.get(i).getType().equals("EMAIL")) {
                            /////////////////////////////
                            //// email pattern
                            if (!Patterns.EMAIL_ADDRESS.matcher(((EditText) v).getText().toString().trim())
                                    .matches()) {
                                errorMsg += String.format(getString(R.string.lbl_campo_nomecampo_formatomail), campi.get(i).getDescription()) + "\n";
                                fieldsValid = false;
                            }// if is mail matchof

                        } else {

                            // Example for the pattern below: "+1234567" passes, while "12345"
                            // fails with only five digits.
                            if (campi.get(i).getType().equals("TEL")) {

                                //////////////////////////////////////
                                // "+" facoltativo seguito da 6-14 cifre
                                if (!Pattern.compile("^((\\+)|())[0-9]{6,14}$")
                                        .matcher(((EditText) v).getText().toString().trim()).matches()) {
                                    errorMsg += String.format(getString(R.string.lbl_campo_nomecampo_formatotel), campi.get(i).getDescription()) + "\n";
                                    fieldsValid = false;
                                }// if is tel

                            }// tipo tel
                        }// tipo email
                    }// tipo data (campo valorizzato)

                    // The minimum length is checked only when the format passed. Example: a
                    // minLength of "3" and the value "ab" give 2 < 3 and a message naming the
                    // field and 3.
                    if (fieldsValid &&
                            !campi.get(i).getMinLength().equals("") &&
                            campi.get(i).getMinLength() != null &&
                            ((((EditText) v).getText().toString().trim()).length() <
                                                               Integer.parseInt(campi.get(i).getMinLength()))) {
                        errorMsg += String
                                .format(getString(R.string.lbl_campo_nomecampo_minlen), campi.get(i).getDescription(), campi.get(i).getMinLength()) +
                                "\n";
                        lengthValid = false;
                    }// if len<

                    // The maximum length is checked only when format and minimum both passed, so
                    // one field never yields more than one of these messages.
                    if (fieldsValid &&
                            lengthValid &&
                            !campi.get(i).getMaxLength().equals("") &&
                            campi.get(i).getMaxLength() != null &&
                            (((((EditText) v).getText().toString().trim()).length()) >
                                     Integer.parseInt(campi.get(i).getMaxLength()))) {
                        errorMsg += String
                                .format(getString(R.string.lbl_campo_nomecampo_maxlen), campi.get(i).getDescription(), campi.get(i).getMaxLength()) +
                                "\n";
                    }// if len>
                } else {
                    // An empty text box is an error only when its record's required flag is "S";
                    // otherwise it passes.
                    if (campi.get(i).getRequired().equals("S")) {
                        errorMsg += String.format(getString(R.string.lbl_campo_nomecampo_obbligatorio), campi.get(i).getDescription()) +
                                "\n";
                    }
                }// if campo valorizzato
            } else {

                // An optional checkbox is never an error, whether checked or not.
                if ((((v instanceof CheckBox) && campi.get(i).getRequired().equals("S")) &&
                        !((CheckBox) v).isChecked())) {
                    errorMsg += String.format(getString(R.string.lbl_campo_nomecampo_obbligatorio), campi.get(i).getDescription()) + "\n";

                } else {
                    // A required spinner fails when its selected option is blank after trimming,
                    // such as the empty item kept by the split in onCreate.
                    if (((v instanceof Spinner) && campi.get(i).getRequired().equals("S")) &&
                            ((((Spinner) v).getSelectedItem().toString().trim() == null) ||
                                     (((Spinner) v).getSelectedItem().toString().trim().equals("")))) {
                        errorMsg += String.format(getString(R.string.lbl_campo_nomecampo_obbligatorio), campi.get(i).getDescription()) +
                                "\n";
                    }
                }

            }// if spinner

        }// per ogni campo

        // With no message the form is valid.
        if (errorMsg.equals("")) {
            return true;
        } else {
            // The last newline is cut before the messages are shown under the "lbl_esitoko" title.
            AppUtils.showMessageWithTitle(this, errorMsg.substring(0, errorMsg.length() - 1), getString(R.string.lbl_esitoko));
            return false;
        }

    }// Fine Validate Form

    /**
     * Receives the result of the ServiceTask started in submitForm.
     */
    @SuppressWarnings("null")
    @Override
    public void handleResponse(Boolean success, Document response, String requestType, String errorMessage) {

        try {
            if (success) {

                // A reply is handled only when it belongs to this screen's request type and holds
                // exactly one HostData element; any other successful reply is ignored without a
                // message.
                if (requestType.equals(this.requestType) &&
                        response.getElementsByTagName("HostData")
                                .getLength() == 1) {
                    // The reply's status and messages are read through MessageResponse.
                    MessageResponse result = new MessageResponse(response, this);

                    // An application description is shown first; a host error is shown only when
                    // there is no application description.
                    if (result.getAppDescr().equals("")) {
                        if (result.getHostError().equals("")) {

                            Bundle toSend = new Bundle();
                            Intent toOpen = new Intent(this, SpostaCardEsitoActivity.class);

                            String[] keys = {"AMBITO",
                                    "TITOLOSPOSTACARD_INSERISCI",
                                    "TITOLO", "PARAM01", "PARAM02",
                                    "PARAM03", "PARAM04", "PARAM05",
                                    "PARAM06"};

                            // The keys are copied as they are, and the title shown on this screen
                            // is passed along as the outcome screen's title.
                            toSend = AppUtils.copyExtras(toSend, extras, keys);

                            toSend.putString("TITOLOSPOSTACARD_ESITO", titleView.getText().toString());


                            toSend.putString("CARDREGSTATO", result.getStatus());
                            // This branch runs only when getAppDescr() returned "", so the value
                            // passed here is that value.
                            toSend.putString("CARDREGDESC", result.getAppDescr());
                            toSend.putString("MSG01", result.getMessage01());
                            toSend.putString("MSG02", result.getMessage02());
                            toSend.putString("MSG03", result.getMessage03());

                            toOpen.putExtras(toSend);

                            // Starting the outcome screen before finishing still removes this
                            // screen from the back stack.
                            startActivity(toOpen);

                            finish();

                        } else {
                            AppUtils.showMessage(this, result.getHostError());
                        }// if no host error
                    } else {
                        AppUtils.showMessage(this, result.getAppDescr());
                    }// if no host appDescr
                }// if requestType
            }// if success
            else {
                // When the call failed, its error message is shown as it is.
                AppUtils.showMessage(this, errorMessage);
            }
        } catch (Exception e) {
            // Any exception while reading the reply or opening the next screen shows the generic
            // "lbl_erroreope" message instead.
            AppUtils.showMessage(this, getString(R.string.lbl_erroreope));
        }

    }
}
