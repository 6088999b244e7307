/*
 * Shows a summary of one card operation, built from the extras this screen was started with. Once
 * confirmed, it sends the operation as an OPEREG request through ServiceTask and then opens
 * EsitoActivity with the outcome. Setup runs only when isOnline holds and the login and password
 * preferences are non-empty; otherwise an alert leads to LoginActivity. The confirm button may
 * first ask for a numeric PIN, then sendOperation turns the extras and the OPEPARAM01 bit flags
 * into positional parameters named v01, v02 and so on. handleResponse reads the reply, builds
 * balance lines and forwards them, while cancel and back rebuild a Bundle from the same params to
 * reopen earlier screens; params and the busy flag are the state all these handlers share.
 */
package it.nbf.cartevolution;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import it.nbf.evoapplibrary.FormatUtils;
import it.nbf.evoapplibrary.OperationResult;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServiceTask;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Uses helpers inherited from MenuLauncherActivity or above, not declared here: checkConnectivity,
 * isOnline, the style and tint methods, hideKeyboard, isTablet and goBack.
 */
public class RiepilogoActivity extends MenuLauncherActivity {
	
	/**
	 * Keeps the AsyncTask returned by execute in sendOperation for the OPEREG request.
	 */
	private AsyncTask<?, ?, ?> task;
	/**
	 * Starts as an empty Bundle and is replaced by the intent extras only on the online path of
	 * onCreate. Every handler reads its string keys, and Bundle.getString returns null for a
	 * missing key, so the many .equals calls throw NullPointerException on an absent extra and
	 * land in the nearby catch blocks.
	 */
	private Bundle params = new Bundle();
	
	private LinearLayout layout;
	private LinearLayout header;	
	private TextView lblDati;
    private TextView txtTitle;
    private TextView rigaTesto01;
    private TextView rigaTesto02;
    private TextView rigaTesto03;
	private TextView txtOperazione;
	private TextView txtValue;	
	private TextView txtCategoria;
	private TextView txtCreditoConsumato;
	private TextView txtErrors;
	private Button btnAvanti;
	private Button btnAnnulla;
	private Button btnIndietro;
	private String buffer = "";
	private String lineBreak = "\n";
	private String lineBreakAlt = "\n";
	/**
	 * Amount to pay taken from the OPEREG reply and forwarded as IMPORTODAPAGARE, or "000" when
	 * the getter throws.
	 */
	private String importoDaPagare = "";
	/**
	 * Value sent as the amount for TIPOOPE "01": VALPUNTI when it is non-empty, otherwise
	 * VALIMPORTO.
	 */
	private String importo;
	/**
	 * PIN typed in the dialog, or "" when none was asked for; sendOperation appends it as a
	 * parameter.
	 */
	private String pin = "";
	/**
	 * Balance lines built in handleResponse by appending to the field's current text, which starts
	 * as "". They are passed to EsitoActivity as NUOVOSALDO1/2 and PRECSALDO1/2.
	 */
	private String nuovoSaldo1 = "";
	private String nuovoSaldo2 = "";
	private String precSaldo1 = "";
	private String precSaldo2 = "";
	/**
	 * Label for the kind of operation, ending in ":", chosen in onCreate from TIPOOPE;
	 * handleResponse puts it before DESCROPE when forwarding.
	 */
	private String descrOperazione = "";
	
	private SharedPreferences prefs;
	private Boolean dialogShown = false;
	/**
	 * True while an OPEREG request is pending, so a second confirm does not send a duplicate.
	 */
	private Boolean busy = false;
	
	private Bitmap bitmap;
	/**
	 * Parsed OPEREG reply, set in handleResponse and read by its getters there.
	 */
	private OperationResult result;	
	
	/**
	 * Gates the screen on connectivity and stored credentials, then styles every view from
	 * preferences, fills the summary lines from the extras and wires the three buttons. Each
	 * summary line sits in its own try block, so a missing or bad extra hides only that line and
	 * setup goes on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riepilogo_layout);
		// checkConnectivity runs before isOnline is tested just below.
		checkConnectivity();		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The password test uses pref_pwd as the default for pref_password. With pref_password
		// absent and pref_pwd "abc" the test passes; with both absent or empty, the else branch
		// shows the offline alert.
		if (isOnline && !prefs.getString("pref_login", "").equals("") && !prefs.getString("pref_password", prefs.getString("pref_pwd","")).equals("")) {
			params = getIntent().getExtras();
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			btnAvanti = (Button) findViewById(R.id.riepilogo_btnAvanti);
			btnAnnulla = (Button) findViewById(R.id.riepilogo_btnAnnulla);
			btnIndietro = (Button) findViewById(R.id.riepilogo_btnIndietro);
			layout = (LinearLayout) findViewById(R.id.riepilogo_Layout);
			header = (LinearLayout) findViewById(R.id.riepilogo_Header);
			lblDati = (TextView) findViewById(R.id.riepilogo_lblDati);
	    	txtTitle = (TextView) findViewById(R.id.riepilogo_txtTitle);	  
            rigaTesto01 = (TextView) findViewById(R.id.riepilogo_txtRigaTesto01);
            rigaTesto02 = (TextView) findViewById(R.id.riepilogo_txtRigaTesto02);
            rigaTesto03 = (TextView) findViewById(R.id.riepilogo_txtRigaTesto03);
	    	txtOperazione = (TextView) findViewById(R.id.riepilogo_txtOperazione);
	    	txtValue = (TextView) findViewById(R.id.riepilogo_txtValue);
	    	txtCategoria = (TextView) findViewById(R.id.riepilogo_txtCategoria);
			txtCreditoConsumato = (TextView) findViewById(R.id.riepilogo_txtCreditoConsumato);
	    	txtErrors = (TextView) findViewById(R.id.riepilogo_txtErrors);
	    	txtTitle.setText(getResources().getString(R.string.title_riepilogo));				
	    	// Each colour comes from a preference and falls back to the string resource with the
	    	// matching lbl_ name. The header and back button use pref_c01 as their first colour;
	    	// the layout and the confirm and cancel buttons use pref_c02.
	    	styleHeader(header, txtTitle, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
	    	styleLayout(layout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
	    	styleText(lblDati, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            styleText(rigaTesto01, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            styleText(rigaTesto02, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            styleText(rigaTesto03, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	styleText(txtOperazione, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	styleText(txtValue, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	styleText(txtCategoria, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			styleText(txtCreditoConsumato, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	styleText(txtErrors, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));		    	
			styleButton(btnAvanti, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			styleButton(btnAnnulla, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			styleButton(btnIndietro, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));
			// A non-empty pref_tb07 gives the back button that text; otherwise it gets an icon.
			if (!prefs.getString("pref_tb07","").equals(""))
            {
            	btnIndietro.setText(prefs.getString("pref_tb07",""));
            }
            else
            {
				// The icon is read from an app-private file named by pref_backicon, default
				// "ic_back"; try-with-resources closes the stream on success and on failure.
				try (FileInputStream imageInput = openFileInput(prefs.getString("pref_backicon","ic_back")))
				{
					bitmap = BitmapFactory.decodeStream(imageInput);
	            	// The custom image is scaled to the width and height of the bundled
	            	// R.drawable.ic_back, so a file of any size yields an icon of the standard
	            	// size.
	            	Bitmap resized = Bitmap.createScaledBitmap(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true);
	            	Drawable d = new BitmapDrawable(getResources(), resized);
	            	btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_cb07",getString(R.string.lbl_cb07))), null, null, null);
				}
				catch (Exception ex)
				{
					// Any failure, such as a missing file, falls back to the bundled ic_back
					// tinted with the same pref_cb07 colour; the tinted drawable, set last, is the
					// one shown.
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
					btnIndietro.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
					Drawable d = new BitmapDrawable(getResources(), bitmap);
	            	btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_cb07",getString(R.string.lbl_cb07))), null, null, null);
				}
            }
			try
			{
				// Confirm and cancel icons are tinted with pref_bc02; the second
				// setCompoundDrawables call replaces the untinted drawable, and any exception is
				// ignored.
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_conferma);
				btnAvanti.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				btnAvanti.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
			}
			catch (Exception ex)
			{
				
			}
			try
			{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
				btnAnnulla.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				btnAnnulla.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);		
			}
			catch (Exception ex)
			{
				
			}
            // Each optional text row is shown only when its extra is non-empty; a missing key
            // throws on .equals and the catch hides the row.
            try
            {
                if (!params.getString("RIGATESTO01").equals(""))
                {
                    rigaTesto01.setVisibility(View.VISIBLE);
                    rigaTesto01.setText(params.getString("RIGATESTO01"));
                }
                else
                    rigaTesto01.setVisibility(View.GONE);
            }
            catch (Exception ex)
            {
                rigaTesto01.setVisibility(View.GONE);
                rigaTesto01.setText("");
            }
            rigaTesto02.setVisibility(View.GONE);
            try
            {
                if (!params.getString("RIGATESTO02").equals(""))
                {
                    rigaTesto02.setVisibility(View.VISIBLE);
                    rigaTesto02.setText(params.getString("RIGATESTO02"));
                }
                else
                    rigaTesto02.setVisibility(View.GONE);
            }
            catch (Exception ex)
            {
                rigaTesto02.setVisibility(View.GONE);
                rigaTesto02.setText("");
            }
            try
            {
                if (!params.getString("RIGATESTO03").equals(""))
                {
                    rigaTesto03.setVisibility(View.VISIBLE);
                    rigaTesto03.setText(params.getString("RIGATESTO03"));
                }
                else
                    rigaTesto03.setVisibility(View.GONE);
            }
            catch (Exception ex)
            {
                rigaTesto03.setVisibility(View.GONE);
                rigaTesto03.setText("");
            }
            // TIPOOPE "03" picks the lbl_premio label, "04" lbl_coupon and any other value
            // lbl_operazione. For example, "04" with DESCROPE "X" shows the coupon label, ":", a
            // space and "X"; a missing TIPOOPE hides the line.
            try
            {
                if (params.getString("TIPOOPE").equals("03"))
                    descrOperazione = getResources().getString(R.string.lbl_premio) + ":";
                else if (params.getString("TIPOOPE").equals("04"))
                    descrOperazione = getResources().getString(R.string.lbl_coupon) + ":";
				else
					descrOperazione = getResources().getString(R.string.lbl_operazione) + ":";
                txtOperazione.setText(descrOperazione + " " + params.getString("DESCROPE"));
            }
            catch (Exception ex)
            {
                txtOperazione.setText("");
				txtOperazione.setVisibility(View.GONE);
            }
            // The first non-empty value wins: points; then the amount with the
            // pref_servimportovaluta currency and FormatUtils.formatAmount; then the phone; then
            // an empty phone label when PREVACTIVITY is "T". Keys are read in that order, so a
            // missing earlier key throws and the catch hides the line even when a later key holds
            // a value.
            try
            {
				if (!params.getString("VALPUNTI").equals(""))
					txtValue.setText(getResources().getString(R.string.lbl_numeropunti) + ": " + params.getString("VALPUNTI"));
				else if (!params.getString("VALIMPORTO").equals(""))
                    txtValue.setText(getResources().getString(R.string.lbl_importodig) + ": " + prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(params.getString("VALIMPORTO")));
				else if (!params.getString("TELEFONO").equals(""))
                    txtValue.setText(getResources().getString(R.string.lbl_telefono) + ": " + params.getString("TELEFONO"));
				else if ((params.getString("TELEFONO").equals("")) && (params.getString("PREVACTIVITY").equals("T")))
                    txtValue.setText(getResources().getString(R.string.lbl_telefono) + ": ");
				else
					txtValue.setVisibility(View.GONE);
            }
            catch (Exception ex)
            {
                txtValue.setText("");
				txtValue.setVisibility(View.GONE);
            }
            // Shown only when MOVCOND is "S" and MOVCONDIMPORTO is non-empty, formatted like the
            // amount line above.
            try
            {
            	if ((params.getString("MOVCOND").equals("S")) && (!params.getString("MOVCONDIMPORTO").equals("")))
					txtCreditoConsumato.setText(getResources().getString(R.string.lbl_creditoconsumato) + ": " + prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(params.getString("MOVCONDIMPORTO")));
				else
					txtCreditoConsumato.setVisibility(View.GONE);
            }
            catch (Exception ex)
            {
                txtCreditoConsumato.setText("");
				txtCreditoConsumato.setVisibility(View.GONE);
            }
            // A missing CATDESCR hides the category line; an empty one leaves it visible with no
            // text.
            try
            {
            	txtCategoria.setText(!params.getString("CATDESCR").equals("") ? params.getString("CATDESCR") : "");
            }
            catch (Exception ex)
            {
                txtCategoria.setText("");
				txtCategoria.setVisibility(View.GONE);
            }			
			// Confirm either sends the operation at once or first collects a PIN through a dialog.
			btnAvanti.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View view)
		        {
		        	hideKeyboard();
		        	Boolean passw = false;
		        	try
		        	{
		        		// A PIN is needed when RICHIESTAPIN is "S", or when MOVCOND is "S" with a
		        		// non-empty MOVCONDIMPORTO and pref_termrichcardpassw is "D" or "S";
		        		// sendOperation uses the same two tests to append it. If a key is missing,
		        		// the catch keeps what was set so far, so passw stays false unless
		        		// RICHIESTAPIN had already read as "S".
		        		passw = params.getString("RICHIESTAPIN").equals("S");
						if ((params.getString("MOVCOND").equals("S")) && (!params.getString("MOVCONDIMPORTO").equals("")) && (prefs.getString("pref_termrichcardpassw","").equals("D") || prefs.getString("pref_termrichcardpassw","").equals("S")))
							passw = true;
		        	}
		        	catch (Exception ex)
		        	{
		        	}
		        	if (passw)
    	        	{
	    	        	// The title is a custom centred TextView, sized 30 on tablets and 15
	    	        	// otherwise; the input below uses 26 and 13 the same way.
	    	        	final AlertDialog.Builder pinDialog = new AlertDialog.Builder(RiepilogoActivity.this);
	    	        	final TextView title = new TextView(RiepilogoActivity.this);
	    	        	title.setText(RiepilogoActivity.this.getString(R.string.lbl_inseriscipintitolo));
	    	        	title.setGravity(Gravity.CENTER);
	    	        	if (isTablet())
						{
	    	        		title.setTextSize(30);
						}
	    	        	else
						{
	    	        		title.setTextSize(15);
						}
	    	        	title.setTextColor(Color.WHITE);
	    	        	title.setPadding(0, 10, 0, 10);
	    	        	pinDialog.setCustomTitle(title);
	    	        	LinearLayout pinLayout = new LinearLayout(RiepilogoActivity.this);
	    	        	pinLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    	        	pinLayout.setOrientation(LinearLayout.VERTICAL);
	    	        	final EditText pinInput = new EditText(pinDialog.getContext());
	    	        	LinearLayout.LayoutParams inputPar = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	                    inputPar.setMargins(10, 0, 10, 0);
	                    pinInput.setLayoutParams(inputPar);
	                    pinInput.setHint(RiepilogoActivity.this.getString(R.string.lbl_inseriscipin));
	                    if (isTablet())
						{
		                    pinInput.setTextSize(26);
						}
	                    else
						{
		                    pinInput.setTextSize(13);
						}
	                    // The input accepts only digits through DigitsKeyListener, masks them with
	                    // PasswordTransformationMethod and requests the numeric keyboard through
	                    // the raw input type.
	                    pinInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
						pinInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
						pinInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);						
						pinLayout.addView(pinInput);
	                    pinDialog.setView(pinLayout); 
	                    // Both buttons get do-nothing listeners so the builder creates them; their
	                    // real handlers are attached after show().
	                    pinDialog.setPositiveButton(RiepilogoActivity.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            	        public void onClick(DialogInterface dialog, int whichButton) {
	            	          return;
	            	        }
	            	      }); 
	            	      pinDialog.setNegativeButton(RiepilogoActivity.this.getString(R.string.btn_annulla), new DialogInterface.OnClickListener() {
	      	        	    public void onClick(DialogInterface dialog, int whichButton) {
	      	        	      return;
	      	        	    }
	      	        	  });            	              
	            	      final AlertDialog pinDialogShow = pinDialog.create();
	            	      pinDialogShow.show();
	            	      // Replacing the positive listener after show() stops the dialog from
	            	      // closing on its own, so OK with a blank PIN leaves it open. getButton
	            	      // returns null before the dialog is shown, which is why this comes after
	            	      // show().
	            	      pinDialogShow.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								try
				                {
									// Closes the soft keyboard before the dialog goes away; any
									// error here is ignored.
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					            	if (v != null)
					            		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);			         
				                }
				                catch(Exception ex)
				                {
				                	
				                }
								// Only a non-blank entry dismisses the dialog; the text as typed
								// is stored in pin and the request is sent.
								if (!pinInput.getText().toString().trim().equals("") && pinInput.getText().toString().trim() != null)
				        		{
									pinDialogShow.dismiss();
		        	        		pin = pinInput.getText().toString();
		        	        		sendOperation();
				        		}
							}
						});
	            	      // Cancel keeps the soft keyboard hidden for the window and closes the
	            	      // dialog without sending anything.
	            	      pinDialogShow.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								pinDialogShow.dismiss();
							}
						});
    	        	}
    	        	else
    	        	{
    	        		// Even if an empty pin reached the list, sendOperation's empty-value
    	        		// filter would drop it.
    	        		pin = "";
    	        		sendOperation();
    	        	}
		        }			          
		    });  
			// Cancel returns to MovimentoMainActivity carrying only TITOLO, PARAM01 to PARAM04 and
			// AMBITO, and finishes this screen so it is not left on the back stack.
			btnAnnulla.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View view)
	            {
	            	hideKeyboard();
	            	Bundle par = new Bundle();
	            	Intent movMainActivity = new Intent(RiepilogoActivity.this,MovimentoMainActivity.class);
	            	par.putString("TITOLO", params.getString("TITOLO"));
	            	par.putString("PARAM01", params.getString("PARAM01"));
					par.putString("PARAM02", params.getString("PARAM02"));
					par.putString("PARAM03", params.getString("PARAM03"));
					par.putString("PARAM04", params.getString("PARAM04"));
					par.putString("AMBITO", params.getString("AMBITO"));
	            	movMainActivity.putExtras(par);
		        	startActivity(movMainActivity);
				    finish();
	            }
	        });
			// Back rebuilds the full set of extras so the earlier input screen can open again with
			// its values.
			btnIndietro.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View view)
	            {
	            	hideKeyboard();
	            	try
	            	{
	            		Bundle par = new Bundle();
	            		Intent prevActivity;		            		
	            		// The MOVCOND settings and their min, max and default bounds are copied
	            		// for every target, not only the conditional screen.
	            		par.putString("MOVCOND", params.getString("MOVCOND"));
						par.putString("OPEPARAM01", params.getString("OPEPARAM01"));
	            		par.putString("MOVCONDIMPORTO", params.getString("MOVCONDIMPORTO"));            		
	            		par.putString("MOVCONDMINVAL", params.getString("MOVCONDMINVAL"));
	            		par.putString("MOVCONDMAXVAL", params.getString("MOVCONDMAXVAL"));
	            		par.putString("MOVCONDDEFVAL", params.getString("MOVCONDDEFVAL"));
	            		// The target is chosen in this order. MOVCOND "S" with PREVACTIVITY "C"
	            		// opens CategoriaActivity with CATEGORIA "S"; any other MOVCOND "S" opens
	            		// MovimentoCondizActivity. Otherwise PREVACTIVITY "P", "I", "T" and "C"
	            		// open PuntiActivity, ImportoActivity, PremioActivity and
	            		// CategoriaActivity, and anything else opens OpeListActivity. A missing
	            		// MOVCOND or PREVACTIVITY throws here, and the catch opens
	            		// MovimentoMainActivity.
	            		if ((params.getString("MOVCOND").equals("S")) && (params.getString("PREVACTIVITY").equals("C")))
                		{
                			prevActivity = new Intent(RiepilogoActivity.this,CategoriaActivity.class);            			
                			par.putString("CATPROD", params.getString("CATPROD"));
                			par.putString("CATDESCR", params.getString("CATDESCR"));
                			par.putString("CATEGORIA", "S");
                		}
                		else if (params.getString("MOVCOND").equals("S"))
                		{
                			prevActivity = new Intent(RiepilogoActivity.this,MovimentoCondizActivity.class);
                			par.putString("CATEGORIA", params.getString("CATEGORIA"));
                		}
                		else if (params.getString("PREVACTIVITY").equals("P"))
                		{
							prevActivity = new Intent(RiepilogoActivity.this,PuntiActivity.class);
                			par.putString("CATEGORIA", "N");
                		}
                		else if (params.getString("PREVACTIVITY").equals("I"))
                		{
							prevActivity = new Intent(RiepilogoActivity.this,ImportoActivity.class);
                			par.putString("CATEGORIA", "N");
                		}
						else if (params.getString("PREVACTIVITY").equals("T"))
                		{
							prevActivity = new Intent(RiepilogoActivity.this,PremioActivity.class);
                			par.putString("CATEGORIA", "N");
                		}
						else if (params.getString("PREVACTIVITY").equals("C"))
                		{
							prevActivity = new Intent(RiepilogoActivity.this,CategoriaActivity.class);
							par.putString("CATPROD", params.getString("CATPROD"));
                			par.putString("CATDESCR", params.getString("CATDESCR"));
                			par.putString("CATEGORIA", "S");
                		}
						else
							prevActivity = new Intent(RiepilogoActivity.this,OpeListActivity.class);
	            		// These keys go to every target; Bundle.putString accepts null, so an
	            		// absent extra is passed on as null and raises nothing.
	            		par.putString("TIPOOPE", params.getString("TIPOOPE"));			            		
	            		par.putString("IDCAUSALE", params.getString("IDCAUSALE"));        		
						par.putString("IDCARD", params.getString("IDCARD"));
						par.putString("SALDOR", params.getString("SALDOR"));
						par.putString("SALDOP", params.getString("SALDOP"));
						par.putString("RICHIESTAPIN", params.getString("RICHIESTAPIN"));
						par.putString("VALPUNTI", params.getString("VALPUNTI"));
						par.putString("VALIMPORTO", params.getString("VALIMPORTO"));
						par.putString("IDPREMIO", params.getString("IDPREMIO"));
						par.putString("TELEFONO", params.getString("TELEFONO"));
						par.putString("DESCROPE", params.getString("DESCROPE"));
	            		par.putString("MINVAL", params.getString("MINVAL"));
						par.putString("MAXVAL", params.getString("MAXVAL"));
	            		par.putString("CLIENTEDESCR", params.getString("CLIENTEDESCR"));
						par.putString("TIPOS", params.getString("TIPOS"));
						par.putString("BCLILIST", params.getString("BCLILIST"));
						try
	            		{
							par.putString("MOSTRAPREMIO", params.getString("MOSTRAPREMIO"));
	            		}
	            		catch (Exception ex)
	            		{
	            			par.putString("MOSTRAPREMIO", "N");
	            		}
	            		// TITOLO falls back to the title_movimento string when it is missing or
	            		// empty.
	            		try
	            		{
	            			par.putString("TITOLO", params.containsKey("TITOLO") && !params.getString("TITOLO").equals("") ? params.getString("TITOLO") : getString(R.string.title_movimento));
	            		}
	            		catch (Exception ex)
	            		{
	            			par.putString("TITOLO", getString(R.string.title_movimento));
	            		}
	            		par.putString("PARAM01", params.getString("PARAM01"));
						par.putString("PARAM02", params.getString("PARAM02"));
						par.putString("PARAM03", params.getString("PARAM03"));
						par.putString("PARAM04", params.getString("PARAM04"));
						par.putString("RIGATESTO01", params.getString("RIGATESTO01"));
						par.putString("RIGATESTO02", params.getString("RIGATESTO02"));
						par.putString("RIGATESTO03", params.getString("RIGATESTO03"));
						par.putString("AMBITO", params.getString("AMBITO"));						
	            		prevActivity.putExtras(par);
	            		startActivity(prevActivity);
					    finish();
	            	}
	            	catch (Exception ex)
	            	{
	            		// Any exception while building the back navigation falls back to the same
	            		// screen and extras as the cancel button.
	            		Bundle par = new Bundle();
	            		Intent movMainActivity = new Intent(RiepilogoActivity.this,MovimentoMainActivity.class);
	            		par.putString("TITOLO", params.getString("TITOLO"));
	            		par.putString("PARAM01", params.getString("PARAM01"));
						par.putString("PARAM02", params.getString("PARAM02"));
						par.putString("PARAM03", params.getString("PARAM03"));
						par.putString("PARAM04", params.getString("PARAM04"));
						par.putString("AMBITO", params.getString("AMBITO"));
	            		movMainActivity.putExtras(par);
		        		startActivity(movMainActivity);
					    finish();
	            	}
	            }
	        });
		}
		else
		{
			// Without connectivity or stored credentials no view or button above is bound. The OK
			// button of this alert opens LoginActivity with the offline message as ERRDESCR and
			// closes this screen.
			final AlertDialog offline = new AlertDialog.Builder(this).create();
    		offline.setMessage(getString(R.string.msg_alert_offline_ko));
    		offline.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
    		{			
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{    				
    				dialog.cancel();
    				Bundle par = new Bundle();
    				Intent loginActivity = new Intent(RiepilogoActivity.this,LoginActivity.class);    				
    				par.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
    				loginActivity.putExtras(par);
    				finish();
    				startActivity(loginActivity);
    			}
    		});
    		offline.show();
		}
	}	

	/**
	 * Re-checks connectivity each time the screen comes back to the foreground. When the device is
	 * offline after a full setup, it shows the same alert leading to LoginActivity.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		checkConnectivity();
		// onCreate's own alert is already up when it stopped early, leaving btnAvanti unbound.
		if (!isOnline && btnAvanti != null)
		{
			final AlertDialog offline = new AlertDialog.Builder(this).create();
    		offline.setMessage(getString(R.string.msg_alert_offline_ko));
    		offline.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
    		{			
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{    				
    				dialog.cancel();
    				Bundle par = new Bundle();
    				Intent loginActivity = new Intent(RiepilogoActivity.this,LoginActivity.class);    				
    				par.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
    				loginActivity.putExtras(par);
    				startActivity(loginActivity);
    				finish();
    			}
    		});
    		offline.show();
		}
		// Coming back to the screen re-enables confirm even if a request was left pending.
		busy = false;
	}

	/**
	 * Builds the OPEREG parameter list from params, pin and the OPEPARAM01 flags, then starts the
	 * request; handleResponse receives the result. Names run v01, v02 and so on in the order
	 * values are added, so reordering the steps below changes which name carries which value.
	 */
	private void sendOperation()
	{
		// busy blocks a second send while a request is pending. It is cleared when an OPEREG
		// response or a failed request comes back, when building the request throws, and on every
		// onResume, including the one right after onCreate.
		if (busy)
			return;
		busy = true;
	    // OPEPARAM01 is a decimal integer read as bit flags. For example, "21" is 0x15, so 0x0001,
	    // 0x0004 and 0x0010 are set and 0x0008 is not: a TIPOOPE "01" request then carries the
	    // amount and the MOVCOND pair but no category.
	    Integer opeFlags = Integer.parseInt(params.getString("OPEPARAM01"));		
		try
		{
		    // i is the next parameter number; "%02d" pads it to two digits, so the first name is
		    // v01 and the tenth v10.
		    List<RequestParam> inputList = new ArrayList<RequestParam>();
		    int i = 1;
		    inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("IDCARD")));
		    // Every request starts with IDCARD and TIPOOPE. Type "03" adds IDPREMIO and, with flag
		    // 0x0004, TELEFONO; every other type adds IDCAUSALE.
		    if (params.getString("TIPOOPE").equals("03"))
		    {
		    	inputList.add(new RequestParam("v" + String.format("%02d", i++),params.getString("TIPOOPE")));	
		    	inputList.add(new RequestParam("v" + String.format("%02d", i++),params.getString("IDPREMIO")));
		    	if ((opeFlags & 0x0004) == 0x0004)
		    	{
		    		inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("TELEFONO")));		
		    	}	    	
		    }
		    else if (params.getString("TIPOOPE").equals("04"))
		    {
		    	inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("TIPOOPE")));
				inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("IDCAUSALE")));
		    }
		    else
		    {
		    	inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("TIPOOPE")));
		    	inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("IDCAUSALE")));	    	
		    }	
		    // For TIPOOPE "01" the amount goes in when flag 0x0001 or 0x0002 is set; for "02"
		    // VALIMPORTO is added with no flag test.
		    if (params.getString("TIPOOPE").equals("01"))
		    {
		    	if (((opeFlags & 0x0001) == 0x0001) || ((opeFlags & 0x0002) == 0x0002))
		    	{	
					try
					{
						// Points take precedence over an amount; if VALPUNTI is missing, .equals
						// throws and "0" fills this slot.
						importo = !params.getString("VALPUNTI").equals("") ? params.getString("VALPUNTI") : params.getString("VALIMPORTO");
						inputList.add(new RequestParam("v" + String.format("%02d", i++), importo));
					}
					catch (Exception ex)
					{
						inputList.add(new RequestParam("v" + String.format("%02d", i++), "0"));
					}
				}		    	
		    }
		    else if (params.getString("TIPOOPE").equals("02"))
		    {
		    	try
				{
					inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("VALIMPORTO")));
				}
				catch (Exception ex)
				{
					
				}
		    }
		    // With flag 0x0010 two parameters follow: MOVCOND and MOVCONDIMPORTO when the amount
		    // is non-empty, otherwise "N" and "", the empty one being dropped below.
		    if ((opeFlags & 0x0010) == 0x0010)
		    {
	        	try
	        	{
	        		if (!params.getString("MOVCONDIMPORTO").equals(""))
	        		{
	        			inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("MOVCOND")));
	        			inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("MOVCONDIMPORTO")));
	        		}
	        		else
	        		{
	        			inputList.add(new RequestParam("v" + String.format("%02d", i++), "N"));
	        			inputList.add(new RequestParam("v" + String.format("%02d", i++), ""));
	        		}
	        	}
	        	catch (Exception ex)
	        	{
	        		inputList.add(new RequestParam("v" + String.format("%02d", i++), "N"));
	        		inputList.add(new RequestParam("v" + String.format("%02d", i++), ""));
	        	}
	        }
			// With flag 0x0008 a non-empty CATPROD is added; an empty one adds nothing, and a
			// missing one adds "", which the filter below removes.
			if ((opeFlags & 0x0008) == 0x0008)
		    {
				try
				{
					if (!params.getString("CATPROD").equals(""))
						inputList.add(new RequestParam("v" + String.format("%02d", i++), params.getString("CATPROD")));
				}
				catch (Exception ex)
				{
					inputList.add(new RequestParam("v" + String.format("%02d", i++), ""));
				}
		    }
			// The PIN goes last. When RICHIESTAPIN is "S" and the MOVCOND test also holds, it is
			// appended in two consecutive slots; an empty pin is dropped by the filter.
			try
			{				
				if (params.getString("RICHIESTAPIN").equals("S"))
				{					
					inputList.add(new RequestParam("v" + String.format("%02d", i++), pin));
				}
				if (params.getString("MOVCOND").equals("S") && !params.getString("MOVCONDIMPORTO").equals("") && (prefs.getString("pref_termrichcardpassw","").equals("D") || prefs.getString("pref_termrichcardpassw","").equals("S")))
				{
					inputList.add(new RequestParam("v" + String.format("%02d", i++), pin));
				}
			}
			catch (Exception ex)
			{
			
			}
			try
	        {
	        	// parameters with an empty value are dropped, the rest renumbered by position
	        	List<RequestParam> finalList = new ArrayList<RequestParam>();
        		// Each new name is built from x, the index in inputList, so a kept parameter keeps
        		// its first number. For example, v01=card, v02="01", v03=causale, v04="", v05=pin
        		// yields v01, v02, v03 and v05, with no v04.
        		for (int x = 0; x < inputList.size(); x++)
        		{
        			RequestParam cur = inputList.get(x);
        			if (!cur.getName().equals("") && !cur.getValue().equals(""))
        				finalList.add(new RequestParam("v" + String.format("%02d", x+1), cur.getValue()));
        		}
	        	// execute runs the request as an AsyncTask; busy stays true until handleResponse
	        	// or onResume clears it.
	        	task = new ServiceTask(this, "OPEREG", finalList).execute();
	        }
	        catch (Exception ex)
	        {
	        	// If filtering or starting the task throws, the invalid-parameters alert appears
	        	// and busy is cleared so confirm works again.
	        	final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setMessage(getString(R.string.msg_alert_parametri_non_validi));
                dialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }); 
                dialog.show();
                busy = false;
	        }
		}
		catch (Exception ex)
		{
			// The same alert covers an exception while collecting the parameters above.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.msg_alert_parametri_non_validi));
            dialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            }); 
            dialog.show();
            busy = false;
		}
	} 	
	
	/**
	 * Hands the hardware back key to the inherited goBack instead of the default behaviour.
	 */
	@Override
	public void onBackPressed()
	{		
		goBack();				
	}
		
	/**
	 * Receives the outcome of a request: on success the reply Document and the operation name, on
	 * failure an error text. A successful reply leads anywhere only when it is OPEREG with exactly
	 * one HostData element.
	 */
	@Override
	public void handleResponse(Boolean success, Document ris, String ope, String err)
	{
		try 
		{
			if (success)
			{
				// busy is cleared for OPEREG responses here, and for a failed request below.
				if (ope.equals("OPEREG"))
				{
					busy = false;
					// A reply with zero or several HostData elements leaves the screen as it is,
					// with confirm already enabled again.
					NodeList hostHeaders = ris.getElementsByTagName("HostData");
					if (hostHeaders.getLength() == 1)
					{
						// The reply is wrapped in an OperationResult, whose getters supply every
						// reply value read below.
						result = new OperationResult(ris, this);
						Intent esitoActivity;
						// There are three outcomes, tested in order. A non-empty stato is
						// forwarded as OPEREGSTATO; otherwise a non-empty error message is shown
						// in a dialog and the screen stays; otherwise the full result with
						// balances is forwarded.
						if (!result.getStato().equals(""))
						{
							// This path forwards identifiers and the stato, with every amount and
							// balance field set to "" and MOSTRAPREMIO to "N".
							Bundle par = new Bundle();
							esitoActivity = new Intent(RiepilogoActivity.this,EsitoActivity.class);
							par.putString("TITOLO", params.getString("TITOLO"));
							par.putString("IDCARD", params.getString("IDCARD"));
                            par.putString("DESCROPE", descrOperazione + " " + params.getString("DESCROPE"));
							par.putString("IDCAUSALE", params.getString("IDCAUSALE"));
							par.putString("TIPOOPE", params.getString("TIPOOPE"));
							par.putString("CLIENTEDESCR", params.getString("CLIENTEDESCR"));
							par.putString("IMPORTO", "");
			                par.putString("IMPORTODIG", "");
			                par.putString("NUOVOSALDO1", "");
			                par.putString("NUOVOSALDO2", "");
			                par.putString("PRECSALDO1", "");
			                par.putString("PRECSALDO2", "");
			                par.putString("MOSTRAPREMIO", "N");
							par.putString("OPEREGSTATO", result.getStato());
							par.putString("PARAM01", params.getString("PARAM01"));
							par.putString("PARAM02", params.getString("PARAM02"));
							par.putString("PARAM03", params.getString("PARAM03"));
							par.putString("PARAM04", params.getString("PARAM04"));
							par.putString("RIGATESTO01", params.getString("RIGATESTO01"));
                            par.putString("RIGATESTO02", params.getString("RIGATESTO02"));
                            par.putString("RIGATESTO03", params.getString("RIGATESTO03"));
							par.putString("AMBITO", params.getString("AMBITO"));
							par.putString("IDMOVIMENTO", result.getIdMovimento());
		                	esitoActivity.putExtras(par);
						}
						else if (!result.getErrorMessage().equals(""))
						{
							// Returning here skips startActivity and finish, so the user stays on
							// the summary and can confirm again.
							final AlertDialog dialog = new AlertDialog.Builder(this).create();
				            dialog.setMessage(result.getErrorMessage());
				            dialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
				            {
				                public void onClick(DialogInterface dialog, int which)
				                {
				                    dialog.cancel();
				                }
				            }); 
				            dialog.show();
				            return;
						}
						else
						{     
		                    try
		                    {
                                // Types other than "01" and "03" use only the P balances, shown as
                                // currency. "01" and "03" show the R balances as received and may
                                // add a second currency line built from P.
                                if (!params.getString("TIPOOPE").equals("01") && !params.getString("TIPOOPE").equals("03"))
                                {
                                	if (!result.getNuovoSaldoP().equals(""))
		                    		{
		                    			// P balances are divided by 100: "12345" becomes 123.45,
		                    			// and DecimalFormat("0.00") prints it with the default
		                    			// locale's decimal separator. nuovoSaldo1 then reads the
		                    			// label, ": ", the pref_servimportovaluta currency, a
		                    			// space and the number. The label is lbl_nuovosaldop only
		                    			// when pref_servtipo is "E" or "T" and MOVCOND is "S" with
		                    			// a non-empty MOVCONDIMPORTO; otherwise it is
		                    			// lbl_nuovosaldo.
		                    			Double cifra1 = Double.parseDouble(result.getNuovoSaldoP());
		                    			nuovoSaldo1 = nuovoSaldo1 + ((prefs.getString("pref_servtipo","").equals("E") || prefs.getString("pref_servtipo","").equals("T")) && (params.getString("MOVCOND").equals("S")) && !params.getString("MOVCONDIMPORTO").equals("") ? getString(R.string.lbl_nuovosaldop) : getString(R.string.lbl_nuovosaldo));
		                    			nuovoSaldo1 = nuovoSaldo1 + ": " + prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro));  
		                				nuovoSaldo1 = nuovoSaldo1 + " " + new DecimalFormat("0.00").format((cifra1/100)).toString();
		                    		}
                                	else
                                		nuovoSaldo1 = "";
                                	nuovoSaldo2 = "";
		                    		if (!result.getPrecSaldoP().equals(""))
		                    		{
		                    			Double cifra1 = Double.parseDouble(result.getPrecSaldoP());
		                    			precSaldo1 = precSaldo1 + ((prefs.getString("pref_servtipo","").equals("E") || prefs.getString("pref_servtipo","").equals("T")) && (params.getString("MOVCOND").equals("S")) && !params.getString("MOVCONDIMPORTO").equals("") ? getString(R.string.lbl_precsaldop) : getString(R.string.lbl_precsaldo));
		                    			precSaldo1 = precSaldo1 + ": " + prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)); 
		                				precSaldo1 = precSaldo1 + " " + new DecimalFormat("0.00").format((cifra1/100)).toString();
		                    		}
		                    		else
		                    			precSaldo1 = "";
                                	precSaldo2 = "";
                                }
                                else
                                {
			                    	// R balances are copied as received, with no parsing, after
			                    	// the same label choice using the _r labels.
			                    	if (!result.getNuovoSaldoR().equals(""))
		                    		{
			                    		nuovoSaldo1 = nuovoSaldo1 + ((prefs.getString("pref_servtipo","").equals("E") || prefs.getString("pref_servtipo","").equals("T")) && (params.getString("MOVCOND").equals("S")) && !params.getString("MOVCONDIMPORTO").equals("") ? getString(R.string.lbl_nuovosaldor) : getString(R.string.lbl_nuovosaldo));
			                    		nuovoSaldo1 = nuovoSaldo1 + ": " + result.getNuovoSaldoR();
		                    		}
			                    	else
			                    		nuovoSaldo1 = "";
			                    	if (!result.getPrecSaldoR().equals(""))
		                    		{
			                    		precSaldo1 = precSaldo1 + ((prefs.getString("pref_servtipo","").equals("E") || prefs.getString("pref_servtipo","").equals("T")) && (params.getString("MOVCOND").equals("S")) && !params.getString("MOVCONDIMPORTO").equals("") ? getString(R.string.lbl_precsaldor) : getString(R.string.lbl_precsaldo));
			                    		precSaldo1 = precSaldo1 + ": " + result.getPrecSaldoR();
		                    		}
			                    	else
			                    		precSaldo1 = "";
			                    	// The second line holds the P balance as currency. It is built
			                    	// only under the same pref_servtipo and MOVCOND test, and only
			                    	// when the reply has a P balance.
			                    	if ((prefs.getString("pref_servtipo","").equals("E") || prefs.getString("pref_servtipo","").equals("T")) && (params.getString("MOVCOND").equals("S")) && !params.getString("MOVCONDIMPORTO").equals("") && !result.getNuovoSaldoP().equals(""))
                                	{
                                        // parseDouble throws on a non-numeric P balance. The catch
                                        // below then clears all four balance strings, including
                                        // ones already built from the R values; an empty one leaves
                                        // the second line empty.
                                        Double cifra1 = Double.parseDouble(result.getNuovoSaldoP());
                                        // Inside this branch P is non-empty, so the label turns on
                                        // R alone. For example, R "" and P "500" gives
                                        // lbl_nuovosaldo, ": ", the currency and "5.00".
                                        nuovoSaldo2 = nuovoSaldo2 + ((!result.getNuovoSaldoR().equals("") && !result.getNuovoSaldoP().equals("")) ? getString(R.string.lbl_nuovosaldop) : getString(R.string.lbl_nuovosaldo));
                                        nuovoSaldo2 = nuovoSaldo2 + ": " + prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro));
                                        nuovoSaldo2 = nuovoSaldo2 + " " + new DecimalFormat("0.00").format((cifra1/100)).toString();
                                	}
			                    	else
			                    		nuovoSaldo2 = "";
                                	if ((prefs.getString("pref_servtipo","").equals("E") || prefs.getString("pref_servtipo","").equals("T")) && (params.getString("MOVCOND").equals("S")) && !params.getString("MOVCONDIMPORTO").equals("") && !result.getPrecSaldoP().equals(""))
                                	{
                                        Double cifra1 = Double.parseDouble(result.getPrecSaldoP());
                                        precSaldo2 = precSaldo2 + ((!result.getPrecSaldoR().equals("") && !result.getPrecSaldoP().equals("")) ? getString(R.string.lbl_precsaldop) : getString(R.string.lbl_precsaldo));
                                        precSaldo2 = precSaldo2 + ": " + prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro));
                                        precSaldo2 = precSaldo2 + " " + new DecimalFormat("0.00").format((cifra1/100)).toString();
                                	}
                                	else
                                		precSaldo2 = "";
                                }
		                    }
		                    catch (Exception ex)
		                    {
		                    	nuovoSaldo1 = "";
		                    	nuovoSaldo2 = "";
		                    	precSaldo1 = "";
		                    	precSaldo2 = "";
		                    }
		                    // A getter that throws makes "000" the amount to pay.
		                    try
	                        {
	                        	importoDaPagare = result.getImportoDaPagare();
	                        }
	                        catch (Exception ex)
	                        {
	                            importoDaPagare = "000";
	                        }
							// The limit values from the reply are stored in the default
							// preferences; commit writes them synchronously before the next screen
							// starts.
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("pref_termlimitepunti",result.getLimitePunti());
							edit.putString("pref_termlimitepuntinum",result.getLimitePuntiNum());
	                        edit.commit();
							Bundle par = new Bundle();
							esitoActivity = new Intent(RiepilogoActivity.this,EsitoActivity.class);
							par.putString("TITOLO", params.getString("TITOLO"));
							par.putString("IDCARD", params.getString("IDCARD"));
		                    par.putString("DESCROPE", descrOperazione + " " + params.getString("DESCROPE"));
							par.putString("IDCAUSALE", params.getString("IDCAUSALE"));
							par.putString("TIPOOPE", params.getString("TIPOOPE"));		                    
		                    // IMPORTO and MESSAGGIO come from the reply, IMPORTODIG is the
		                    // VALIMPORTO extra, and OPEREGSTATO is left empty on this path.
		                    par.putString("IMPORTO", result.getImporto());
		                    par.putString("MESSAGGIO", result.getMessaggio());
		                    par.putString("IMPORTODIG", params.getString("VALIMPORTO"));
		                    par.putString("NUOVOSALDO1", nuovoSaldo1);
		                    par.putString("NUOVOSALDO2", nuovoSaldo2);
		                    par.putString("PRECSALDO1", precSaldo1);
		                    par.putString("PRECSALDO2", precSaldo2);
							par.putString("IMPORTODAPAGARE", importoDaPagare);
		                    par.putString("CLIENTEDESCR", params.getString("CLIENTEDESCR"));
		                    par.putString("MOSTRAPREMIO", result.getMostraPremio());
							par.putString("OPEREGSTATO", "");
							par.putString("PARAM01", params.getString("PARAM01"));
							par.putString("PARAM02", params.getString("PARAM02"));
							par.putString("PARAM03", params.getString("PARAM03"));
							par.putString("PARAM04", params.getString("PARAM04"));
							par.putString("RIGATESTO01", params.getString("RIGATESTO01"));
                            par.putString("RIGATESTO02", params.getString("RIGATESTO02"));
                            par.putString("RIGATESTO03", params.getString("RIGATESTO03"));
		                    par.putString("MOVCOND", params.getString("MOVCOND"));
		                    par.putString("MOVCONDIMPORTO", params.getString("MOVCONDIMPORTO"));
							par.putString("AMBITO", params.getString("AMBITO"));
							par.putString("IDMOVIMENTO", result.getIdMovimento());
		                	esitoActivity.putExtras(par);
						}
						// Both forwarding paths end here: EsitoActivity starts and this screen
						// finishes, so it is removed from the back stack.
						startActivity(esitoActivity);
                        finish();
					}
				}
			}
			else
			{
				// The error text from the request is shown in place; the activity stays open, and
				// confirm can send again.
				busy = false;
				txtErrors.setText(err);
			}
		}
		catch(Exception ex)	
		{
			// Any exception while handling the reply shows the generic lbl_erroreope text in
			// txtErrors, in place of navigation.
			txtErrors.setText(getResources().getString(R.string.lbl_erroreope));
		}
	} 	
 }
