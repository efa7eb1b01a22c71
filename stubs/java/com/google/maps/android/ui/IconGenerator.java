// Stand-in for the maps utility library's com.google.maps.android.ui.IconGenerator: text on a coloured box, as a Bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {

    public static final int STYLE_GREEN = 5;
    public static final int STYLE_ORANGE = 7;

    // Box colours of styles 1 to 7: default, white, red, blue, green, purple, orange.
    private static final int[] STYLE_COLORS =
            {0xFFFFFFFF, 0xFFFFFFFF, 0xFFCC0000, 0xFF0099CC, 0xFF669900, 0xFF9933CC, 0xFFFF8800};

    private final Context context;
    private int color = STYLE_COLORS[0];
    private int textAppearance;

    public IconGenerator(Context context) {
        this.context = context;
    }

    public void setStyle(int style) {
        color = STYLE_COLORS[style - 1];
    }

    public void setTextAppearance(int resId) {
        textAppearance = resId;
    }

    /** The text laid out in a TextView with the text appearance, on the style's colour. */
    public Bitmap makeIcon(String text) {
        TextView view = new TextView(context);
        if (textAppearance != 0) view.setTextAppearance(textAppearance);
        view.setText(text);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setBackgroundColor(color);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap icon = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(icon));
        return icon;
    }
}
