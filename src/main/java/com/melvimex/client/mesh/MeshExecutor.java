/*
 * Runs section meshing on a small pool of background threads, nearest sections first. submit
 * starts the workers if needed, marks the job as the newest for its section and queues it. Workers
 * take the closest job, skip it unless it is still the newest for its section, and call
 * SectionMeshing.meshSurfaces. clear empties the queue and the newest-job map, so a job a worker
 * has taken but not yet checked is skipped as well.
 */
package com.melvimex.client.mesh;

import com.melvimex.Melvimex;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

public final class MeshExecutor {
    /**
     * About a quarter of the processors, from 1 to 4 threads: 8 cores give 2, 2 cores give 1, and
     * 32 give 4.
     */
    private static final int THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));

    private static final PriorityBlockingQueue<Job> QUEUE = new PriorityBlockingQueue<>();
    /**
     * Maps each section key to its newest job; older queued jobs for that key become stale.
     */
    private static final ConcurrentHashMap<Long, Job> LATEST = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static volatile boolean started;

    private MeshExecutor() {
    }

    static void submit(final SectionPlan plan, final BlockAndTintGetter region, final double distanceSquared) {
        start();

        final Job job = new Job(plan, region, distanceSquared, SEQUENCE.incrementAndGet());
        LATEST.put(plan.section, job);
        QUEUE.add(job);
    }

    public static void clear() {
        QUEUE.clear();
        LATEST.clear();
    }

    private static void start() {
        // Double-checked on the volatile flag, so the lock is taken only until the workers have
        // started once.
        if (started) {
            return;
        }

        synchronized (MeshExecutor.class) {
            if (started) {
                return;
            }

            for (int i = 0; i < THREADS; i++) {
                final Thread thread = new Thread(MeshExecutor::work, "Realistic Everything Mesher #" + (i + 1));
                // Daemon threads do not keep the JVM running on exit.
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }

            started = true;
        }
    }

    private static void work() {
        while (true) {
            final Job job;
            try {
                job = QUEUE.take();
            } catch (final InterruptedException e) {
                return;
            }

            // Skip jobs superseded by a newer submission for the same section
            if (LATEST.get(job.plan.section) != job) {
                continue;
            }

            try {
                SectionMeshing.meshSurfaces(job.plan, job.region);
            } catch (final Throwable t) {
                Melvimex.LOGGER.error("Meshing section {} failed", job.plan.origin, t);
            } finally {
                // The two-argument remove leaves in place a newer job submitted while this one
                // ran.
                LATEST.remove(job.plan.section, job);
            }
        }
    }

    private record Job(SectionPlan plan, BlockAndTintGetter region, double distanceSquared, long sequence)
        implements Comparable<Job> {

        @Override
        public int compareTo(final Job other) {
            // Nearer sections come first, and equal distances fall back to submission order.
            final int byDistance = Double.compare(this.distanceSquared, other.distanceSquared);
            return byDistance != 0 ? byDistance : Long.compare(this.sequence, other.sequence);
        }
    }
}
