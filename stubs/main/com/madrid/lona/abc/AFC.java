package com.madrid.lona.abc;

import android.app.Activity;

/**
 * Stand-in for the maker's ad library, which is not served: it shows no ad.
 */
public class AFC {

    public static void add(Activity activity) {
    }
}
