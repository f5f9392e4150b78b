/*
 * Checks DelayedTaskQueue on Robolectric's paused main looper: each test schedules tasks whose
 * callbacks append to runs, moves the looper clock forward with idleFor, and compares runs with
 * the expected order. Scheduling with what 0 hands out consecutive fresh ids, while a non-zero
 * what is kept. Tasks due together run in the order they were scheduled, and the cancel methods,
 * including one called from inside a running task, stop tasks before they fire. The last test
 * drives Task directly to show that a task calls back at most once and a detached one not at all.
 */
package app.ext.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DelayedTaskQueueTest {

    /**
     * Each entry reads name:what:arg1:obj, so one list comparison checks which tasks ran, in what
     * order, and what each callback received.
     */
    private final List<String> runs = new ArrayList<>();

    private DelayedTaskQueue.TaskCallback recorder(final String name) {
        return new DelayedTaskQueue.TaskCallback() {
            @Override
            public void onTask(int what, int arg1, Object obj) {
                runs.add(name + ":" + what + ":" + arg1 + ":" + obj);
            }
        };
    }

    /**
     * Moves the main looper's clock forward and runs every message due by then; nothing runs
     * between calls, so each test decides exactly when tasks fire.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void delayedTaskRunsOnceAfterItsDelayWithFreshIds() {
        DelayedTaskQueue queue = new DelayedTaskQueue(null);
        int id = queue.schedule(0, 7, "x", recorder("a"), 1000);
        int own = queue.schedule(55, 0, null, recorder("own"), 5000);
        int next = queue.schedule(0, 0, null, recorder("b"), 5000);
        assertNotEquals(0, id);
        // A non-zero what comes back unchanged as the id and uses up no fresh id, which is why
        // next is exactly id + 1.
        assertEquals(55, own);
        assertEquals(id + 1, next);

        // At 999 ms the 1000 ms task is still pending at index 0; one more millisecond runs it and
        // takes it out of the queue.
        idleFor(999);
        assertEquals(0, runs.size());
        assertEquals(0, queue.indexOfTask(0, id, null));

        idleFor(1);
        assertEquals(List.of("a:" + id + ":7:x"), runs);
        assertEquals(-1, queue.indexOfTask(0, id, null));

        idleFor(10000);
        // own and b are both due at 5000 ms and run in the order they were scheduled.
        assertEquals(List.of("a:" + id + ":7:x", "own:55:0:null", "b:" + next + ":0:null"), runs);

        // a delay of 0 posts at once
        queue.schedule(0, 1, null, recorder("now"), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(4, runs.size());
    }

    @Test
    public void cancelByWhatArg1ObjAndWhatCallbackPreventsTheRun() {
        DelayedTaskQueue queue = new DelayedTaskQueue(null);
        Object obj = new Object();
        DelayedTaskQueue.TaskCallback c = recorder("c");
        int w1 = queue.schedule(0, 1, null, recorder("what"), 100);
        queue.schedule(0, 2, null, recorder("arg1"), 100);
        queue.schedule(0, 2, null, recorder("arg1second"), 100);
        queue.schedule(0, 3, obj, recorder("obj"), 100);
        int w4 = queue.schedule(0, 4, null, c, 100);
        int w5 = queue.schedule(0, 5, null, recorder("kept"), 100);

        queue.cancelByWhat(w1);
        queue.cancelByArg1(2); // only the first task with arg1 2
        queue.cancelByObj(obj);
        queue.cancelWhatCallback(w5, c); // callback does not match: nothing cancelled
        queue.cancelWhatCallback(w4, c);
        assertEquals(-1, queue.indexOfTask(2, 0, obj));
        assertEquals(-1, queue.indexOfCallback(w4, c));

        idleFor(200);
        // Fresh ids follow scheduling order: what gets w1, arg1 gets w1 + 1 and arg1second gets w1
        // + 2, so the arg1 task that survives reports w1 + 2.
        assertEquals(List.of("arg1second:" + (w1 + 2) + ":2:null", "kept:" + w5 + ":5:null"), runs);
    }

    @Test
    public void cancelCallbackCancelsItsTasksAndNullCancelsAll() {
        DelayedTaskQueue queue = new DelayedTaskQueue(null);
        DelayedTaskQueue.TaskCallback a = recorder("a");
        queue.schedule(0, 1, null, a, 100);
        queue.schedule(0, 2, null, a, 100);
        int other = queue.schedule(0, 3, null, recorder("b"), 100);

        queue.cancelCallback(a);
        idleFor(200);
        assertEquals(List.of("b:" + other + ":3:null"), runs);

        queue.schedule(0, 4, null, a, 100);
        queue.schedule(0, 5, null, recorder("b"), 100);
        // A null callback cancels every pending task, so only b from the first round is left in
        // runs.
        queue.cancelCallback(null);
        idleFor(200);
        assertEquals(1, runs.size());
        assertEquals(-1, queue.indexOfTask(1, 4, null));
    }

    @Test
    public void taskRunsAtMostOnce() {
        final DelayedTaskQueue queue = new DelayedTaskQueue(null);
        // a task cancelled by another one due at the same moment does not run
        final int[] later = new int[1];
        queue.schedule(0, 1, null, new DelayedTaskQueue.TaskCallback() {
            @Override
            public void onTask(int what, int arg1, Object obj) {
                runs.add("first");
                // Both tasks fall due at 100 ms in the same idle, and cancelling later[0] here
                // must keep the second task from running even though it is already due.
                queue.cancelByWhat(later[0]);
            }
        }, 100);
        later[0] = queue.schedule(0, 2, null, recorder("second"), 100);
        idleFor(200);
        assertEquals(List.of("first"), runs);

        // a task run twice calls back once; a detached task never
        ArrayList<DelayedTaskQueue.Task> owner = new ArrayList<>();
        DelayedTaskQueue.Task t = new DelayedTaskQueue.Task(1, 0, null, recorder("t")).attach(owner);
        t.run();
        t.run();
        DelayedTaskQueue.Task u = new DelayedTaskQueue.Task(2, 0, null, recorder("u")).attach(owner);
        // detach takes the handler the task is posted on; the run that follows must not call back.
        u.detach(DelayedTaskQueue.mainHandler);
        u.run();
        assertEquals(List.of("first", "t:1:0:null"), runs);
        // t is no longer in owner after its run, while u, which was only detached, stays.
        assertEquals(List.of(u), owner); // detach alone leaves removal to the queue
    }
}
