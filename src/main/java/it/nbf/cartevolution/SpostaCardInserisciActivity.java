/*
 * Collects an old card code and a new one, checks the new code and sends both to a remote lookup
 * before opening the next screen of the card-move flow. onCreate sends the user to login when
 * offline or without stored credentials, styles the views from preferences, then splits PARAM01 on
 * '#' into preference keys that the rest of onCreate reads back. Those keys set the scan formats,
 * field hints, error text and a bitmask of enabled buttons. The new code comes either typed (next
 * button) or from BarcodeScanActivity through onActivityResult, and both paths end in
 * runCardCheck. Its reply reaches handleResponse, which on success starts
 * SpostaCardCampiAnagraficaListaActivity and finishes this screen.
 */
package it.nbf.cartevolution;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.CardListResponse;
import it.nbf.evoapplibrary.Constants;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ResponseParser;
import it.nbf.evoapplibrary.ServiceTask;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class SpostaCardInserisciActivity extends MenuLauncherActivity {

	private SlideMenu slideMenu;

    private SharedPreferences preferences;

    private TextView titleText;
    private TextView errorsText;
    private TextView helpText;
    
    private Button scanButton;
    private Button nextButton;
    private Button searchButton;

    private Button menuButton;

    private LinearLayout headerLayout;
    private LinearLayout mainLayout;
    
    private EditText newCodeField;
    private EditText oldCodeField;

    /**
     * Starts as an empty Bundle and is replaced in onCreate by the launching intent's extras.
     * handleResponse later copies PARAM01 to PARAM06 from it into the next screen's bundle.
     */
    private Bundle extras = new Bundle();
  
    /**
     * Code sent as v02 in the latest lookup; stays null until runCardCheck first runs and is
     * forwarded as IDCARDNUOVA.
     */
    private String newCardId;
    
    private BitmapDrawable menuLogoDrawable;
        
	/**
	 * Starts as the bundled lbl_cardnonvalida text and is replaced in onCreate by
	 * pref_messaggioerrore (PARAM01 field 9) when that is not empty. It is shown whenever a typed
	 * or scanned new code fails validation.
	 */
	private String cardInvalidMessage;

    /**
     * Comma-separated barcode formats for the scanner; it stays empty only when
     * pref_supportospostacardinserisci is empty, and then startBarcodeScan sends no SCAN_FORMATS
     * extra.
     */
    private String scanFormats = "";

    /**
     * Scratch bitmap reused for each button icon decoded in onCreate, so after onCreate it holds
     * the last one decoded, the search icon.
     */
    private Bitmap iconBitmap;

    private String[] configParams;
    
    /**
     * These four flags come from the PARAM01 operation bitmask and stay true when that value is
     * empty or not a number.
     */
    private Boolean readEnabled = true;
    private Boolean cameraEnabled = true;
    private Boolean searchEnabled = true;
    private Boolean nextEnabled = true;    
    /**
     * Result of validating the most recent scanned code in onActivityResult.
     */
    private Boolean codeValid = false;
    
    /**
     * Sent as v01 in every lookup request.
     */
    private static String updateOperation = "UPD";  
    /**
     * Used as the ServiceTask operation; handleResponse matches the literal "SPOSTACARDANAGLIST",
     * so the two strings must stay equal.
     */
    private static String anagListOperation = "SPOSTACARDANAGLIST";
    
    /**
     * Parsed reply of the last lookup, read only inside handleResponse.
     */
    private CardListResponse lookupResult;
        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.spostacardinserisci_layout);
	    
	    // isOnline is tested right after this call, before any view is bound.
	    checkConnectivity();
	    
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);

	    // The password check falls back from pref_password to pref_pwd. When it fails here,
	    // onCreate returns with every view field still null.
	    if (!isOnline || preferences.getString("pref_login", "").equals("") || (preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))) {
	        showOfflineAlert(LoginActivity.class);
	        return; 
	    }
	    
	    extras = getIntent().getExtras();

        headerLayout = (LinearLayout) findViewById(R.id.spostacardinserisci_Header);                
        menuButton = (Button) findViewById(R.id.spostacardinserisci_menuButton); 
        searchButton = (Button) findViewById(R.id.spostacardinserisci_btnCerca); 
        scanButton = (Button) findViewById(R.id.spostacardinserisci_btnRileva); 
        nextButton = (Button) findViewById(R.id.spostacardinserisci_btnAvanti); 
        oldCodeField = (EditText) findViewById(R.id.spostacardinserisci_txtCodiceVecchio); 
        newCodeField = (EditText) findViewById(R.id.spostacardinserisci_txtCodiceNuovo); 
        mainLayout = (LinearLayout) findViewById(R.id.spostacardinserisci_Layout);                
        cardInvalidMessage = getResources().getString(R.string.lbl_cardnonvalida);
        titleText = (TextView) findViewById(R.id.spostacardinserisci_txtTitle);
        errorsText = (TextView) findViewById(R.id.spostacardinserisci_txtErrors);
        helpText = (TextView) findViewById(R.id.spostacardinserisci_txtHelp);
        
        oldCodeField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        newCodeField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        
        try {
            // Title precedence is TITOLOSPOSTACARD_INSERISCI, then TITOLO, then empty. If a key is
            // present with a null value, equals throws, the catch swallows it and the layout's own
            // title text stays.
            titleText.setText(extras.containsKey("TITOLOSPOSTACARD_INSERISCI") && !extras.getString("TITOLOSPOSTACARD_INSERISCI").equals("") ? extras.getString("TITOLOSPOSTACARD_INSERISCI") : (extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("") ? extras.getString("TITOLO") : ""));
        } catch (Exception e) {}        
        
        // Each colour comes from a preference and falls back to the matching bundled string when
        // the preference is absent.
        styleHeader(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        styleLayout(mainLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        styleText(errorsText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(helpText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleButton(searchButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
		styleButton(scanButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));	    
        styleButton(nextButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))); 
	    styleButton(menuButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
	    
	    // A non-empty pref_tb06 makes the menu button a text button; otherwise it shows an icon.
	    if (!preferences.getString("pref_tb06", "").equals("")) {
	    	
	    	menuButton.setText(preferences.getString("pref_tb06", ""));
	    	
    	}
    	else {

    		// The icon file named by pref_menuicon (default "ic_menu") is read from app-private
    		// storage and scaled to the bundled ic_menu size. A missing file or a failed decode (a
    		// null bitmap makes createScaledBitmap throw) drops to the catch, which uses the
    		// bundled icon.
    		try (FileInputStream imageInput = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {

    			iconBitmap = BitmapFactory.decodeStream(imageInput);
    			menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
    	        BitmapDrawable menuIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
    			// This second call replaces the untinted drawable set just above with a tinted
    			// copy in the pref_cb06 colour.
    			menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(menuIcon, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);

    		} catch (Exception e) {

    			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
    			BitmapDrawable menuIcon = new BitmapDrawable(getResources(), iconBitmap);
    			menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(menuIcon, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);

    		} 

    	}

    	// Each button icon is in its own try, so a failure on one leaves the other buttons' icons
    	// in place.
    	try {

    		iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
    		scanButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null); 
    		BitmapDrawable scanIcon = new BitmapDrawable(getResources(), iconBitmap);
    		scanButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(scanIcon, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
    				
    	} catch (Exception e) {}

		try {

			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
			nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null); 
			BitmapDrawable nextIcon = new BitmapDrawable(getResources(), iconBitmap);
			nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(nextIcon, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
			
		} catch (Exception e) {}

		try {

			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
			searchButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null); 
			BitmapDrawable searchIcon = new BitmapDrawable(getResources(), iconBitmap);
			searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(searchIcon, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);

		} catch (Exception e) {}
        
        try {
        
	        slideMenu = (SlideMenu) findViewById(R.id.spostacardinserisci_slideMenu);

	        try {
	        	
	        	// pref_tad03 holds seconds as a decimal, so "0.4" becomes 400 ms. An empty or
	        	// non-numeric value throws NumberFormatException, and the catch uses the default
	        	// seconds times 1000.
	        	slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(preferences.getString("pref_tad03", "")) * 1000.0), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	        
	        } catch (Exception e) {
	
	        	slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.MENU_SLIDE_SECONDS.intValue() * 1000, getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	
	        }
	                
	        // An empty or missing pref_menulogo file name fails to open, so the bundled logo_menu
	        // is used instead.
	        try (FileInputStream imageInput = openFileInput(preferences.getString("pref_menulogo", ""))) {
	        	
	        	Bitmap logoBitmap = BitmapFactory.decodeStream(imageInput);
				menuLogoDrawable = new BitmapDrawable(getResources(), logoBitmap);
				
	        } catch (Exception e) {
	        	
	        	menuLogoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
	        
	        }
	        	
		    buildMenu(slideMenu, getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), menuLogoDrawable.getBitmap());
		    
		    menuButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					hideKeyboard();

					// Toggling passes the same two colours used at init so the menu keeps its look
					// on every open.
					slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));	
					
				}
				
			});
	        
        } catch (Exception e) {
        	
        	// Any failure while setting up the slide menu hides the menu button rather than
        	// leaving it unbound.
        	menuButton.setVisibility(View.INVISIBLE);
        	
        }
		
        Editor edit = preferences.edit();

		// With no PARAM01 the defaults are stored. Operation "3" sets bits 1 and 2, so read and
		// camera stay enabled and search and next are cleared, which hides the search button.
		// Format "15" selects all four barcode types.
		if (!extras.containsKey("PARAM01") || extras.getString("PARAM01").equals("")) {

			edit.putString("pref_tipoopespostacardinserisci", "3");
			edit.putString("pref_supportospostacardinserisci", "15");
			edit.putString("pref_tipoformatospostacardinserisci", "");
			edit.putString("pref_formatospostacardinserisci", "");
			edit.putString("pref_minlenspostacardinserisci", "");
			edit.putString("pref_maxlenspostacardinserisci", "");
			edit.putString("pref_messaggio01spostacardinserisci", getString(R.string.lbl_inserirecard));
			edit.putString("pref_messaggio02spostacardinserisci", getString(R.string.lbl_inseriscicardnuova));
			edit.putString("pref_lblinformazionispostacardinserisci", "");
			
		} 
		else {

			// A limit of -1 keeps trailing empty fields: "7#1####" gives six entries, the last
			// four empty. Keys for positions past the array's end are not written, so they keep
			// whatever value was stored before, and fields past position 9 are ignored.
			configParams = extras.getString("PARAM01").split("#", -1);

            for (int count = 0; count < configParams.length; count++) {

            	// The field's position picks the preference key, and an empty field falls back to
            	// that key's default.
            	switch (count) {

	            	case 0:

						edit.putString("pref_tipoopespostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : "3");;
						break;

	            	case 1:

						edit.putString("pref_supportospostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : "15");;
						break;

	            	case 2:

						edit.putString("pref_tipoformatospostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : "");
						break;

	            	case 3:

						edit.putString("pref_formatospostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : "");
						break;

	            	case 4:

						edit.putString("pref_minlenspostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : "");;
						break;

	            	case 5:

						edit.putString("pref_maxlenspostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : "");
						break;

		            case 6:

						edit.putString("pref_messaggio01spostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : getString(R.string.lbl_inserirecard));
						break;

					case 7:

						edit.putString("pref_messaggio02spostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : getString(R.string.lbl_inseriscicardnuova));
						break;

					case 8:

						// As in the default branch, an empty information label stays empty.
						edit.putString("pref_lblinformazionispostacardinserisci", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : "");
						break;

					case 9:

						edit.putString("pref_messaggioerrore", !configParams[count].equals("") && configParams[count] != null ? configParams[count] : getString(R.string.lbl_inserirecard));
						break;

	        	}

            }
            
		}   

		// commit writes synchronously, so the preference reads below already see the values just
		// stored.
		edit.commit(); 
	            
	    checkConnectivity();
	    
            // When offline at this point no scan, search or next listener is bound and the hints
            // stay as in the layout.
            if (isOnline){	      

        		//SUPPORTO
        		
        		if (!preferences.getString("pref_supportospostacardinserisci", "").equals("")) {
        			
        			try {
        			
        				String scanFormat = preferences.getString("pref_supportospostacardinserisci", "");

            			// The codes add up as a bitmask: 1 is QR_CODE, 2 is CODE_128, 4 is CODE_39
            			// and 8 is EAN_13. For example, 11 = 1+2+8 gives
            			// "QR_CODE,CODE_128,EAN_13". "0" instead asks for all formats.
            			if (scanFormat.equals("0")) {
            				
            				scanFormats = "ALL_FORMATS";
            				
            			}        			
            			else if (scanFormat.equals("1")) {

                			scanFormats = "QR_CODE";
                			
                		}
            			else if (scanFormat.equals("2")) {
            				
                			scanFormats = "CODE_128";
                			
                		}
            			else if (scanFormat.equals("3")) {
            				
                			scanFormats = "QR_CODE,CODE_128";
                			
                		}
            			else if (scanFormat.equals("4")) {
            				
                			scanFormats = "CODE_39";
                			
                		}
            			else if (scanFormat.equals("5")) {
            				
                			scanFormats = "QR_CODE,CODE_39";
                			
                		}
            			else if (scanFormat.equals("6")) {
            				
                			scanFormats = "CODE_128,CODE_39";
                			
                		}
            			else if (scanFormat.equals("7")) {
            				
                			scanFormats = "QR_CODE,CODE_128,CODE_39";
                			
                		}
            			else if (scanFormat.equals("8")) {
            				
                			scanFormats = "EAN_13";
                			
                		}
            			else if (scanFormat.equals("9")) {
            				
                			scanFormats = "QR_CODE,EAN_13";
                			
                		}
            			else if (scanFormat.equals("10")) {
            				
                			scanFormats = "CODE_128,EAN_13";
                			
                		}
            			else if (scanFormat.equals("11")) {
            				
                			scanFormats = "QR_CODE,CODE_128,EAN_13";
                			
                		}
            			else if (scanFormat.equals("12")) {
            				
                			scanFormats = "CODE_39,EAN_13";
                			
                		}
            			else if (scanFormat.equals("13")) {
            				
                			scanFormats = "QR_CODE,CODE_39,EAN_13";
                			
                		}
            			else if (scanFormat.equals("14")) {
            				
                			scanFormats = "CODE_128,CODE_39,EAN_13";
                			
                		}
            			else {
            				
            				// "15" and any other value
                			scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                			
                		}
        			
        			} catch (Exception e) {
        				
        				// Any failure while reading the format code falls back to all four types.
        				scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
        				
        			}
        			
        		}
        		
        		//CAMPO
            
            	oldCodeField.setHint(getString(R.string.lbl_inseriscicardvecchia));
            	// These bundled hints apply first and are overridden below by the PARAM01 messages
            	// when those are not empty.
            	newCodeField.setHint(getString(R.string.lbl_inseriscicardnuova));
    
            	//INFORMAZIONI
            	
            	if (!preferences.getString("pref_lblinformazionispostacardinserisci", "").equals("")) {
            		
                	helpText.setText(preferences.getString("pref_lblinformazionispostacardinserisci", ""));            		
                	
                }
                
            	//MESSAGGI
            	
            	if (!preferences.getString("pref_messaggio01spostacardinserisci", "").equals("")) {
            		
                	oldCodeField.setHint(preferences.getString("pref_messaggio01spostacardinserisci", ""));            		
                	
                }
        		
            	if (!preferences.getString("pref_messaggio02spostacardinserisci", "").equals("")) {
            		
                	newCodeField.setHint(preferences.getString("pref_messaggio02spostacardinserisci", ""));            		
                	
                }
            	
            	//MESSAGGIO ERRORE
            	
            	if (!preferences.getString("pref_messaggioerrore", "").equals("")) {
            		
                	cardInvalidMessage = preferences.getString("pref_messaggioerrore", "");            		
                	
                }
            	
        		//OPERAZIONI (bitmask)
        		
        		if (!preferences.getString("pref_tipoopespostacardinserisci", "").equals("")) {
        			
        			try {
        			
        				// Each bit enables one button: 1 read, 2 camera, 4 search, 8 next. For
        				// example, 10 = 8+2 enables camera and next only. A non-numeric value
        				// makes parseInt throw, and the catch turns all four on.
        				Integer tipoOpe = Integer.parseInt(preferences.getString("pref_tipoopespostacardinserisci", ""));
                		readEnabled = ((tipoOpe & 1) == 1) ? true : false;
                		cameraEnabled = ((tipoOpe & 2) == 2) ? true : false;
                		searchEnabled = ((tipoOpe & 4) == 4) ? true : false;
                		nextEnabled = ((tipoOpe & 8) == 8) ? true : false;
            		
        			} catch (Exception e) {
            			
        				readEnabled = true;
                		cameraEnabled = true;
                		searchEnabled = true;
                		nextEnabled = true;
        				
        			}
            		
            	}
        		
        		//QR
            	
        		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && cameraEnabled) {
        			
            		// The scan button is wired only when the device reports an autofocus camera
            		// and the camera bit is set; otherwise it is hidden below.
            		scanButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                    		// A scan needs the old code first, and does nothing while it is empty.
                    		// Before scanning, the previous error and any typed new code are
                    		// cleared.
                    		if (oldCodeField.getText().toString().trim().equals("")) {

                    			return;
                    			
                    		}
                    		
                    		errorsText.setText("");
                    		newCodeField.setText("");

                    		String[] permissions = {Manifest.permission.CAMERA};
                			
                			// Request code 1 here must match the case handled in
                			// onRequestPermissionsResult, which starts the scan once the
                			// permission is granted.
                			if (!EasyPermissions.hasPermissions(getBaseContext(), permissions)){
                				
                				EasyPermissions.requestPermissions(
                						new PermissionRequest.Builder(SpostaCardInserisciActivity.this, 1, permissions)
                						.setRationale("\"" + getString(R.string.lbl_app_name) + "\" " + getString(R.string.permission_camera))
                						.setNegativeButtonText(getString(R.string.btn_annulla))
                						.setPositiveButtonText(getString(R.string.btn_ok))
                						.build()); 
                				
                			} else {
                				
                				startBarcodeScan();
                				
                			}
                			
                        }
                    });
            		
            		// a single enabled operation starts the scan right away
            		if (!readEnabled && !searchEnabled && !nextEnabled) {

            			// This runs the same listener, so its check on the old code applies here
            			// too.
            			scanButton.callOnClick();
            			
            		}            		
            		
        		}
            	else {
            		
        			scanButton.setVisibility(View.INVISIBLE);
            		
            	}
            	
        		//CERCA        		
        		 
            	if (searchEnabled) {
            		
            		// Search opens ClienteListActivity with the current intent's extras plus the
            		// scope and the current title, then finishes this screen.
            		searchButton.setOnClickListener(new OnClickListener() {
      
						@Override
						public void onClick(View v) {

			            	hideKeyboard();
			            	
							// This local bundle is read fresh from the intent and shadows the
							// extras field.
							Bundle extras = getIntent().getExtras();
							Intent i = new Intent(SpostaCardInserisciActivity.this, ClienteListActivity.class);
					        extras.putString("AMBITO", "SPOSTACARD");
					          
					        extras.putString("TITOLOSPOSTACARD_INSERISCI", titleText.getText().toString());					        
					        extras.putString("AMBITO", "SPOSTACARD");
					        i.putExtras(extras);
					        startActivity(i);
							
					        SpostaCardInserisciActivity.this.finish();
					        
						}
            			
            		});
            		
            	}
            	else {
            		
            		searchButton.setVisibility(View.INVISIBLE);
            		
            	}
            	
        		//AVANTI
                 
            	nextButton.setOnClickListener(new OnClickListener() {
            		
                    @Override
                    public void onClick(View view) {
                    	
                		hideKeyboard();

                		// Both codes are trimmed. If either is empty the button does nothing and
                		// shows no error.
                		String newCode = newCodeField.getText().toString().trim();
                		String oldCode = oldCodeField.getText().toString().trim();
                		
                		if (newCode.equals("") || oldCode.equals("")) {

                			return;
                			
                		}
                		
                		// The type, minimum and maximum length checked here come from PARAM01
                		// fields 2, 4 and 5; empty values are passed through as empty strings.
                		if (AppUtils.isValidCode(newCode, preferences.getString("pref_tipoformatospostacardinserisci", ""), preferences.getString("pref_minlenspostacardinserisci", ""), preferences.getString("pref_maxlenspostacardinserisci", ""))) {
	                		
                			runCardCheck(newCode, oldCode);
                			
	                	}
	                	else {
		                		
                			errorsText.setText(cardInvalidMessage);
	                		
	                	}
                		
                    }

                });
            	
            }
            
	}
    
    @Override
    public void onResume() {
        super.onResume();
        
        // isOnline is refreshed on each resume, so a session lost in the background is caught
        // here.
        checkConnectivity();
        
        // Logging out while this screen is in the background sends the user to login when it
        // resumes.
        // onCreate's own alert is already up when it stopped early, leaving menuButton unbound.
        if (!isOnline && menuButton != null) {
        	
	        showOfflineAlert(LoginActivity.class);
	        
	        return;
	    	
	    }
        
    }
	
    @Override
    public void onDestroy() {

        super.onDestroy();
        
    }
	
	@Override
	public void onBackPressed(){
		
	    goBack();
        
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Every touch that reaches the activity hides the keyboard and is reported as consumed.
		hideKeyboard();
		
		return true;
		
	}
	
	@Override
	public void handleResponse(Boolean success, Document resultXml, String operation, String message, ProgressDialog progressDialog) {

		try {
			
			// A failed service call shows the message it carried and parses nothing.
			if (!success) {
	
				AppUtils.showMessage(this, message);

				return;
	
		    }
			
			switch(operation) {
			
				case "SPOSTACARDANAGLIST":
					
					// The parser receives the whole reply together with the "SP_SpostaCardIns"
					// tag.
					lookupResult = ResponseParser.parseCardList(this, success, resultXml, operation, message, progressDialog, "SP_SpostaCardIns");
				    
					// A host error is shown as a message, while an application error appears
					// inline under the fields; only when both are empty does the flow move on.
					if (!lookupResult.getHostError().equals("")) {
					
				        AppUtils.showMessage(this, lookupResult.getHostError());
				        
				    }
					else if (!lookupResult.getAppError().equals("")) {
	
				        errorsText.setText(lookupResult.getAppError());
				        
				    }
					else {
						
						// The next screen receives PARAM01 to PARAM06, both titles, the serialized
						// lookup result and the two card codes. OPE is "ADD" when the lookup
						// returned no card id and "UPD" otherwise.
						Bundle bundle = new Bundle();
						Intent i = new Intent(this, SpostaCardCampiAnagraficaListaActivity.class);
				        String[] paramNames = {"PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06"};
				        bundle = AppUtils.copyExtras(bundle, extras, paramNames);
				        bundle.putString("TITOLOSPOSTACARD_ANAGRAFICA", lookupResult.getMessage01());
				        bundle.putString("TITOLOSPOSTACARD_INSERISCI", titleText.getText().toString());
						bundle.putString("CAMPICARD", lookupResult.toString());
						bundle.putString("IDCARDNUOVA", newCardId);
						bundle.putString("IDCARDVECCHIA", oldCodeField.getText().toString().trim());
						bundle.putString("OPE", lookupResult.getIdCard().equals("") ? "ADD" : "UPD");
						bundle.putString("AMBITO", "SPOSTACARD");
				        i.putExtras(bundle);
				        startActivity(i);
						
				        this.finish();
						
					}
					
					break;
				
			}
			
		} catch (Exception e) {
			
			// Any exception while handling the reply, for example a null from the parser's
			// getters, ends in the generic operation-error message.
			AppUtils.showMessage(this, getString(R.string.lbl_erroreope));
			
		}

	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 is the one startBarcodeScan uses.
        if (requestCode == 0) {

            // A cancelled scan returns quietly, without showing the invalid-card message.
            if (resultCode != RESULT_OK) {
            	
            	return;
            	
            }
            	
            String contents = intent.getStringExtra("SCAN_RESULT");            

            if (!contents.equals("")) {
                
                codeValid = AppUtils.isValidCode(contents, preferences.getString("pref_tipoformatospostacardinserisci", ""), preferences.getString("pref_minlenspostacardinserisci", ""), preferences.getString("pref_maxlenspostacardinserisci", ""));

                if (codeValid) {

                	String oldCode = oldCodeField.getText().toString().trim();
                	
                	// A valid scan with an empty old code is dropped quietly; the lookup needs
                	// both codes.
                	if (oldCode.equals("")) {

                		return;
                		
                	}
                	
                	runCardCheck(contents, oldCode);
                	
                	return;
                	
                }
            	
            }
            
        }
        
        // This is reached for an empty scan result, a code that fails validation, or any request
        // code other than 0, and always shows the invalid-card text.
        errorsText.setVisibility(View.VISIBLE);
        errorsText.setText(cardInvalidMessage);
        
    }
	
	private void startBarcodeScan() {
		
		hideKeyboard();
		
		Intent intent = new Intent(this, BarcodeScanActivity.class);
    	// With no SCAN_FORMATS extra the scanner is left to its own format choice.
    	if (!scanFormats.equals("")) {
    		
        	intent.putExtra("SCAN_FORMATS", scanFormats);
        	
    	}
    	
    	try {

    		String cameraMode = "";
    		
    		// Only "F" or "R" from pref_cameramode is taken as given. Anything else lets
    		// hasFrontCamera choose, preferring the front camera.
    		if (preferences.getString("pref_cameramode", "") != null && (preferences.getString("pref_cameramode", "").equals("F") || preferences.getString("pref_cameramode", "").equals("R"))) {
    			
    			cameraMode = preferences.getString("pref_cameramode", "");
    			
    		}

    		if (cameraMode.equals("")) {
    			
    			if (hasFrontCamera()) {
    				
            		cameraMode = "F";
            		
        		} 
    			else {
        			            		
        			cameraMode = "R";
        			
        		}
    			
    		}
    		
    		if (cameraMode.equals("F")) {
    		
		    	// The extra carries the stored pref_cameramode whenever that key exists, even if
		    	// its value is empty; the derived cameraMode is used only when the key is absent.
		    	intent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", cameraMode));  			
	    
		    }
	        else if (cameraMode.equals("R")) {
			
	        	intent.putExtra("REAR_CAMERA", preferences.getString("pref_cameramode", cameraMode));  
	        
	        } else {
        	
	        	intent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", cameraMode));
	        	
	        }
    	
    	} catch (Exception e) {}
        	
    	try {
		 
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The scan area spans the full width and a quarter of the height, so 1080x1920 gives
			// 1080x480.
			intent.putExtra("SCAN_WIDTH", dm.widthPixels);
			intent.putExtra("SCAN_HEIGHT", dm.heightPixels/4);
		
    	} catch (Exception e) {}
		
    	try {
    		
			intent.putExtra("INFOTESTATA", preferences.getString("pref_lblbarcoderead1spostacardinserisci", getString(R.string.lbl_letturacodice)));
    		
    	} catch (Exception e) {}
    	
    	try {
    		
			intent.putExtra("INFOAGG", preferences.getString("pref_lblbarcoderead2spostacardinserisci", getString(R.string.msg_default_status)));
	
    	} catch (Exception e) {}

		// The colour is sent as six hex digits with alpha dropped, so 0xFF1E88E5 becomes "1E88E5".
		intent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
    		 	
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Limiting the intent to this app's package keeps the scan inside BarcodeScanActivity
        // here.
        intent.setPackage(getPackageName()); 
        preferences.edit();
        
        // The flag is committed synchronously so it is stored before the scanner opens.
        Editor edit = preferences.edit();
    	edit.putString("pref_noreload", "S");
    	edit.commit();
		
		// Request code 0 routes the result to the branch in onActivityResult.
		startActivityForResult(intent, 0);
	
	}
	
	private void runCardCheck(String newCode, String oldCode) {

		// This is kept so that handleResponse forwards the code the lookup actually checked.
		newCardId = newCode;
		
    	// v01 is always "UPD" and v02/v03 carry the new and old codes. The response arrives in
    	// handleResponse under anagListOperation.
    	List<RequestParam> requestParams = new ArrayList<RequestParam>();
        requestParams.add(new RequestParam ("v01", updateOperation));
        requestParams.add(new RequestParam ("v02", newCode));
        requestParams.add(new RequestParam ("v03", oldCode));
  	    
		ServiceTask task = new ServiceTask(
	        			this,
	        			anagListOperation,	
	        			requestParams);
        
        // The progress indicator is shown before execute, and the running task is kept in
        // runningTask.
        task.showProgress();
        runningTask = task.execute();
				
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Code 1 is the one used when the scan button asks for the camera; if the permission is
        // denied, nothing further happens here.
        switch(requestCode) {
        
	        case 1:
	
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {        	
	        	
	            	startBarcodeScan();
	            	
				}
	
	            break;
	
	        default:
	
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            
        }
        
        // The result is also forwarded to EasyPermissions so its callbacks on this activity are
        // run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);    
        
    }
		
}
