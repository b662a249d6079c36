// Stand-in for an outside library: the argument checks the adapter calls.
package com.e1c.g5rt.utils.common;

/**
 * Argument checks; each failure throws IllegalArgumentException.
 */
public final class G5Preconditions
{
    private G5Preconditions()
    {
    }

    public static <T> T checkArgumentNotNull(T value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("argument must not be null");
        }
        return value;
    }

    public static String checkIsNotNullOrEmpty(String value)
    {
        return checkIsNotNullOrEmpty(value, "argument must not be null or empty");
    }

    public static String checkIsNotNullOrEmpty(String value, String message)
    {
        if (value == null || value.isEmpty())
        {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
