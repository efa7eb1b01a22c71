package com.valnovik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the duty and trip screens, declared in their layouts. A tap toggles the
 * checked state before the click listener runs; the state is saved and restored with the view.
 */
public class MySwitch extends Switch {

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
