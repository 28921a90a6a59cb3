/*
 * Compares a LocaleList against any object using the list's own equals.
 */
package com.bribevia.zlogbook.bluetooth;

import android.os.LocaleList;

public abstract class LocaleListUtils {
    public static boolean localeListEquals(Object other, LocaleList list) {
        return list.equals(other);
    }
}
