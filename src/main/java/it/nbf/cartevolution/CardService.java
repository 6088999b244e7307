/*
 * Builds the CARDANAGLIST request for one card code and starts it as a service task bound to the
 * calling activity; nothing is returned.
 */
package it.nbf.cartevolution;

import android.util.Log;

import it.nbf.evoapplibrary.AppActivity;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServiceTask;

import java.util.ArrayList;
import java.util.List;

public class CardService {

    //chiede i campi anagrafici della carta (CARDANAGLIST); la risposta arriva a handleResponse
    public static void requestCardList(AppActivity activity, String cardCode, String logTag) {
        List<RequestParam> params = new ArrayList<RequestParam>();
        // The card code travels as the single positional parameter v01.
        params.add(new RequestParam("v01", cardCode));
        ServiceTask task = new ServiceTask(activity, "CARDANAGLIST", params);
        task.showProgress();
        task.execute();
        Log.d(logTag, "CARDANAGLIST");
    }
}
