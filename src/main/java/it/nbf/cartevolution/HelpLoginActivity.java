/*
 * Shows a swipeable carousel of help images before login, with a page indicator and a way back to
 * the login screen. On creation it checks connectivity and either starts a "HELPLIST" service
 * request or shows an error alert whose OK button returns to login. handleResponse reads the reply
 * and fills the shared drawables list, either from images stored in private files or from four
 * bundled images. Only after that list is filled does it attach a DrawablePagerAdapter and bind
 * the indicator, so the pager stays empty until a good reply arrives.
 */
package it.nbf.cartevolution;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.nbf.evoapplibrary.AppInfo;
import it.nbf.evoapplibrary.CirclePageIndicator;
import it.nbf.evoapplibrary.CustomImageView;
import it.nbf.evoapplibrary.HelpItem;
import it.nbf.evoapplibrary.HelpListResponse;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServiceTask;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

public class HelpLoginActivity extends MenuLauncherActivity {

	private LinearLayout mainLayout;
	private RelativeLayout headerLayout;
	private CirclePageIndicator indicator;
	private Button closeButton;

	public ViewPager viewPager;

	/**
	 * Filled only in handleResponse and then handed to the adapter, which reads it by position.
	 */
	private ArrayList<Drawable> drawables = new ArrayList<Drawable>();

	private HelpListResponse helpList;
	private List<HelpItem> helpItems = new LinkedList<HelpItem>();

	private AppInfo appInfo;

    /**
     * Each page is a full-size CustomImageView showing the drawable at that position.
     */
    static class DrawablePagerAdapter extends PagerAdapter {

        /**
         * Static, so every adapter instance reads the list passed to the most recent constructor.
         */
        private static ArrayList<Drawable> drawables;

        public DrawablePagerAdapter(ArrayList<Drawable> resources) {
            super();
            drawables = resources;
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

		@Override
		@SuppressLint("InlinedApi")
		public Object instantiateItem(ViewGroup container, int position) {
		    return createPageView(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
		    container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
		    // instantiateItem returns the view itself as the page key, so identity comparison is
		    // enough.
		    return view == object;
		}

		@SuppressLint("InlinedApi")
		public View createPageView(ViewGroup container, int position) {
			CustomImageView img = new CustomImageView(container.getContext(), false);
		    img.setImageDrawable(drawables.get(position));
		    container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    return img;
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helplogin_layout);

		closeButton = (Button) findViewById(R.id.helplogin_btnClose);
		mainLayout = (LinearLayout) findViewById(R.id.helplogin_Layout);
		headerLayout = (RelativeLayout) findViewById(R.id.helplogin_Header);
		viewPager = (ViewPager) findViewById(R.id.helplogin_viewPager);

		appInfo = "S".equals("N") ? new AppInfo(this,
				"", "YOUR_APP_KEY", "3.8.1", "YOUR_SENDER_ID") :
				new AppInfo(this, "", "YOUR_APP_KEY", "3.8.1", "YOUR_SENDER_ID");

		try {
			Drawable closeIcon = getResources().getDrawable(R.drawable.ic_annulla);

			closeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		} catch (Exception ex) {
			Drawable closeIcon = getResources().getDrawable(R.drawable.ic_annulla);

			closeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}

		closeButton.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_annulla), null, null, null);
		// Closing finishes this screen and opens LoginActivity, the same route as the back key.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				Intent loginForm = new Intent(HelpLoginActivity.this, LoginActivity.class);

				HelpLoginActivity.this.finish();
				HelpLoginActivity.this.startActivity(loginForm);
			}
		});

		checkConnectivity();
		// The request tag "HELPLIST" must match the tag that handleResponse accepts, or the reply
		// is ignored.
		if (isOnline)
			runningTask = new ServiceTask(this, "HELPLIST", new ArrayList<RequestParam>()).execute();
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setMessage(getString(R.string.lbl_erroreope));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
					startActivity(new Intent(HelpLoginActivity.this, LoginActivity.class));
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		Intent loginForm = new Intent(HelpLoginActivity.this, LoginActivity.class);

		HelpLoginActivity.this.finish();
		HelpLoginActivity.this.startActivity(loginForm);
	}

    @Override
    public void onResume() {
        super.onResume();

		checkConnectivity();
    }

	@Override
	public void handleResponse(Boolean executed, Document xmlResponse, String tag, String errDescr) {
		try {
			// Failed calls and replies for other tags leave the pager untouched.
			if (!executed || !tag.equals("HELPLIST"))
				return;

			helpList = new HelpListResponse(xmlResponse, this, helpItems);
			// A non-empty error description, or failing that a non-empty message, is shown in a
			// dismiss-only alert and stops processing, so no adapter is attached.
			if (!helpList.getErrorDescription().equals("")) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();

				alertDialog.setMessage(helpList.getErrorDescription());
				alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();

				return;
			}

			if (!helpList.getMessage().equals("")) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();

				alertDialog.setMessage(helpList.getMessage());
				alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();

				return;
			}

			if (helpList.getItems().size() > 0) {
				for (int idx = 0; idx < helpList.getItems().size(); idx++) {
					// The file name is the image path after its last '/', looked up as a
					// preference key that defaults to itself. For example, "img/help/a.png" gives
					// "a.png", and prefs.getString("a.png", "a.png") names the file opened.
					try (FileInputStream fileInput = openFileInput(prefs.getString(
								helpList.getItems().get(idx).getImagePath().substring(helpList.getItems().get(idx).getImagePath().lastIndexOf('/') + 1),
								helpList.getItems().get(idx).getImagePath().substring(helpList.getItems().get(idx).getImagePath().lastIndexOf('/') + 1)))) {

						if (fileInput != null) {
							Bitmap helpBitmap = BitmapFactory.decodeStream(fileInput);

							// Files that are missing, unreadable or fail to decode are skipped, so
							// fewer pages than items can result.
							if (helpBitmap != null)
								drawables.add(new BitmapDrawable(getResources(), helpBitmap));
						}
					} catch (Exception iex) {
						/* Immagine non leggibile: ignorata */
					}
				}
			} else {
				/* Drawables predefinite... */
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_01)).getBitmap()));
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_02)).getBitmap()));
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_03)).getBitmap()));
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_04)).getBitmap()));
			}

			// If items existed but none produced a bitmap, the four bundled images are used, so
			// the pager never ends up empty.
			if (drawables.size() == 0) {
				/* Drawables predefinite... */
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_01)).getBitmap()));
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_02)).getBitmap()));
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_03)).getBitmap()));
				drawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.infoapp_04)).getBitmap()));
			}
		} catch (Exception ex) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setMessage(getString(R.string.lbl_erroreope));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();

			return;
		}

		// Errors while attaching the adapter or indicator are swallowed, and the screen stays up
		// without pages.
		try {
			viewPager.setAdapter(new DrawablePagerAdapter(drawables));
			indicator = (CirclePageIndicator) findViewById(R.id.helplogin_indicator);
			indicator.setViewPager(viewPager);
		} catch (Exception ex) {
		}
	}
}
