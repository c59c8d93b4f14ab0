/*
 * Parses timestamps that have a numeric zone offset, returning null below API 26.
 */
package timeutil

import android.os.Build
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal object IsoDateParser {
    fun parseIsoDate(isoDate: String): ZonedDateTime? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Input that doesn't match this pattern throws rather than returning null.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
            ZonedDateTime.parse(isoDate, formatter)
        } else {
            null
        }
    }
}
