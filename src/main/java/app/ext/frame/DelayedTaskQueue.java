/*
 * Schedules callbacks on a Handler as Task runnables and keeps every pending Task in a list, so
 * tasks can be found or cancelled by what, arg1, obj or callback. schedule adds the Task to the
 * list and posts it; when it runs, Task.run takes it off the list and calls TaskCallback.onTask
 * once. Cancelling detaches the Task, which clears its callback and unposts it, and the queue then
 * drops it from the list. The list object is the shared lock for the queue and its tasks.
 */
package app.ext.frame;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DelayedTaskQueue {

    /**
     * Shared by every queue. Ids are handed out when schedule gets what 0, starting at 10000 and
     * counted up under the class lock.
     */
    public static int nextId = 10000;
    /**
     * Built at class load on the main looper and used when a queue is given no handler.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    private Handler handler;
    private ArrayList<Task> tasks = new ArrayList<>(10);

    public DelayedTaskQueue(Handler hd) {
        if (hd == null) {
            handler = mainHandler;
        } else {
            handler = hd;
        }
    }

    public int schedule(int what, int arg1, Object obj, TaskCallback callback, int delayMillis) {
        // what 0 asks for a generated id: two such calls return 10000 then 10001 if nothing else
        // took ids in between.
        if (what == 0) {
            synchronized (DelayedTaskQueue.class) {
                what = nextId;
                ++nextId;
            }
        }
        // The Task joins the list before posting, so it is already there when it runs, even with
        // no delay.
        Task task = new Task(what, arg1, obj, callback).attach(tasks);
        // A delay of zero or less posts for the next turn of the looper.
        if (delayMillis > 0) {
            handler.postDelayed(task, delayMillis);
        } else {
            handler.post(task);
        }
        // The returned what is the key for cancelByWhat or indexOfTask.
        return what;
    }

    /**
     * checkType 0 matches what, 1 matches arg1, and 2 matches obj by identity; value is unused for
     * type 2 and obj for the others. Returns the first match's position, in scheduling order,
     * among pending tasks, or -1.
     */
    public int indexOfTask(int checkType, int value, Object obj) {
        int index = 0;
        synchronized (tasks) {
            for (Task task : tasks) {
                if ((checkType == 0 && task.what == value) || (checkType == 1 && task.arg1 == value) || (checkType == 2 && task.obj == obj)) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    public int indexOfCallback(int what, TaskCallback callback) {
        int index = 0;
        synchronized (tasks) {
            for (Task task : tasks) {
                // Both the callback identity and what must match.
                if (callback == task.callback && what == task.what) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    /**
     * Cancels only the first task that matches, using the same rules as indexOfTask.
     */
    public void cancel(int checkType, int value, Object obj) {
        synchronized (tasks) {
            int index = 0;
            for (Task task : tasks) {
                if ((checkType == 0 && task.what == value) || (checkType == 1 && task.arg1 == value) || (checkType == 2 && task.obj == obj)) {
                    task.detach(handler);
                    // The break right after remove is needed, because continuing the for-each over
                    // a changed list would throw ConcurrentModificationException.
                    tasks.remove(index);
                    break;
                }
                ++index;
            }
        }
    }

    public void cancelWhatCallback(int what, TaskCallback callback) {
        synchronized (tasks) {
            int index = 0;
            for (Task task : tasks) {
                if (callback == task.callback && what == task.what) {
                    task.detach(handler);
                    tasks.remove(index);
                    break;
                }
                ++index;
            }
        }
    }

    public void cancelByWhat(int what) {
        cancel(0, what, null);
    }

    public void cancelByArg1(int arg1) {
        cancel(1, arg1, null);
    }

    public void cancelByObj(Object obj) {
        cancel(2, 0, obj);
    }

    /**
     * Cancels every task with this what whose obj equals obj (by equals, so a boxed id matches
     * another box of the same value; null matches null).
     */
    public void cancelByWhatObj(int what, Object obj) {
        synchronized (tasks) {
            // Walks from the end so that removing index i does not shift entries not yet visited.
            for (int i = tasks.size(); i > 0; ) {
                --i;
                Task task = tasks.get(i);
                if (task.what == what && (obj == null ? task.obj == null : obj.equals(task.obj))) {
                    task.detach(handler);
                    tasks.remove(i);
                }
            }
        }
    }

    public void cancelCallback(TaskCallback callback) {
        synchronized (tasks) {
            // A null callback cancels every task in the queue.
            if (callback != null) {
                for (int i = tasks.size(); i > 0; ) {
                    --i;
                    Task task = tasks.get(i);
                    if (task == null || task.callback == callback) {
                        if (task != null) {
                            task.detach(handler);
                        }
                        tasks.remove(i);
                    }
                }
            } else {
                for (Task task : tasks) {
                    if (task != null) {
                        task.detach(handler);
                    }
                }
                tasks.clear();
            }
        }
    }

    /**
     * Called on the handler's thread with the Task's fields; the Task drops its obj after this
     * returns.
     */
    public static interface TaskCallback {
        public void onTask(int what, int arg1, Object obj);
    }

    /**
     * A posted Runnable carrying the message fields. A null callback marks it as run or cancelled,
     * and owner is the list it belongs to and the lock it shares.
     */
    public static class Task implements Runnable {
        private ArrayList<Task> owner;
        public int what;
        public int arg1;
        public Object obj;
        public TaskCallback callback;

        public Task(int what, int arg1, Object obj, TaskCallback callback) {
            this.what = what;
            this.arg1 = arg1;
            this.obj = obj;
            this.callback = callback;
        }

        /**
         * The unlocked check skips the lock for tasks already finished, and the second check under
         * the lock stops a concurrent run from also claiming the callback. It clears callback and
         * obj and unposts the task, but leaves list removal to the caller.
         */
        public Task detach(Handler handler) {
            if (callback != null) {
                synchronized (owner) {
                    if (callback != null) {
                        obj = null;
                        callback = null;
                        handler.removeCallbacks(this);
                    }
                }
            }
            return this;
        }

        /**
         * Must be called before the task is posted or detached, since both of those lock on owner.
         */
        public Task attach(ArrayList<Task> to) {
            owner = to;
            synchronized (owner) {
                owner.add(this);
            }
            return this;
        }

        @Override
        public void run() {
            if (callback == null) return;
            TaskCallback ck;
            // Taking the callback and nulling it under the lock means a concurrent detach or a
            // repeat run finds nothing to do.
            synchronized (owner) {
                if (callback == null) return;
                ck = callback;
                callback = null;
                owner.remove(this);
            }
            // onTask runs outside the lock so other threads using the queue are not held up while
            // it works.
            if (ck != null) {
                ck.onTask(what, arg1, obj);
                obj = null;
            }
        }
    }

}
