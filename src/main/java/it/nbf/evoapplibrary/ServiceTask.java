package it.nbf.evoapplibrary;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * One request to the card operator's service: the operation, the terminal's credentials and the
 * parameters go as form fields to the address in pref_serverurl; the XML reply comes back to the
 * activity's handleResponse.
 */
public class ServiceTask extends AsyncTask<Void, Void, Document> {

    private AppActivity activity;
    private String operation;
    private List<RequestParam> params;
    private ProgressDialog progressDialog;
    private String message = "";

    public ServiceTask(AppActivity activity, String operation, List<RequestParam> params) {
        this.activity = activity;
        this.operation = operation;
        this.params = params;
    }

    //mostra il dialog di attesa
    public void showProgress() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.show();
    }

    public void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
        activity.runningTask = this;
    }

    @Override
    protected Document doInBackground(Void... none) {
        try {
            String address = activity.prefs.getString("pref_serverurl", activity.getString(activity.getResources()
                    .getIdentifier("url_service", "string", activity.getPackageName())));
            StringBuilder form = new StringBuilder();
            field(form, "ope", operation);
            field(form, "login", activity.prefs.getString("pref_login", ""));
            field(form, "pwd", activity.prefs.getString("pref_password", activity.prefs.getString("pref_pwd", "")));
            for (RequestParam param : params) {
                field(form, param.getName(), param.getValue());
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                message = "Errore del servizio: HTTP " + connection.getResponseCode();
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (Exception e) {
            message = "Servizio non raggiungibile: " + e.getMessage();
            return null;
        }
    }

    private static void field(StringBuilder form, String name, String value) throws Exception {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    @Override
    protected void onPostExecute(Document document) {
        activity.handleResponse(document != null, document, operation, message, progressDialog);
    }
}
