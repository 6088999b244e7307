/*
 * Turns a reply document into a flat list of card rows plus a set of single header values, and
 * keeps the same rows as one joined string from which the list can be rebuilt. The document
 * constructor checks the HostData status, then the ApplicationData status. It reads the header
 * values, then walks the entries of the card array. It adds a section header row whenever the
 * section code changes and one data row per entry with a code, appending each row's toString to
 * encodedRows as it goes. toString hands that string back, and the String constructor splits it on
 * the separator to rebuild the rows, leaving every other field at its initial value.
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

public class CardListResponse {

    /**
     * Both stay empty unless the reply reports a failure, and at most one is set, since the
     * application error is read only after the host status is 0.
     */
    private String hostError = "";
    private String appError = "";

    /**
     * Paging counts parsed from ApplicationData; nextBlock is blockNumber plus one, so block 3
     * gives 4.
     */
    private Integer totalRecords = 0;
    private Integer totalBlocks = 0;
    private Integer blockNumber = 0;
    private Integer recordsPerBlock = 0;
    private Integer nextBlock = 1;

    /**
     * Single header values read straight from ApplicationData when its status is 0; otherwise each
     * keeps its empty string.
     */
    private String barcode01 = "";
    private String code01 = "";
    private String flagCode01 = "";
    private String text02 = "";
    private String code02 = "";
    private String flagCode02 = "";
    private String code03 = "";
    private String flagCode03 = "";
    private String text04 = "";
    private String flagCode04 = "";
    private String text05 = "";
    private String flagCode05 = "";
    private String text06 = "";
    private String flagCode06 = "";
    private String text07 = "";
    private String flagCode07 = "";
    private String unit07 = "";
    private String text08 = "";
    private String flagCode08 = "";
    private String text09 = "";
    private String flagCode09 = "";
    private String flagCode10 = "";
    private String flagCode11 = "";
    private String text12 = "";
    private String flagCode12 = "";
    private String text13 = "";
    private String flagCode13 = "";
    private String regFeedback = "";

    /**
     * Unlike the other text fields this has no initial value, so getMessage01 returns null on an
     * instance built from the encoded string or from a reply whose host or application status is
     * not 0.
     */
    private String message01;

    /**
     * Last row built, used only while the document constructor fills cardRows.
     */
    private CardRecord currentRow;

    /**
     * Section code of the last kept entry that had one; it starts empty, so the first entry with a
     * section always gets a header row.
     */
    private String lastSectionCode = "";

    private String extraParam01 = "";

    private SharedPreferences preferences;

    private String pendingText = "";

    /**
     * Rows joined as row.toString() plus the five-character separator |###|, with the trailing
     * separator cut off; it stays empty while no rows exist.
     */
    private String encodedRows = "";

    private List<CardRecord> cardRows = new LinkedList<CardRecord>();


    //costruttore, ricostruisce le righe a partire dalla stringa codificata
    public CardListResponse(String content) {
        // The given string is kept as is, so toString returns exactly what was passed in.
        encodedRows = content;
        cardRows = new LinkedList<CardRecord>();
        // split takes a regex, hence the escaped pipes. An empty string still yields one element
        // and so one row built from "", while empty pieces at the end, as from a trailing
        // separator, are dropped by split.
        String[] rows = content.split("\\|###\\|");
        for (int j = 0; j < rows.length; j++) {
            cardRows.add(new CardRecord(rows[j]));
        }
    }


    //costruttore, decodifica i dati della risposta
    public CardListResponse(Document document, AppActivity context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        NodeList el;
        Element ln;
        XmlReader xmlReader;

        // The reply must hold exactly one HostData element; with none or several, nothing is read
        // and the object keeps its defaults: empty errors and no rows.
        el = document.getElementsByTagName("HostData");
        xmlReader = new XmlReader();
        if (el.getLength() == 1) {
            ln = (Element) el.item(0);
            // Host status "0" means success; any other value goes to the hostError branch below.
            if (xmlReader.readValue(ln, "HD_stato").equals("0")) {
                el = document.getElementsByTagName("ApplicationData");
                // Exactly one ApplicationData element is needed as well; otherwise neither an
                // error nor any rows are set.
                if (el.getLength() == 1) {
                    ln = (Element) el.item(0);
                    if (xmlReader.readValue(ln, "AD_stato").equals("0")) {

                        // Integer.parseInt throws NumberFormatException on a count that isn't a
                        // plain integer, which ends the constructor before the remaining values
                        // are read.
                        this.totalRecords = Integer.parseInt(xmlReader.readValue(ln, "AD_numrecordtot"));
                        this.totalBlocks = Integer.parseInt(xmlReader.readValue(ln, "AD_numblocchitot"));
                        this.blockNumber = Integer.parseInt(xmlReader.readValue(ln, "AD_numblocco"));
                        this.recordsPerBlock = Integer.parseInt(xmlReader.readValue(ln, "AD_numrecordblocco"));
                        // E.g. block 2 of 5 gives nextBlock 3.
                        this.nextBlock = this.blockNumber + 1;

                        this.barcode01 = xmlReader.readValue(ln, "AD_bc01");
                        this.code01 = xmlReader.readValue(ln, "AD_c01");
                        this.flagCode01 = xmlReader.readValue(ln, "AD_fc01");

                        this.text02 = xmlReader.readValue(ln, "AD_t02");
                        this.code02 = xmlReader.readValue(ln, "AD_c02");
                        this.flagCode02 = xmlReader.readValue(ln, "AD_fc02");

                        this.code03 = xmlReader.readValue(ln, "AD_c03");
                        this.flagCode03 = xmlReader.readValue(ln, "AD_fc03");

                        this.text04 = xmlReader.readValue(ln, "AD_t04");
                        this.flagCode04 = xmlReader.readValue(ln, "AD_fc04");

                        this.text05 = xmlReader.readValue(ln, "AD_t05");
                        this.flagCode05 = xmlReader.readValue(ln, "AD_fc05");

                        this.text06 = xmlReader.readValue(ln, "AD_t06");
                        this.flagCode06 = xmlReader.readValue(ln, "AD_fc06");

                        this.text07 = xmlReader.readValue(ln, "AD_t07");
                        this.flagCode07 = xmlReader.readValue(ln, "AD_fc07");

                        this.unit07 = xmlReader.readValue(ln, "AD_u07");

                        this.text08 = xmlReader.readValue(ln, "AD_t08");
                        this.flagCode08 = xmlReader.readValue(ln, "AD_fc08");

                        this.text09 = xmlReader.readValue(ln, "AD_t09");
                        this.flagCode09 = xmlReader.readValue(ln, "AD_fc09");

                        this.flagCode10 = xmlReader.readValue(ln, "AD_fc10");

                        this.flagCode11 = xmlReader.readValue(ln, "AD_fc11");

                        this.text12 = xmlReader.readValue(ln, "AD_t12");
                        this.flagCode12 = xmlReader.readValue(ln, "AD_fc12");

                        this.text13 = xmlReader.readValue(ln, "AD_t13");
                        this.flagCode13 = xmlReader.readValue(ln, "AD_fc13");

                        this.regFeedback = xmlReader.readValue(ln, "AD_regfb");

                        // PARAMETRO EXTRA
                        this.extraParam01 = xmlReader.readValue(ln, "AD_PARAM_extra01");

                        this.message01 = xmlReader.readValue(ln, "AD_messaggio01");

                        // RIGHE DELLA CARTA, con una riga di sezione ad ogni cambio di codice sezione
                        NodeList arrCardAnag = ln.getElementsByTagName("AD_ArrayOf_cardanaglist");
                        // getElementsByTagName searches all descendants, but only the first match
                        // is walked and only its direct children are visited.
                        if (arrCardAnag.getLength() > 0) {

                            if (arrCardAnag.item(0).hasChildNodes()) {
                                for (Node currentCardAnag = arrCardAnag.item(0).getFirstChild(); currentCardAnag != null;
                                     currentCardAnag = currentCardAnag.getNextSibling()) {
                                    // Whitespace text nodes between entries are skipped.
                                    if (currentCardAnag.getNodeType() == Node.ELEMENT_NODE) {
                                        Element currentCardAnagElement = (Element) currentCardAnag;

                                        // An entry with an empty code is dropped entirely, so its
                                        // section header is not added either.
                                        if (!xmlReader.readValue(currentCardAnagElement, "AD_codice").equals("")) {

                                            if (!xmlReader.readValue(currentCardAnagElement, "AD_sezcodice").equals("")) {
                                                // A header row is added whenever the section code
                                                // differs from that of the previous kept entry with a
                                                // section, not only the first time it appears:
                                                // sections A, B, A give three headers.
                                                if (!lastSectionCode.equals(xmlReader.readValue(currentCardAnagElement, "AD_sezcodice"))) {
                                                    // Header row: section code and title, thirteen empty
                                                    // fields and flag "S", where data rows carry "N".
                                                    currentRow = new CardRecord(xmlReader.readValue(currentCardAnagElement, "AD_sezcodice"),
                                                            xmlReader.readValue(currentCardAnagElement, "AD_seztitolo"),
                                                            "", "", "", "", "", "", "", "", "", "", "", "", "", "S");
                                                    cardRows.add(currentRow);
                                                    // The header goes into the encoded string in the
                                                    // same order as into cardRows, so the joined string
                                                    // lists rows in list order.
                                                    encodedRows = encodedRows + currentRow.toString() + "|###|";
                                                }
                                                // Updated only by an entry with a section, as the card
                                                // forms do, so an entry without one does not split a run
                                                // of the same section with a second header.
                                                lastSectionCode = xmlReader.readValue(currentCardAnagElement, "AD_sezcodice");
                                            }

                                            // Data row for every entry with a code, whether or not
                                            // it has a section; it repeats the section code and
                                            // title of its own entry.
                                            currentRow = new CardRecord(xmlReader.readValue(currentCardAnagElement, "AD_sezcodice"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_seztitolo"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_codice"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_titolo"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_valore"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param01"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param02"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param03"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param04"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param05"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param06"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param07"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param08"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param09"),
                                                    xmlReader.readValue(currentCardAnagElement, "AD_param10"),
                                                    "N");
                                            cardRows.add(currentRow);
                                            encodedRows = encodedRows + currentRow.toString() + "|###|";
                                        }
                                    }
                                }

                                // True only when at least one row was appended, since every append
                                // adds the five-character separator, which is cut off the last row;
                                // with no rows encodedRows stays empty.
                                if(encodedRows.length()>4) {
                                    // E.g. "A|###|B|###|", of length 12, becomes "A|###|B".
                                    encodedRows = encodedRows.substring(0, encodedRows.length() - 5);
                                }
                            }
                        }

                    } else {
                        // Application failure: only the description is kept and cardRows stays
                        // empty.
                        this.appError = xmlReader.readValue(ln, "AD_descr");
                    }
                }
            } else {
                // Host failure message: the description, a newline and space, the lbl_errhd string
                // resource, the absolute status code zero-padded to at least four digits, and a
                // closing parenthesis. E.g. status "-12": abs gives 12, %4s gives "  12", and the
                // spaces become zeros, giving "0012"; the outer %4s leaves a four-character string
                // unchanged. A non-numeric status makes parseInt throw.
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


    //errore host
    public String getHostError() {
        return this.hostError;
    }


    //errore applicazione
    public String getAppError() {
        return this.appError;
    }


    //ritorna il contenuto del messaggio 1
    public String getMessage01() {
        return this.message01;
    }


    //ritorna le righe della carta
    public List<CardRecord> getCardRows() {
        // Returns the list itself, not a copy; changes made through it show here but not in
        // toString, which returns encodedRows.
        return this.cardRows;
    }


    //ritorna il valore della riga con codice IDCARD
    public String getIdCard() {
        // Returns the value of the first row whose code contains IDCARD anywhere, so a code such
        // as "IDCARD2" also matches; the result is the empty string when no row matches.
        String idCard = "";

        for (int j = 0; j < cardRows.size(); j++) {
            if (this.cardRows.get(j).getCode().contains("IDCARD")){
                idCard = cardRows.get(j).getValue();
                break;
            }
        }
        return idCard;
    }


    //ritorna le righe codificate sotto forma di stringa
    @Override
    public String toString() {
        // Returns the joined rows in the form the String constructor splits.
        return encodedRows;
    }

}
