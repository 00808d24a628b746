/*
 * Shows a message as a short toast; the success and error methods build the same plain toast from
 * the given context.
 */
package com.jalmevan.distancemeter.vs;

import android.content.Context;
import android.widget.Toast;

public class EUGeneralClass {

    public static void ShowSuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void ShowErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
