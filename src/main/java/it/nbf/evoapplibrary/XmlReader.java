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
}
