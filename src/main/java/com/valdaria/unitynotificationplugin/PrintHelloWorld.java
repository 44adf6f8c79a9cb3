/*
 * Shows the given text briefly in an Android toast through one static method, so no instance is
 * needed.
 */
package com.valdaria.unitynotificationplugin;

import android.content.Context;
import android.widget.Toast;

public class PrintHelloWorld {


    public static void ShowHelloToast(Context context, CharSequence text) {

        // LENGTH_SHORT picks the shorter display time.
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
