// Stand-in for an outside library: the Russian text of a localized method.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Russian pattern, in java.text.MessageFormat syntax. Other languages come from the
 * interface's properties file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RuString
{
    String value();
}
