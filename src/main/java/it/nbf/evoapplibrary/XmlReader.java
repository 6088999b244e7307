package it.nbf.evoapplibrary;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlReader {

    //testo del primo elemento con quel nome sotto l'elemento dato, "" se non c'e'
    public String readValue(Element element, String tag) {
        Node node = element.getElementsByTagName(tag).item(0);
        if (node == null || node.getTextContent() == null) {
            return "";
        }
        return node.getTextContent();
    }

    /**
     * The host error of a HostData element: HD_descr, a newline, the lbl_errhd string, the
     * absolute HD_stato zero-padded to four digits and ")"; e.g. HD_stato "-12" gives "0012)".
     * The string is looked up by name at runtime, so it must exist in the app package or getString
     * throws. A non-numeric HD_stato throws in parseInt.
     */
    public String readHostError(Element hostData, AppActivity context) {
        return readValue(hostData, "HD_descr")
                + "\n "
                + context.getString(context.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", context.getApplicationContext().getPackageName()))
                + String.format("%4s", Math.abs(Integer.parseInt(readValue(hostData, "HD_stato")))).replace(' ', '0')
                + ")";
    }
}
