package it.nbf.evoslidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The side menu of a screen: a header with the logo and one row per entry the screen adds. It
 * slides in and out with toggle(); a click on an enabled entry closes it and reports the entry to
 * the listener.
 */
public class SlideMenu extends LinearLayout {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int keyPress, String code, String extra01, String extra02, String extra03, String param,
                             String param01, String param02, String param03, String param04, String param05,
                             String param06, String skipclass);
    }

    //voce del menu
    public static class Item {
        public int index;
        public Drawable icon;
        public String color;
        public String clickedColor;
        public String fontColor;
        public String clickedFontColor;
        public String text;
        public String code;
        public String menuType;
        public String menuKey;
        public String label;
        public String description;
        public String param01;
        public String param02;
        public String param03;
        public String param04;
        public String param05;
        public String param06;
        /**
         * "N" disables the entry.
         */
        public String enabled;
        /**
         * The screen's title, or the address for URL codes.
         */
        public String target;
    }

    private OnMenuItemClickListener listener;
    private int slideMillis;
    private final LinearLayout header;
    private final ImageView logo;
    private final LinearLayout itemsLayout;

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        setVisibility(GONE);
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        logo = new ImageView(context);
        header.addView(logo);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        scroll.addView(itemsLayout);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * menuRes is the screen's menu resource, which ships empty: the entries come from addItem.
     * colour is the rows' pressed colour, which each row holds itself; borderColour shows between rows.
     */
    public void init(Activity activity, int menuRes, OnMenuItemClickListener listener, int slideMillis,
                     String colour, String borderColour) {
        this.listener = listener;
        this.slideMillis = slideMillis;
        applyColours(borderColour);
    }

    public void setHeader(String colour, Bitmap logoBitmap) {
        try {
            header.setBackgroundColor(Color.parseColor(colour));
            //the area under the last row shows the menu's own colour
            setBackgroundColor(Color.parseColor(colour));
        } catch (Exception e) {
        }
        logo.setImageBitmap(logoBitmap);
    }

    public void clearItems() {
        itemsLayout.removeAllViews();
    }

    public void addItem(final Item item) {
        TextView row = new TextView(getContext());
        row.setText(item.text);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        try {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(item.clickedColor)));
            background.addState(new int[]{}, new ColorDrawable(Color.parseColor(item.color)));
            row.setBackground(background);
            row.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                    new int[]{Color.parseColor(item.clickedFontColor), Color.parseColor(item.fontColor)}));
        } catch (Exception e) {
        }
        if ("N".equals(item.enabled)) {
            // a disabled row shows its text and icon dimmed
            row.setTextColor(row.getTextColors().withAlpha(96));
            if (item.icon != null) {
                item.icon.mutate().setAlpha(96);
            }
        }
        row.setEnabled(!"N".equals(item.enabled));
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("N".equals(item.enabled) || listener == null) {
                    return;
                }
                slide(false);
                listener.onMenuItemClick(item.index, item.code, item.menuType, item.menuKey, item.description,
                        item.target, item.param01, item.param02, item.param03, item.param04, item.param05,
                        item.param06, "");
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 1;
        itemsLayout.addView(row, params);
    }

    //apre il menu se chiuso, lo chiude se aperto
    public void toggle(String colour, String borderColour) {
        applyColours(borderColour);
        slide(getVisibility() != VISIBLE);
    }

    private void applyColours(String borderColour) {
        try {
            itemsLayout.setBackgroundColor(Color.parseColor(borderColour));
        } catch (Exception e) {
        }
    }

    private void slide(boolean open) {
        TranslateAnimation animation = open ? new TranslateAnimation(-getWidthOrScreen(), 0, 0, 0)
                : new TranslateAnimation(0, -getWidthOrScreen(), 0, 0);
        animation.setDuration(slideMillis);
        setVisibility(open ? VISIBLE : GONE);
        startAnimation(animation);
    }

    private int getWidthOrScreen() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }
}
