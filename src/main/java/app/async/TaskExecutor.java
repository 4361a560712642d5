/*
 * Runs Task objects on a shared executor so that tasks sharing a tag never overlap. enqueue
 * records each named or tagged task in a static pending list. It submits the task unless a task
 * with the same tag is already marked running, in which case the task waits in the list. When a
 * task finishes, onFinished removes it, takes the next same-tag task from the list, shrinks its
 * delay to what remains of its deadline and enqueues it again. The pending list is only touched
 * while the class lock is held.
 */
package app.async;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskExecutor {
    private static final ThreadLocal<String> currentTag = new ThreadLocal<>();
    private static final List<Task> pendingTasks = new ArrayList<>();
    /**
     * Sized at twice the processor count, so 4 cores give 8 threads. Being a scheduled pool, it
     * supports the delayed branch of submitTask.
     */
    public static final Executor threadPool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    private static Executor activeExecutor = threadPool;
    public static final TaskListener defaultListener = new TaskListener() {
    };

    private TaskExecutor() {
    }

    public static synchronized void enqueue(Task task) {
        // Tasks with neither name nor tag are not tracked, so onFinished has nothing to remove for
        // them.
        if (task.name != null || task.tag != null) {
            pendingTasks.add(task);
        }

        // A task whose tag is busy stays unsubmitted with running false until the running task's
        // onFinished enqueues it again.
        if (task.tag == null || !isTagActive(task.tag)) {
            task.running = true;
            task.future = submitTask(task, task.delay);
        }
    }

    private static Future<?> submitTask(Runnable task, long delay) {
        Future<?> future = null;

        // A positive delay needs a ScheduledExecutorService. Otherwise an ExecutorService yields a
        // Future, and a plain Executor leaves the returned future null.
        if (delay > 0) {
            if (activeExecutor instanceof ScheduledExecutorService) {
                future = ((ScheduledExecutorService) activeExecutor).schedule(
                        task,
                        delay,
                        TimeUnit.MILLISECONDS
                );
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else if (activeExecutor instanceof ExecutorService) {
            future = ((ExecutorService) activeExecutor).submit(task);
        } else {
            activeExecutor.execute(task);
        }

        return future;
    }

    private static boolean isTagActive(String tag) {
        for (Task task : pendingTasks) {
            if (task.running && tag.equals(task.tag)) {
                return true;
            }
        }

        return false;
    }

    private static Task removeTaskByTag(String tag) {
        // Removes the first match in list order. Caching the size is harmless because the loop
        // returns right after removing.
        for (int i = 0, c = pendingTasks.size(); i < c; i++) {
            if (tag.equals(pendingTasks.get(i).tag)) {
                return pendingTasks.remove(i);
            }
        }

        return null;
    }

    public interface TaskListener {
    }

    public static abstract class Task implements Runnable {
        /**
         * The name of this task, can be null.
         */
        private String name;
        /**
         * The tag of this task, can be null.
         * <p>
         * Tasks sharing a tag run one at a time.
         */
        private String tag;
        /**
         * The delay to apply to the task execution, in milliseconds.
         * <p>
         * If this task is delayed by the uniqueness of its tag, this delay is the <em>maximum</em>
         * delay which will be applied.
         */
        private long delay;
        /**
         * The computed deadline of this task.
         */
        private long deadline;
        /**
         * The state of this task.
         */
        private boolean running;
        /**
         * The future associated to this task, if it was submitted to an executor
         */
        private Future<?> future;

        private AtomicBoolean started = new AtomicBoolean();

        public Task(String name, long delay, String tag) {

            // An empty name or tag is stored as null, so it neither registers the task nor groups
            // it with others.
            if (!"".equals(name)) {
                this.name = name;
            }

            // A delay of zero or less leaves both delay and deadline at 0, and onFinished then
            // keeps the delay at 0.
            if (delay > 0) {
                this.delay = delay;
                this.deadline = SystemClock.elapsedRealtime() + delay;
            }

            if (!"".equals(tag)) {
                this.tag = tag;
            }
        }

        @Override
        public void run() {
            // getAndSet makes a second run call on the same instance return at once, without doing
            // work or calling onFinished.
            if (started.getAndSet(true)) {
                return;
            }

            try {
                // Exposes the tag on this thread through currentTag while doWork runs; onFinished
                // clears it for tracked tasks.
                TaskExecutor.currentTag.set(tag);
                this.doWork();
            } finally {
                this.onFinished();
            }
        }

        public abstract void doWork();

        private void onFinished() {


            if (this.name != null || this.tag != null) {
                TaskExecutor.currentTag.set(null);

                synchronized (TaskExecutor.class) {
                    pendingTasks.remove(this);

                    if (this.tag != null) {
                        Task delayed = TaskExecutor.removeTaskByTag(this.tag);
                        if (delayed != null) {
                            if (delayed.delay != 0) {
                                // The remaining delay is clamped at 0. A task created with 5000 ms
                                // whose predecessor finishes 2000 ms later gets 3000 ms; one
                                // already past its deadline gets 0 and runs at once.
                                delayed.delay = Math.max(0, delayed.deadline - SystemClock.elapsedRealtime());
                            }
                            // Re-enqueueing appends the task to the list again and submits it
                            // unless another same-tag task is still marked running. The class lock
                            // is reentrant, so the synchronized enqueue can be called here.
                            TaskExecutor.enqueue(delayed);
                        }
                    }
                }
            }
        }
    }
}
