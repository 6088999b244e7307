/*
 * Reads a reply that carries an application status, a description and up to three messages. Once
 * HostData reports status 0 and exactly one ApplicationData element exists, all five values are
 * read whatever the application status is, so the caller checks getStatus for "0". A host failure
 * sets only hostError, with no error code appended.
 */
package it.nbf.evoapplibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageResponse {

    private String hostError = "";
    private String appDescr = "";
    private String status = "";

    private String message01 = "";
    private String message02 = "";
    private String message03 = "";

    private SharedPreferences preferences;


    public MessageResponse(Document document, AppActivity context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        NodeList el;
        Element ln;
        XmlReader xmlReader;

        xmlReader = new XmlReader();

        el = document.getElementsByTagName("HostData");
        if (el.getLength() == 1) {
            ln = (Element) el.item(0);
            if (xmlReader.readValue(ln, "HD_stato").equals("0")) {
                el = document.getElementsByTagName("ApplicationData");
                if (el.getLength() == 1) {
                    ln = (Element) el.item(0);

                    // Read even when the status is not 0, and the messages below are read in both
                    // cases.
                    this.status = xmlReader.readValue(ln, "AD_stato");
                    this.appDescr = xmlReader.readValue(ln, "AD_descr");

                    // The catch covers Error only: an exception from readValue still leaves the
                    // constructor, while an Error keeps the messages read so far and leaves the
                    // rest empty.
                    try {
                        this.message01 = xmlReader.readValue(ln, "AD_messaggio01");
                        this.message02 = xmlReader.readValue(ln, "AD_messaggio02");
                        this.message03 = xmlReader.readValue(ln, "AD_messaggio03");
                    } catch (Error e) {
                    }

                }
            } else {
                // The plain host description, with no label or padded code added.
                this.hostError = xmlReader.readValue(ln, "HD_descr");            }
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

    //stato 0=OK, altro=errore applicazione
    public String getStatus() {
        return this.status;
    }

    //messaggio 1
    public String getMessage01() {
        return this.message01;
    }

    //messaggio 2
    public String getMessage02() {
        return this.message02;
    }

    //messaggio 3
    public String getMessage03() {
        return this.message03;
    }
}
