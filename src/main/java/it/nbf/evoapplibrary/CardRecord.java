package it.nbf.evoapplibrary;

/**
 * One row of a card form: a section header (rowType "S") or a field (rowType "N"). Its params
 * describe the field: kind, type, name in messages, lengths, required flag, hint and options.
 */
public class CardRecord {

    /**
     * Between the encoded fields; not "|", so a row never makes the "|###|" row separator.
     */
    private static final String SEPARATOR = ";-;";

    private String[] fields = new String[16];

    public CardRecord(String section, String sectionTitle, String code, String title, String value,
                      String param01, String param02, String param03, String param04, String param05,
                      String param06, String param07, String param08, String param09, String param10,
                      String rowType) {
        this(String.join(SEPARATOR, section, sectionTitle, code, title, value, param01, param02, param03,
                param04, param05, param06, param07, param08, param09, param10, rowType));
    }

    //costruttore, dalla riga codificata da toString()
    public CardRecord(String encoded) {
        String[] parts = encoded.split(SEPARATOR, -1);
        for (int j = 0; j < fields.length; j++) {
            fields[j] = j < parts.length && parts[j] != null ? parts[j] : "";
        }
    }

    @Override
    public String toString() {
        return String.join(SEPARATOR, fields);
    }

    public String getSection() { return fields[0]; }

    public String getSectionTitle() { return fields[1]; }

    public String getCode() { return fields[2]; }

    public String getLabel() { return fields[3]; }

    public String getValue() { return fields[4]; }

    //INPUT, SELECT, URL
    public String getKind() { return fields[5]; }

    //TEXT, PASSWORD, HIDDEN, EMAIL, TEL, NUMBER, DATE, CHECKBOX
    public String getType() { return fields[6]; }

    //nome del campo nei messaggi
    public String getDescription() { return fields[7]; }

    public String getMinLength() { return fields[8]; }

    public String getMaxLength() { return fields[9]; }

    //"S" obbligatorio
    public String getRequired() { return fields[10]; }

    public String getHint() { return fields[11]; }

    //valori "A|B|C"
    public String getOptions() { return fields[12]; }

    public String getOptionLabels() { return fields[13]; }
}
