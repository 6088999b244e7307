/*
 * Shows the result of an operation from the extras it was started with. The title is the first
 * non-empty of several keys, followed by a success or failure line and then every non-empty value
 * from a fixed list of keys, with the two amounts formatted in the stored currency. The button
 * restarts the flow's first screen, carrying only the titles and PARAM01 to PARAM06, and finishes
 * this one.
 */
package it.nbf.cartevolution;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.FormatUtils;

/**
 * The outcome of OPEREG, CARDREG or SPOSTACARDREG, as the flow sent it. Its one button goes back
 * to the screen that starts the flow, chosen by AMBITO.
 */
public class EsitoActivity extends MenuLauncherActivity {

    /**
     * Stays empty when the activity is started without extras, so first() always has a bundle to
     * read.
     */
    private Bundle extras = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esito_layout);
        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
        }

        TextView titleText = (TextView) findViewById(R.id.esito_txtTitle);
        TextView dataText = (TextView) findViewById(R.id.esito_txtDati);
        Button newButton = (Button) findViewById(R.id.esito_btnNuovo);
        // The fallbacks are nested: TITOLOREGCARD_ESITO wins, then TITOLOSPOSTACARD_ESITO, then
        // TITOLO, then the built-in title. An empty string counts as absent.
        String title = first("TITOLOREGCARD_ESITO", first("TITOLOSPOSTACARD_ESITO", first("TITOLO", getString(R.string.title_esito))));
        titleText.setText(title);
        styleHeader((LinearLayout) findViewById(R.id.esito_Header), titleText,
                prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
        styleLayout((LinearLayout) findViewById(R.id.esito_Layout), prefs.getString("pref_c02", getString(R.string.lbl_c02)));
        styleText(dataText, prefs.getString("pref_fc02", getString(R.string.lbl_fc02)));
        styleButton(newButton, prefs.getString("pref_c02", getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getString(R.string.lbl_bc02)));

        // A refusal of the movement comes in OPEREGSTATO; a card registration reports its AD_stato
        // in CARDREGSTATO, "0" when done.
        boolean done = first("OPEREGSTATO", "").equals("") && first("CARDREGSTATO", "0").equals("0");
        // Success needs an empty OPEREGSTATO and a CARDREGSTATO that is absent, empty or "0". For
        // example, CARDREGSTATO "3" shows the failure line.
        StringBuilder lines = new StringBuilder(getString(done ? R.string.lbl_esitook : R.string.lbl_esitoko));
        String currency = prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro));
        for (String key : new String[]{"DESCROPE", "IMPORTO", "IMPORTODAPAGARE", "NUOVOSALDO1", "NUOVOSALDO2",
                "PRECSALDO1", "PRECSALDO2", "MESSAGGIO", "OPEREGSTATO", "CARDREGDESC", "MSG01", "MSG02", "MSG03"}) {
            String value = first(key, "");
            if (value.equals("")) {
                continue;
            }
            if (key.equals("IMPORTO") || key.equals("IMPORTODAPAGARE")) {
                // If formatting fails, the raw value is kept without the currency, but the label
                // below is still added.
                try {
                    value = currency + " " + FormatUtils.formatAmount(value);
                } catch (Exception ex) {
                }
                value = getString(key.equals("IMPORTO") ? R.string.lbl_importo : R.string.lbl_importodapagare) + ": " + value;
            }
            // Each value goes on its own line, in the key order above, under the success or
            // failure line.
            lines.append("\n").append(value);
        }
        dataText.setText(lines.toString());

        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String ambito = first("AMBITO", "");
                // REGCARD and SPOSTACARD go back to their insertion screens; any other or missing
                // AMBITO goes to the movement screen.
                Class<?> target = ambito.equals("REGCARD") ? RegistraCardInserisciActivity.class
                        : ambito.equals("SPOSTACARD") ? SpostaCardInserisciActivity.class : MovimentoMainActivity.class;
                Intent intent = new Intent(EsitoActivity.this, target);
                intent.putExtras(AppUtils.copyExtras(new Bundle(), extras,
                        new String[]{"TITOLO", "TITOLOREGCARD_INSERISCI", "TITOLOSPOSTACARD_INSERISCI",
                                "PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06"}));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Delegates to goBack, so the back key does whatever the class hierarchy's goBack does.
        goBack();
    }

    //valore dell'extra, o il predefinito se assente o vuoto
    private String first(String key, String fallback) {
        String value = extras.getString(key);
        return value == null || value.equals("") ? fallback : value;
    }
}
