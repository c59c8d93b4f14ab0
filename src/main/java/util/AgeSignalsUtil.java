/*
 * Turns nullable Age Signals values into sentinels and maps error codes to names and back by
 * reflecting over the public constants of AgeSignalsErrorCode, so every constant that class
 * declares is covered.
 */
package util;

import com.google.android.play.agesignals.model.AgeSignalsErrorCode;

import java.lang.reflect.Field;
import java.util.Date;

/** Turns Play Age Signals values into what the game reads: -1 for a missing number, error codes by name. */
public final class AgeSignalsUtil {
    private AgeSignalsUtil() {
    }

    public static int toInt(Integer value) {
        // Unboxes the value, with -1 standing for null.
        return value == null ? -1 : value;
    }

    public static long toEpochMillis(Date date) {
        return date == null ? -1L : date.getTime();
    }

    /** The name of an AgeSignalsErrorCode, e.g. -3 gives "NETWORK_ERROR"; "UNKNOWN_ERROR" for any other code. */
    public static String errorCodeName(int code) {
        for (Field field : AgeSignalsErrorCode.class.getFields()) {
            // When several constants share a code, the first one getFields returns wins.
            if (code(field) == code) return field.getName();
        }
        return "UNKNOWN_ERROR";
    }

    /** The AgeSignalsErrorCode of a name; INTERNAL_ERROR for a name it doesn't have. */
    public static int errorCodeFromName(String name) {
        for (Field field : AgeSignalsErrorCode.class.getFields()) {
            if (field.getName().equals(name)) return code(field);
        }
        return AgeSignalsErrorCode.INTERNAL_ERROR;
    }

    private static int code(Field field) {
        try {
            // getInt(null) reads the value of a static constant.
            return field.getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
