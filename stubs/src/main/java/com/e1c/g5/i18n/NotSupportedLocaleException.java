// Stand-in for an outside library: thrown for a locale the runtime has no texts for.
package com.e1c.g5.i18n;

import java.util.Locale;

public class NotSupportedLocaleException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NotSupportedLocaleException(Locale locale)
    {
        super("Locale is not supported: " + locale);
    }
}
