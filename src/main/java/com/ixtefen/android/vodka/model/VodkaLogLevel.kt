/*
 * normalize clamps any number into 0..4: normalize(9) gives 4 (Error) and normalize(-1) gives 0
 * (Verbose).
 */
package com.ixtefen.android.vodka.model

/** Log levels of the voice client; a lower value logs more. */
enum class VodkaLogLevel(val value: Int) {
    Verbose(0), Debug(1), Info(2), Warn(3), Error(4);

    companion object {
        /** Clamps any number to a known level's value. */
        fun normalize(level: Int): Int = level.coerceIn(Verbose.value, Error.value)
    }
}
