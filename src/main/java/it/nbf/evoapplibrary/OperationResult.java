package it.nbf.evoapplibrary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The reply to OPEREG: a host error, a refusal (its description in getStato()), or the movement
 * with the balances before and after it.
 */
public class OperationResult {

    private String errorMessage = "";
    private String stato = "";

    private String idMovimento = "";
    private String importo = "";
    private String importoDaPagare = "";
    private String messaggio = "";
    private String mostraPremio = "";
    private String nuovoSaldoP = "";
    private String precSaldoP = "";
    private String nuovoSaldoR = "";
    private String precSaldoR = "";
    private String limitePunti = "";
    private String limitePuntiNum = "";


    //costruttore, decodifica i dati della risposta
    public OperationResult(Document document, AppActivity context) {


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
                        this.idMovimento = xmlReader.readValue(ln, "AD_idmovimento");
                        this.importo = xmlReader.readValue(ln, "AD_importo");
                        this.importoDaPagare = xmlReader.readValue(ln, "AD_importodapagare");
                        this.messaggio = xmlReader.readValue(ln, "AD_messaggio");
                        this.mostraPremio = xmlReader.readValue(ln, "AD_mostrapremio");
                        this.nuovoSaldoP = xmlReader.readValue(ln, "AD_nuovosaldop");
                        this.precSaldoP = xmlReader.readValue(ln, "AD_precsaldop");
                        this.nuovoSaldoR = xmlReader.readValue(ln, "AD_nuovosaldor");
                        this.precSaldoR = xmlReader.readValue(ln, "AD_precsaldor");
                        this.limitePunti = xmlReader.readValue(ln, "AD_limitepunti");
                        this.limitePuntiNum = xmlReader.readValue(ln, "AD_limitepuntinum");
                    } else {
                        // operazione rifiutata: il motivo
                        this.stato = xmlReader.readValue(ln, "AD_descr");
                    }
                }
            } else {
                // as in the list responses
                this.errorMessage = xmlReader.readHostError(ln, context);
            }
        }
    }

    public String getStato() { return this.stato; }

    public String getErrorMessage() { return this.errorMessage; }

    public String getIdMovimento() { return this.idMovimento; }

    public String getImporto() { return this.importo; }

    public String getImportoDaPagare() { return this.importoDaPagare; }

    public String getMessaggio() { return this.messaggio; }

    public String getMostraPremio() { return this.mostraPremio; }

    public String getNuovoSaldoP() { return this.nuovoSaldoP; }

    public String getPrecSaldoP() { return this.precSaldoP; }

    public String getNuovoSaldoR() { return this.nuovoSaldoR; }

    public String getPrecSaldoR() { return this.precSaldoR; }

    public String getLimitePunti() { return this.limitePunti; }

    public String getLimitePuntiNum() { return this.limitePuntiNum; }
}
