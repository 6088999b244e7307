/*
 * Shows a slide menu built from a stored menu_data file and turns each menu click into a launch of
 * another screen. buildMenu calls loadMenuItems to parse the file into MenuEntry records and
 * choose image names, then turns visible entries into SlideMenu items with an icon,
 * preference-driven colors, the entry's code and up to six params. onMenuItemClick takes those
 * values back and maps the code to an activity of this app's package, or to a view of an address.
 * The inherited prefs field is reassigned from the default preferences in each method before it is
 * read. onCreate sets the stored language, and onRestart handles kiosk mode by reloading
 * MainActivity or by detecting the home launcher once.
 */
package it.nbf.cartevolution;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import it.nbf.evoapplibrary.BaseMenuActivity;
import it.nbf.evoapplibrary.MenuEntry;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Uses prefs, showAllItems, isFullVersion, isLiteMode, loadMenuMode and readFileContent without
 * declaring them, so they come from BaseMenuActivity.
 */
public class MenuLauncherActivity extends BaseMenuActivity{
    /**
     * Maps a menu code to an activity of this app's package, or to a view of an address, and
     * starts it. A code equal to skipclass is ignored entirely. Any exception from building or
     * starting the intent is caught and dropped silently.
     */
    @Override
    public void onMenuItemClick(final int keyPress,
                  String code,
                  String extra01,
                  String extra02,
                  String extra03,
                  String param,
                  String param01,
                  String param02,
                  String param03,
                  String param04,
                  String param05,
                  String param06,
                  String skipclass) {
        // Starts as a plain view action. The first switch picks the target class and fills params,
        // and the second switch may replace the whole intent.
        Intent actintent = new Intent(Intent.ACTION_VIEW);
        Bundle params = new Bundle();

        if(!code.equals(skipclass)){
            switch(code){
                // Each target class name is the package name plus a fixed suffix, so every target
                // screen sits in the package root. STATSLIST and MOVLIST send PARAM01 to PARAM05,
                // without PARAM06.
                case "STATSLIST":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".StatsListActivity");
                    params.putString("PARAM01", param01);
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    params.putString("PARAM04", param04);
                    params.putString("PARAM05", param05);
                    break;

                case "MOVLIST":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".StoricoActivity");
                    params.putString("PARAM01", param01);
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    params.putString("PARAM04", param04);
                    params.putString("PARAM05", param05);
                    break;

                // COUPON, REGCARD, PERS01 and MOVIMENTO send all six params, PARAM01 to PARAM06.
                case "COUPON":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".CouponMainActivity");
                    params.putString("PARAM01", param01);
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    params.putString("PARAM04", param04);
                    params.putString("PARAM05", param05);
                    params.putString("PARAM06", param06);
                    break;

                case "REGCARD":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".RegistraCardInserisciActivity");
                    params.putString("PARAM01", param01);
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    params.putString("PARAM04", param04);
                    params.putString("PARAM05", param05);
                    params.putString("PARAM06", param06);
                    break;

                case "PERS01":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".SpostaCardInserisciActivity");
                    params.putString("PARAM01", param01);
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    params.putString("PARAM04", param04);
                    params.putString("PARAM05", param05);
                    params.putString("PARAM06", param06);
                    break;

                case "MOVIMENTO":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".MovimentoMainActivity");
                    params.putString("PARAM01", param01);
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    params.putString("PARAM04", param04);
                    params.putString("PARAM05", param05);
                    params.putString("PARAM06", param06);

                    break;

                // Settings, profile and credits get no PARAM keys, only the TITOLO extra added in
                // the second switch.
                case "SETTINGS":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".PreferenceActivity");
                    break;

                case "PROFILE":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".ProfileActivity");
                    break;

                case "CREDITS":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".InfoActivity");
                    break;

                // Help gets only PARAM02 and PARAM03, not the full set.
                case "HELPLIST":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".HelpListActivity");
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    break;

                // All eleven OPEPERS codes open the same screen. CODOPEPERS carries the exact
                // code, for example OPEPERS04, so that one activity receives which entry was
                // chosen.
                case "OPEPERS":
                case "OPEPERS01":
                case "OPEPERS02":
                case "OPEPERS03":
                case "OPEPERS04":
                case "OPEPERS05":
                case "OPEPERS06":
                case "OPEPERS07":
                case "OPEPERS08":
                case "OPEPERS09":
                case "OPEPERS10":
                    actintent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".OpePersActivity");
                    params.putString("PARAM01", param01);
                    params.putString("PARAM02", param02);
                    params.putString("PARAM03", param03);
                    params.putString("PARAM04", param04);
                    params.putString("PARAM05", param05);
                    params.putString("PARAM06", param06);
                    params.putString("CODOPEPERS", code);
                    break;

                default:
                    break;
            }

            try {
                switch(code){
                    // For these codes param is read as the address. The intent built above is
                    // thrown away and replaced by a view of Uri.parse(param), so no params or
                    // title are sent and this activity is not finished.
                    case "RVCCREDITS":
                    case "URL":
                    case "URL01":
                    case "URL02":
                    case "URL03":
                    case "URL04":
                    case "URL05":
                    case "URL06":
                    case "URL07":
                    case "URL08":
                    case "URL09":
                    case "URL10":
                        actintent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));

                        break;
                    default:
                        // Every other code closes this menu activity before the new one starts. A
                        // code not matched in the first switch leaves the intent with no class
                        // set, and this activity open.
                        if (actintent.getComponent() != null) finish();
                        // For every code that is not an address, param is sent as the screen title
                        // under TITOLO, next to the PARAM keys gathered above.
                        actintent.putExtra("TITOLO", param);
                        actintent.putExtras(params);
                        break;
                }
                overridePendingTransition(0,0);
                startActivity(actintent);

            }catch(Exception e){ }
        }
    }

    /**
     * Fills slideMenu from the menu_data file: sets the header, clears old items, then adds one
     * item per entry that passes the visibility check. An exception outside the per-item tries
     * ends the build, keeping the items already added.
     */
    public void buildMenu(SlideMenu slideMenu,
                  String textlabel,
                  Bitmap menuimage){
        try {
            List<MenuEntry> menuItems = new LinkedList<MenuEntry>();

            slideMenu.setHeader(textlabel, menuimage);

            slideMenu.clearItems();

            // loadMenuItems never returns null, so the size checks below are safe to call. prefs
            // is reassigned here, before the color lookups in the loop read it.
            menuItems = loadMenuItems("menu_data");
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // && binds tighter than ||. An extra entry is appended when a build that is not the
            // full version has more than 10 entries, or more than 5 in lite mode. For example,
            // with 7 entries and no full version, it is appended in lite mode and not otherwise.
            if(menuItems.size() > 10 && !isFullVersion() || menuItems.size() > 5 && !isFullVersion() && isLiteMode())
                menuItems.add(new MenuEntry("03", "", "", "", "", "", "", "N", "", "", "", "", "", "", "S"));


            // Runs before the loop, which reads showAllItems for every entry.
            loadMenuMode();

            for (int i = 0; i<menuItems.size(); i++) {
                // Reduces to showAllItems or a visible flag of "S". When showAllItems is true,
                // entries flagged otherwise appear too.
                if((showAllItems || !showAllItems && menuItems.get(i).getVisible().equals("S"))){
                    SlideMenu.Item item = new SlideMenu.Item();
                    Drawable img = null;

                    // The image name is first opened as a file in the app's private storage. If
                    // loadMenuItems already swapped it for a built-in name, this open fails unless
                    // a file of that name exists, img stays null, and the switch below picks a
                    // drawable by code.
                    try (FileInputStream imageInput = openFileInput(menuItems.get(i).getImageName())) {
                        Bitmap myBitmap = BitmapFactory.decodeStream(imageInput);
                        img  = (new BitmapDrawable(getResources(), myBitmap));
                    } catch (Exception e) {
                        try {
                            Log.d("TAG", e.toString());
                        }catch(Exception e1){
                            continue;
                        }
                    }

                    try {
                        if (img == null) {
                            // Matches codes ignoring case, as loadMenuItems does. A code with no
                            // case leaves img null, and the item is still added without an icon.
                            switch (menuItems.get(i).getCode().toUpperCase()) {

                                case "URL01":
                                case "URL02":
                                case "URL03":
                                case "URL04":
                                case "URL05":
                                case "URL06":
                                case "URL07":
                                case "URL08":
                                case "URL09":
                                case "URL10":
                                case "URL":
                                    img = getResources().getDrawable(R.drawable.ic_menu_url);
                                    break;
                                case "MOVIMENTO":
                                    img = getResources().getDrawable(R.drawable.ic_menu_movimento);
                                    break;

                                case "STATSLIST":
                                    img = getResources().getDrawable(R.drawable.ic_menu_statslist);
                                    break;

                                case "MOVLIST":
                                    img = getResources().getDrawable(R.drawable.ic_menu_storico);
                                    break;

                                case "COUPON":
                                    img = getResources().getDrawable(R.drawable.ic_menu_couponlist);
                                    break;

                                case "REGCARD":
                                    img = getResources().getDrawable(R.drawable.ic_menu_registracard);
                                    break;

                                case "PERS01":
                                    img = getResources().getDrawable(R.drawable.evolutionapp_card_exchange_25);
                                    break;

                                case "SETTINGS":
                                    img = getResources().getDrawable(R.drawable.ic_menu_configurazione);
                                    break;

                                case "PROFILE":
                                    img = getResources().getDrawable(R.drawable.ic_menu_profilo);
                                    break;

                                case "CREDITS":
                                    img = getResources().getDrawable(R.drawable.ic_menu_info);
                                    break;

                                case "HELPLIST":
                                    img = getResources().getDrawable(R.drawable.ic_menu_help);
                                    break;

                                case "OPEPERS":
                                case "OPEPERS01":
                                case "OPEPERS02":
                                case "OPEPERS03":
                                case "OPEPERS04":
                                case "OPEPERS05":
                                case "OPEPERS06":
                                case "OPEPERS07":
                                case "OPEPERS08":
                                case "OPEPERS09":
                                case "OPEPERS10":
                                    img = getResources().getDrawable(R.drawable.ic_menu_opepers);
                                    break;

                            }
                        }

                        // index is the position in menuItems, not among shown items. With entry 1
                        // hidden, the shown entries get indices 0, 2, 3 and so on.
                        item.index            = i;
                        item.icon             = img;
                        // Each color is the lbl_prefcolor prefix followed by a stored preference,
                        // or by its resource default when the preference is unset. Every item
                        // reads the same 03 keys, so all items share one color scheme.
                        item.color            = getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03));
                        item.clickedColor     = getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03));
                        item.fontColor        = getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc03", getResources().getString(R.string.lbl_fc03));
                        item.clickedFontColor = getString(R.string.lbl_prefcolor) + prefs.getString("pref_cfc03", getResources().getString(R.string.lbl_cfc03));
                        // text and label both take the entry's label.
                        item.text             = menuItems.get(i).getLabel();
                        item.code             = menuItems.get(i).getCode();
                        item.menuType         = menuItems.get(i).getMenuType();
                        item.menuKey          = menuItems.get(i).getMenuKey();
                        item.label            = menuItems.get(i).getLabel();
                        item.description      = menuItems.get(i).getDescription();
                        item.param01          = menuItems.get(i).getParam01();
                        item.param02          = menuItems.get(i).getParam02();
                        item.param03          = menuItems.get(i).getParam03();
                        item.param04          = menuItems.get(i).getParam04();
                        item.param05          = menuItems.get(i).getParam05();
                        item.param06          = menuItems.get(i).getParam06();
                        item.enabled          = menuItems.get(i).getEnabled();
                        item.target           = menuItems.get(i).getTarget();

                        // A failing addItem skips only this entry, and the loop goes on with the
                        // next one.
                        try {
                            slideMenu.addItem(item);
                        }catch(Exception e1){}
                    } catch (Exception e) {}
                }
            }

        }catch(Exception e){}
    }

    /**
     * Shows the offline message with one OK button. Only that button starts cls, passing the same
     * message as ERRDESCR, and then finishes this activity. Closing the dialog any other way
     * leaves this activity in place.
     */
    public void showOfflineAlert(final Class cls) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Bundle bundle = new Bundle();
                Intent intent = new Intent(getApplicationContext(), cls);
                bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Each record needs at least 15 fields. A shorter record throws at fields[2] or at the
     * constructor below, and the outer catch then ends parsing. The entries read before it are
     * still returned, so a trailing ";_;" just stops the loop at the empty last record. Never
     * returns null. An empty or unreadable file yields an empty list.
     */
    protected List<MenuEntry> loadMenuItems(String fileName) {
        Boolean hasUnknownCode = false;
        List<MenuEntry> menuEntries = new LinkedList<MenuEntry>();

        try {
            String fields[] = null;
            String content = readFileContent(fileName);
            // Limit -1 keeps empty trailing pieces in both splits, so field positions stay fixed
            // when the last fields of a record are empty.
            String records[] = content.split(";_;", -1);
            // Skips the single empty record that splitting an empty string would give.
            if (content.length() > 0) {
                for (int j = 0; j < records.length; j++) {
                    fields = records[j].split(";-;", -1);
                    if (fields.length > 0) {
                        String imgname = "";
                        try {
                            // Field 6 is kept only if a private file of that name exists and
                            // decodes to a bitmap. A missing field, a missing file or data that
                            // does not decode all leave imgname empty.
                            imgname = fields[6];
                            try (FileInputStream imageInput = openFileInput(imgname)) {
                                Bitmap myBitmap = BitmapFactory.decodeStream(imageInput);
                                imgname = (myBitmap != null ? fields[6] : "");
                            } catch (Exception e1) {
                                imgname = "";
                            }
                        } catch (Exception e) {
                        }
                        // A built-in image name is then chosen from the code in field 2, ignoring
                        // case. For example, code url05 with an unreadable image becomes
                        // ic_menu_url, and an unknown code keeps the empty name.
                        if (imgname.equals("")) {
                            switch (fields[2].toUpperCase()) {
                                case "URL01":
                                case "URL02":
                                case "URL03":
                                case "URL04":
                                case "URL05":
                                case "URL06":
                                case "URL07":
                                case "URL08":
                                case "URL09":
                                case "URL10":
                                case "URL":
                                    imgname = "ic_menu_url";
                                    break;

                                case "MOVIMENTO":
                                    imgname = "ic_menu_movimento";
                                    break;

                                case "STATSLIST":
                                    imgname = "ic_menu_statslist";
                                    break;

                                case "MOVLIST":
                                    imgname = "ic_menu_storico";
                                    break;

                                case "COUPON":
                                    imgname = "ic_menu_coupon";
                                    break;

                                case "REGCARD":
                                    imgname = "ic_menu_registracard";
                                    break;

                                case "PERS01":
                                    imgname = "evolutionapp_card_exchange_25";
                                    break;

                                case "SETTINGS":
                                    imgname = "ic_menu_settings";
                                    break;

                                case "PROFILE":
                                    imgname = "ic_menu_profile";
                                    break;

                                case "CREDITS":
                                    imgname = "ic_menu_info";
                                    break;

                                case "HELPLIST":
                                    imgname = "ic_menu_help";
                                    break;

                                case "OPEPERS":
                                case "OPEPERS01":
                                case "OPEPERS02":
                                case "OPEPERS03":
                                case "OPEPERS04":
                                case "OPEPERS05":
                                case "OPEPERS06":
                                case "OPEPERS07":
                                case "OPEPERS08":
                                case "OPEPERS09":
                                case "OPEPERS10":
                                    imgname = "ic_menu_opepers";
                                    break;

                                default:
                                    hasUnknownCode = true;
                                    imgname = "";
                                    break;
                            }
                        }

                        // Fields past index 14 are ignored, so a record of 16 fields keeps its
                        // first 15.
                        menuEntries.add(new MenuEntry(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], imgname, fields[7], fields[8], fields[9], fields[10], fields[11], fields[12], fields[13], fields[14]));
                    }
                }
            }
        } catch (Exception e1) { }
        return menuEntries;
    }

    /**
     * Sets the JVM default locale from pref_lang and updates this context's resource
     * configuration. Resource lookups made through it after this call use the stored language.
     */
    public void applyLocale(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Locale locale = new Locale(prefs.getString("pref_lang", ""));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after super.onCreate on every creation, so the language is set again each time the
        // activity is created.
        super.onCreate(savedInstanceState);
        applyLocale();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getString("pref_iskiosk", "").equals("S")){
            // pref_noreload set to S skips exactly one reload. It is cleared and committed here,
            // so the next restart reloads again.
            if(prefs.getString("pref_noreload", "").equals("S")){
                prefs.edit();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("pref_noreload","");
                edit.commit();
            }else{
                // Otherwise MainActivity is started and this menu closes, so the menu is rebuilt
                // from scratch.
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }else if (prefs.getString("pref_iskiosk", "").equals("")) {
            String homePackage = "";
            final PackageManager packageManager = getPackageManager();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the activity that currently answers the home intent, which is the default
            // launcher; its package decides the stored flag.
            ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

            homePackage = resolveInfo.activityInfo.packageName;
            prefs.edit();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("pref_iskiosk", homePackage.equals("it.nbf.kiosklauncher") ? "S" : "N");
            edit.commit();
        }
    }
}
