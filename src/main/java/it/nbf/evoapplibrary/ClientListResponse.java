/*
 * Parses one block of a paged client list reply and appends its clients to a list the caller
 * supplies. HostData and ApplicationData must each report status 0 before anything else is read.
 * The paging counts are read next, and each entry of the client array with a non-empty client id
 * becomes a ClientRecord flagged "S". A single empty record flagged "N" is appended when the list
 * holds fewer records than the reply's total. The caller's list is then kept as clients, so the
 * caller and this object share it.
 */
package it.nbf.evoapplibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientListResponse {

    /**
     * Paging counts from ApplicationData; nextBlock stays 1 when the reply isn't read that far.
     */
    private Integer totalRecords = 0;
    private Integer totalBlocks = 0;
    private Integer blockNumber = 0;
    private Integer recordsPerBlock = 0;
    private Integer nextBlock = 1;

    /**
     * At most one is set: the application error is read only after the host status is 0.
     */
    private String appError = "";
    private String hostError = "";
    /**
     * Replaced by the caller's list once the host status is 0; otherwise it stays this fresh empty
     * list.
     */
    private List<ClientRecord> clients = new LinkedList<ClientRecord>();

    private SharedPreferences preferences;


    //costruttore, decodifica i dati della risposta
    public ClientListResponse(Document document, AppActivity context, List<ClientRecord> clients) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        NodeList el;
        Element ln;
        XmlReader xmlReader;

        // Exactly one HostData element is needed; with none or several, the object keeps its
        // defaults and the caller's list is untouched.
        el = document.getElementsByTagName("HostData");
        xmlReader = new XmlReader();
        if (el.getLength() == 1) {
            ln = (Element) el.item(0);
            if (xmlReader.readValue(ln, "HD_stato").equals("0")) {
                el = document.getElementsByTagName("ApplicationData");
                if (el.getLength() == 1) {
                    ln = (Element) el.item(0);
                    if (xmlReader.readValue(ln, "AD_stato").equals("0")) {

                        // Integer.parseInt throws NumberFormatException on a count that isn't a
                        // plain integer, ending the constructor.
                        this.totalRecords = Integer.parseInt(xmlReader.readValue(ln, "AD_numrecordtot"));
                        this.totalBlocks = Integer.parseInt(xmlReader.readValue(ln, "AD_numblocchitot"));
                        this.blockNumber = Integer.parseInt(xmlReader.readValue(ln, "AD_numblocco"));
                        this.recordsPerBlock = Integer.parseInt(xmlReader.readValue(ln, "AD_numrecordblocco"));

                        // E.g. block 1 gives 2; the value is not checked against totalBlocks.
                        this.nextBlock = this.blockNumber + 1;

                        // Only the first matching array element is walked, and only its direct
                        // element children.
                        NodeList arrClientList = ln.getElementsByTagName("AD_ArrayOf_clientelist");
                        if (arrClientList.getLength() > 0) {
                            if (arrClientList.item(0).hasChildNodes()){
                                for (Node currClientList = arrClientList.item(0).getFirstChild(); currClientList != null;
                                     currClientList = currClientList.getNextSibling()) {
                                    if(currClientList.getNodeType() == Node.ELEMENT_NODE) {
                                        Element currClientListElement = (Element) currClientList;
                                        // Entries with an empty client id are skipped.
                                        if (!xmlReader.readValue(currClientListElement, "AD_idcliente").equals("")) {
                                            // Added to the caller's list directly, so records
                                            // appear there even if the constructor later throws.
                                            clients.add(new ClientRecord(
                                                            xmlReader.readValue(currClientListElement, "AD_idcliente"),
                                                            xmlReader.readValue(currClientListElement, "AD_statocli"),
                                                            xmlReader.readValue(currClientListElement, "AD_clientedescr"),
                                                            xmlReader.readValue(currClientListElement, "AD_indirizzo"),
                                                            xmlReader.readValue(currClientListElement, "AD_cap"),
                                                            xmlReader.readValue(currClientListElement, "AD_citta"),
                                                            xmlReader.readValue(currClientListElement, "AD_prov"),
                                                            xmlReader.readValue(currClientListElement, "AD_nazione"),
                                                            xmlReader.readValue(currClientListElement, "AD_email"),
                                                            xmlReader.readValue(currClientListElement, "AD_tel"),
                                                            xmlReader.readValue(currClientListElement, "AD_fax"),
                                                            xmlReader.readValue(currClientListElement, "AD_cell"),
                                                            xmlReader.readValue(currClientListElement, "AD_idcard"),
                                                            xmlReader.readValue(currClientListElement, "AD_statocard"),
                                                            xmlReader.readValue(currClientListElement, "AD_blacklist"),
                                                            xmlReader.readValue(currClientListElement, "AD_rigatesto01"),
                                                            xmlReader.readValue(currClientListElement, "AD_rigaparam01"),
                                                            xmlReader.readValue(currClientListElement, "AD_rigatesto02"),
                                                            xmlReader.readValue(currClientListElement, "AD_rigaparam02"),
                                                            xmlReader.readValue(currClientListElement, "AD_rigatesto03"),
                                                            xmlReader.readValue(currClientListElement, "AD_rigaparam03"),   
                                                            "S",
                                                            context
                                                    )
                                            );
                                        }
                                    }
                                }
                            }
                        }

                        // The placeholder is added only when the list holds at least one client
                        // and is still shorter than totalRecords. The size counts everything in
                        // the caller's list, earlier rows included: with 40 already present, 20
                        // new and 100 in total, 60 < 100 adds it, while an empty list adds
                        // nothing.
                        if(clients.size() > 0){
                            if(clients.size() < totalRecords){
                                clients.add(new ClientRecord("", "", "", "", "", "", "","", "", "", "", "", "", "", "", "", "", "", "", "", "",  "N", context));
                            }
                        }


                    } else {
                        // Application failure: only the description is kept and no clients are
                        // added.
                        this.appError = xmlReader.readValue(ln, "AD_descr");
                    }
                }
                // Runs whenever the host status is 0, also when ApplicationData is missing or
                // reports an error, in which case clients becomes the caller's list with nothing
                // added.
                this.clients = clients;
            } else {
                // Same message as the card list: the description, the lbl_errhd label, the
                // absolute status zero-padded to four digits (7 becomes "0007") and ")".
                this.hostError = xmlReader.readValue(ln, "HD_descr")
                        + "\n "
                        + context.getString(context.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", context.getApplicationContext().getPackageName()))
                        + String.format("%4s", String.format("%4s"
                        , Math.abs(Integer.parseInt(xmlReader.readValue(ln, "HD_stato")))
                        ).replace(' ', '0'))
                        + ")";
            }
        }

    }


    //ritorna l'errore di tipo host
    public String getHostError() {
        return this.hostError;
    }


    //ritorna l'errore generato dall'applicazione
    public String getAppError() {
        return this.appError;
    }


    //ritorna le righe clienti
    public List<ClientRecord> getClients() {
        // Returns the list shared with the caller, not a copy.
        return this.clients;
    }


    //ritorna il numero di blocco successivo
    public Integer getNextBlock() {
        return this.nextBlock;
    }


    //ritorna il numero di record per blocco
    public Integer getRecordsPerBlock() {
        return this.recordsPerBlock;
    }

}
