package com.alderix.customsource;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A Switch that layouts can name, used for the alarm's weekly-repeat flag.
 */
public class CustomSwitch extends Switch {

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
