/*
 * Delivers named notifications to java.util.Observer lists on the main thread or on the
 * BackgroundThread worker. Each name maps to an Event in the registry. Posting a notification
 * sends a Message whose callback is that Event through a DispatchHandler, which calls
 * Event.handleMessage, and that notifies observers with the posted object. Registry access is
 * guarded by the center's own monitor, and the single center lives in the CacheManager under KEY
 * so destroy or CacheManager.close shuts it down.
 */
package app.ext.frame;

import android.os.Looper;
import android.os.Message;

import ext.cache.CacheManager;
import ext.cache.ValueMap;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class NotifyCenter implements Closeable {

    /**
     * An Observable per notification name, posted as a message callback so DispatchHandler hands
     * it the Message. run stays empty because that dispatch path calls handleMessage instead.
     */
    public class Event
            extends Observable
            implements DispatchHandler.RunnableCallback {
        @Override
        public void run() {

        }

        @Override
        public boolean handleMessage(Message msg) {
            count++;
            // notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers(msg.obj);
            return true;
        }

        public String name;
        /**
         * How many messages this Event has delivered.
         */
        public int count;


    }

    public static final String KEY = "NotifyCenter";

    /**
     * Bit flags for postNotificationDelayed: background picks the worker handler, and
     * cancel-pending drops earlier undelivered posts of the same Event on that handler.
     */
    public static final int FLAG_BACKGROUND = 1;
    public static final int FLAG_CANCEL_PENDING = 2;

    private ValueMap registry = new ValueMap();

    private DispatchHandler mainHandler;
    private DispatchHandler workerHandler;

    private NotifyCenter() {
    }


    public static synchronized NotifyCenter getInstance() {
        NotifyCenter instance = (NotifyCenter) CacheManager.get(KEY);
        if (instance == null) {
            instance = new NotifyCenter();
            instance.mainHandler = new DispatchHandler(Looper.getMainLooper());
            // Getting the worker looper starts BackgroundThread's thread if it is not running.
            instance.workerHandler = new DispatchHandler(BackgroundThread.getWorkerLooper());
            // If no CacheManager instance is set this stores nothing, and each call builds a new
            // center with new handlers.
            CacheManager.put(KEY, instance);
        }
        return instance;
    }


    public static void destroy() {
        // Takes the center out of the CacheManager and runs close on it.
        CacheManager.closeValue(KEY);
    }

    public static void addObserver(String name, Observer observer) {
        NotifyCenter instance = getInstance();
        synchronized (instance) {
            Event evt = instance.getOrCreateEvent(name);
            evt.addObserver(observer);
        }
    }

    public static void removeObserver(String name, Observer observer) {
        NotifyCenter instance = getInstance();
        synchronized (instance) {
            Event evt = instance.getEvent(name);
            if (evt != null) {
                evt.deleteObserver(observer);
                // Once the last observer goes, the name is handed to registry.take and any queued
                // deliveries of the Event on both handlers are removed.
                if (evt.countObservers() == 0) {
                    instance.registry.take(name);
                    instance.mainHandler.removeCallbacks(evt);
                    instance.workerHandler.removeCallbacks(evt);
                }
            }
        }
    }

    public static int postNotification(String name, Object obj) {
        // Coalesces posts: a pending post of the same name on the main thread is cancelled, so
        // several calls within 100 ms end in one delivery carrying the last obj.
        return postNotificationDelayed(name, obj, FLAG_CANCEL_PENDING, 100);
    }

    public static int postNotificationWithFlags(String name, Object obj, int delay) {
        // Flags are 0, so this goes to the main thread and earlier pending posts are kept.
        return postNotificationDelayed(name, obj, 0, delay);
    }

    public static int postNotificationDelayed(String name, Object obj, int flags, int delay) {
        NotifyCenter instance = getInstance();
        synchronized (instance) {
            Event evt = instance.getEvent(name);
            // With no observer ever added under name there is no Event, so the post is dropped and
            // -1 is returned; a sent post returns 100.
            if (evt != null) {
                DispatchHandler hd;
                if ((flags & FLAG_BACKGROUND) == 0) {
                    hd = instance.mainHandler;
                } else {
                    hd = instance.workerHandler;
                }
                if ((flags & FLAG_CANCEL_PENDING) != 0) {
                    // removeCallbacks matches messages whose callback is evt, which are the ones
                    // createMessageObj builds.
                    hd.removeCallbacks(evt);
                }
                Message msg = hd.createMessageObj(obj, evt);
                hd.sendMessageDelayed(msg, delay);
                return 100;
            }
        }
        return -1;
    }


    public Event getEvent(String name) {
        return (Event) registry.fetch(name);
    }

    public Event getOrCreateEvent(String name) {
        Event ev = getEvent(name);
        if (ev == null) {
            ev = new Event();
            ev.name = name;
            ev.count = 0;
            registry.store(name, ev);
        }
        return ev;
    }


    @Override
    public synchronized void close() throws IOException {

        // Drops pending deliveries on both handlers before detaching observers.
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);

        Map<String, Object> allItems = registry.snapshot();
        Iterator<Map.Entry<String, Object>> i = allItems.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> en = i.next();
            Event ev = (Event) en.getValue();
            ev.deleteObservers();
        }
        allItems.clear();

    }


}
