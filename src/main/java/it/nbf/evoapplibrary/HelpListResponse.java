package it.nbf.evoapplibrary;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The reply to HELPLIST: one help page per AD_help, appended to the caller's list.
 */
public class HelpListResponse {

    private String errorDescription = "";
    private String message = "";
    private List<HelpItem> items;


    public HelpListResponse(Document document, AppActivity context, List<HelpItem> items) {

        this.items = items;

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
                    if (xmlReader.readValue(ln, "AD_stato").equals("0")) {
                        NodeList helpList = ln.getElementsByTagName("AD_help");
                        for (int j = 0; j < helpList.getLength(); j++) {
                            items.add(new HelpItem(xmlReader.readValue((Element) helpList.item(j), "AD_immagine")));
                        }
                    } else {
                        this.message = xmlReader.readValue(ln, "AD_descr");
                    }
                }
            } else {
                // as in the list responses
                this.errorDescription = xmlReader.readHostError(ln, context);
            }
        }
    }

    //errore host
    public String getErrorDescription() { return this.errorDescription; }

    //descrizione dell'errore applicativo
    public String getMessage() { return this.message; }

    //pagine dell'aiuto
    public List<HelpItem> getItems() { return this.items; }
}
