/*
 * Checks that CodedException keeps the numeric code it was built with and refuses an empty message
 * with IllegalArgumentException.
 */
package app.error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CodedExceptionTest {
    @Test
    public void keepsTheCodeAndRefusesAnEmptyMessage() {
        assertEquals(7, new CodedException("timed out", 7).getCode());
        try {
            new CodedException("", 7);
            // Reached only if the constructor accepted the empty message.
            fail("an empty message must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
