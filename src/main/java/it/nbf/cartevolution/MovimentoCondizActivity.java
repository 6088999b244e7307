/*
 * Asks for an optional amount, switched on by a checkbox, before an operation continues, then
 * passes it on to the next Activity. onCreate first sends the user to LoginActivity when the
 * device is offline or no credentials are saved. Otherwise it styles the views from
 * SharedPreferences, fills the message and text rows from the launching Intent's extras, and
 * installs a watcher that keeps the amount shown with two decimals. The extras are kept in the
 * params field and read again by the three button handlers. Each handler copies a chosen set of
 * keys into a new Bundle, starts the next Activity and finishes this one. Only Avanti checks the
 * amount against MOVCONDMINVAL and MOVCONDMAXVAL.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.FormatUtils;

import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * checkConnectivity, isOnline, hideKeyboard, goBack, tintDrawable and the style* helpers are not
 * declared here and have no static import, so they come from MenuLauncherActivity or its
 * ancestors.
 */
public class MovimentoCondizActivity extends MenuLauncherActivity {

	private EditText importoInput;
	private CheckBox checkCredito;
	private TextView errors;
	private TextView title;
	private TextView operazione;
	private TextView msg01;
	private TextView msg02;
	private TextView msg03;
	private TextView rigaTesto01;
	private TextView rigaTesto02;
	private TextView rigaTesto03;
	private TextView rigaTesto04;
	private LinearLayout header;
	private LinearLayout infoLayout;
	private LinearLayout layout;
	private Button btnAvanti;
	private Button btnAnnulla;
	private Button btnIndietro;
	private SharedPreferences preferences;
	private Bitmap icon;
	/**
	 * Outcome of the latest Avanti validation; the click handler resets it to false at the start
	 * of each click and reads it only within that click.
	 */
	private Boolean valid = false;
	/**
	 * Starts as an empty Bundle, but onCreate replaces it with getIntent().getExtras(), which is
	 * null when no extras were sent; most reads below sit in try blocks, so a missing key or
	 * Bundle falls through to a default.
	 */
	private Bundle params = new Bundle();

	@Override
	public void onBackPressed() {
		// The system back key is routed to the inherited goBack() instead of the default Activity
		// behaviour.
		goBack();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movimentocondiz_layout);

		// checkConnectivity() has to run before isOnline is read on the next lines.
		checkConnectivity();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The password check reads pref_password and falls back to pref_pwd when that key is
        // absent; an offline device, an empty login or an empty password all stop here.
        if (!isOnline || preferences.getString("pref_login", "").equals("") || (preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Bundle params = new Bundle();
                    Intent intent = new Intent(MovimentoCondizActivity.this, LoginActivity.class);
                    // ERRDESCR carries the same offline message to LoginActivity, so it can be
                    // shown there after this screen is finished.
                    params.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    intent.putExtras(params);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialog.show();
            // Returning skips all view wiring, so fields such as errors stay null; onResume looks
            // that view up again for this reason.
            return;
        }

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		params = getIntent().getExtras();
		
		btnAvanti = (Button) findViewById(R.id.movimentocondiz_btnAvanti);
		btnAnnulla = (Button) findViewById(R.id.movimentocondiz_btnAnnulla);
		btnIndietro = (Button) findViewById(R.id.movimentocondiz_btnIndietro);
		checkCredito = (CheckBox) findViewById(R.id.movimentocondiz_checkCredito);
		header = (LinearLayout) findViewById(R.id.movimentocondiz_Header);
		infoLayout = (LinearLayout) findViewById(R.id.movimentocondiz_infoLayout);
		layout = (LinearLayout) findViewById(R.id.movimentocondiz_Layout);
		title = (TextView) findViewById(R.id.movimentocondiz_txtTitle);
		errors = (TextView) findViewById(R.id.movimentocondiz_txtErrors);
		msg01 = (TextView) findViewById(R.id.movimentocondiz_txtMsg01);
		msg02 = (TextView) findViewById(R.id.movimentocondiz_txtMsg02);
		msg03 = (TextView) findViewById(R.id.movimentocondiz_txtMsg03);
		operazione = (TextView) findViewById(R.id.movimentocondiz_txtOperazione);
		rigaTesto01 = (TextView) findViewById(R.id.movimentocondiz_txtRigaTesto01);
		rigaTesto02 = (TextView) findViewById(R.id.movimentocondiz_txtRigaTesto02);
		rigaTesto03 = (TextView) findViewById(R.id.movimentocondiz_txtRigaTesto03);
		rigaTesto04 = (TextView) findViewById(R.id.movimentocondiz_txtRigaTesto04);
		importoInput = (EditText) findViewById(R.id.movimentocondiz_txtInputValue);
		// IME_FLAG_NO_EXTRACT_UI keeps the soft keyboard from opening its full-screen extract
		// editor, so the field itself stays in view.
		importoInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// The hint names the currency from pref_servimportovaluta (default lbl_euro), giving the
		// label followed by the currency in parentheses.
		importoInput.setHint(getResources().getString(R.string.lbl_inserireimporto) + " ( " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " )");
		
		title.setText(getResources().getString(R.string.lbl_credito));

		// Imposta i componenti dinamici
		styleHeader(header, title, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
		styleLayout(layout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
		
		// Imposta i componenti generici

		styleText(errors, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(msg01, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(msg02, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(msg03, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(operazione, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(rigaTesto01, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(rigaTesto02, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(rigaTesto03, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(rigaTesto04, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		
		styleButton(btnAvanti, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
		styleButton(btnAnnulla, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
		// The back button uses the header colour pref_c01 and its own tint pref_cb07; the other
		// two buttons use pref_c02 and pref_bc02.
		styleButton(btnIndietro, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));
		
		// An empty pref_tb07 means the back button shows an icon; a non-empty value replaces the
		// icon with that text.
		if (preferences.getString("pref_tb07", "").equals("")) {
			// openFileInput reads from the app's private files, and the name comes from
			// pref_backicon; try-with-resources closes the stream on both paths.
			try (InputStream inputStream = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
				icon = BitmapFactory.decodeStream(inputStream);
				// The custom bitmap is scaled to the width and height of the bundled ic_back
				// drawable, so a downloaded icon of any size lines up with the others.
				BitmapDrawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(icon, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(),  true));
				btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
			} catch (Exception ex2) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
				btnIndietro.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon), null, null, null);
				BitmapDrawable d = new BitmapDrawable(getResources(), icon);
				btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
			}
		} else {
			btnIndietro.setText(preferences.getString("pref_tb07", ""));
		}
		
		// The Avanti and Annulla icons are tinted with pref_bc02; if anything fails, the empty
		// catch leaves the button without the tinted icon.
		try {
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
			btnAvanti.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon), null, null, null);
			BitmapDrawable d = new BitmapDrawable(getResources(), icon);
			btnAvanti.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
		} catch (Exception ex2) {}
		
		try {
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
			btnAnnulla.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon), null, null, null);
			BitmapDrawable d = new BitmapDrawable(getResources(), icon);
			btnAnnulla.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
		} catch (Exception ex2) {}

		try {
			// The [#MINVAL#] and [#MAXVAL#] placeholders in the stored template are replaced with
			// the formatted bounds from the extras; if formatting throws, the catch shows the
			// template unchanged.
			String message01 = preferences.getString("pref_movcond_msg01", "").replace("[#MINVAL#]", FormatUtils.formatAmount(getIntent().getStringExtra("MOVCONDMINVAL"))).replace("[#MAXVAL#]", FormatUtils.formatAmount(getIntent().getStringExtra("MOVCONDMAXVAL")));
			msg01.setText(message01);
		} catch (Exception ex) {
			msg01.setText(preferences.getString("pref_movcond_msg01", ""));
		}

		try {
			// A MOVCONDMINVAL above 1 (for example "500") shows msg02; "0" or "1" fills msg03 and
			// hides msg02; a missing or non-integer value throws to the outer catch and leaves
			// both as the layout defines them.
			if (Integer.parseInt(getIntent().getStringExtra("MOVCONDMINVAL")) > 1) {
				try {
					String message02 = preferences.getString("pref_movcond_msg02", "").replace("[#MINVAL#]", FormatUtils.formatAmount(getIntent().getStringExtra("MOVCONDMINVAL"))).replace("[#MAXVAL#]", FormatUtils.formatAmount(getIntent().getStringExtra("MOVCONDMAXVAL")));
					msg02.setText(message02);
					msg02.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					msg02.setText(preferences.getString("pref_movcond_msg02", ""));
				}
			} else {
				try {
					String message03 = preferences.getString("pref_movcond_msg03", "").replace("[#MINVAL#]", FormatUtils.formatAmount(getIntent().getStringExtra("MOVCONDMINVAL"))).replace("[#MAXVAL#]", FormatUtils.formatAmount(getIntent().getStringExtra("MOVCONDMAXVAL")));
					msg03.setText(message03);
					msg02.setVisibility(View.GONE);
				} catch (Exception ex) {
					msg03.setText(preferences.getString("pref_movcond_msg03", ""));
					msg02.setVisibility(View.GONE);
				}
					
			}
		} catch (Exception ex) {}
		
		try {
			// A missing key makes getString return null, so equals throws and the catch hides the
			// row; a null params Bundle ends up there too.
			if (!params.getString("RIGATESTO01").equals("")) {
				rigaTesto01.setVisibility(View.VISIBLE);
				rigaTesto01.setText(params.getString("RIGATESTO01"));	
			} else {
				rigaTesto01.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			rigaTesto01.setText("");
			rigaTesto01.setVisibility(View.GONE);
		}

		// The row is hidden first, so it stays hidden unless RIGATESTO02 holds text.
		rigaTesto02.setVisibility(View.GONE);

		try {
			if (!params.getString("RIGATESTO02").equals("")) {
				rigaTesto02.setVisibility(View.VISIBLE);
				rigaTesto02.setText(params.getString("RIGATESTO02"));	
			} else {
				rigaTesto02.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			rigaTesto02.setVisibility(View.GONE);
			rigaTesto02.setText("");
		}

		try {
			if (!params.getString("RIGATESTO03").equals("")) {
				rigaTesto03.setVisibility(View.VISIBLE);
				rigaTesto03.setText(params.getString("RIGATESTO03"));
			} else {
				rigaTesto03.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			rigaTesto03.setVisibility(View.GONE);
			rigaTesto03.setText("");
		}
		
		try {
			// When VALIMPORTO is set, this row shows it with the label and currency prefix,
			// formatted by FormatUtils.formatAmount.
			if (!params.getString("VALIMPORTO").equals("")) {
				rigaTesto04.setVisibility(View.VISIBLE);
				rigaTesto04.setText(getResources().getString(R.string.lbl_importodig) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(params.getString("VALIMPORTO")));
			} else {
				rigaTesto04.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			rigaTesto04.setVisibility(View.GONE);
			rigaTesto04.setText("");
		}

		try {
			operazione.setText(getResources().getString(R.string.lbl_operazione) + ": " + params.getString("DESCROPE"));
		} catch (Exception ex) {
			operazione.setText("");
		}
		
		// Tapping the field clears any error left by an earlier Avanti attempt.
		importoInput.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {
				errors.setText("");
			}
		});
		
		importoInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The numeric keyboard is requested, and only digits plus both decimal separators are
		// accepted, so a pasted currency sign or letter never reaches the watcher.
		importoInput.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));

        InputFilter[] filterArray = new InputFilter[1];
        // Caps the field at 10 characters, separator included.
        filterArray[0] = new InputFilter.LengthFilter(10);
        importoInput.setFilters(filterArray);

        // Treats the typed characters as a whole number of hundredths and rewrites the field on
        // every change, so the decimal point moves as digits are typed.
        importoInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is left alone, so clearing the text (as the checkbox does) does
                // not turn it into "0,00".
                if (!s.toString().equals("")) {
                    Double decimalAmount = 0.0;
                    // setText below would fire this listener again and recurse without end, so the
                    // listener is removed for the rewrite and added back afterwards.
                    importoInput.removeTextChangedListener(this);
                    DecimalFormat formatter = new DecimalFormat("0.00");

                    String text = importoInput.getText().toString();
                    // Removing the separators shifts the digits left. Example: "1,23" plus a typed
                    // 4 gives "1,234", then "1234", which becomes 12.34 and shows as "12,34".
                    text = text.replaceAll("[,.]", "");
                    // Any currency text in the field is removed as well, leaving only the digits
                    // to parse.
                    String digits = text.replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "");

                    try {
                        // Dividing by 100 turns the digit string into units with two decimals;
                        // "0123" gives 1.23. A parse failure gives 0.0, which shows as "0,00".
                        decimalAmount = Double.parseDouble(digits) / 100;
                    } catch (Exception ex) {
                        decimalAmount = 0.0;
                    }

                    // A dot from DecimalFormat is turned into a comma, so the shown value always
                    // uses a comma; this is the format Avanti later strips.
                    importoInput.setText(formatter.format(decimalAmount).replace(".", ","));
                    importoInput.addTextChangedListener(this);
                    // Putting the cursor at the end makes the next digit append on the right,
                    // which the shifting scheme above relies on.
                    importoInput.setSelection(importoInput.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
		
		infoLayout.setVisibility(View.VISIBLE);

		// With pref_movcond_vis set to "S", the checkbox decides whether an amount is entered, and
		// pref_movcond_default sets its starting state.
		if (preferences.getString("pref_movcond_vis", "").equals("S")) {
			if (preferences.getString("pref_movcond_default", "").equals("S")) {
				checkCredito.setChecked(true);
				importoInput.setVisibility(View.VISIBLE);
				// The watcher is already installed, so this text is reformatted at once; a
				// MOVCONDDEFVAL of "500" shows as "5,00".
				importoInput.setText(getIntent().getStringExtra("MOVCONDDEFVAL"));
			} else {
				checkCredito.setChecked(false);
				// INVISIBLE hides the field but keeps its space, so the layout does not shift when
				// the checkbox is toggled.
				importoInput.setVisibility(View.INVISIBLE);
			}
		} else {
			// When the option is not shown, the checkbox is hidden and the field is always
			// available, filled with the default value.
			checkCredito.setVisibility(View.INVISIBLE);
			importoInput.setVisibility(View.VISIBLE);
			importoInput.setText(getIntent().getStringExtra("MOVCONDDEFVAL"));
		}

        // Only "AUTO" changes anything here: it removes the field from the layout. "MAN", "STEP"
        // and any other value keep the visibility set above.
        switch (preferences.getString("pref_movcond_tipo", "MAN")) {
            case "MAN":
                break;
            case "STEP":
                break;
            case "AUTO":
                importoInput.setVisibility(View.GONE);
                break;
        }

		// Checking the box shows the field, fills in the default and opens the keyboard.
		// Unchecking hides it and clears the text; the watcher ignores the empty string.
		checkCredito.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (checkCredito.isChecked()) {
					importoInput.setVisibility(View.VISIBLE);
					importoInput.setText(getIntent().getStringExtra("MOVCONDDEFVAL"));
					AppUtils.showKeyboard(importoInput);
				} else {
					importoInput.setVisibility(View.INVISIBLE);
					importoInput.setText("");
				}
			}
		});

		btnAvanti.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hideKeyboard();
				// Checks run in order: the amount is valid, then it meets the minimum, then the
				// maximum, then the length; any failure sets an error and keeps the user on this
				// screen.
				valid = false;
				String amountText = importoInput.getText().toString();
				int intImporto = 0;
				try {
					// An empty amount with the box unchecked counts as valid, and the empty
					// amountText also skips the bound checks below.
					if (amountText.equals("") && (!checkCredito.isChecked())) {
						valid = true;
					} else {
						try {
							// Removing the comma gives the amount in hundredths: "12,50" becomes
							// 1250. A parse failure leaves intImporto at 0, which fails the check
							// below.
							intImporto = Integer.parseInt(amountText.replace(",", ""));
						} catch (Exception e) {
							valid = false;
						}
						// Only a positive amount passes, so "0,00" is rejected.
						if (intImporto > 0) {
							valid = true;
						}
					}
				} catch (Exception e) {
					valid = false;
				}
				if (valid) {
					try {
						// Bounds are compared in the same hundredths units. With MOVCONDMINVAL
						// "1000" and MOVCONDMAXVAL "5000", "12,50" (1250) passes and "60,00"
						// (6000) fails. An empty bound is skipped; a missing key throws and marks
						// the amount invalid.
						if (MovimentoCondizActivity.this.params.getString("MOVCONDMINVAL").equals("") || amountText.equals("")) {
							valid = true;
						} else {
							valid = (intImporto >= Integer.parseInt(MovimentoCondizActivity.this.params.getString("MOVCONDMINVAL")));
						}
						if (valid) {
							if (MovimentoCondizActivity.this.params.getString("MOVCONDMAXVAL").equals("") || amountText.equals("")) {
								valid = true;
							} else {
								valid = (intImporto <= Integer.parseInt(MovimentoCondizActivity.this.params.getString("MOVCONDMAXVAL")));
							}
						}
					} catch (Exception e) {
						valid = false;
						errors.setText(getResources().getString(R.string.lbl_importo_nonvalido));
					}
					if (valid) {
						if (amountText.trim().length() <= 10) {
							try {
								Bundle params = new Bundle();
								Intent intent = new Intent();
								// CATEGORIA "S" goes on to CategoriaActivity, and any other value
								// goes to RiepilogoActivity; if building the Intent throws, the
								// empty catch leaves this screen open.
								if (MovimentoCondizActivity.this.params.getString("CATEGORIA").equals("S")) {
									intent = new Intent(MovimentoCondizActivity.this, CategoriaActivity.class);
								} else {
									intent = new Intent(MovimentoCondizActivity.this, RiepilogoActivity.class);
								}
								params.putString("OPEPARAM01", MovimentoCondizActivity.this.params.getString("OPEPARAM01"));
								params.putString("TITOLO", MovimentoCondizActivity.this.params.getString("TITOLO"));
								params.putString("TIPOOPE", MovimentoCondizActivity.this.params.getString("TIPOOPE"));
								params.putString("IDCAUSALE", MovimentoCondizActivity.this.params.getString("IDCAUSALE"));
								params.putString("IDCARD", MovimentoCondizActivity.this.params.getString("IDCARD"));
								params.putString("SALDOR", MovimentoCondizActivity.this.params.getString("SALDOR"));
								params.putString("SALDOP", MovimentoCondizActivity.this.params.getString("SALDOP"));
								params.putString("DESCROPE", MovimentoCondizActivity.this.params.getString("DESCROPE"));
								params.putString("RICHIESTAPIN", MovimentoCondizActivity.this.params.getString("RICHIESTAPIN"));
								params.putString("VALIMPORTO", MovimentoCondizActivity.this.params.getString("VALIMPORTO"));
								// Fields this screen does not collect are reset to empty, and
								// PREVACTIVITY "MC", TIPOS "T" and MOVCOND "S" tell the next
								// screen which path was taken.
								params.putString("VALPUNTI", "");
								params.putString("TELEFONO", "");
								params.putString("CATEGORIA", MovimentoCondizActivity.this.params.getString("CATEGORIA"));
								params.putString("CATDESCR", "");
								params.putString("CATPROD", "");
								params.putString("PREVACTIVITY", "MC");
								params.putString("DESCPREMIO", "");
								params.putString("MINVAL", MovimentoCondizActivity.this.params.getString("MINVAL"));
								params.putString("MAXVAL", MovimentoCondizActivity.this.params.getString("MAXVAL"));
								params.putString("CLIENTEDESCR", MovimentoCondizActivity.this.params.getString("CLIENTEDESCR"));
								params.putString("TIPOS", "T");
								params.putString("BCLILIST", MovimentoCondizActivity.this.params.getString("BCLILIST"));
								params.putString("PARAM01", MovimentoCondizActivity.this.params.getString("PARAM01"));
								params.putString("PARAM02", MovimentoCondizActivity.this.params.getString("PARAM02"));
								params.putString("PARAM03", MovimentoCondizActivity.this.params.getString("PARAM03"));
								params.putString("PARAM04", MovimentoCondizActivity.this.params.getString("PARAM04"));
								params.putString("RIGATESTO01", MovimentoCondizActivity.this.params.getString("RIGATESTO01"));
								params.putString("RIGATESTO02", MovimentoCondizActivity.this.params.getString("RIGATESTO02"));
								params.putString("RIGATESTO03", MovimentoCondizActivity.this.params.getString("RIGATESTO03"));
								params.putString("MOVCOND", "S");
								// MOVCONDIMPORTO carries the amount in hundredths without the
								// comma ("12,50" is sent as "1250"), or an empty string when no
								// amount was entered.
								if (!importoInput.getText().toString().equals("")) {
									params.putString("MOVCONDIMPORTO", amountText.replace(",", ""));
								} else {
									params.putString("MOVCONDIMPORTO", "");
								}
								params.putString("MOVCONDMINVAL", MovimentoCondizActivity.this.params.getString("MOVCONDMINVAL"));
								params.putString("MOVCONDMAXVAL", MovimentoCondizActivity.this.params.getString("MOVCONDMAXVAL"));
								params.putString("MOVCONDDEFVAL", MovimentoCondizActivity.this.params.getString("MOVCONDDEFVAL"));
								params.putString("AMBITO", MovimentoCondizActivity.this.params.getString("AMBITO"));
								intent.putExtras(params);
								startActivity(intent);
								finish();
							} catch (Exception e) {
							}
						} else {
							errors.setText(getResources().getString(R.string.lbl_importo_nonvalido));
						}
					} else {
						errors.setText(getResources().getString(R.string.lbl_importononcorretto));
					}
				} else {
					// The same message covers an unparsable amount, a non-positive amount and a
					// failed bound check.
					errors.setText(getResources().getString(R.string.lbl_importononcorretto));
				}
			}
			
		});

		// Annulla discards the amount and returns to MovimentoMainActivity, passing on only the
		// title, PARAM01 to PARAM04 and AMBITO.
		btnAnnulla.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hideKeyboard();
                Bundle params = new Bundle();
                Intent intent = new Intent(MovimentoCondizActivity.this, MovimentoMainActivity.class);
				try {
                    // TITOLO is used when present and non-empty; otherwise title_movimento is
                    // used, and that is also the fallback if reading throws, for example when
                    // params is null.
                    params.putString("TITOLO", MovimentoCondizActivity.this.params.containsKey("TITOLO") && !MovimentoCondizActivity.this.params.getString("TITOLO").equals("") ? MovimentoCondizActivity.this.params.getString("TITOLO") : getString(R.string.title_movimento));
				} catch (Exception e) {
                    params.putString("TITOLO", getString(R.string.title_movimento));
                }

                params.putString("PARAM01", MovimentoCondizActivity.this.params.getString("PARAM01"));
                params.putString("PARAM02", MovimentoCondizActivity.this.params.getString("PARAM02"));
                params.putString("PARAM03", MovimentoCondizActivity.this.params.getString("PARAM03"));
                params.putString("PARAM04", MovimentoCondizActivity.this.params.getString("PARAM04"));

                params.putString("AMBITO", MovimentoCondizActivity.this.params.getString("AMBITO"));

                intent.putExtras(params);
                startActivity(intent);
				finish();
			}
		});
		
		// Indietro rebuilds the bundle for ImportoActivity with MOVCOND cleared; if building it
		// throws, the catch goes to OpeListActivity with a smaller set of keys instead.
		btnIndietro.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hideKeyboard();
				try {
					Bundle params = new Bundle();
					Intent intent = new Intent(MovimentoCondizActivity.this, ImportoActivity.class);
					params.putString("OPEPARAM01", MovimentoCondizActivity.this.params.getString("OPEPARAM01"));
					params.putString("TIPOOPE", MovimentoCondizActivity.this.params.getString("TIPOOPE"));
					params.putString("IDCAUSALE", MovimentoCondizActivity.this.params.getString("IDCAUSALE"));
					params.putString("IDCARD", MovimentoCondizActivity.this.params.getString("IDCARD"));
					params.putString("SALDOR", MovimentoCondizActivity.this.params.getString("SALDOR"));
					params.putString("SALDOP", MovimentoCondizActivity.this.params.getString("SALDOP"));
					params.putString("CATEGORIA", MovimentoCondizActivity.this.params.getString("CATEGORIA"));
					params.putString("RICHIESTAPIN", MovimentoCondizActivity.this.params.getString("RICHIESTAPIN"));
					params.putString("VALPUNTI", MovimentoCondizActivity.this.params.getString("VALPUNTI"));
					params.putString("VALIMPORTO", MovimentoCondizActivity.this.params.getString("VALIMPORTO"));
					params.putString("IDPREMIO", MovimentoCondizActivity.this.params.getString("IDPREMIO"));
					params.putString("TELEFONO", MovimentoCondizActivity.this.params.getString("TELEFONO"));
					params.putString("DESCROPE", MovimentoCondizActivity.this.params.getString("DESCROPE"));
					params.putString("MINVAL", MovimentoCondizActivity.this.params.getString("MINVAL"));
					params.putString("MAXVAL", MovimentoCondizActivity.this.params.getString("MAXVAL"));
					params.putString("CLIENTEDESCR", MovimentoCondizActivity.this.params.getString("CLIENTEDESCR"));
					params.putString("TIPOS", MovimentoCondizActivity.this.params.getString("TIPOS"));
					params.putString("BCLILIST", MovimentoCondizActivity.this.params.getString("BCLILIST"));
					// MOVCOND is cleared so the previous screen does not treat the amount step as
					// done.
					params.putString("MOVCOND", "");
					params.putString("MOVCONDMINVAL", MovimentoCondizActivity.this.params.getString("MOVCONDMINVAL"));
					params.putString("MOVCONDMAXVAL", MovimentoCondizActivity.this.params.getString("MOVCONDMAXVAL"));
					params.putString("MOVCONDDEFVAL", MovimentoCondizActivity.this.params.getString("MOVCONDDEFVAL"));
					try {
						// MOSTRAPREMIO is copied when it can be read; "N" is used only if reading
						// it throws.
						params.putString("MOSTRAPREMIO", MovimentoCondizActivity.this.params.getString("MOSTRAPREMIO"));
					} catch (Exception e) {
						params.putString("MOSTRAPREMIO", "N");
					}


                    try {
                        params.putString("TITOLO", MovimentoCondizActivity.this.params.containsKey("TITOLO") && !MovimentoCondizActivity.this.params.getString("TITOLO").equals("") ? MovimentoCondizActivity.this.params.getString("TITOLO") : getString(R.string.title_movimento));
                    } catch (Exception e) {
                        params.putString("TITOLO", getString(R.string.title_movimento));
                    }

                    params.putString("PARAM01", MovimentoCondizActivity.this.params.getString("PARAM01"));
                    params.putString("PARAM02", MovimentoCondizActivity.this.params.getString("PARAM02"));
                    params.putString("PARAM03", MovimentoCondizActivity.this.params.getString("PARAM03"));
                    params.putString("PARAM04", MovimentoCondizActivity.this.params.getString("PARAM04"));

					params.putString("RIGATESTO01", MovimentoCondizActivity.this.params.getString("RIGATESTO01"));
					params.putString("RIGATESTO02", MovimentoCondizActivity.this.params.getString("RIGATESTO02"));
					params.putString("RIGATESTO03", MovimentoCondizActivity.this.params.getString("RIGATESTO03"));

					intent.putExtras(params);
					startActivity(intent);
					finish();
				} catch (Exception ex) {
					// This fallback Bundle keeps only the title, BCLILIST, PARAM01 to PARAM04 and
					// AMBITO.
					Bundle params = new Bundle();
					Intent intent = new Intent(MovimentoCondizActivity.this, OpeListActivity.class);
					params.putString("TITOLO", MovimentoCondizActivity.this.params.getString("TITOLO"));
					params.putString("BCLILIST", MovimentoCondizActivity.this.params.getString("BCLILIST"));
					params.putString("PARAM01", MovimentoCondizActivity.this.params.getString("PARAM01"));
					params.putString("PARAM02", MovimentoCondizActivity.this.params.getString("PARAM02"));
					params.putString("PARAM03", MovimentoCondizActivity.this.params.getString("PARAM03"));
					params.putString("PARAM04", MovimentoCondizActivity.this.params.getString("PARAM04"));

					params.putString("AMBITO", MovimentoCondizActivity.this.params.getString("AMBITO"));

					intent.putExtras(params);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Connectivity is checked again each time the screen returns to the foreground, and an
		// offline device is reported in the errors line.
		checkConnectivity();
        if (!isOnline) {
			// The view is looked up again because onCreate may have returned before assigning
			// errors.
			errors = (TextView) findViewById(R.id.movimentocondiz_txtErrors);
			errors.setText(getResources().getString(R.string.msg_alert_offline_ko));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the Activity (none of its views consumed them) close the soft
		// keyboard, and returning true marks the event as handled.
		hideKeyboard();
		return true;
	}

}
