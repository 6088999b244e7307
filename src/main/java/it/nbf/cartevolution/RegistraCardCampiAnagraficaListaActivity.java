/*
 * Builds a card-registration form at runtime from the field list in the launching intent's
 * "CAMPICARD" extra, checks what the user enters, and sends the entries as a "CARDREG" service
 * request. onCreate parses the list into listaLine and adds rows to formLayout: a header row for
 * each new section, and a label plus widget row for each field that has a code. validateData and
 * doRegistraCard read the widgets back from formLayout by each entry's position in listaLine,
 * always taking child 1 of the row. handleResponse receives the service outcome and either opens
 * RegistraCardEsitoActivity with the result in extras or shows a message.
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import it.nbf.evoapplibrary.CardListResponse;
import it.nbf.evoapplibrary.CardRecord;
import it.nbf.evoapplibrary.MessageResponse;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServiceTask;
import it.nbf.evoapplibrary.AppUtils;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RegistraCardCampiAnagraficaListaActivity extends MenuLauncherActivity {
	/**
	 * Holds the ServiceTask started by doRegistraCard; its outcome is handled in handleResponse
	 * under the operation type "CARDREG".
	 */
	private AsyncTask<?, ?, ?> asyncTask;
	/**
	 * Replaced in onCreate by the launching intent's extras. It supplies CAMPICARD and the title,
	 * and it is the source of the keys copied on to the next screen.
	 */
	private Bundle bundlePassato = new Bundle();
	private Button btnIndietro;
	private LinearLayout mainLayout;
	private SharedPreferences prefs;
	private TextView txtTitolo;

	private CardListResponse respJson;
	private LinearLayout rowLayout;
	private LinearLayout formLayout;
	/**
	 * Replaced in onCreate by the rows parsed from CAMPICARD; the position of an entry here is the
	 * index used to look up its row in formLayout.
	 */
	private List<CardRecord> listaLine = new LinkedList<CardRecord>();
	private String[] listaFin;
	/**
	 * _line, _txt, _spinner, dataAdapter, _edt and _ckBox are scratch references that are
	 * overwritten for every row built in onCreate.
	 */
	private CardRecord _line;

	private TextView _txt;
	private Spinner _spinner;

	private ArrayAdapter<String> dataAdapter;

	private EditText _edt;

	private CheckBox _ckBox;
	/**
	 * One EditText per DATE field, in creation order. counterData is the index of the last one
	 * added; it starts at -1 so the first increment yields 0.
	 */
	private List<EditText> listaDatePicker = new ArrayList<EditText>();

	/**
	 * Section code of the last header row added. A header is added only when a non-empty section
	 * differs from it, so consecutive fields with the same section share one header.
	 */
	private String lastSez = "";
	private int counterData = -1;
	/**
	 * Shared by the watchers of all date fields. A deletion sets it true, which tells
	 * afterTextChanged to restore a missing slash instead of checking the full date.
	 */
	private Boolean datePicking = false;

	/**
	 * Index of the option matching a spinner's preset value; reset to 0 after each spinner so the
	 * next one starts clean.
	 */
	private Integer spinnerSelectedRow = 0;
	private Button btnAnnulla;
	private Button btnConferma;

	/**
	 * Per-field flags in validateData: a failed format check skips the length checks, and a failed
	 * minimum-length check skips the maximum-length check.
	 */
	private boolean formatoCampoCorretto = false;
	private boolean minLunghezzaCampoCorretto = false;
	private Bitmap myIcon;

	/**
	 * Returns to the insertion screen, carrying the title, AMBITO and PARAM01 to PARAM06 from
	 * bundlePassato. finish() removes this screen from the back stack.
	 */
	private void apriRegistraCardInserisci() {
		hideKeyboard();
		Intent LaunchIntent = new Intent(this,
				RegistraCardInserisciActivity.class);
		LaunchIntent.putExtras(AppUtils.copyExtras(new Bundle(),
				bundlePassato, new String[] { "TITOLOREGCARD_INSERISCI",
						"AMBITO", "PARAM01", "PARAM02", "PARAM03", "PARAM04",
						"PARAM05", "PARAM06" }));
		finish();
		startActivity(LaunchIntent);
	}

	/**
	 * Back-button target: RegistraCardInserisciActivity by default, or the caller named in the
	 * INTENT_CALLER extra. A missing extra is treated as an empty string and keeps the default.
	 */
	private void CallPageIndietro() {
		hideKeyboard();
		Class<?> intentCls = RegistraCardInserisciActivity.class;
		String intentCaller = getIntent().getStringExtra("INTENT_CALLER") == null ? ""
				: getIntent().getStringExtra("INTENT_CALLER");
		// The hash case is followed by an equals check, so only the exact value
		// "CLIENTELISTACTIVITY" selects ClienteListActivity; any other value keeps the default
		// class.
		switch (intentCaller.hashCode()) {
		case 650324103:
			if (intentCaller.equals("CLIENTELISTACTIVITY")) {
				intentCls = ClienteListActivity.class;
			}
			break;
		}

		Intent LaunchIntent = new Intent(this, intentCls);
		LaunchIntent.putExtras(AppUtils.copyExtras(new Bundle(),
				bundlePassato, new String[] { "TITOLOREGCARD_INSERISCI",
						"AMBITO", "PARAM01", "PARAM02", "PARAM03", "PARAM04",
						"PARAM05", "PARAM06" }));
		finish();
		startActivity(LaunchIntent);
	}

	/**
	 * funzione per l'invio della request di registra card
	 */
	private void doRegistraCard() {
		// Nothing is sent unless every field passes validation; failures are shown by validateData
		// itself. Codes and values are collected as two parallel pipe-joined strings in the same
		// order. Example: a text field NAME containing "abc " and a checked box PRIV give
		// "NAME|PRIV" and "abc|S".
		if (validateData()) {
			String lstCampi = "";
			String lstValori = "";
			for (int i = 0; i < listaLine.size(); i++) {

				// Entries with an empty code were given no input row in onCreate, so they are
				// skipped here.
				if (!listaLine.get(i).getCode().equals("")
						&& listaLine.get(i).getCode() != null) {
					// get the child view
					View child = ((LinearLayout) formLayout.getChildAt(i))
							.getChildAt(1);

					EditText editText;
					Spinner spinnerText;
					CheckBox ckBoxText;
					if (child instanceof EditText) {
						editText = (EditText) child;

						lstCampi += listaLine.get(i).getCode() + "|";
						lstValori += editText.getText().toString().trim()
								+ "|";
					} else if (child instanceof CheckBox) {
						ckBoxText = (CheckBox) child;
						lstCampi += listaLine.get(i).getCode() + "|";
						// A checked box is sent as "S" and an unchecked one as an empty value,
						// which still keeps its slot between the pipes.
						lstValori += (ckBoxText.isChecked() ? "S" : "")
								+ "|";
					} else if (child instanceof Spinner) {
						spinnerText = (Spinner) child;

						lstCampi += listaLine.get(i).getCode() + "|";
						// A spinner sends the displayed text of its selected option, trimmed.
						lstValori += spinnerText.getSelectedItem()
								.toString().trim() + "|";
					}
				}
			}
			List<RequestParam> requestParams = new ArrayList<RequestParam>();

			// The operation and card id come straight from the launching intent's extras, not from
			// the copied keys.
			requestParams.add(new RequestParam("v01", getIntent().getStringExtra("OPE")));
			requestParams
					.add(new RequestParam("v02", getIntent().getStringExtra("IDCARD")));
			// Dropping the last character removes the trailing pipe. This assumes at least one
			// coded field contributed; with none, length - 1 is -1 and substring throws.
			requestParams.add(new RequestParam("v03", lstCampi.substring(0,
					lstCampi.length() - 1)));
			requestParams.add(new RequestParam("v04", lstValori.substring(0,
					lstValori.length() - 1)));

			// The request runs asynchronously. This method returns at once, and the result arrives
			// later in handleResponse.
			asyncTask = new ServiceTask(this, "CARDREG", requestParams).execute();
			Log.d("SP_RegistraCardCampi", "CARDREG");

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.nbf.cartevolution.MenuLauncherActivity#handleResponse(java.lang
	 * .Boolean, org.w3c.dom.Document, java.lang.String, java.lang.String)
	 */
	@Override
	public void handleResponse(final Boolean isOK, final Document _response,
			final String _opertype, String _message) {
		// Only "CARDREG" outcomes are handled, and only when the response has exactly one HostData
		// element; otherwise nothing is shown. The app description takes priority, then the host
		// error; success is assumed only when both are empty. Any exception shows the generic
		// lbl_erroreope message.
		try {
			if (isOK) {
				String messaggio = "";
				if (_opertype.equals("CARDREG")) {
					final NodeList stato = _response
							.getElementsByTagName("HostData");
					if (stato.getLength() == 1) {
						MessageResponse resp = new MessageResponse(_response,
								this);
						if (!resp.getAppDescr().equals(""))
							messaggio = resp.getAppDescr();
						else if (!resp.getHostError().equals(""))
							messaggio = resp.getHostError();
						else {
							// Success path: the result screen receives the context keys, this
							// screen's title as TITOLOREGCARD_ESITO, the status, the description
							// and the three message lines.
							Intent LaunchIntent = new Intent(this,
									RegistraCardEsitoActivity.class);
							Bundle esitoBundle = AppUtils.copyExtras(new Bundle(),
									bundlePassato, new String[] { "AMBITO",
											"TITOLOREGCARD_INSERISCI", "TITOLO", "PARAM01",
											"PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06" });

							esitoBundle.putString("TITOLOREGCARD_ESITO", txtTitolo.getText()
									.toString());
							esitoBundle.putString("CARDREGSTATO", resp.getStatus());
							esitoBundle.putString("CARDREGDESC", resp.getAppDescr());
							esitoBundle.putString("MSG01", resp.getMessage01());
							esitoBundle.putString("MSG02", resp.getMessage02());
							esitoBundle.putString("MSG03", resp.getMessage03());

							LaunchIntent.putExtras(esitoBundle);
							startActivity(LaunchIntent);
							finish();

							// Returning here skips the showMessage call below, which is meant only
							// for the error texts.
							return;
						}
						AppUtils.showMessage(this, messaggio);
					}

				}
			} else
				AppUtils.showMessage(this, _message);
		} catch (Exception ex) {
			AppUtils.showMessage(this,
					getString(R.string.lbl_erroreope));
		}
	}

	/**
	 * funzione che valida i dati dei campi della pagina
	 * 
	 * @return true se corretti
	 */
	public boolean validateData() {
		// Walks every row and collects one line per problem, so all errors appear in a single
		// dialog. A non-empty EditText is checked for format by type, then for minimum length,
		// then for maximum length. An empty EditText only fails if it is required ("S").
		hideKeyboard();
		String errorMsg = "";
		SimpleDateFormat simpleDateFormat;
		Spinner spinnerText;
		CheckBox ckBoxText;
		EditText editText;
		Pattern pattern;
		Matcher matcher;
		for (int i = 0; i < listaLine.size(); i++) {
			// get the child view
			View child = ((LinearLayout) formLayout.getChildAt(i))
					.getChildAt(1);
			// Verifica campi
			if (child instanceof EditText) {
				editText = (EditText) child;
				if (!editText.getText().toString().trim().equals("")) {
					// setto variabile di validazione a true. Invalido la
					// variabile
					// nei successivi step dipende dal tipo di campo selezionato
					// e il suo
					// contenuto
					formatoCampoCorretto = true;
					minLunghezzaCampoCorretto = true;

					// A date must be exactly 10 characters long and parse as dd/MM/yyyy.
					// setLenient(false) rejects out-of-range days or months instead of rolling
					// them into the next month.
					if (listaLine.get(i).getType().equals("DATE")) {
						simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
						simpleDateFormat.setLenient(false);
						try {
							if (editText.getText().toString().trim().length() == 10)
								simpleDateFormat.parse(editText.getText()
										.toString().trim());
							else {
								errorMsg += String.format(
										getString(R.string.lbl_campo_nomecampo_formatodata),
										listaLine.get(i).getDescription()) + "\n";
								formatoCampoCorretto = false;
							}
						} catch (Exception e) {
							errorMsg += String.format(
									getString(R.string.lbl_campo_nomecampo_formatodata),
									listaLine.get(i).getDescription()) + "\n";
							formatoCampoCorretto = false;
						}
					} else if (listaLine.get(i).getType().equals("EMAIL")) {
						// EMAIL uses Android's built-in Patterns.EMAIL_ADDRESS matcher on the
						// trimmed text.
						if (!Patterns.EMAIL_ADDRESS.matcher(
								editText.getText().toString().trim()).matches()) {
							errorMsg += String
									.format(getString(R.string.lbl_campo_nomecampo_formatomail),
											listaLine.get(i).getDescription()) + "\n";
							formatoCampoCorretto = false;
						}

					} else if (listaLine.get(i).getType().equals("TEL")) {
						// An optional leading plus followed by 6 to 14 digits, with nothing else.
						// "+123456" passes; "12345" (five digits) and "12-3456" fail.
						pattern = Pattern
								.compile("^((\\+)|())[0-9]{6,14}$");
						matcher = pattern.matcher(editText.getText().toString()
								.trim());
						if (!matcher.matches()) {
							errorMsg += String
									.format(getString(R.string.lbl_campo_nomecampo_formatotel),
											listaLine.get(i).getDescription()) + "\n";
							formatoCampoCorretto = false;
						}
					}

					if (formatoCampoCorretto) {
						// Lengths are stored as strings and parsed here. Example with min "3" and
						// max "5": "ab" reports the minimum and skips the maximum check, and
						// "abcdef" reports the maximum.
						if (!listaLine.get(i).getMinLength().equals("")
								&& listaLine.get(i).getMinLength() != null) {
							if (editText.getText().toString().trim().length() < Integer
									.parseInt(listaLine.get(i).getMinLength())) {
								minLunghezzaCampoCorretto = false;
								errorMsg += String
										.format(getString(R.string.lbl_campo_nomecampo_minlen),
												listaLine.get(i).getDescription(),
												listaLine.get(i).getMinLength())
										+ "\n";
							}
						}

						if (minLunghezzaCampoCorretto) {
							if (!listaLine.get(i).getMaxLength().equals("")
									&& listaLine.get(i).getMaxLength() != null) {
								if (editText.getText().toString().trim()
										.length() > Integer.parseInt(listaLine
										.get(i).getMaxLength()))
									errorMsg += String
											.format(getString(R.string.lbl_campo_nomecampo_maxlen),
													listaLine.get(i).getDescription(),
													listaLine.get(i).getMaxLength())
											+ "\n";
							}
						}
					}
				} else if (listaLine.get(i).getRequired().equals("S"))
					errorMsg += String
							.format(getString(R.string.lbl_campo_nomecampo_obbligatorio),
									listaLine.get(i).getDescription()) + "\n";
			} else if (child instanceof CheckBox) {
				// A required checkbox must be ticked.
				ckBoxText = (CheckBox) child;

				if (listaLine.get(i).getRequired().equals("S")
						&& !ckBoxText.isChecked())
					errorMsg += String
							.format(getString(R.string.lbl_campo_nomecampo_obbligatorio),
									listaLine.get(i).getDescription()) + "\n";

			} else if (child instanceof Spinner) {
				// A required spinner fails when its selected option is blank, for example the
				// empty entry produced by a trailing pipe in the options.
				spinnerText = (Spinner) child;

				if (listaLine.get(i).getRequired().equals("S")
						&& (spinnerText.getSelectedItem().toString().trim()
						.equals("") || spinnerText.getSelectedItem()
						.toString().trim() == null))
					errorMsg += String
							.format(getString(R.string.lbl_campo_nomecampo_obbligatorio),
									listaLine.get(i).getDescription()) + "\n";
			}
		}
		// An empty error text means every row passed. Otherwise the trailing newline is cut and
		// the text is shown under the lbl_esitoko title.
		if (errorMsg.equals(""))
			return true;
		else {
			AppUtils.showMessageWithTitle(this,
					errorMsg.substring(0, errorMsg.length() - 1),
					getString(R.string.lbl_esitoko));
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// The hardware back key goes through the inherited goBack, not through CallPageIndietro,
		// which the on-screen back button uses.
		goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registracardcampianagraficalista_layout);
		// The form is built only when online and with both a login and a password stored.
		// Otherwise the offline alert pointing to LoginActivity is shown, and none of the view
		// fields are bound.
		checkConnectivity();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (isOnline
				&& (!prefs.getString("pref_login", "")
				.equals("")
				&&
				!prefs.getString(
						"pref_password",
						prefs.getString("pref_pwd",
								"").toString())
						.equals(""))) {
			bundlePassato = getIntent().getExtras();

			btnIndietro = (Button) findViewById(R.id.registracardcampianagraficalista_btnIndietro);

			txtTitolo = (TextView) findViewById(R.id.registracardcampianagraficalista_txtTitle);

			mainLayout = (LinearLayout) findViewById(R.id.registracardcampianagraficalista_Layout);
			formLayout = (LinearLayout) findViewById(R.id.registracardcampianagraficalista_LinearLayout);

			try {
				// The title is empty when TITOLOREGCARD_ANAGRAFICA is missing or blank. Any
				// exception, for example from missing extras, is swallowed and leaves the layout's
				// own text.
				txtTitolo
						.setText(!bundlePassato.containsKey("TITOLOREGCARD_ANAGRAFICA")
								|| bundlePassato.getString(
								"TITOLOREGCARD_ANAGRAFICA").equals("") ? ""
								: bundlePassato.getString("TITOLOREGCARD_ANAGRAFICA"));
			} catch (Exception e) {
			}
			styleLayout(mainLayout,prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)));
			styleButton(btnIndietro,prefs.getString("pref_c01",getResources().getString(R.string.lbl_c01)),prefs.getString("pref_cb07",getResources().getString(R.string.lbl_cb07)));
			// The back button shows the text stored in pref_tb07 when it is set, and an icon
			// otherwise.
			if	(!prefs.getString("pref_tb07","").equals(""))
				btnIndietro.setText(prefs.getString("pref_tb07",""));
			else{
				// A custom icon is read from an app-private file named by pref_backicon and scaled
				// to the size of the bundled ic_back so both look alike, then tinted with
				// pref_cb07. If the file can't be opened or decoded, the catch uses the bundled
				// icon instead.
				try (FileInputStream imageInput = openFileInput(prefs.getString("pref_backicon","ic_back"))) {


					myIcon = BitmapFactory.decodeStream(imageInput);
					int intrinsicHeight = BitmapFactory.decodeResource(getResources(),R.drawable.ic_back).getHeight();
					int intrinsicWidth = BitmapFactory.decodeResource(getResources(),R.drawable.ic_back).getWidth();

					BitmapDrawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(myIcon , intrinsicWidth,intrinsicHeight, true));
					btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d,prefs.getString("pref_cb07",getString(R.string.lbl_cb07))), null, null, null);
				}catch(Exception ex){
					myIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_back);
					btnIndietro.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(this.getResources(), myIcon), null, null, null);
					BitmapDrawable d = new BitmapDrawable(getResources(), myIcon);
					btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d,prefs.getString("pref_cb07",getString(R.string.lbl_cb07))), null, null, null);
				}
			}
			btnIndietro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallPageIndietro();
				}
			});

			bundlePassato.containsKey("CAMPICARD");
			// CardListResponse parses the CAMPICARD text, and its rows drive both the layout built
			// here and the later validation and submission.
			respJson = new CardListResponse(bundlePassato.getString("CAMPICARD"));

			listaLine = respJson.getCardRows();

			for (int i = 0; i < listaLine.size(); i++) {
				// loop del traccato
				_line = listaLine.get(i);
				// The header row takes the full width and is coloured with the lbl_prefcolor
				// prefix plus the stored pref_c02 code. A colour that fails to parse leaves the
				// default.
				if (!_line.getSection().equals("") && !_line.getSection().equals(lastSez)) {
					rowLayout = new LinearLayout(this);
					rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);
					rowLayout.setGravity(Gravity.CENTER_VERTICAL);
					try {
						rowLayout.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02))));
					} catch (Exception ex) {
					}
					_txt = new TextView(this);
					_txt.setText(Html.fromHtml(_line.getSectionTitle()));
					LayoutParams tblRowTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tblRowTextParams.setMargins(10, 5, 10, 5);
					_txt.setLayoutParams(tblRowTextParams);
					// Text is 26 on tablets, and 11 for headers or 13 for fields on phones.
					_txt.setTextSize(isTablet() ? 26 : 11);
					_txt.setGravity(Gravity.CENTER_VERTICAL);
					try {
						_txt.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02))));
						_txt.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+prefs.getString("pref_fc02",getResources().getString(R.string.lbl_fc02))));

					} catch (Exception ex) {
					}

					rowLayout.addView(_txt);
					formLayout.addView(rowLayout);
					lastSez = _line.getSection();
				}
				// Each coded field gets a horizontal row with a label weighted .7. Editable
				// widgets and spinners are weighted 1, so the label gets about 41% of the width
				// (0.7 / 1.7).
				if (!_line.getCode().equals("")) {
					rowLayout = new LinearLayout(this);
					LayoutParams activityDetailsParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					activityDetailsParams.setMargins(20, 5, 20, 5);
					rowLayout.setLayoutParams(activityDetailsParams);
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);
					rowLayout.setGravity(Gravity.CENTER_VERTICAL);

					_txt = new TextView(this);
					_txt.setText(Html.fromHtml(_line.getLabel()));
					_txt.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, .7f));
					try {
						_txt.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+prefs.getString("pref_fc02",getResources().getString(R.string.lbl_fc02))));
					} catch (Exception ex) {
						_txt.setTextColor(Color.BLACK);
					}
					_txt.setTextSize((isTablet() ? 26 : 13));
					_txt.setGravity(Gravity.CENTER_VERTICAL);
					rowLayout.addView(_txt);

					if (_line.getKind().equals("INPUT")) {
						if (_line.getType().equals("CHECKBOX")) {
							_ckBox = new CheckBox(this);
							_ckBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
							_ckBox.setGravity(Gravity.RIGHT);
							// Each widget takes its listaLine position as its view id.
							_ckBox.setId(i);
							_ckBox.setChecked(_line.getValue().equals("S"));
							_ckBox.setTextSize((isTablet() ? 26 : 13));
							rowLayout.addView(_ckBox);

						} else {

							// One EditText is created for every non-checkbox input. For DATE
							// fields a separate EditText from listaDatePicker goes into the row
							// instead.
							_edt = new EditText(this);
							_edt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
							_edt.setId(i);
							_edt.setSingleLine(false);
							_edt.setLines(1);
							_edt.setSingleLine(true);
							_edt.setTextSize((isTablet() ? 26 : 13));
							_edt.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, 1f));
							if (!_line.getHint().equals("")&& _line.getHint() != null)
								_edt.setHint(_line.getHint());

							// TEXT (and unknown types below) capitalise each word; PASSWORD masks
							// the characters; HIDDEN is shown disabled but its value is still
							// sent. EMAIL and TEL take plain text and are only checked in
							// validateData.
							if (_line.getType().equals("TEXT")) {
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT);
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
								rowLayout.addView(_edt);
							} else if (_line.getType().equals("PASSWORD")) {
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT);
								_edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
								rowLayout.addView(_edt);
							} else if (_line.getType().equals("HIDDEN")) {
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT);
								_edt.setEnabled(false);
								_edt.setClickable(false);
								rowLayout.addView(_edt);
							} else if (_line.getType().equals("EMAIL")) {
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT);
								rowLayout.addView(_edt);
							} else if (_line.getType().equals("TEL")) {
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT);
								rowLayout.addView(_edt);

							} else if (_line.getType().equals("NUMBER")) {
								// The key listener accepts digits only, and the raw input type
								// asks for a numeric keyboard.
								_edt.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
								_edt.setRawInputType(InputType.TYPE_CLASS_NUMBER);
								rowLayout.addView(_edt);

							} else if (_line.getType().equals("DATE")) {
								counterData++;
								EditText tmpEDT = new EditText(this);
								tmpEDT.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
								listaDatePicker.add(tmpEDT);
								listaDatePicker.get(counterData).setId(i);
								listaDatePicker.get(counterData).setSingleLine(false);
								listaDatePicker.get(counterData).setLines(1);
								listaDatePicker.get(counterData).setTextSize((isTablet() ? 26 : 13));
								listaDatePicker.get(counterData).setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, 1f));

								if (!_line.getHint().equals(
										"")
										&& _line.getHint() != null)
									listaDatePicker.get(counterData)
											.setHint(_line.getHint());

								// Date fields accept only digits and slashes; the slashes are then
								// managed by the watcher below.
								listaDatePicker.get(counterData).setKeyListener(
										DigitsKeyListener
												.getInstance("0123456789/"));
								// Final copy of this field's index, so the watcher always
								// addresses its own EditText.
								final int idCorrente = counterData;
								// setto il listener per il cambio valore alla
								// edittext
								listaDatePicker
										.get(idCorrente)
										.addTextChangedListener(
												new TextWatcher() {

													// count is nonzero when characters were inserted.
													// Reaching length 2 or 5 appends a slash: typing
													// "1","2" gives "12/", and then "0","3" gives
													// "12/03/". The nested change caused by the append
													// has length 3 or 6, so it adds nothing. A deletion
													// arms the repair below.
													@Override
													public void onTextChanged(
															CharSequence s,
															int start,
															int before,
															int count) {
														// in caso di
														// retrocessione del
														// cursore non aggiungo
														// lo /
														if (count != 0) {
															// controllo sulla
															// lunghezza
															// della stringa
															if (s.toString()
																	.length() == 2
																	|| s.toString()
																	.length() == 5) {
																// aggiungo lo /
																listaDatePicker
																		.get(idCorrente)
																		.append("/");
																// riposiziono il
																// cursore al
																// termine della
																// stringa
																listaDatePicker
																		.get(idCorrente)
																		.setSelection(
																				listaDatePicker
																						.get(idCorrente)
																						.length());
																// imposto
																// attivazione dello
																// / (al
																// prossimo cambio
																// stringa o sul
																// Enter)
																datePicking = false;
															}
														}// fine gestione
														// aggiunta /
														else
															// imposto
															// attivazione dello
															// / (al prossimo
															// cambio stringa o
															// sul Enter)
															datePicking = true;
													}

													@Override
													public void beforeTextChanged(
															CharSequence s,
															int start,
															int count,
															int after) {

													}

													// After a deletion, the next edit restores a slash
													// that was erased. Example: "12/" with a backspace
													// becomes "12"; typing "3" gives "123", which is
													// rewritten to "12/3". Likewise "12/345" becomes
													// "12/34/5". Without a pending deletion, a complete
													// entry of 10 or more characters must parse
													// strictly, or the field is cleared.
													@Override
													public void afterTextChanged(
															Editable s) {

														// imposto / da back
														// space invece di
														// numero precedente (
														// inizio a gestirlo
														// dopo che ho
														// impostato / in
														// onTextChanged)
														if (datePicking) {
															// The number of slashes tells a 6-character string
															// missing its second slash apart from other
															// 6-character strings.
															int slashCounter = 0;
															for (int i = 0; i < s
																	.toString()
																	.length(); i++)
																if (s.toString()
																		.charAt(
																				i) == '/')
																	slashCounter++;

															if (s.toString()
																	.length() == 3
																	&& !s.toString()
																	.contains("/")) {
																listaDatePicker
																		.get(idCorrente)
																		.setText(
																				listaDatePicker
																						.get(idCorrente)
																						.getText()
																						.toString()
																						.substring(
																								0,
																								2)
																						+ "/"
																						+ listaDatePicker
																						.get(idCorrente)
																						.getText()
																						.toString()
																						.substring(
																								2,
																								3));
																listaDatePicker
																		.get(idCorrente)
																		.setSelection(
																				listaDatePicker
																						.get(idCorrente)
																						.length());
																datePicking = false;
															} else if (s.toString()
																	.length() == 6
																	&& slashCounter == 1) {
																listaDatePicker
																		.get(idCorrente)
																		.setText(
																				listaDatePicker
																						.get(idCorrente)
																						.getText()
																						.toString()
																						.substring(
																								0,
																								5)
																						+ "/"
																						+ listaDatePicker
																						.get(idCorrente)
																						.getText()
																						.toString()
																						.substring(
																								5,
																								6));
																listaDatePicker
																		.get(idCorrente)
																		.setSelection(
																				listaDatePicker
																						.get(idCorrente)
																						.length());
																datePicking = false;
															}// fine gestione back
														}// fine datePicking
														else {
															// The length filter set below normally caps input at
															// 10, so this check runs once the date is complete.
															if (listaDatePicker
																	.get(idCorrente)
																	.getText()
																	.toString()
																	.length() >= 10) {
																SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
																		"dd/MM/yyyy");
																simpleDateFormat
																		.setLenient(false);
																try {
																	simpleDateFormat
																			.parse(s.toString());
																} catch (Exception e) {
																	listaDatePicker
																			.get(idCorrente)
																			.setText(
																					"");
																}
															}
														}
													}
												});// fine listener

								// The field's maximum length caps the date, or 10 (dd/MM/yyyy)
								// when none is given. A maximum that isn't a number leaves no
								// filter.
								if (!_line.getMaxLength().equals("")) {
									try {
										InputFilter[] FilterArray = new InputFilter[1];
										FilterArray[0] = new InputFilter.LengthFilter(
												Integer.parseInt(_line.getMaxLength()));
										listaDatePicker.get(counterData)
												.setFilters(FilterArray);
									} catch (Exception ex) {

									}
								} else {
									try {
										InputFilter[] FilterArray = new InputFilter[1];
										FilterArray[0] = new InputFilter.LengthFilter(
												10);
										listaDatePicker.get(counterData)
												.setFilters(FilterArray);
									} catch (Exception ex) {

									}
								}
								listaDatePicker.get(counterData)
										.setText(
												!_line.getValue().equals("")
														? _line.getValue()
														: "");
								rowLayout.addView(listaDatePicker
										.get(counterData));
							} else {
								// NON E' STATO SPECIFICATO IL TESTO..SETTO
								// IL CAMPO COME DI DEFAULT
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT);
								_edt.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
								rowLayout.addView(_edt);
							}

							// A maximum length that isn't a number leaves the field without a
							// limit.
							if (!_line.getMaxLength().equals("")) {
								try {
									InputFilter[] FilterArray = new InputFilter[1];
									FilterArray[0] = new InputFilter.LengthFilter(Integer.parseInt(_line.getMaxLength()));
									_edt.setFilters(FilterArray);
								} catch (Exception ex) {

								}
							}
							_edt.setText(!_line.getValue().equals("") ? _line.getValue() : "");

							try {
								// Places the cursor after any preset value.
								_edt.setSelection(_edt.getText().length());
							} catch (Exception ex) {

							}
						}
					} else if (_line.getKind().equals("SELECT")) {
						// Splitting with limit -1 keeps trailing empty options, so "A|B|" gives
						// three entries, the last one blank. With no options no spinner is added,
						// and the row holds only its label.
						if (!_line.getOptions().equals("")) {
							_line.getOptionLabels();
							listaFin = _line.getOptions().split("\\|", -1);
						} else
							listaFin = new String[0];

						if (listaFin.length > 0) {
							_spinner = new Spinner(this);
							_spinner.setId(i);

							_spinner.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, 1f));
							dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaFin);

							dataAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							_spinner.setAdapter(dataAdapter);

							if (!_line.getValue().equals("")) {
								try {
									// Once a match at a nonzero index is stored, later iterations
									// leave it alone. A value that matches only at index 0, or
									// nowhere, selects the first option. Example: options "X|Y|Z"
									// with value "Y" select index 1.
									for (int j = 0; j < listaFin.length; j++) {
										if (spinnerSelectedRow == 0)
											spinnerSelectedRow = listaFin[j]
													.equals(_line
															.getValue())
													? j
													: 0;
									}

									_spinner.setSelection(spinnerSelectedRow);
									// Reset so the next spinner does not inherit this one's
									// selection.
									spinnerSelectedRow = 0;

								} catch (Exception ex) {

								}
							}
							rowLayout.addView(_spinner);
						}
					} else if (_line.getKind().equals("URL")) {
						// A URL row shows a tinted info icon that opens the field's value with
						// ACTION_VIEW. The ImageView is neither an EditText, a CheckBox nor a
						// Spinner, so the row is never validated or sent.
						final String url = _line.getValue();
						ImageView imgTemp = new ImageView(this);
						imgTemp.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_infologin));
						LayoutParams imgTempParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						imgTempParams.setMargins(dpToPx(40), 0, dpToPx(40), 0);
						imgTemp.setLayoutParams(imgTempParams);
						try {
							imgTemp.getBackground()
									.setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor)+prefs.getString("pref_bc02",getResources().getString(R.string.lbl_fc02))),
											PorterDuff.Mode.SRC_ATOP);
						} catch (Exception ex) {
							imgTemp.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
						}
						imgTemp.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								try {
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri.parse(url));
									// If the URL can't be parsed or opened, the exception is
									// logged instead of being raised.
									startActivity(i);
								} catch (Exception ex) {
									Log.e("SP_RegistraCardCampi",
											ex.getMessage());
								}
							}
						});
						rowLayout.addView(imgTemp);
						rowLayout.setPadding(0, 0, 0, 0);
					}

					formLayout.addView(rowLayout);
				}
			}

			// The cancel and confirm buttons are inflated into a last row placed after all field
			// rows, styled with the pref_c02 and pref_bc02 colours.
			rowLayout = new LinearLayout(this);
			LayoutParams activityDetailsParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			activityDetailsParams.setMargins(20, 5, 25, 25);
			rowLayout.setLayoutParams(activityDetailsParams);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout pulsanti = (LinearLayout) getLayoutInflater().inflate(R.layout.ll_annulla_conferma, rowLayout,false);
			btnAnnulla = (Button) pulsanti.findViewById(R.id.btnAnnulla);
			btnConferma = (Button) pulsanti.findViewById(R.id.btnConferma);
			styleButton(btnAnnulla, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			styleButton(btnConferma, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			rowLayout.addView(pulsanti);
			formLayout.addView(rowLayout);
			// Confirm validates and sends; cancel goes back to the insertion screen without
			// sending.
			btnConferma.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doRegistraCard();
				}
			});
			btnAnnulla.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					apriRegistraCardInserisci();

				}
			});
			rowLayout = new LinearLayout(this);
			activityDetailsParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			activityDetailsParams.setMargins(20, 5, 20, 5);
			rowLayout.setLayoutParams(activityDetailsParams);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		}else
			showOfflineAlert(LoginActivity.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		checkConnectivity();
		// On every return to the screen the login state is checked again.
		// onCreate's own alert is already up when it stopped early, leaving btnIndietro unbound.
		if (!isOnline && btnIndietro != null)
			showOfflineAlert(LoginActivity.class);
	}

	/**
	 * Android calls this only for touches that no child view consumed, such as taps on empty areas
	 * of the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch hides the keyboard, and the event is reported as consumed.
		hideKeyboard();
		return true;
	}
}
