package it.nbf.evoapplibrary;

//pagina dell'aiuto
public class HelpItem {

    private String imagePath;

    public HelpItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
