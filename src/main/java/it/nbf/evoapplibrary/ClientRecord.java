/*
 * Holds one client row from a client list reply, together with display settings for its three text
 * lines. The constructor only stores the values, so parseParams must run before the size,
 * visibility and label getters, which return null until then. parseParams splits each line's param
 * string into a size code, a visibility flag and a label, and turns the size code into a text size
 * through sizeFor, whose result depends on whether the context reports a tablet. rowType is "S"
 * for a client and "N" for the placeholder row ClientListResponse appends.
 */
package it.nbf.evoapplibrary;

public class ClientRecord {

    private String clientId;
    private String clientStatus;
    private String clientName;
    private String address;
    private String postalCode;
    private String city;
    private String province;
    private String country;
    private String email;
    private String phone;
    private String fax;
    private String mobile;
    private String cardId;
    private String cardStatus;
    private String blacklist;

    private String text01;
    private String param01;
    private String text02;
    private String param02;
    private String text03;
    private String param03;

    /**
     * "S" for a client row, "N" for the empty placeholder row.
     */
    private String rowType = "";

    /**
     * Size, visibility and label of each text line, filled only by parseParams.
     */
    private Integer size01;
    private Boolean visible01;
    private String label01;

    private Integer size02;
    private Boolean visible02;
    private String label02;

    private Integer size03;
    private Boolean visible03;
    private String label03;

    /**
     * Used for isTablet in sizeFor and parseParams; a null context makes those calls throw
     * NullPointerException.
     */
    private AppActivity context;


    /**
     * Maps S, M and L to 13, 15 and 17, or to 26, 30 and 34 when isTablet is true; any other code,
     * including an empty one, gets the S size. A null code throws NullPointerException from
     * equals.
     */
    public Integer sizeFor(String sizeCode) {
        if (sizeCode.equals("S")) {
            return context.isTablet() ? 26 : 13;
        } else if (sizeCode.equals("M")) {
            return context.isTablet() ? 30 : 15;
        } else if (sizeCode.equals("L")) {
            return context.isTablet() ? 34 : 17;
        } else {
            return context.isTablet() ? 26 : 13;
        }
    }


    //costruttore
    public ClientRecord(String clientId
            , String clientStatus
            , String clientName
            , String address
            , String postalCode
            , String city
            , String province
            , String country
            , String email
            , String phone
            , String fax
            , String mobile
            , String cardId
            , String cardStatus
            , String blacklist
            , String text01
            , String param01
            , String text02
            , String param02
            , String text03
            , String param03
            , String rowType
            , AppActivity context
    ) {
        this.clientId = clientId;
        this.clientStatus = clientStatus;
        this.clientName = clientName;
        this.address = address;
        this.postalCode = postalCode;
        this.city = city;
        this.province = province;
        this.country = country;
        this.email = email;
        this.phone = phone;
        this.fax = fax;
        this.mobile = mobile;
        this.cardId = cardId;
        this.cardStatus = cardStatus;
        this.blacklist = blacklist;

        this.text01 = text01;
        this.param01 = param01;
        this.text02 = text02;
        this.param02 = param02;
        this.text03 = text03;
        this.param03 = param03;

        this.rowType = rowType;
        this.context = context;
    }


    //ritorna l'id card
    public String getCardId() {
        return this.cardId;
    }


    //ritorna il testo della riga 1
    public String getText01() {
        return text01;
    }


    //ritorna il testo della riga 2
    public String getText02() {
        return text02;
    }


    //ritorna il testo della riga 3
    public String getText03() {
        return text03;
    }


    //metodo per interpretare i parametri delle righe (dimensione|visibilita'|etichetta) per la visualizzazione

    public void parseParams(){

        this.size01 = context.isTablet() ? 26 : 13;
        this.visible01 = true;
        this.label01 = "";

        this.size02 = context.isTablet() ? 26 : 13;
        this.visible02 = false;
        this.label02 = "";

        this.size03 = context.isTablet() ? 26 : 13;
        this.visible03 = false;
        this.label03 = "";

        try {

            // Limit -1 keeps empty trailing pieces, so "L||" gives three parts. Parts beyond the
            // third are ignored, so a label containing a pipe is cut there. E.g. "M|N|Tot" on a
            // phone gives size 15, hidden and label "Tot", while "L" alone changes only the size.
            String[] params = this.param01.split("\\|",-1);

            for (int j = 0; j < params.length ; j++){

                if(j == 0 ){
                    try {
                        this.size01 = sizeFor(params[j]);
                    }catch (Exception e){
                        this.size01 = context.isTablet() ? 26 : 13;
                    }
                }else if(j == 1 ){
                    // Any value except exactly "N", the empty one included, makes the line
                    // visible.
                    this.visible01 = !params[j].equals("N");
                }else if(j == 2 ){
                    this.label01 = params[j];
                }

            }
        }catch(Exception e){

            // Reached when param01 is null or a step throws; the line falls back to the defaults
            // set above, discarding any part already parsed.
            this.size01 = context.isTablet() ? 26 : 13;
            this.visible01 = true;
            this.label01 = "";
        }

        try {

            String[] params = this.param02.split("\\|",-1);

            for (int j = 0; j < params.length ; j++){

                if(j == 0 ){
                    try {
                        this.size02 = sizeFor(params[j]);
                    }catch (Exception e){
                        this.size02 = context.isTablet() ? 26 : 13;
                    }
                }else if(j == 1 ){
                    this.visible02 = !params[j].equals("N");
                }else if(j == 2 ){
                    this.label02 = params[j];
                }

            }
        }catch(Exception e){

            this.size02 = context.isTablet() ? 26 : 13;
            this.visible02 = false;
            this.label02 = "";
        }



        try {

            String[] params = this.param03.split("\\|",-1);

            for (int j = 0; j < params.length ; j++){

                if(j == 0 ){
                    try {
                        this.size03 = sizeFor(params[j]);
                    }catch (Exception e){
                        this.size03 = context.isTablet() ? 26 : 13;
                    }
                }else if(j == 1 ){
                    this.visible03 = !params[j].equals("N");
                }else if(j == 2 ){
                    this.label03 = params[j];
                }

            }
        }catch(Exception e){

            this.size03 = context.isTablet() ? 26 : 13;
            this.visible03 = false;
            this.label03 = "";
        }

    }

    public Integer getSize01(){
        return this.size01;
    }

    public Boolean getVisible01(){
        return this.visible01;
    }

    public String getLabel01(){
        return this.label01;
    }

    public Integer getSize02(){
        return this.size02;
    }

    public Boolean getVisible02(){
        return this.visible02;
    }

    public String getLabel02(){
        return this.label02;
    }

    public Integer getSize03(){
        return this.size03;
    }

    public Boolean getVisible03(){
        return this.visible03;
    }

    public String getLabel03(){
        return this.label03;
    }

    public String  getRowType(){
        return this.rowType;
    }
}
