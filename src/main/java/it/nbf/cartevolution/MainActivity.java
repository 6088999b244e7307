package it.nbf.cartevolution;

import android.content.Intent;
import android.os.Bundle;

import it.nbf.evoapplibrary.MenuEntry;

/**
 * The launcher. A terminal without stored credentials starts from the help pages; one with them
 * opens the first visible entry of its menu, or logs in again when it has none.
 */
public class MainActivity extends MenuLauncherActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
            startActivity(new Intent(this, HelpLoginActivity.class));
            finish();
            return;
        }
        for (MenuEntry entry : loadMenuItems("menu_data")) {
            if (entry.getVisible().equals("S")) {
                onMenuItemClick(0, entry.getCode(), entry.getMenuType(), entry.getMenuKey(), entry.getDescription(),
                        entry.getTarget(), entry.getParam01(), entry.getParam02(), entry.getParam03(),
                        entry.getParam04(), entry.getParam05(), entry.getParam06(), "");
                return;
            }
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
