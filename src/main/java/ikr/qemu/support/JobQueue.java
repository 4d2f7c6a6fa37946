package ikr.qemu.support;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Queue to execute jobs in another thread.
 */
public class JobQueue {

    private final BlockingDeque<Runnable> jobQueue;
    private final boolean drop;

    /**
     * 
     * @param drop if true, jobs are dropped if the receiving thread is not ready processing (busy)
     */
    public JobQueue(boolean drop) {
        this.drop = drop;
        // Drop mode holds at most one pending job, so a new job is accepted only while the worker
        // has nothing else waiting; otherwise up to 100 jobs are buffered.
        jobQueue = new LinkedBlockingDeque<>(drop ? 1 : 100);

        /** Start the thread that will process the jobs */
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    while(true) {
                        Runnable r = jobQueue.pollFirst(1, TimeUnit.SECONDS);
                        try {
                            if(r!=null)
                                r.run();
                        } catch(RuntimeException ex) {
                            // reported as an uncaught exception would be, and the worker goes on with the next job
                            getUncaughtExceptionHandler().uncaughtException(this, ex);
                        }
                    }
                } catch(InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // Daemon, so the worker never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Offer a job to be executed to the other thread.
     * Initiates a {@link RuntimeException} if the job cannot be dropped and the receiving thread cannot serve it within about 1 day.
     */
    public void offer(Runnable job) {
        try {
            // Drop mode waits 1 ms for a free slot and then discards the job without error;
            // otherwise it blocks up to one day before throwing.
            boolean dropped = !jobQueue.offerLast(job , 1, drop ? TimeUnit.MILLISECONDS : TimeUnit.DAYS) ;
            if(!drop && dropped)
                throw new RuntimeException("dropped frame!");

        } catch(InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
