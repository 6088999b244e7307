/*
 * Loads and lists the operations available for one card. onCreate checks connectivity and stored
 * credentials, styles the screen and sends OPELIST with the card id. handleResponse then fills in
 * the holder, the balances and the list from the reply. The holder and balances are saved into the
 * received extras, which the chosen operation then forwards to the next screen.
 */
package it.nbf.cartevolution;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.FormatUtils;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServiceTask;
import it.nbf.evoapplibrary.StatusResponse;
import it.nbf.evoapplibrary.XmlReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The movement flow's step between the card and the amount: asks the host (OPELIST) for the
 * card's holder, balances and operations, lists the operations and opens the screen that the
 * chosen one needs.
 */
public class OpeListActivity extends MenuLauncherActivity {

    //campi di ogni AD_ope, letti come AD_ + nome in minuscolo
    private static final String[] OPE_KEYS = {"IDCAUSALE", "DESCROPE", "TIPOOPE", "OPEPARAM01", "RICHIESTAPIN",
            "MINVAL", "MAXVAL", "RIGATESTO01", "RIGATESTO02", "RIGATESTO03"};
    //extra ricevuti, o letti dalla risposta, passati alla schermata successiva
    private static final String[] PASS_KEYS = {"IDCARD", "TITOLO", "BCLILIST", "PARAM01", "PARAM02", "PARAM03",
            "PARAM04", "AMBITO", "MOSTRAPREMIO", "CLIENTEDESCR", "SALDOP", "SALDOR"};

    /**
     * Replaced by the intent's extras when present; handleResponse adds CLIENTEDESCR, SALDOP and
     * SALDOR to it.
     */
    private Bundle extras = new Bundle();
    private TextView errorsText;
    private TextView clientText;
    private TextView creditText;
    private TextView pointsText;
    private ListView operationList;
    /**
     * Holds one bundle per listed operation, in the same order as the adapter's labels, so a
     * clicked position picks its operation directly.
     */
    private final List<Bundle> operations = new ArrayList<Bundle>();

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opelist_layout);
        setPortraitOrientation();
        // When offline, or without a stored login or password, the screen hands over to
        // showOfflineAlert with the login screen and returns before any view is set up or any
        // request is sent. pref_pwd is read only when pref_password is absent.
        if (!isOnline || prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
            showOfflineAlert(LoginActivity.class);
            return;
        }
        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
        }

        TextView titleText = (TextView) findViewById(R.id.opelist_txtTitle);
        Button backButton = (Button) findViewById(R.id.opelist_btnIndietro);
        errorsText = (TextView) findViewById(R.id.opelist_txtErrors);
        clientText = (TextView) findViewById(R.id.opelist_txtCliente);
        creditText = (TextView) findViewById(R.id.opelist_txtSaldoP);
        pointsText = (TextView) findViewById(R.id.opelist_txtSaldoR);
        operationList = (ListView) findViewById(R.id.lst_operazioni);
        String title = extras.getString("TITOLO");
        titleText.setText(title == null || title.equals("") ? getString(R.string.title_movimento) : title);
        styleHeader((LinearLayout) findViewById(R.id.opelist_Header), titleText,
                prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
        styleLayout((LinearLayout) findViewById(R.id.opelist_Layout), prefs.getString("pref_c02", getString(R.string.lbl_c02)));
        for (TextView text : new TextView[]{clientText, creditText, pointsText, errorsText}) {
            styleText(text, prefs.getString("pref_fc02", getString(R.string.lbl_fc02)));
        }
        styleButton(backButton, prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_cb07", getString(R.string.lbl_cb07)));
        // A configured back text replaces the icon; without one, the back arrow is tinted with the
        // same cb07 colour as the button text.
        if (!prefs.getString("pref_tb07", "").equals("")) {
            backButton.setText(prefs.getString("pref_tb07", ""));
        } else {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
            backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(new BitmapDrawable(getResources(), icon),
                    prefs.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
                // Only the title, PARAM01 to PARAM04 and AMBITO go back to the movement screen;
                // the card and the balances are dropped.
                intent.putExtras(AppUtils.copyExtras(new Bundle(), extras,
                        new String[]{"TITOLO", "PARAM01", "PARAM02", "PARAM03", "PARAM04", "AMBITO"}));
                startActivity(intent);
                finish();
            }
        });
        operationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Before the reply arrives the list has no adapter, so there are no rows to click.
                openOperation(operations.get(position));
            }
        });

        List<RequestParam> params = new ArrayList<RequestParam>();
        // An absent IDCARD is sent as an empty string.
        params.add(new RequestParam("v01", extras.getString("IDCARD", "")));
        ServiceTask task = new ServiceTask(this, "OPELIST", params);
        task.showProgress();
        task.execute();
    }

    @Override
    public void handleResponse(Boolean executed, Document response, String operation, String message, ProgressDialog progress) {
        progress.dismiss();
        try {
            // There are three failure levels. A request that did not run and a host error each
            // show a message dialog, while an application description goes into the screen's error
            // text. Each stops before the list is built.
            if (!executed) {
                AppUtils.showMessage(this, message);
                return;
            }
            StatusResponse status = new StatusResponse(response, this);
            if (!status.getHostError().equals("")) {
                AppUtils.showMessage(this, status.getHostError());
                return;
            }
            if (!status.getAppDescr().equals("")) {
                errorsText.setText(status.getAppDescr());
                return;
            }
            XmlReader xmlReader = new XmlReader();
            // The holder and the balances come from the first ApplicationData element.
            Element data = (Element) response.getElementsByTagName("ApplicationData").item(0);
            String currency = prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro));
            extras.putString("CLIENTEDESCR", xmlReader.readValue(data, "AD_clientedescr"));
            extras.putString("SALDOP", xmlReader.readValue(data, "AD_saldop"));
            extras.putString("SALDOR", xmlReader.readValue(data, "AD_saldor"));
            clientText.setText(extras.getString("CLIENTEDESCR"));
            // SALDOP is shown as credit, with the currency and a formatted amount; SALDOR is shown
            // as points, without formatting.
            creditText.setText(getString(R.string.lbl_credito) + ": " + currency + " " + FormatUtils.formatAmount(extras.getString("SALDOP")));
            pointsText.setText(getString(R.string.lbl_punti) + ": " + extras.getString("SALDOR"));

            // Type "03" (prizes) belongs to the prize screens and is not listed.
            List<String> labels = new ArrayList<String>();
            NodeList items = response.getElementsByTagName("AD_ope");
            for (int i = 0; i < items.getLength(); i++) {
                Bundle ope = new Bundle();
                for (String key : OPE_KEYS) {
                    // Each key maps to its XML tag by prefix and lowercase; for example, MINVAL is
                    // read from AD_minval.
                    ope.putString(key, xmlReader.readValue((Element) items.item(i), "AD_" + key.toLowerCase()));
                }
                // Only the kept operations enter both lists, and they enter together, which keeps
                // positions aligned.
                if (!ope.getString("TIPOOPE").equals("03")) {
                    operations.add(ope);
                    labels.add(ope.getString("DESCROPE"));
                }
            }
            operationList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        } catch (Exception ex) {
            AppUtils.showMessage(this, getString(R.string.lbl_erroreope));
        }
    }

    /**
     * An amount (type "02", or "01" with bit 1 or 2) goes to ImportoActivity; a type "01" with only
     * the category bit to CategoriaActivity; any other straight to RiepilogoActivity with no amount.
     */
    private void openOperation(Bundle ope) {
        // Starts from a copy of the operation's own fields and adds the PASS_KEYS values taken
        // from this screen's extras.
        Bundle next = AppUtils.copyExtras(new Bundle(ope), extras, PASS_KEYS);
        // OPEPARAM01 must be a decimal integer, and an empty value counts as 0. Bit value 8 asks
        // for a category; bit values 1 and 2 ask for an amount. Example: "9" is 8 plus 1, so an
        // amount is asked and CATEGORIA is still set to "S".
        int flags = Integer.parseInt(ope.getString("OPEPARAM01").equals("") ? "0" : ope.getString("OPEPARAM01"));
        next.putString("CATEGORIA", (flags & 8) == 8 ? "S" : "N");
        // These are set empty on every path; the category branch then removes VALPUNTI again.
        next.putString("MOVCOND", "");
        next.putString("MOVCONDIMPORTO", "");
        next.putString("VALPUNTI", "");
        next.putString("TELEFONO", "");
        Class<?> target;
        String type = ope.getString("TIPOOPE");
        // Example: type "01" with mask 10 (8 plus 2) goes to ImportoActivity, because the amount
        // test comes first; mask 8 alone goes to CategoriaActivity.
        if (type.equals("02") || (type.equals("01") && (flags & 3) != 0)) {
            target = ImportoActivity.class;
        } else if (type.equals("01") && (flags & 8) == 8) {
            target = CategoriaActivity.class;
            next.putString("TIPOS", "A");
            //CategoriaActivity shows each of these whenever it is present
            next.remove("VALPUNTI");
            for (String row : new String[]{"RIGATESTO01", "RIGATESTO02", "RIGATESTO03"}) {
                if (next.getString(row, "").equals("")) {
                    next.remove(row);
                }
            }
        } else {
            target = RiepilogoActivity.class;
            // Only this path sets VALIMPORTO, CATDESCR and PREVACTIVITY, with PREVACTIVITY as "O".
            next.putString("VALIMPORTO", "");
            next.putString("CATDESCR", "");
            next.putString("PREVACTIVITY", "O");
        }
        Intent intent = new Intent(this, target);
        intent.putExtras(next);
        startActivity(intent);
        // This screen finishes on every path, so the next screen replaces it in the back stack.
        finish();
    }
}
