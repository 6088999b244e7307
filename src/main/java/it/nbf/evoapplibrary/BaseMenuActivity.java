package it.nbf.evoapplibrary;

import it.nbf.evoslidemenu.SlideMenu;

/**
 * A screen with the slide menu: it receives the menu's clicks and reads the menu settings.
 */
public abstract class BaseMenuActivity extends AppActivity implements SlideMenu.OnMenuItemClickListener {

    protected Boolean showAllItems = false;

    //"S" mostra anche le voci nascoste
    public void loadMenuMode() {
        showAllItems = prefs.getString("pref_showallmenu", "").equals("S");
    }

    public boolean isLiteMode() {
        return prefs.getString("pref_litemode", "").equals("S");
    }

    /**
     * Purchase check. No licence service stands behind this build, so the full version is never
     * granted.
     */
    public boolean isFullVersion() {
        return false;
    }
}
