/*
 * Converts a colour temperature in kelvin into a packed ARGB colour, computing each channel with a
 * separate piecewise curve and clamping it to 0–255.
 */
package com.alderix.dialogRGBColor;

import android.graphics.Color;

public class ColorTemperature {
    public int colorTemperatureToRGB(int colorTemperature) {
        // Integer division drops the last two digits, so 6500 and 6550 both become 65. For 6500
        // the result is red 255, green about 254 and blue about 250.
        int kelvin = colorTemperature /100;

        float red;
        float green;
        float blue;

        //Calculate red
        if (kelvin <= 66) {
            red = 255;
        }
        else {
            red = (float) kelvin - 60;
            red = (float) (329.698727446 * (Math.pow((double) red, -0.1332047592)));
        }

        //Calculate green
        if (kelvin <= 66) {
            green = kelvin;
            green = (float) (99.4708025861 * Math.log(green) - 161.1195681661);
        } else {
            green = kelvin - 60;
            green = (float) (288.1221695283 * Math.pow((double) green, -0.0755148492));
        }

        //calculate blue
        if (kelvin > 66) {
            blue = 255;
        }
        else if (kelvin <= 19) {
            blue = 0;
        }
        else {
            blue = kelvin - 10;
            blue = (float) (138.5177312231 * Math.log(blue) - 305.0447927307);
        }

        // Out-of-range results are clamped: a log of zero gives negative infinity, whose int cast
        // is Integer.MIN_VALUE, which clamps to 0.
        return Color.rgb(clamp((int)red, 0, 255),clamp((int)green, 0, 255),clamp((int)blue, 0, 255));
    }

    public int clamp(int x, int min, int max) {
        if (x < min) {
            return min;
        }
        if ( x > max) {
            return max;
        }
        return x;
    }
}
