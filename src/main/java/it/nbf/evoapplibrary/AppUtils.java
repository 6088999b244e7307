package it.nbf.evoapplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AppUtils {

    //messaggio con il solo pulsante OK
    public static void showMessage(Activity activity, String text) {
        showMessageWithTitle(activity, text, null);
    }

    public static void showMessageWithTitle(Activity activity, String text, String title) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(text);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    //copia in "to" le chiavi indicate presenti in "from"
    public static Bundle copyExtras(Bundle to, Bundle from, String[] keys) {
        for (String key : keys) {
            if (from != null && from.containsKey(key)) {
                to.putString(key, from.getString(key));
            }
        }
        return to;
    }

    public static void showKeyboard(EditText field) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The formats, minimum and maximum lengths are star-separated lists matched by position; the
     * code passes when any entry passes. Without all three lists any code passes. CARD_NBF1,
     * COUPON_NBF1 and GIOCATA_NBF1 need a numeric code with its check digit; other formats check
     * the lengths alone.
     */
    public static Boolean isValidCode(String code, String formats, String minLens, String maxLens) {
        if (formats.equals("") || minLens.equals("") || maxLens.equals("")) {
            return true;
        }
        try {
            String[] aTipo = formats.split("\\*", -1);
            String[] aMin = minLens.split("\\*", -1);
            String[] aMax = maxLens.split("\\*", -1);
            for (int i = 0; i < aTipo.length; i++) {
                boolean valid = true;
                if (aTipo[i].equals("CARD_NBF1") || aTipo[i].equals("COUPON_NBF1") || aTipo[i].equals("GIOCATA_NBF1")) {
                    valid = hasCheckDigit(code);
                }
                if (valid && !aMin[i].equals("")) {
                    try {
                        valid = code.length() >= Integer.parseInt(aMin[i]);
                    } catch (NumberFormatException ex) {
                        valid = false;
                    }
                }
                if (valid && !aMax[i].equals("")) {
                    try {
                        valid = code.length() <= Integer.parseInt(aMax[i]);
                    } catch (NumberFormatException ex) {
                    }
                }
                if (valid) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    //solo cifre, l'ultima e' la cifra di controllo (Luhn, modulo 10)
    public static boolean hasCheckDigit(String code) {
        if (code == null || !code.matches("[0-9]{2,}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < code.length(); i++) {
            int digit = code.charAt(code.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
