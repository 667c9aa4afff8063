/*
 * Holds a date format and locale to check; either may be omitted.
 */
package com.solderia.broker.webui.dto;

import java.util.Locale;

public class DateFormatCheckRequest {
    String format;
    Locale locale;

    /**
     * A null field falls back to the saved value, so a partial request is checked against the
     * stored settings.
     */
    public String formatOr(String savedFormat){
        return format != null ? format : savedFormat;
    }

    public Locale localeOr(Locale savedLocale){
        return locale != null ? locale : savedLocale;
    }
}
