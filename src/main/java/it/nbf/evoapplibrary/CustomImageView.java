package it.nbf.evoapplibrary;

import android.content.Context;
import android.widget.ImageView;

//immagine scalata: ritagliata al centro (crop) o intera al centro
public class CustomImageView extends ImageView {

    public CustomImageView(Context context, boolean crop) {
        super(context);
        setScaleType(crop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }
}
