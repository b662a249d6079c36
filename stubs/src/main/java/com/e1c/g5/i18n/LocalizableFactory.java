// Stand-in for an outside library: builds the text proxies of @Localizable interfaces.
package com.e1c.g5.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

public final class LocalizableFactory
{
    private LocalizableFactory()
    {
    }

    /**
     * Each method of the proxy gives its text in the calling thread's locale: the @RuString pattern
     * for Russian, else the pattern under the method's name in the properties file named after the
     * interface, beside it. The pattern is formatted with the method's arguments.
     */
    public static <T> T create(Class<T> type)
    {
        Properties texts = loadTexts(type);
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
            {
                return method.invoke(texts, args);
            }
            Locale locale = ThreadLocaleManager.getLocale();
            RuString ruString = method.getAnnotation(RuString.class);
            String pattern = "ru".equals(locale.getLanguage()) && ruString != null
                    ? ruString.value()
                    : texts.getProperty(method.getName(), ruString == null ? method.getName() : ruString.value());
            return new MessageFormat(pattern, locale).format(args == null ? new Object[0] : args);
        });
        return type.cast(proxy);
    }

    private static Properties loadTexts(Class<?> type)
    {
        Properties texts = new Properties();
        try (InputStream stream = type.getResourceAsStream(type.getSimpleName() + ".properties"))
        {
            if (stream != null)
            {
                texts.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return texts;
    }
}
