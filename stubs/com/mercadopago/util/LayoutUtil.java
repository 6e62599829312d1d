/*
 * Stand-in for the MercadoPago SDK's layout helper. The first commit calls it by its shrunk name
 * com.mercadopago.f.e (c(Activity)); the real name used here is a guess (util.LayoutUtil,
 * showRegularLayout). The SDK swaps its own progress view for its regular view in the screen it
 * is given; the app's screens hold neither, so here there is nothing to swap.
 */
package com.mercadopago.util;

import android.app.Activity;

public class LayoutUtil {

    private LayoutUtil() {
    }

    public static void showRegularLayout(Activity activity) {
    }
}
