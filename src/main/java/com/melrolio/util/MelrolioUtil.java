/*
 * Locale helper: only the country counts, so en_CN gives true and zh_TW false.
 */
package com.melrolio.util;

import java.util.Locale;

public class MelrolioUtil {

    /**
     * True in the China locale, judged by the default locale's country.
     */
    public static boolean isCN() {
        return Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry());
    }
}
