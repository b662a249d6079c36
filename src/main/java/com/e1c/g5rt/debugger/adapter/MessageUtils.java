/*
 * Converts IDE strings for the backend: a hit count into a number, and a template into a
 * double-quoted literal in which brace expressions are marked for substitution.
 */
package com.e1c.g5rt.debugger.adapter;

public class MessageUtils {

    public static int convertHitConditionToNumber(String hitCondition) {
        // Null or empty gives 0 and text that is not an int gives -1: "5" gives 5, "abc" gives -1.
        if (hitCondition != null && !hitCondition.isEmpty()) {
            try {
                return Integer.parseInt(hitCondition);
            } catch (NumberFormatException ignored) {
            }
            return -1;
        }
        return 0;
    }

    private MessageUtils() {}

    public static String convertTemplateToBsl(String template) {
        if (template == null || template.isEmpty()) {
            return "";
        }

        // The extra capacity leaves room for the added quotes, percent signs and backslashes.
        StringBuilder builder = new StringBuilder(template.length() + template.length() / 2);

        int chunkStart = 0;
        builder.append('"');
        for (int i = 0; i < template.length(); i++) {
            char symbol = template.charAt(i);

            // Выражения в фигурных скобках подставляются как %{...}
            if (symbol == '{') {
                builder.append(template, chunkStart, i);

                int closingBraceIdx;
                boolean hasBslPrefix = false;

                if (i > 0) {
                    // Пропускаем экранированные скобки
                    char previous = template.charAt(i - 1);

                    // After % or $ the prefix was already copied with the preceding chunk, so no %
                    // is added; after a backslash, the backslash is dropped and the brace is kept
                    // as plain text.
                    if (previous == '%' || previous == '$') {
                        hasBslPrefix = true;
                    } else if (previous == '\\') {
                        builder.deleteCharAt(builder.length() - 1);
                        builder.append(symbol);
                        // Двигаем начало
                        chunkStart = i+1;
                        continue;
                    }
                }

                // For a brace that is unbalanced or last, the rest of the template from that brace
                // on is copied unchanged, quotes included, so x{y gives "x{y".
                closingBraceIdx = findExpressionEnd(i, template);
                if (closingBraceIdx == -1) {
                    chunkStart = i;
                    break;
                }

                if (! hasBslPrefix) {
                    builder.append('%');
                }
                // Trace for a{b}"c: "a" is copied, % and {b} follow, then the quote is escaped,
                // giving "a%{b}\"c" inside the surrounding quotes.
                builder.append(template, i, closingBraceIdx + 1);
                i = closingBraceIdx;
                chunkStart = i+1;
            }
            // Проверяем, не экранировали ли мы уже
            if (symbol == '"') {
                if (i > 0) {
                    char previous = template.charAt(i - 1);
                    if (previous == '\\') {
                        continue;
                    }
                }
                builder.append(template, chunkStart, i);
                builder.append('\\').append(symbol);
                chunkStart = i+1;
            }
        }

        // Дописываем остаток и закрывающую кавычку
        builder.append(template, chunkStart, template.length()).append('"');

        return builder.toString();
    }

    private static int findExpressionEnd(int start, String template){
        if (start + 1 == template.length()) {
            return -1;
        }
        // Nested braces are counted, so {a{b}c} ends at its last brace; the result is -1 when the
        // opening brace is the last character or is never closed.
        int braceCount = 1;
        for (int i = start+1; i < template.length(); i++) {
            char symbol = template.charAt(i);
            if (symbol == '{') {
                braceCount++;
            } else if (symbol == '}'){
                braceCount--;
            }
            if (braceCount == 0) {
                return i;
            }
        }

        return -1;
    }
}
