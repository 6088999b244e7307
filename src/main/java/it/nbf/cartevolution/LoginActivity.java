/*
 * Logs the terminal in. The button saves the typed login and password to preferences and then
 * sends a LOGIN request with an empty parameter list. On success, the reply's settings are stored
 * and the main screen replaces this one. On any failure, the error is shown and the stored
 * password is wiped.
 */
package it.nbf.cartevolution;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServiceTask;
import it.nbf.evoapplibrary.StatusResponse;
import it.nbf.evoapplibrary.XmlReader;

import java.io.OutputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Terminal login. The LOGIN reply carries the terminal's settings: menu_data and categ_data are
 * kept as private files, every other one as a preference.
 */
public class LoginActivity extends MenuLauncherActivity {

    private TextView errorsText;
    private EditText loginText;
    private EditText passwordText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        errorsText = (TextView) findViewById(R.id.login_txtErrors);
        loginText = (EditText) findViewById(R.id.login_txtLogin);
        passwordText = (EditText) findViewById(R.id.login_txtPassword);
        Button loginButton = (Button) findViewById(R.id.login_btnAccedi);

        styleHeader((LinearLayout) findViewById(R.id.login_Header), (TextView) findViewById(R.id.login_txtTitle),
                prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
        styleButton(loginButton, prefs.getString("pref_c02", getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getString(R.string.lbl_bc02)));

        // An ERRDESCR extra lets another screen send the user here with a message already shown.
        if (getIntent().hasExtra("ERRDESCR")) {
            errorsText.setText(getIntent().getStringExtra("ERRDESCR"));
        }
        loginText.setText(prefs.getString("pref_login", ""));

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                errorsText.setText("");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("pref_login", loginText.getText().toString().trim());
                edit.putString("pref_password", passwordText.getText().toString());
                // The values are committed before the request starts, so they are in preferences
                // when it runs; a failed login clears the password again in handleResponse.
                edit.commit();
                ServiceTask task = new ServiceTask(LoginActivity.this, "LOGIN", new ArrayList<RequestParam>());
                task.showProgress();
                task.execute();
            }
        });
    }

    @Override
    public void handleResponse(Boolean executed, Document response, String operation, String message, ProgressDialog progress) {
        String error = message;
        progress.dismiss();
        try {
            if (executed) {
                StatusResponse status = new StatusResponse(response, this);
                // A host error takes priority over the application description; both empty means
                // success.
                error = !status.getHostError().equals("") ? status.getHostError() : status.getAppDescr();
                if (error.equals("")) {
                    storeSettings(response);
                    // Settings are stored before MainActivity starts, because on creation it reads
                    // the credentials and the menu_data file.
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
            }
        } catch (Exception ex) {
            // Any exception, including one thrown while storing settings, replaces the message
            // with a generic operation error.
            error = getString(R.string.lbl_erroreope);
        }
        errorsText.setText(error);
        passwordText.setText("");
        // Clearing the stored password too means MainActivity sends the terminal to the help pages
        // on its next start instead of to the menu.
        prefs.edit().putString("pref_password", "").commit();
    }

    private void storeSettings(Document response) throws Exception {
        XmlReader xmlReader = new XmlReader();
        SharedPreferences.Editor edit = prefs.edit();
        NodeList settings = response.getElementsByTagName("AD_param");
        for (int j = 0; j < settings.getLength(); j++) {
            String name = xmlReader.readValue((Element) settings.item(j), "AD_nome");
            String value = xmlReader.readValue((Element) settings.item(j), "AD_valore");
            // These two settings are written as private files named after the setting, replacing
            // any earlier copy; every other setting becomes a string preference under its own
            // name.
            if (name.equals("menu_data") || name.equals("categ_data")) {
                try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                    out.write(value.getBytes("UTF-8"));
                }
            } else {
                edit.putString(name, value);
            }
        }
        // All preferences go into one commit after the loop, so if a file write throws first, none
        // of them are saved.
        edit.commit();
    }
}
