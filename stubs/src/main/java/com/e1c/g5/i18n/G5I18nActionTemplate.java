// Stand-in for an outside library: runs an action under a locale and restores the previous one.
package com.e1c.g5.i18n;

import java.util.Locale;

public final class G5I18nActionTemplate
{
    private G5I18nActionTemplate()
    {
    }

    public static void executeWithLocale(Locale locale, Runnable action)
    {
        G5I18nSupplierTemplate.executeWithLocale(locale, () -> {
            action.run();
            return null;
        });
    }
}
