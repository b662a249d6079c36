// Stand-in for an outside library: computes a value under a locale and restores the previous one.
package com.e1c.g5.i18n;

import java.util.Locale;
import java.util.function.Supplier;

public final class G5I18nSupplierTemplate
{
    private G5I18nSupplierTemplate()
    {
    }

    public static <T> T executeWithLocale(Locale locale, Supplier<T> supplier)
    {
        Locale previous = ThreadLocaleManager.getLocale();
        ThreadLocaleManager.setAllowableLocale(locale);
        try
        {
            return supplier.get();
        }
        finally
        {
            ThreadLocaleManager.setAllowableLocale(previous);
        }
    }
}
