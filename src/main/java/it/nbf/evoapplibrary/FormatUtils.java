package it.nbf.evoapplibrary;

public class FormatUtils {

    //importo in centesimi con la virgola: "1250" diventa "12,50"; un valore non numerico solleva eccezione
    public static String formatAmount(String cents) {
        long value = Long.parseLong(cents.trim());
        long absolute = Math.abs(value);
        return (value < 0 ? "-" : "") + (absolute / 100) + "," + String.format("%02d", absolute % 100);
    }
}
