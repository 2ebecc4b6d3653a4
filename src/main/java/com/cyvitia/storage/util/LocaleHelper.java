/*
 * Reports whether the app's layout is right-to-left, read from a boolean resource that can differ
 * by resource qualifier.
 */
package com.cyvitia.storage.util;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;

public class LocaleHelper {

    public static boolean isRightToLeft(){
        return App.getContext().getResources().getBoolean(R.bool.is_right_to_left);
    }

}
