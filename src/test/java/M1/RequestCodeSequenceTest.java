/*
 * Checks the request-code sequence: a random first code of at least 65536, then each later code
 * computed from the previous one by the given function.
 */
package M1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs on Android (Robolectric), where Kotlin's default Random picks its platform source. */
@RunWith(RobolectricTestRunner.class)
public class RequestCodeSequenceTest {
    @Test
    public void firstCodeIsRandomAboveSixteenBitsAndTheNextComeFromTheFunction() {
        // Adding 7 makes the step visible: the second and third codes must be first + 7 and first
        // + 14.
        Iterator<Object> codes = new RequestCodeSequence(previous -> (Integer) previous + 7).iterator();
        assertTrue(codes.hasNext());
        int first = (Integer) codes.next();
        assertTrue(first >= 65536);
        assertEquals(first + 7, codes.next());
        assertEquals(first + 14, codes.next());
    }
}
