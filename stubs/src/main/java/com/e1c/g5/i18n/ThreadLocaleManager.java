// Stand-in for an outside library: the locale of the calling thread, limited to Russian and English.
package com.e1c.g5.i18n;

import java.util.Locale;
import java.util.Set;

public final class ThreadLocaleManager
{
    public static final Locale RUSSIAN = new Locale("ru", "RU");

    private static final Set<String> ALLOWED_LANGUAGES = Set.of("ru", "en");

    /**
     * A thread starts with the JVM's default locale when that is allowed, else with RUSSIAN.
     */
    private static final ThreadLocal<Locale> LOCALE = ThreadLocal.withInitial(
            () -> isAllowed(Locale.getDefault()) ? Locale.getDefault() : RUSSIAN);

    private ThreadLocaleManager()
    {
    }

    public static Locale getLocale()
    {
        return LOCALE.get();
    }

    /**
     * @throws NotSupportedLocaleException for a language other than Russian or English
     */
    public static void setAllowableLocale(Locale locale)
    {
        if (!isAllowed(locale))
        {
            throw new NotSupportedLocaleException(locale);
        }
        LOCALE.set(locale);
    }

    private static boolean isAllowed(Locale locale)
    {
        return locale != null && ALLOWED_LANGUAGES.contains(locale.getLanguage());
    }
}
