/*
 * Tests two AIUtils helpers: the fallback of the boxed int conversion and the worker thread used
 * by performSyncOnOtherThread.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's conversions and its worker thread for synchronous calls. */
@RunWith(RobolectricTestRunner.class)
public class AIUtilsTest {
    @Test
    public void aValueThatIsNoNumberGivesTheDefault() {
        assertEquals(Integer.valueOf(5), AIUtils.objectToNonNullBoxedInt("x", 5));
    }

    @Test
    public void theWorkerThreadEndsOnceTheTaskHasRun() throws Exception {
        final Thread[] worker = new Thread[1];
        // The task records the thread it ran on, and the next line relies on that reference being
        // set once the call returns.
        AIUtils.performSyncOnOtherThread(() -> worker[0] = Thread.currentThread());
        // The bounded wait makes a thread that never ends fail the test instead of hanging it.
        worker[0].join(5000);
        assertFalse(worker[0].isAlive());
    }
}
