/*
 * Checks JobQueue: jobs run on a worker thread other than the caller's, a failing job doesn't stop
 * later ones, and jobs offered while the worker is busy are dropped or kept depending on the
 * constructor flag. runWhileBusy holds the worker in job a with a latch so that b and c are
 * offered while it is busy.
 */
package ikr.qemu.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JobQueueTest {

    /** Offers a job that keeps the worker busy until released, then jobs b and c, and gives them time to run. */
    private static List<String> runWhileBusy(boolean drop) throws InterruptedException {
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        JobQueue queue = new JobQueue(drop);
        queue.offer(() -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ran.add("a");
        });
        // Waiting until a has started ensures b and c are offered while the worker is busy, not
        // before it.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        queue.offer(() -> ran.add("b"));
        queue.offer(() -> ran.add("c"));
        release.countDown();
        // Up to 100 × 20 ms for b to run, then 200 ms more so that a kept c has time to run as
        // well.
        for (int i = 0; i < 100 && !ran.contains("b"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return ran;
    }

    @Test
    void aJobRunsOnTheWorkerThreadAlsoAfterOneThatFailed() throws InterruptedException {
        Thread[] worker = new Thread[1];
        CountDownLatch done = new CountDownLatch(1);
        JobQueue queue = new JobQueue(false);
        queue.offer(() -> {
            throw new IllegalStateException("a failing job");
        });
        queue.offer(() -> {
            worker[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The job after the failing one still runs, and on a thread other than the test's.
        assertNotSame(Thread.currentThread(), worker[0]);
    }

    @Test
    void dropModeDropsAJobWhileTheWorkerIsBusyAndBlockingModeKeepsIt() throws InterruptedException {
        // With drop set, b is kept while a runs but c is lost; without it, both run in the order
        // they were offered.
        assertEquals(List.of("a", "b"), runWhileBusy(true));
        assertEquals(List.of("a", "b", "c"), runWhileBusy(false));
    }
}
