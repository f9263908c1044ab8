/*
 * Compares content values after reducing a list to its first element and an empty list to missing;
 * numeric comparison is used only when both sides parse as BigDecimal.
 */
package com.talrotro.agent.datastore.utils;

import java.math.BigDecimal;
import java.util.List;

public final class SortUtil {

    private SortUtil() {
    }

    /**
     * Compares two content values: missing values last, numbers by value, other text as text.
     * A list value compares by its first element.
     */
    public static int compare(Object first, Object second) {
        Object a = first(first);
        Object b = first(second);
        if (a == null || b == null) {
            // Missing against present returns 1 for the missing side, so missing sorts after any
            // value.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        String left = a.toString();
        String right = b.toString();
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            // So 10 sorts after 9, and 1.0 ties with 1.
            return leftNumber.compareTo(rightNumber);
        }
        // Mixed pairs compare as text: 10 against 9a puts 10 first.
        return left.compareTo(right);
    }

    private static Object first(Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : list.get(0);
        }
        return value;
    }

    private static BigDecimal number(String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
