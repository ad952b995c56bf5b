/*
 * Runs queued Tasks one at a time, in insertion order, on the thread that calls run, sleeping
 * sleepMs between polls. enqueue sets busy before adding an entry. The worker keeps busy set while
 * a task runs and clears it only when a poll finds the queue empty, so other threads wait for all
 * queued work by polling busy. The class also holds a static image cache keyed by caller-chosen
 * strings.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class TaskQueue implements Runnable {
    public Vector queue;
    /**
     * These static counters are reset in the constructor. getProgress reads doneCount and
     * taskCount.
     */
    public static int sleepMs;
    public static int taskCount;
    public static int doneCount;
    /**
     * Volatile because other threads poll this flag in sleep loops to wait for the worker.
     */
    public volatile boolean busy;
    public static Hashtable imageCache;

    public TaskQueue() {
        TaskQueue.imageCache = new Hashtable();
        this.queue = new Vector();
        this.busy = false;
        TaskQueue.taskCount = 0;
        TaskQueue.sleepMs = 100;
        TaskQueue.doneCount = 0;
    }

    
    public void run() {
    	while (true) {
    		if (!this.queue.isEmpty()) {
    			this.busy = true;
    			// The head entry stays in the queue until its task returns, so the queue is never
    			// empty while a task runs. An exception thrown by a task is not caught here; it
    			// leaves run and ends the worker thread.
    			final Entry entry = (Entry)this.queue.elementAt(0);
    			entry.task.execute(entry.args);
    			this.queue.removeElementAt(0);
    		}
    		else {
    			// busy clears only on a poll that finds the queue empty; enqueue holds the same
    			// lock, so an entry added meanwhile keeps it set.
    			synchronized (this) {
    				if (this.queue.isEmpty()) this.busy = false;
    			}
    		}
    		try {
    			// The sleep follows every poll, including one that has just run a task, so each
    			// queued task waits up to sleepMs (100 ms) before it starts.
    			Thread.sleep(TaskQueue.sleepMs);
    		}
    		catch (Exception ex) {}
    	}
    }

    public void clearImageCache() {
        TaskQueue.imageCache.clear();
    }

    public synchronized void enqueue(final Task task, final Object[] array) {
        this.busy = true;
        this.queue.addElement(new Entry(task, array));
    }

    /**
     * A cached image under this key is returned without reading the bytes, so distinct images need
     * distinct keys. Only a non-null result is cached, and any exception is rethrown as a
     * RuntimeException.
     */
    public static Image createCachedImage(final byte[] array, final int n, final int n2, final String key) throws ArrayIndexOutOfBoundsException, NullPointerException, IllegalArgumentException {
        try {
            Image image = (Image)TaskQueue.imageCache.get(key);
            if (image == null) {
                image = Image.createImage(array, n, n2);
                if (image != null) {
                    TaskQueue.imageCache.put(key, image);
                }
            }
            return image;
        }
        catch (Exception cause) {
            throw (RuntimeException)cause;
        }
    }

    /**
     * Same caching as createCachedImage, but the image is loaded by resource name. Failures are
     * rethrown as IOException.
     */
    public static Image loadCachedImage(final String url, final String key) throws IOException {
        try {
            Image image = (Image)TaskQueue.imageCache.get(key);
            if (image == null) {
                image = Image.createImage(url);
                if (image != null) {
                    TaskQueue.imageCache.put(key, image);
                }
            }
            return image;
        }
        catch (Exception cause) {
            throw (IOException)cause;
        }
    }

    /**
     * Integer percentage. For example, 3 done out of 8 gives 300 / 8 = 37.
     */
    public static int getProgress() {
        return TaskQueue.doneCount * 100 / TaskQueue.taskCount;
    }

    /**
     * Pairs a task with the argument array it will be passed when it runs.
     */
    private static class Entry {
        public Task task;
        public Object[] args;

        Entry(final Task task, final Object[] array) {
            this.task = task;
            this.args = array;
        }
    }
}
