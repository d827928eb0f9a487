// Stand-in for the platform's locale holder: the locale of the request being served (Spring's locale context), or null.
package com.ralnoro.framework.commons.holders;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;

public final class LocaleHolder {
    private LocaleHolder() {
    }

    public static Locale get() {
        LocaleContext context = LocaleContextHolder.getLocaleContext();
        return context != null ? context.getLocale() : null;
    }
}
