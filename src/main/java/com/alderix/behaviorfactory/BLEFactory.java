/*
 * Concrete factory that fills the inherited invoker with a BLEInvoker built from the given Android
 * context and a fresh BLEContext, so every inherited execute call forwards to that pair.
 */
package com.alderix.behaviorfactory;

import android.content.Context;
import android.util.Log;

import com.alderix.behavior.BLEContext;
import com.alderix.behavior.BLEInvoker;

public class BLEFactory extends LightControlFactory {

    public BLEFactory(Context mContext) {
        baseBehavior = new BLEInvoker(mContext);
        baseContext = new BLEContext();
    }

    @Override
    public void tag() {
        Log.d("Provider", "BLEProvider");
    }

}
