/*
 * Shows the app's information page, with a logo, a description and an email line whose addresses
 * become links. Access is gated: if the device is offline or the saved login or password is empty,
 * an alert sends the user to LoginActivity with an ERRDESCR extra, and onCreate stops early.
 * Otherwise, colours, texts and images come from shared preferences, with bundled resources as
 * defaults. Images are read from files named by preferences, and any failure falls back to a
 * bundled drawable. onResume repeats the offline check each time the screen returns.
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
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;

public class InfoActivity extends MenuLauncherActivity {

	private SharedPreferences prefs;
	private Bundle extras = new Bundle();
	private LinearLayout contentLayout;
	private LinearLayout headerLayout;
	private TextView descriptionView;
	private TextView emailView;
	private TextView titleView;
	private ImageView logoView;
	private BitmapDrawable logoDrawable;
	private Bitmap logoBitmap;
	private Button menuButton;
	private SlideMenu slideMenu;

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);

		checkConnectivity();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The password is read from "pref_password", or from "pref_pwd" when that key is absent.
		// An empty value in either slot blocks the page.
		if (!isOnline || prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					Bundle extras = new Bundle();
					Intent loginIntent = new Intent(InfoActivity.this, LoginActivity.class);

					extras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					loginIntent.putExtras(extras);
					InfoActivity.this.startActivity(loginIntent);
					InfoActivity.this.finish();
				}
			});
			alertDialog.show();

			return;
		}

		extras = getIntent().getExtras();
		menuButton = (Button) findViewById(R.id.info_menuButton);
		logoView = (ImageView) findViewById(R.id.info_imgLogo);
		headerLayout = (LinearLayout) findViewById(R.id.info_Header);
		contentLayout = (LinearLayout) findViewById(R.id.info_Layout);
		descriptionView = (TextView) findViewById(R.id.info_lblDescr);
		emailView = (TextView) findViewById(R.id.info_lblEmail);
		titleView = (TextView) findViewById(R.id.info_txtTitle);

		Linkify.addLinks(emailView, Linkify.EMAIL_ADDRESSES);

		try {
			// When the intent carries no extras, extras is null and the catch supplies the default
			// title.
			titleView.setText(extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("") ?
					extras.getString("TITOLO") :
					getString(R.string.title_info));
		} catch (Exception ex) {
			titleView.setText(getResources().getString(R.string.title_info));
		}

		styleHeader(headerLayout, titleView, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
				prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
		styleLayout(contentLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
		styleText(descriptionView, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		styleText(emailView, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		applyLinkColor(emailView, prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
		styleButton(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
				prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));

		// A non-empty "pref_tb06" turns the menu button into a text button. Otherwise it gets an
		// icon.
		if (!prefs.getString("pref_tb06", "").equals("")) {
			menuButton.setText(prefs.getString("pref_tb06", ""));
		} else {
			// The custom icon is scaled to the bundled ic_menu's width and height, then tinted
			// with "pref_cb06". A missing file, or a decode that yields null and makes the scaling
			// throw, lands in the catch, which tints the bundled icon instead.
			try (FileInputStream fileInput = this.openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {

				logoBitmap = BitmapFactory.decodeStream(fileInput);

				BitmapDrawable menuDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(logoBitmap,
						BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(),
						BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(menuDrawable,
						prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
			} catch (Exception ex) {
				logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), logoBitmap), null, null, null);

				BitmapDrawable menuDrawable = new BitmapDrawable(getResources(), logoBitmap);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(menuDrawable,
						prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
			}
		}

		try {
			slideMenu = (SlideMenu) findViewById(R.id.info_slideMenu);

			try {
				// "pref_tad03" holds seconds and is converted to milliseconds, so "0.5" gives 500.
				// An empty or non-numeric value throws, and the catch uses
				// Constants.Defaults.MENU_SLIDE_SECONDS * 1000.
				slideMenu.init(InfoActivity.this, R.menu.activity_menu, InfoActivity.this,
						(int) (Double.parseDouble(prefs.getString("pref_tad03", "")) * 1000),
						getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
						getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
			} catch (Exception ex) {
				slideMenu.init(InfoActivity.this, R.menu.activity_menu, InfoActivity.this,
						Constants.Defaults.MENU_SLIDE_SECONDS * 1000,
						getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
						getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
			}

			// The menu logo comes from the file named by "pref_menulogo". A failure uses the
			// bundled logo_menu, so logoDrawable always holds a bitmap for buildMenu.
			try (FileInputStream fileInput = this.openFileInput(prefs.getString("pref_menulogo", ""))) {
				Bitmap menuLogoBitmap = BitmapFactory.decodeStream(fileInput);

				logoDrawable = new BitmapDrawable(getResources(), menuLogoBitmap);
			} catch (Exception ex) {
				logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
			}

			buildMenu(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)),
					logoDrawable.getBitmap());

			menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideKeyboard();
					slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
							getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
				}
			});
		} catch (Exception ex) {
			/* Nascondi il pulsante */
			menuButton.setVisibility(View.INVISIBLE);
		}

		// The page logo comes from the file named by "pref_infologo", or the file "logo" by
		// default. Otherwise the bundled logo_informazioni is shown.
		try (FileInputStream fileInput = this.openFileInput(prefs.getString("pref_infologo", "logo"))) {

	        logoBitmap = BitmapFactory.decodeStream(fileInput);
	        logoView.setImageBitmap(logoBitmap);
		} catch (Exception ex) {
			logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_informazioni);
	        logoView.setImageBitmap(logoBitmap);
		}

		// The two literals differ, so each ternary takes its second branch. An empty
		// "pref_infodescr1" shows the resource string, and a non-empty one shows the stored text.
		if (prefs.getString("pref_infodescr1", "").equals(""))
			descriptionView.setText("S".equals("N") ?
					getString(R.string.lbl_info_descr) :
					getString(R.string.lbl_info_descrwl));
		else
			descriptionView.setText("S".equals("N") ?
					prefs.getString("pref_infodescr1", getString(R.string.lbl_info_descr)) :
					prefs.getString("pref_infodescr1", getString(R.string.lbl_info_descrwl)));

		// The email line follows the same rule with "pref_infodescr2". Addresses in it become
		// links because Linkify was applied to this view earlier.
		if (prefs.getString("pref_infodescr2", "").equals(""))
			emailView.setText("S".equals("N") ?
					getString(R.string.lbl_info_email) :
					getString(R.string.lbl_info_emailwl));
		else
			emailView.setText("S".equals("N") ?
					prefs.getString("pref_infodescr2", getString(R.string.lbl_info_email)) :
					prefs.getString("pref_infodescr2", getString(R.string.lbl_info_emailwl)));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item toggles the slide menu with the same colours as the menu button, and the
		// call still goes on to the base class.
		if (item.getItemId() == android.R.id.home)
			slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
					getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes isOnline, so losing the connection while away sends the user back to login on
		// return.
		checkConnectivity();

		// onCreate's own alert is already up when it stopped early, leaving menuButton unbound.
		if (!isOnline && menuButton != null) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					Bundle extras = new Bundle();
					Intent loginIntent = new Intent(InfoActivity.this, LoginActivity.class);

					extras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					loginIntent.putExtras(extras);
					InfoActivity.this.startActivity(loginIntent);
					InfoActivity.this.finish();
				}
			});
			alertDialog.show();
		}
	}
}
