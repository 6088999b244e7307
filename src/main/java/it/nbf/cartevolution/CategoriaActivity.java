/*
 * Shows the list of product categories for an operation in progress and sends the chosen category,
 * with the operation's parameters, to the summary screen. onCreate first requires connectivity and
 * stored credentials; without them it offers only a route to the login screen. It then styles the
 * views from preferences, fills the header rows from the launching intent's extras, and builds the
 * list from the locally stored "categ_data" file. Those extras are the shared state: the item
 * listener copies them forward to RiepilogoActivity, and the back button copies them back to the
 * screen chosen by TIPOS. Each navigation finishes this activity, and onResume repeats the
 * connectivity check.
 */
package it.nbf.cartevolution;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.CategoryItem;
import it.nbf.evoapplibrary.FormatUtils;
import it.nbf.evoapplibrary.NoScrollListView;

import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * isOnline, checkConnectivity, readFileContent, hideKeyboard, goBack, tintDrawable and the style
 * helpers are not defined here and come from the superclass chain.
 */
public class CategoriaActivity extends MenuLauncherActivity 
{

	/* Activity vars */
	private SharedPreferences prefs;
	private CategoryAdapter adapter;
	private NoScrollListView categoryList;
	private Bitmap backIcon;
	/**
	 * Raw text of the categ_data file: records are separated by ";_;" and fields within a record
	 * by ";-;".
	 */
	private String categoryData;		
	/**
	 * Set on each list click and read only within that same click handler.
	 */
	private CategoryItem selectedItem;
	private LinearLayout layout;
    /**
     * Bound to the same view id as headerView, so both fields refer to one TextView.
     */
    private TextView headerText;
    /**
     * Filled once in onCreate from categoryData; the adapter is built directly over this list.
     */
    private List<CategoryItem> items=new LinkedList<>();
	/**
	 * Replaced in onCreate by the launching intent's extras; both click listeners read this field
	 * at click time, not a copy taken earlier.
	 */
	private Bundle extras=new Bundle();
	private LinearLayout header;
	private TextView titleView;
	private TextView headerView;
	private TextView row1View;
	private TextView row2View;
	private TextView row3View;
	private TextView descrView;
   	private TextView operationView;
	private TextView creditView;
	private TextView errorsView;
	private Button backButton;
	    
	/* Check back button pressed */
	@Override
	public void onBackPressed(){ this.goBack(); }

	/* Set activity view (create) */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorialist_layout);
		// Must run before the isOnline test below, which reads the state this call refreshes.
		this.checkConnectivity();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The password check falls back to the pref_pwd key when pref_password is unset. An empty
		// login or password is treated the same as being offline.
		if (!this.isOnline || this.prefs.getString("pref_login","").equals("") || this.prefs.getString("pref_password",this.prefs.getString("pref_pwd","")).equals("") )
		{
			final AlertDialog alert = new AlertDialog.Builder(CategoriaActivity.this).create();
			alert.setMessage(getString(R.string.msg_alert_offline_ko));
			alert.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog,final int which)
				{
					dialog.cancel();
					final Bundle customExtras=new Bundle();
					final Intent customIntent = new Intent(CategoriaActivity.this, LoginActivity.class);
					customExtras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					customIntent.putExtras(customExtras);
					startActivity(customIntent);
					// Finishing here means Back from the login screen does not return to this
					// half-initialised activity.
					CategoriaActivity.this.finish();
				}
			});                                        
			alert.show();  
			// Returning early leaves every view field null and no listeners bound; onResume checks
			// backButton for null to detect this case.
			return;
		}

		/* Prefilled values */
		this.extras = this.getIntent().getExtras();

        /* Layout elements */
        this.titleView=(TextView)findViewById(R.id.categorialist_txtTitle);  
        this.header=(LinearLayout)findViewById(R.id.categorialist_Header);
        this.backButton=(Button)findViewById(R.id.categorialist_btnIndietro);
        this.layout=(LinearLayout)findViewById(R.id.categorialist_Layout);
        this.row1View =(TextView)findViewById(R.id.categorialist_txtRigaTesto01);
        this.row2View =(TextView)findViewById(R.id.categorialist_txtRigaTesto02);
        this.row3View =(TextView)findViewById(R.id.categorialist_txtRigaTesto03);
        this.headerView =(TextView)findViewById(R.id.categorialist_txtHeader);
        this.descrView=(TextView)findViewById(R.id.categorialist_txtDescr);
        this.errorsView =(TextView)findViewById(R.id.categorialist_txtErrors);
        this.operationView =(TextView)findViewById(R.id.categorialist_txtOperazione);
        this.creditView =(TextView)findViewById(R.id.categorialist_txtCreditoConsumato);
        this.headerText =(TextView)findViewById(R.id.categorialist_txtHeader);

        /* Layout manager */
        try { this.titleView.setText(this.prefs.getString("pref_etichetta01", getString(R.string.title_categorie))); } catch(Exception e) { this.titleView.setText(getResources().getString(R.string.title_categorie)); }
        // Colours come from preferences, each with a resource default, so a fresh install still
        // renders with the built-in palette.
        styleHeader(header, this.titleView, this.prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        styleLayout(this.layout, this.prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        styleText(this.row1View, this.prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(this.row2View, this.prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(this.row3View, this.prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        // The colour string is built by prefixing lbl_prefcolor to pref_bc02. If Color.parseColor
        // rejects the result, the exception is swallowed and the layout's own background stays.
        try {this.headerView.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + this.prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));} catch(Exception e){}
        // Gets the layout colour key pref_c02, whereas the other text views get the text colour
        // key pref_fc02.
        styleText(this.headerView, this.prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        styleText(this.descrView, this.prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));        
        styleText(this.errorsView, this.prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(this.operationView, this.prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleText(this.creditView, this.prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        styleButton(this.backButton, this.prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.prefs.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));
        
        /* Set main bck button title */
        if (!this.prefs.getString("pref_tb07","").equals("")) this.backButton.setText(this.prefs.getString("pref_tb07", ""));
        else
        {
			// The icon file name comes from pref_backicon (default "ic_back") and is opened from
			// the app's private files. try-with-resources closes the stream on both paths.
			try (FileInputStream imageInput = openFileInput(this.prefs.getString("pref_backicon", "ic_back")))
			{
				this.backIcon = BitmapFactory.decodeStream(imageInput);
				// The custom bitmap is scaled to the pixel size of the bundled ic_back, so a
				// stored image of any size matches the default icon. If the file is missing,
				// openFileInput throws; if it cannot be decoded, decodeStream yields null and the
				// scaling throws. Either way the catch block takes over.
				BitmapDrawable icon=new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(this.backIcon, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));
				this.backButton.setCompoundDrawablesWithIntrinsicBounds(this.tintDrawable(icon, this.prefs.getString("pref_cb07", getString(R.string.lbl_cb07))),null, null, null);             
			} 
			catch (Exception e) 
			{
				// Fallback: the bundled ic_back is used instead of the stored file.
				this.backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back); 
				this.backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), this.backIcon), null, null, null);
				BitmapDrawable icon=new BitmapDrawable(getResources(), this.backIcon);
				// Replaces the untinted drawable set just above with one tinted using pref_cb07.
				this.backButton.setCompoundDrawablesWithIntrinsicBounds(this.tintDrawable(icon, this.prefs.getString("pref_cb07", getString(R.string.lbl_cb07))),null, null, null); 
			}
        }        
        
        /* Header text */
        if (!this.prefs.getString("pref_etichetta02","").equals(""))
        {
        	// The header row is shown only when pref_etichetta02 is non-empty; otherwise it is
        	// removed from the layout.
        	this.headerView.setText(this.prefs.getString("pref_etichetta02", ""));
        }
        else this.headerView.setVisibility(View.GONE);

        /* Operations descr */
        try 
        {
			// VALIMPORTO wins when both keys are present. The amount is prefixed with the currency
			// label pref_servimportovaluta (default lbl_euro) and passed through
			// FormatUtils.formatAmount. Any exception clears the text instead.
			if (this.extras.containsKey("VALIMPORTO"))
			{
	            this.descrView.setText(getResources().getString(R.string.lbl_importodig) + ": " + this.prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(this.extras.getString("VALIMPORTO")));
			}
			else if (this.extras.containsKey("VALPUNTI"))
			{
	            this.descrView.setText(getResources().getString(R.string.lbl_punti) + ": " + this.extras.getString("VALPUNTI"));
			}
		}
        catch (Exception e) { this.descrView.setText(""); }
        
        /* Row descr */
        if (this.extras.containsKey("RIGATESTO01"))
        {
        	// The row is shown whenever the key exists, even if its value is empty.
        	this.row1View.setVisibility(View.VISIBLE);
        	this.row1View.setText(this.extras.getString("RIGATESTO01"));
        }
        else this.row1View.setVisibility(View.GONE);
        if (this.extras.containsKey("RIGATESTO02"))
        {
        	this.row2View.setVisibility(View.VISIBLE);
        	this.row2View.setText(this.extras.getString("RIGATESTO02"));
        }
        else this.row2View.setVisibility(View.GONE);
        // Row three is always hidden, although RIGATESTO03 is still forwarded by both navigation
        // paths.
        this.row3View.setVisibility(View.GONE);
        
        /* Condiz operations */
        if (this.extras.getString("MOVCOND").equals("S") && !this.extras.getString("MOVCONDIMPORTO").equals(""))
        {
            // The consumed-credit line appears only when MOVCOND is "S" and MOVCONDIMPORTO is
            // non-empty. Both keys must exist, since the test runs outside any try.
            this.creditView.setText(getResources().getString(R.string.lbl_creditoconsumato) + ": " + this.prefs.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + FormatUtils.formatAmount(this.extras.getString("MOVCONDIMPORTO")));
        }
        else this.creditView.setVisibility(View.GONE);
        
        /* Operation descr */
        try 
        {
			// TIPOOPE "01" or "02" gets the operation label and "03" gets the prize label; any
			// other code leaves the layout's text. A missing TIPOOPE makes equals throw, and the
			// catch clears the text.
			if (this.extras.getString("TIPOOPE").equals("01") || this.extras.getString("TIPOOPE").equals("02"))
			{
	            this.operationView.setText(getResources().getString(R.string.lbl_operazione) + ": " + this.extras.getString("DESCROPE"));
			}
			else if (this.extras.getString("TIPOOPE").equals("03"))
			{
	            this.operationView.setText(getResources().getString(R.string.lbl_premio) + ": " + this.extras.getString("DESCROPE"));
			}
		}
        catch (Exception e) { this.operationView.setText(""); }
        
        /**
         *  LOAD CATEGORY DATA;
         */
		try 
		{
			// A missing file or any parse error falls into the empty catch at the end, leaving the
			// list with no adapter, so the screen shows no categories.
			this.categoryData=this.readFileContent("categ_data");
	        
	        /* Load items and init view */
	        String[] records=this.categoryData.split(";_;");
	        // String.split drops trailing empty strings, so "01;-;Food;-;A;_;02;-;Drink;-;B;_;"
	        // yields two records, "01;-;Food;-;A" and "02;-;Drink;-;B".
	        if (records.length>0)
	        {
	        	for(int i=0;i<records.length;i++)
	        	{
        			// Each record must split into at least three fields. A shorter record throws
        			// out of the loop into the outer catch, and then no adapter is set even though
        			// earlier records were already added to items.
        			String[] fields=records[i].split(";-;");
        			if (fields.length>0) this.items.add(new CategoryItem(fields[0], fields[1], fields[2]));
	        	}
	        	// The list view is looked up and bound only when at least one item was parsed.
	        	if (this.items.size()>0)
		        {
			        this.categoryList=(NoScrollListView)findViewById(R.id.lst_categorie);
			        this.adapter=new CategoryAdapter(this, R.layout.categorialistrow_layout, this.items);
			        this.categoryList.setAdapter(this.adapter);
			        
			        /* Item click listener */
			        this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			        {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
		                    /**
		                     * GET SELECTED ITEM AND SET ACTIVITY PARAMS;
		                     */

		                    /* Selected item */
		                    selectedItem=(CategoryItem)parent.getItemAtPosition(position);
	                  	      
	                  	    /* Temp vars */
	                  	    String catDescr=CategoriaActivity.this.prefs.getString("pref_etichetta03", "") + ": " + selectedItem.getCode();
	                  	    // Example: a pref_etichetta03 of "Cat", code "05" and description
	                  	    // "Food" give "Cat: 05 - Food". A blank description leaves just "Cat:
	                  	    // 05".
	                  	    if (!selectedItem.getDescription().trim().equals("")) catDescr+=" - " + selectedItem.getDescription();
	                  	    
	                  	    /* Set activity parameters */
	                  	    final Bundle customExtras=new Bundle();
	                  	    // The summary screen receives everything it needs through the extras
	                  	    // bundle built below.
	                  	    Intent customIntent = new Intent(CategoriaActivity.this, RiepilogoActivity.class);
	                  	    
	    					/* Previous activity params */
	                  	    customExtras.putString("OPEPARAM01", extras.getString("OPEPARAM01"));
	                  	    customExtras.putString("TITOLO", extras.getString("TITOLO"));
	                  	    // Keys read through containsKey default to "" when absent. Keys copied
	                  	    // without that check, such as TITOLO, PARAM01-04 or MOVCOND, are
	                  	    // forwarded as null when missing.
	                  	    customExtras.putString("TIPOOPE", extras.containsKey("TIPOOPE")?extras.getString("TIPOOPE"):"");
	                  	    customExtras.putString("IDCAUSALE", extras.containsKey("IDCAUSALE")?extras.getString("IDCAUSALE"):"");
	                  	    customExtras.putString("IDCARD", extras.containsKey("IDCARD")?extras.getString("IDCARD"):"");
	                  	    customExtras.putString("VALPUNTI", extras.containsKey("VALPUNTI")?extras.getString("VALPUNTI"):"");
	                  	    customExtras.putString("VALIMPORTO", extras.containsKey("VALIMPORTO")?extras.getString("VALIMPORTO"):"");
	                  	    customExtras.putString("MINVAL", extras.containsKey("MINVAL")?extras.getString("MINVAL"):"");
	                  	    customExtras.putString("MAXVAL", extras.containsKey("MAXVAL")?extras.getString("MAXVAL"):"");
	                  	    customExtras.putString("RICHIESTAPIN", extras.containsKey("RICHIESTAPIN")?extras.getString("RICHIESTAPIN"):"");
	                  	    customExtras.putString("DESCROPE", extras.containsKey("DESCROPE")?extras.getString("DESCROPE"):"");
	                  	    customExtras.putString("CLIENTEDESCR", extras.containsKey("CLIENTEDESCR")?extras.getString("CLIENTEDESCR"):"");
	                  	    customExtras.putString("CATDESCR", catDescr);
	                  	    // Only the category's code, description and product category travel
	                  	    // on; the CategoryItem itself is not passed.
	                  	    customExtras.putString("CATPROD", selectedItem.getProductCategory());
	                  		// TELEFONO and DESCPREMIO are always blank here, and PREVACTIVITY "C"
	                  		// tells the next screen that it was reached from this category list.
	                  		customExtras.putString("TELEFONO", "");
	                  	    customExtras.putString("PREVACTIVITY", "C");
	                  	    customExtras.putString("DESCPREMIO", "");
	                  	  	customExtras.putString("BPUNTI", extras.containsKey("BPUNTI")?extras.getString("BPUNTI"):"");
	                  	  	customExtras.putString("TIPOS", extras.containsKey("TIPOS")?extras.getString("TIPOS"):"");
	                  	  	customExtras.putString("BCLILIST", extras.containsKey("BCLILIST")?extras.getString("BCLILIST"):"");
	                  	  	customExtras.putString("PARAM01", extras.getString("PARAM01"));
	                  	  	customExtras.putString("PARAM02", extras.getString("PARAM02"));
	                  	  	customExtras.putString("PARAM03", extras.getString("PARAM03"));
	                  	  	customExtras.putString("PARAM04", extras.getString("PARAM04")); 
	                  	  	customExtras.putString("RIGATESTO01", extras.getString("RIGATESTO01"));
	                  	  	customExtras.putString("RIGATESTO02", extras.getString("RIGATESTO02"));
	                  	  	customExtras.putString("RIGATESTO03", extras.getString("RIGATESTO03")); 
	                  	  	customExtras.putString("MOVCOND", extras.getString("MOVCOND"));
	                  	  	customExtras.putString("SALDOP", extras.getString("SALDOP"));
	                  	  	customExtras.putString("SALDOR", extras.getString("SALDOR")); 
	                  	  	customExtras.putString("MOVCONDIMPORTO", extras.getString("MOVCONDIMPORTO"));
	                  	  	customExtras.putString("MOVCONDMINVAL", extras.getString("MOVCONDMINVAL"));
	                  	  	customExtras.putString("MOVCONDMAXVAL", extras.getString("MOVCONDMAXVAL"));
	                  	  	customExtras.putString("MOVCONDDEFVAL", extras.getString("MOVCONDDEFVAL"));
                  	  	  	customExtras.putString("AMBITO", extras.getString("AMBITO"));
	                  	    customIntent.putExtras(customExtras);
	                  	    startActivity(customIntent);
	                  	    // Finishing removes this screen from the back stack; returning to it
	                  	    // goes through the summary screen's own navigation.
	                  	    CategoriaActivity.this.finish();
				        }
					});
		        }
	        }
		} 
		catch (Exception e) {}
        
        /* Backbutton */
        this.backButton.setOnClickListener(new View.OnClickListener() 
        {			
			public void onClick(View view) 
			{
				// The keyboard is hidden before any navigation so it does not remain over the next
				// screen.
				CategoriaActivity.this.hideKeyboard();
				try
				{
                    /* Temp vars */
                    Bundle customExtras=new Bundle();
                    // TIPOS picks the target: "A" goes to OpeListActivity, "T" to
                    // MovimentoCondizActivity, "P" to PuntiActivity and "I" to ImportoActivity.
                    // Any other value goes to MovimentoMainActivity. A missing TIPOS makes equals
                    // throw, and the catch below takes the same MovimentoMainActivity route.
                    Intent customIntent;

                    /* Restore previous activity params */
	    			if (CategoriaActivity.this.extras.getString("TIPOS").equals("A")) customIntent = new Intent(CategoriaActivity.this, OpeListActivity.class);
	    			else if (CategoriaActivity.this.extras.getString("TIPOS").equals("T")) customIntent = new Intent(CategoriaActivity.this, MovimentoCondizActivity.class);
	    			else if (CategoriaActivity.this.extras.getString("TIPOS").equals("P")) customIntent = new Intent(CategoriaActivity.this, PuntiActivity.class);
	    			else if (CategoriaActivity.this.extras.getString("TIPOS").equals("I")) customIntent = new Intent(CategoriaActivity.this, ImportoActivity.class);
	    			else
	    			{
                        /* Fallback intent */
                        customIntent = new Intent(CategoriaActivity.this, MovimentoMainActivity.class);
                        // The fallback screen receives only the title, PARAM01-04 and AMBITO, not
                        // the operation details.
                        customExtras.putString("TITOLO", extras.getString("TITOLO"));
                        customExtras.putString("PARAM01", extras.getString("PARAM01"));
                        customExtras.putString("PARAM02", extras.getString("PARAM02"));
                        customExtras.putString("PARAM03", extras.getString("PARAM03"));
                        customExtras.putString("PARAM04", extras.getString("PARAM04"));
                        customExtras.putString("AMBITO", extras.getString("AMBITO"));
                        customIntent.putExtras(customExtras);
                        startActivity(customIntent);
                        CategoriaActivity.this.finish();
                        // Returning here skips the full extras set built below, which only the
                        // four TIPOS targets receive.
                        return;
	    			}
 
                    /* Custom extras */
	            	customExtras.putString("OPEPARAM01", extras.getString("OPEPARAM01"));
	            	// CATEGORIA "S" is set only on this back path, not on the forward path to the
	            	// summary screen.
	            	customExtras.putString("CATEGORIA", "S");
	            	customExtras.putString("TITOLO", extras.getString("TITOLO"));
	            	customExtras.putString("TIPOOPE", extras.getString("TIPOOPE"));
	            	customExtras.putString("IDCAUSALE", extras.getString("IDCAUSALE"));
	            	customExtras.putString("IDCARD", extras.getString("IDCARD"));
	            	customExtras.putString("SALDOR", extras.getString("SALDOR"));
	            	customExtras.putString("SALDOP", extras.getString("SALDOP"));
	            	customExtras.putString("DESCROPE", extras.getString("DESCROPE"));
	            	customExtras.putString("MINVAL", extras.getString("MINVAL"));
	            	customExtras.putString("MAXVAL", extras.getString("MAXVAL"));
	            	customExtras.putString("RICHIESTAPIN", extras.getString("RICHIESTAPIN"));
	            	// CLIENTEDESCR, TIPOS and BCLILIST are read straight from the launching intent
	            	// rather than from the extras field.
	            	customExtras.putString("CLIENTEDESCR", CategoriaActivity.this.getIntent().getStringExtra("CLIENTEDESCR"));
	            	customExtras.putString("TIPOS", CategoriaActivity.this.getIntent().getStringExtra("TIPOS"));
	            	customExtras.putString("BCLILIST", CategoriaActivity.this.getIntent().getStringExtra("BCLILIST"));
	            	customExtras.putString("PARAM01", extras.getString("PARAM01"));
	            	customExtras.putString("PARAM02", extras.getString("PARAM02"));
	            	customExtras.putString("PARAM03", extras.getString("PARAM03"));
	            	customExtras.putString("PARAM04", extras.getString("PARAM04")); 
              	  	customExtras.putString("RIGATESTO01", extras.getString("RIGATESTO01"));
              	  	customExtras.putString("RIGATESTO02", extras.getString("RIGATESTO02"));
              	  	customExtras.putString("RIGATESTO03", extras.getString("RIGATESTO03"));   
              	  	// MOVCOND is cleared on the way back, so the previous screen starts without
              	  	// the conditional-movement flag.
              	  	customExtras.putString("MOVCOND", "");
              	  	customExtras.putString("MOVCONDIMPORTO", extras.getString("MOVCONDIMPORTO"));
              	  	customExtras.putString("MOVCONDMINVAL", extras.getString("MOVCONDMINVAL"));
              	  	customExtras.putString("MOVCONDMAXVAL", extras.getString("MOVCONDMAXVAL"));
              	  	customExtras.putString("MOVCONDDEFVAL", extras.getString("MOVCONDDEFVAL"));
              	  	// VALIMPORTO is forwarded as is, so the previous screen gets back the amount
              	  	// it passed in.
              	  	customExtras.putString("VALIMPORTO", extras.getString("VALIMPORTO")); 
                    customExtras.putString("AMBITO", extras.getString("AMBITO"));
            	  	customIntent.putExtras(customExtras);
				    startActivity(customIntent);
				    CategoriaActivity.this.finish();
				}
				catch (Exception e2) 
				{
					// Any exception while building the full set, including a missing TIPOS, lands
					// here and sends the user to MovimentoMainActivity with the same reduced
					// extras as the else branch.
					Bundle customExtras=new Bundle();
					Intent customIntent = new Intent(CategoriaActivity.this, MovimentoMainActivity.class);
					customExtras.putString("TITOLO", extras.getString("TITOLO"));
					customExtras.putString("PARAM01", extras.getString("PARAM01"));
					customExtras.putString("PARAM02", extras.getString("PARAM02"));
					customExtras.putString("PARAM03", extras.getString("PARAM03"));
					customExtras.putString("PARAM04", extras.getString("PARAM04"));
					customExtras.putString("AMBITO", extras.getString("AMBITO"));
					customIntent.putExtras(customExtras);
					startActivity(customIntent);
					CategoriaActivity.this.finish();
				}
			}
		});        
	}
	
	  
	
	/* Check connection status (resume) */
	@Override
	public void onResume()
	{
		// checkConnectivity is run again so that isOnline reflects the current state. On resume only
		// connectivity is checked; stored credentials are checked only in onCreate.
		super.onResume();
		this.checkConnectivity();
		// onCreate's own alert is already up when it stopped early, leaving backButton unbound.
		if (!this.isOnline && this.backButton != null)
		{
			// This is the same offline alert as onCreate's, but it is raised on every resume while
			// the device is offline.
			final AlertDialog alert = new AlertDialog.Builder(CategoriaActivity.this).create();
			alert.setMessage(getString(R.string.msg_alert_offline_ko));
			alert.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog,final int which)
				{
					dialog.cancel();
					final Bundle customExtras=new Bundle();
					final Intent customIntent = new Intent(CategoriaActivity.this, LoginActivity.class);
					customExtras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					customIntent.putExtras(customExtras);
					startActivity(customIntent);
					// Finishing here drops this screen, so after logging in the user starts a new
					// flow instead of returning here.
					CategoriaActivity.this.finish();										                        
				}
			});                                        
			alert.show();  
		}
	}
	
	

}
