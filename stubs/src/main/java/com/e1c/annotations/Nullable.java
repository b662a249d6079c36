// Stand-in for an outside library: the annotation the adapter imports, written from its uses.
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value or result that may be null.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable
{
}
