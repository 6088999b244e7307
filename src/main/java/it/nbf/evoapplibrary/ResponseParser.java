package it.nbf.evoapplibrary;

import android.app.ProgressDialog;
import android.util.Log;

import org.w3c.dom.Document;

public class ResponseParser {

    //chiude il dialog della richiesta e decodifica la risposta CARDANAGLIST / SPOSTACARDANAGLIST
    public static CardListResponse parseCardList(AppActivity activity, Boolean executed, Document document,
                                                 String operation, String message, ProgressDialog progress,
                                                 String logTag) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Log.d(logTag, operation);
        return new CardListResponse(document, activity);
    }
}
