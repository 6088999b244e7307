/*
 * Checks a reply's two status levels and keeps only error text: hostError from HostData when its
 * status isn't 0, and appDescr from ApplicationData when its status isn't 0. Both empty means
 * success, or that HostData or ApplicationData did not appear exactly once.
 */
package it.nbf.evoapplibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StatusResponse {

    private String hostError = "";
    private String appDescr = "";

    private SharedPreferences preferences;


    public StatusResponse(Document document, AppActivity context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        NodeList el;
        Element ln;
        XmlReader xmlReader;

        el = document.getElementsByTagName("HostData");
        xmlReader = new XmlReader();
        if (el.getLength() == 1) {
            ln = (Element) el.item(0);
            if (xmlReader.readValue(ln, "HD_stato").equals("0")) {
                el = document.getElementsByTagName("ApplicationData");
                if (el.getLength() == 1) {
                    ln = (Element) el.item(0);
                    if (!xmlReader.readValue(ln, "AD_stato").equals("0")) {
                        this.appDescr = xmlReader.readValue(ln, "AD_descr");
                    }
                }
            } else {
                // Unlike the list responses, no label or code is appended to the host description.
                this.hostError = xmlReader.readValue(ln, "HD_descr");
            }
        }

    }

    //errore host
    public String getHostError() {
        return this.hostError;
    }


    //descrizione errore
    public String getAppDescr() {
        return this.appDescr;
    }

}
