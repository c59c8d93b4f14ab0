/*
 * Checks that parseIsoDate accepts a date with T and a compact offset and throws
 * DateTimeParseException for other shapes.
 */
package timeutil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IsoDateParserTest {
    @Test
    public void parsesOffsetDateAndRejectsOtherShapes() {
        ZonedDateTime date = IsoDateParser.INSTANCE.parseIsoDate("2024-05-01T10:20:30+0200");
        // 10:20 at +02:00 is 08:20 in UTC; the minute stays 20.
        assertEquals(8, date.withZoneSameInstant(java.time.ZoneOffset.UTC).getHour());
        assertEquals(20, date.getMinute());
        // Reaching the empty catch is the passing path.
        try {
            IsoDateParser.INSTANCE.parseIsoDate("2024-05-01 10:20:30");
            throw new AssertionError("a date without the T and offset must not parse");
        } catch (DateTimeParseException expected) {
        }
    }
}
