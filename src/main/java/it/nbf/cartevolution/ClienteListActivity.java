/*
 * Shows a searchable, paged list of clients fetched from the remote CLILIST service, and sends the
 * chosen client on to another screen chosen by the AMBITO extra. onCreate checks connectivity and
 * stored credentials, styles the views from preferences, reads PARAM04 for the search hint and row
 * mode, and wires the search and back buttons. The search button starts a ServiceTask, and
 * handleResponse reads the reply into a ClientListResponse built over the shared items list, then
 * installs a ClienteListAdapter and an item listener. Tapping an "N" row asks for the next block,
 * keeping items and scrollPosition. Tapping a client either starts another activity with extras
 * or, for REGCARD, calls CardService, whose CARDANAGLIST reply also comes back through
 * handleResponse.
 */
package it.nbf.cartevolution;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.CardListResponse;
import it.nbf.evoapplibrary.ClientListResponse;
import it.nbf.evoapplibrary.ClientRecord;
import it.nbf.evoapplibrary.NoScrollListView;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ResponseParser;
import it.nbf.evoapplibrary.ServiceTask;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ClienteListActivity extends MenuLauncherActivity {
	/**
	 * Replaced by the intent extras in onCreate; read for AMBITO, TITOLO, TITOLOOPEPERS,
	 * CODOPEPERS and PARAM01 to PARAM06 when routing away.
	 */
	private Bundle params = new Bundle();
	private Button backButton;
	private Button searchButton;
	private EditText searchText;
	private NoScrollListView clientListView;
	private TextView emptyLabel;
	private ClienteListAdapter listAdapter;
	private ClientListResponse response;
	/**
	 * Always the most recently started list request; handleResponse dismisses this task's progress
	 * dialog, including in its failure and exception paths.
	 */
	private ServiceTask clientListTask;
	private AsyncTask<?, ?, ?> runningTask;
	private RequestParam queryParam;
	/**
	 * Set by the item listener to the tapped row, whose row type and card id decide where the user
	 * goes next.
	 */
	private ClientRecord selectedItem;
	private Integer offsetCount = 0;
	private Integer recordCount = 0;
	private Integer pageIndex = 0;
	private Integer pageNumber = 0;
	private Integer pageStep = 1;
	/**
	 * Index that setSelection restores after each list reply: reset to 0 by a new search and
	 * advanced by each next-block request.
	 */
	private Integer scrollPosition = 0;
	/**
	 * Shared with every ClientListResponse so that blocks accumulate; only onCreate and a new
	 * search clear it.
	 */
	private List<ClientRecord> items = new LinkedList<ClientRecord>();
	/**
	 * Row layout mode handed to ClienteListAdapter; "01" unless the second PARAM04 field overrides
	 * it.
	 */
	private String rowMode = "01";

	private SharedPreferences sp;

	private TextView titleView;
	private LinearLayout headerLayout;
	private LinearLayout mainLayout;
	private Bitmap iconBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientelist_layout);

		checkConnectivity();
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// The screen is built only when online and both login and password are stored; the
		// password is read from pref_password, falling back to pref_pwd. Otherwise the else branch
		// shows the offline message, and its OK button goes to LoginActivity.
		if(isOnline && (!sp.getString("pref_login", "").equals("") && !sp.getString("pref_password", sp.getString("pref_pwd", "")).equals(""))){

			params = getIntent().getExtras();
			backButton = (Button) findViewById(R.id.clientelist_btnIndietro);
			searchButton = (Button) findViewById(R.id.clientelist_btnSearch);
			emptyLabel = (TextView) findViewById(R.id.clientelist_lblEmpty);
			searchText = (EditText) findViewById(R.id.clientelist_txtSearchText);
			titleView = (TextView) findViewById(R.id.clientelist_txtTitle);
			headerLayout = (LinearLayout) findViewById(R.id.clientelist_Header);
			mainLayout = (LinearLayout) findViewById(R.id.clientelist_mainLayout);
			clientListView = (NoScrollListView) findViewById(R.id.lst_clienti);

			// Starts every new instance with an empty list before any reply arrives.
			items.clear();

			// Keeps the full-screen extract editor from covering the layout while typing in
			// landscape.
			searchText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			// Repeats the outer credential test; if it fails, the user is sent to LoginActivity
			// with the generic error text and this activity finishes.
			if(sp.getString("pref_login", "").equals("") || sp.getString("pref_password", sp.getString("pref_pwd", "")).equals("")){
				Bundle b = new Bundle();
				Intent intentLogin = new Intent(this,LoginActivity.class);
				b.putString("ERRDESCR", getString(R.string.lbl_erroreope));
				intentLogin.putExtras(b);
				startActivity(intentLogin);
				this.finish();
			} else {

				titleView.setText(getResources().getString(R.string.title_clientelist));

				// Each color comes from a preference key and falls back to the matching string
				// resource when the key is unset.
				styleHeader(headerLayout, titleView, sp.getString("pref_c01",
						getResources().getString(R.string.lbl_c01)), sp.getString("pref_fc01",
								getResources().getString(R.string.lbl_fc01)));
				styleLayout(mainLayout, sp.getString("pref_c02",
						getResources().getString(R.string.lbl_c02)));
				styleText(emptyLabel, sp.getString("pref_fc02",
						getResources().getString(R.string.lbl_fc02)));
				styleButton(backButton, sp.getString("pref_c01",
						getResources().getString(R.string.lbl_c01)), sp.getString("pref_cb07",
								getResources().getString(R.string.lbl_cb07)));
				styleButton(searchButton, sp.getString("pref_c02", 
						getResources().getString(R.string.lbl_c02)), sp.getString("pref_bc02", 
								getResources().getString(R.string.lbl_bc02)));

				// A non-empty pref_tb07 puts text on the back button instead of an icon.
				if (!sp.getString("pref_tb07", "").equals("")) {
					backButton.setText(sp.getString("pref_tb07", ""));
				} else {
					// Loads the icon file named by pref_backicon (default "ic_back") from the
					// app's private storage, scales it to the bundled ic_back drawable's size and
					// tints it with pref_cb07.
					try (FileInputStream imageInput = openFileInput(sp.getString("pref_backicon", "ic_back"))) {
						iconBitmap = BitmapFactory
								.decodeStream(imageInput);
						BitmapDrawable backButtonIcon = new BitmapDrawable(
								getResources(),
								Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(),
										R.drawable.ic_back)
										.getWidth(),
										BitmapFactory
										.decodeResource(
												getResources(),
												R.drawable.ic_back)
												.getHeight(), true));
						backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(
								backButtonIcon, sp.getString("pref_cb07", getString(R.string.lbl_cb07))), null,
								null, null);
					} catch (Exception ex) {
						iconBitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_back);
						backButton.setCompoundDrawablesWithIntrinsicBounds(
								new BitmapDrawable(getResources(), iconBitmap),
								null, null, null);

						BitmapDrawable backButtonIcon = new BitmapDrawable(
								getResources(), iconBitmap);
						backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(
								backButtonIcon, sp.getString("pref_cb07", getString(R.string.lbl_cb07))), null,
								null, null);
					}
				}

				// The search icon always comes from the bundled drawable and is tinted with
				// pref_bc02; a failure here just leaves the button as it is.
				try {
					iconBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_search);
					searchButton.setCompoundDrawablesWithIntrinsicBounds(
							new BitmapDrawable(getResources(), iconBitmap),
							null, null, null);

					BitmapDrawable searchButtonIcon = new BitmapDrawable(
							getResources(), iconBitmap);
					searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(
							searchButtonIcon, sp.getString("pref_bc02", getString(R.string.lbl_bc02))), null,
							null, null);
				} catch (Exception ex) {}

				// PARAM04 is split on "|" with limit -1, so empty trailing fields are kept.
				// "Name|02" sets the hint to "Name" and rowMode to "02"; "|" leaves the hint alone
				// and sets rowMode to "". Fields after the second are ignored, and a missing
				// PARAM04 (null) ends in the empty catch with the defaults kept.
				try {
					if(!params.getString("PARAM04").equals("")){
						String[] pars = params.getString("PARAM04").split("\\|", -1);
						for(int i=0;i<pars.length;i++){
							if(i==0){
								if(!pars[i].equals(""))
									searchText.setHint(pars[i]);
							} else if(i==1) {
								rowMode = pars[i];
							} 
						}
					}
				}catch(Exception e){}

				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hideKeyboard();

						// Each reply hands items to ClientListResponse. A new search clears it
						// first, and starts again from the top, but a next-block request from an
						// "N" row does not.
						items.clear();
						scrollPosition = 0;
						
						String currentAmbito = "";

						// Only REGCARD is forwarded as the v02 scope; every other AMBITO value
						// sends an empty v02.
						switch(params.getString("AMBITO")){
						case "REGCARD": 
							currentAmbito = "REGCARD";
							break;
						default: 
							currentAmbito = "";
							break;
						}

						try {
							List<RequestParam> queryParams = new ArrayList<RequestParam>();
							// An empty nbloc asks for the first block, v01 carries the search text
							// and v02 the scope; handleResponse's CLILIST branch reads the reply.
							queryParams.add(new RequestParam("nbloc",
									""));
							queryParams.add(new RequestParam("v01",
									searchText.getText().toString()));
							queryParams.add(new RequestParam("v02",
									currentAmbito));
							clientListTask = new ServiceTask(
									ClienteListActivity.this,
									"CLILIST", queryParams);
							clientListTask.showProgress();
							runningTask = clientListTask
									.execute();

						} catch (Exception ex) {
							AlertDialog alertDialog = new AlertDialog.Builder(
									ClienteListActivity.this).create();
							alertDialog
							.setMessage(getString(R.string.lbl_erroreope));
							alertDialog.setButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}

							});
							alertDialog.show();
						}
					}
				});

				// Routes back by AMBITO: M to MovimentoMainActivity, C to CouponMainActivity, P to
				// OpePersActivity, and REGCARD to RegistraCardInserisciActivity with all the
				// original extras plus INTENT_CALLER. For any other value it returns and the
				// screen stays.
				backButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try{
							hideKeyboard();
							if (params.getString("AMBITO").equals("M")){
								Bundle b = new Bundle();
								Intent i = new Intent(ClienteListActivity.this,MovimentoMainActivity.class);
								try {
									b.putString(
											"TITOLO",
											params.containsKey("TITOLO") && !params.getString("TITOLO").equals("") ? 
													params.getString("TITOLO")
													: getString(R.string.title_movimento));
								}catch(Exception e){
									b.putString(
											"TITOLO",  
											getString(R.string.title_movimento));}
								b.putString("PARAM01", params.getString("PARAM01"));
								b.putString("PARAM02", params.getString("PARAM02"));
								b.putString("PARAM03", params.getString("PARAM03"));
								b.putString("PARAM04", params.getString("PARAM04"));
								i.putExtras(b);
								finish();
								startActivity(i);
							} else if (params.getString("AMBITO").equals("C")){
								Bundle b = new Bundle();
								Intent i = new Intent(ClienteListActivity.this,CouponMainActivity.class);
								try {
									// Same title rule as the M branch, with the coupon title as
									// the default.
									b.putString(
											"TITOLO",
											params.containsKey("TITOLO") && !params.getString("TITOLO").equals("") ? 
													params.getString("TITOLO")
													: getString(R.string.title_coupon));
								}catch(Exception e){
									b.putString(
											"TITOLO",  
											getString(R.string.title_coupon));}
								b.putString("PARAM01", params.getString("PARAM01"));
								b.putString("PARAM02", params.getString("PARAM02"));
								b.putString("PARAM03", params.getString("PARAM03"));
								b.putString("PARAM04", params.getString("PARAM04"));
								i.putExtras(b);
								startActivity(i);
							} else if (params.getString("AMBITO").equals("P")){
								Bundle b = new Bundle();
								Intent i = new Intent(ClienteListActivity.this,OpePersActivity.class);
								// The P target takes its title from TITOLOOPEPERS and also
								// receives PARAM05, PARAM06 and CODOPEPERS.
								b.putString("TITOLO", params.getString("TITOLOOPEPERS"));
								b.putString("PARAM01", params.getString("PARAM01"));
								b.putString("PARAM02", params.getString("PARAM02"));
								b.putString("PARAM03", params.getString("PARAM03"));
								b.putString("PARAM04", params.getString("PARAM04"));
								b.putString("PARAM05", params.getString("PARAM05"));
								b.putString("PARAM06", params.getString("PARAM06"));
								b.putString("CODOPEPERS", params.getString("CODOPEPERS"));
								i.putExtras(b);
								startActivity(i);
							} else if (params.getString("AMBITO").equals("REGCARD")){
								Intent i = new Intent(ClienteListActivity.this,RegistraCardInserisciActivity.class);
								i.putExtras(getIntent().getExtras());
								i.putExtra("INTENT_CALLER", "CLIENTELISTACTIVITY");
								startActivity(i);
							} else {
								return;
							}
							finish();		     
						}catch (Exception e){
							Bundle b = new Bundle();
							Intent intentMovimento = new Intent(ClienteListActivity.this,MovimentoMainActivity.class);
							try{
								b.putString(
										"TITOLO",
										params.containsKey("TITOLO") && !params.getString("TITOLO").equals("") ? 
												params.getString("TITOLO")
												: getString(R.string.title_movimento));
							}catch(Exception e1){
								b.putString(
										"TITOLO",  
										getString(R.string.title_movimento));}
							b.putString("PARAM01", params.getString("PARAM01"));
							b.putString("PARAM02", params.getString("PARAM02"));
							b.putString("PARAM03", params.getString("PARAM03"));
							b.putString("PARAM04", params.getString("PARAM04"));
							intentMovimento.putExtras(b);
							finish();
							startActivity(intentMovimento);
						}
					}
				});

				// Puts the cursor after any existing text in the search field.
				try {
					searchText.setSelection(searchText.getText().toString().length());
				} catch(Exception ex){}
			}


		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(ClienteListActivity.this).create();
			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Bundle b = new Bundle();
					Intent intentLogin = new Intent(ClienteListActivity.this,LoginActivity.class);
					b.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					intentLogin.putExtras(b);
					startActivity(intentLogin);
					finish();	
				}
			});
			alertDialog.show();
		}


	}

	@Override
	public void onBackPressed(){
		goBack();
	}

	@Override
	public void onResume(){
		super.onResume();

		checkConnectivity();

		// onCreate's own alert is already up when it stopped early, leaving backButton unbound.
		if(!isOnline && backButton != null){

			AlertDialog alertDialog = new AlertDialog.Builder(ClienteListActivity.this).create();
			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Bundle b = new Bundle();
					Intent intentLogin = new Intent(ClienteListActivity.this,LoginActivity.class);
					b.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					intentLogin.putExtras(b);
					startActivity(intentLogin);
					finish();	
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideKeyboard();
		return true;
	}


	@Override
	public void handleResponse(Boolean responseStatus, Document xmlResponse,
			String serviceCalled, String responseString,
			ProgressDialog calledProgress) {
		try {
			if (responseStatus) {
				if (serviceCalled.equals("CLILIST")) {
					NodeList nodeList = xmlResponse
							.getElementsByTagName("HostData");

					clientListTask.dismissProgress();

					// Only a reply with exactly one HostData element is read; otherwise nothing
					// else happens, since the progress dialog was already dismissed above.
					if (nodeList.getLength() == 1) {
						response = new ClientListResponse(xmlResponse, this, items);
						
						// A host error takes precedence over an application error; only when both
						// are empty is the list shown.
						if (!response.getHostError().equals("")) {
							AlertDialog alertDialog = new AlertDialog.Builder(
									this).create();
							alertDialog.setMessage(response.getHostError());
							alertDialog.setButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
							alertDialog.show();
						} else if (!response.getAppError()
								.equals("")) {
							AlertDialog alertDialog = new AlertDialog.Builder(
									this).create();
							alertDialog.setMessage(response.getAppError());
							alertDialog.setButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
							alertDialog.show();

						} else {
							// A fresh adapter is built over the accumulated clients on every
							// reply, so earlier blocks reappear along with the new one.
							listAdapter = new ClienteListAdapter(this,
									R.layout.clientelistrow_layout,
									response.getClients(),rowMode);
							clientListView.setAdapter(listAdapter);

							clientListTask.dismissProgress();


							try{
								clientListView.setSelection(scrollPosition); 	
							}catch(Exception ex){}

							// An empty result hides the list behind the "no data" label, which
							// also becomes the list's empty view.
							if (response.getClients().size() > 0) {
								emptyLabel.setVisibility(View.GONE);
								AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, final int position, long id) {
										selectedItem = (ClientRecord) parent
												.getItemAtPosition(position);
										
										// An "N" row stands for the next block: drop it and request that block
										if(selectedItem.getRowType().equals("N")){
											// The placeholder row is removed from the client list
											// before the request, so it is not shown with the next
											// block's rows.
											response.getClients().remove(position);
											List<RequestParam> queryParams = new ArrayList<RequestParam>();
											// If getNextBlock() is null or fails, the request
											// falls back to block "1".
											try {
												queryParam = new RequestParam("nbloc",
														response.getNextBlock().toString());
											} catch (Exception e){
												queryParam = new RequestParam("nbloc",
														"1");	
											}	
											queryParams.add(queryParam);

											// Only nbloc and v01 are sent for a further block; v02
											// is not included here.
											queryParam = new RequestParam("v01",
													searchText.getText().toString());
											queryParams.add(queryParam);

											clientListTask = new ServiceTask(
													ClienteListActivity.this,
													"CLILIST", queryParams);
											clientListTask.showProgress();
											runningTask = clientListTask
													.execute();
											// This advances the position that setSelection
											// restores once the next block's adapter is installed.
											// With getRecordsPerBlock() = 20, block 2 adds 19 and any
											// other block adds 20, so 0 becomes 19 and then 39.
											if(response.getNextBlock().intValue()==2){
												scrollPosition += response.getRecordsPerBlock()-1;	
											}else{
												scrollPosition += response.getRecordsPerBlock();	
											}
										} else {						
											// A real client row routes by AMBITO. M opens
											// OpeListActivity and C opens CouponListActivity, each
											// with the card id, BCLILIST "S", TITOLO, PARAM01 to
											// PARAM04 and AMBITO, and this screen finishes.
											if(params.getString("AMBITO").equals("M")){
												Bundle b = new Bundle();
												Intent ic = new Intent(ClienteListActivity.this,OpeListActivity.class);
												b.putString("IDCARD", selectedItem.getCardId());    
												b.putString("BCLILIST","S"); 
												b.putString("TITOLO",params.getString("TITOLO"));
												b.putString("PARAM01",params.getString("PARAM01"));
												b.putString("PARAM02",params.getString("PARAM02"));
												b.putString("PARAM03",params.getString("PARAM03"));
												b.putString("PARAM04",params.getString("PARAM04"));
												b.putString("AMBITO",params.getString("AMBITO"));
												ic.putExtras(b);
												startActivity(ic);
												finish();
											} else if(params.getString("AMBITO").equals("C")){
												Bundle b = new Bundle();
												Intent ic = new Intent(ClienteListActivity.this,CouponListActivity.class);
												b.putString("IDCARD", selectedItem.getCardId());    
												b.putString("BCLILIST","S"); 
												b.putString("TITOLO",params.getString("TITOLO"));
												b.putString("PARAM01",params.getString("PARAM01"));
												b.putString("PARAM02",params.getString("PARAM02"));
												b.putString("PARAM03",params.getString("PARAM03"));
												b.putString("PARAM04",params.getString("PARAM04"));
												b.putString("AMBITO",params.getString("AMBITO"));
												ic.putExtras(b);
												startActivity(ic);
												finish();
											} else if (params.getString("AMBITO").equals("P")){
												Bundle b = new Bundle();
												Intent ic = new Intent(ClienteListActivity.this,OpePersActivity.class);
												b.putString("IDCARD", selectedItem.getCardId());
												b.putString("TITOLO", params.getString("TITOLOOPEPERS"));
												b.putString("PARAM01", params.getString("PARAM01"));
												b.putString("PARAM02", params.getString("PARAM02"));
												b.putString("PARAM03", params.getString("PARAM03"));
												b.putString("PARAM04", params.getString("PARAM04"));
												b.putString("PARAM05", params.getString("PARAM05"));
												b.putString("PARAM06", params.getString("PARAM06"));
												b.putString("CODOPEPERS", params.getString("CODOPEPERS"));
												ic.putExtras(b);
												startActivity(ic);
												finish();
											} else if (params.getString("AMBITO").equals("REGCARD")){
												CardService.requestCardList(ClienteListActivity.this, selectedItem.getCardId(), "ClienteListAct");
											}else {
												return;
											}
										}
									}
								};
								clientListView.setOnItemClickListener(itemListener);
							} else {
								emptyLabel.setVisibility(View.VISIBLE);
								emptyLabel.setText(getString(R.string.lbl_nessundatopresente));
								clientListView.setEmptyView(emptyLabel);
							}
						}
					}
				} else if(serviceCalled.equals("CARDANAGLIST")){
					// The card reply is parsed with this screen's tag; a host error is shown
					// first, then an application error, and only a clean reply opens the form.
					CardListResponse cardListResponse = ResponseParser.parseCardList(this, responseStatus, xmlResponse, serviceCalled, responseString, calledProgress, "ClienteListAct");
					if (!cardListResponse.getHostError().equals("")){
						AppUtils.showMessage(this, cardListResponse.getHostError());
					} else if(!cardListResponse.getAppError().equals("")){
						AppUtils.showMessage(this, cardListResponse.getAppError());
					} else {
						// Reuses the extras this screen was started with and adds the form title,
						// the card fields as a string, the card id and the caller tag.
						Bundle b = getIntent().getExtras();
						Intent i = new Intent(ClienteListActivity.this, RegistraCardCampiAnagraficaListaActivity.class);
						b.putString("TITOLOREGCARD_ANAGRAFICA", cardListResponse.getMessage01());
						b.putString("CAMPICARD", cardListResponse.toString());
						b.putString("IDCARD", cardListResponse.getIdCard());
						// An empty card id means a new registration ("ADD"); any other id means an
						// update ("UPD").
						b.putString("OPE", cardListResponse.getIdCard().equals("") ? "ADD" : "UPD");
						b.putString("INTENT_CALLER", "CLIENTELISTACTIVITY");
						i.putExtras(b);
						startActivity(i);
						finish();
					} 
				}
			} else {
				// A failed call shows the text the task returned in responseString.
				clientListTask.dismissProgress();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(responseString);
				alertDialog.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
		} catch (Exception ex) {
			clientListTask.dismissProgress();
			AlertDialog alertDialog = new AlertDialog.Builder(ClienteListActivity.this).create();
			alertDialog.setMessage(getString(R.string.lbl_erroreope));
			alertDialog.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		}
	}
}
