/*
 * Wraps a bounded blocking queue of Message objects: any thread can add messages, and a consumer
 * takes them with next(), which blocks until one arrives. shutdown() queues a message whose tag is
 * SHUTDOWN and whose payload text is "100", and next() answers it by returning null. next() holds
 * a one-permit semaphore while it waits, and shutdown() waits on that permit. quit() sets a flag,
 * empties the queue and then shuts down, and any next() that starts after the flag is set returns
 * null at once.
 */
package comm.rendato.app_bluetooth.comm.handler;

import com.rendato.arya.comm.utils.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MessageQueue {
    private boolean mBlocked;

    private static String TAG = MessageQueue.class.getName();

    Message mMessages;
    final Lock lock = new ReentrantLock();

    int size = 1024;
    int length;

    /**
     * Capacity is size, which is 1024 unless the constructor or setSize gives another value;
     * ArrayBlockingQueue rejects a capacity below 1.
     */
    BlockingQueue queue = new ArrayBlockingQueue(size);
    public static int SHUTDOWN = 100;
    // put into a replaced queue so that a next() waiting on it moves to the new one
    private static final Message RESIZED = new Message();

    private boolean mQuiting = false;
    // held by next() while it waits for a message; shutdown() waits on it
    Semaphore nextPermit = new Semaphore(1);

    public MessageQueue() {

    }

    public MessageQueue(int size) {


        this.size = size;
        queue = new ArrayBlockingQueue(this.size);
    }

    public int getLength() {
        return queue.size();
    }

    /**
     * queue.add throws when the queue is full, and that exception is caught and logged here, so a
     * message added to a full queue is not queued.
     */
    public synchronized void add(Message m) {
        try {
            Log.e(TAG, "adding message to queue");
            queue.add(m);
            Log.e(TAG, "completed adding message to queue");
        } catch (Exception r) {
            Log.e(TAG, r.getMessage());
        }

    }

    /**
     * Both parts must match, the tag 100 and the payload text "100"; a message with tag 100 and
     * any other payload is returned by next() like any other.
     */
    public boolean checkShutdown(Message msg) {
        boolean hasShutdownObject = (msg.getObject() != null && msg.getObject().toString().equals(SHUTDOWN + ""));
        return (msg.getTag() == SHUTDOWN) && hasShutdownObject;
    }

    public void shutdown() {
        Message shutdown = new Message();

        shutdown.setTag(SHUTDOWN);
        shutdown.setObject("" + shutdown.getTag());
        Log.e(TAG, "adding shutdown message");
        add(shutdown);
        Log.e(TAG, "completed adding shutdown message");

        try {
            Log.e(TAG, "waiting for queue to be available");
            // Acquiring and then releasing the permit only waits until no next() holds it, so this
            // returns once a waiting consumer has taken a message, or at once if none was waiting.
            nextPermit.acquire();
            nextPermit.release();
            Log.e(TAG, "queue is empty");
        } catch (InterruptedException r) {
            Log.e(MessageQueue.class.getName(), "" + r.getMessage());
        }

    }

    /**
     * The new queue starts empty, and RESIZED goes into the old one so that a next() blocked in
     * take() there wakes up, skips the marker and takes again from the field, which now points at
     * the new queue.
     */
    public void setSize(int size) {
        this.size = size;
        BlockingQueue old = queue;
        queue = null;
        queue = new ArrayBlockingQueue(this.size);
        old.offer(RESIZED);
    }

    public int getSize() {
        return queue.remainingCapacity() + queue.size();
    }

    public Message next() {

        Message msg = null;
        try {
            Log.a(TAG, "locking semaphore");

            Log.a(TAG, "obtained locking semaphore");
            nextPermit.acquire();
            Log.a(TAG, "completed locking semaphore");
            if (mQuiting) {
                nextPermit.release();
                return null;
            }

            msg = (Message) queue.take();
            // RESIZED markers are internal and are never returned to callers.
            while (msg == RESIZED) {
                msg = (Message) queue.take();
            }

            if (checkShutdown(msg)) {

                nextPermit.release();
                Log.a(TAG, "release semaphore");

                return null;
            }
            nextPermit.release();
            Log.a(TAG, "not null release semaphore");
        } catch (InterruptedException r) {
            Log.a(TAG, ":" + r.getMessage());
            nextPermit.release();
        }
        return msg;
    }


    void clear() {
        Log.e(TAG, "cleariong all the messages");
        queue.clear();
        Log.e(TAG, "completed cleariong all the messages");
    }

    void quit() {
        if (!mQuiting) {

            // The flag is set before the shutdown message is queued, so a next() that starts after
            // this point returns null without waiting.
            mQuiting = true;
            // Clearing first removes pending messages, so the shutdown message is the next one a
            // waiting consumer receives.
            clear();
            shutdown();
        }
    }

    public boolean ismQuiting() {
        return mQuiting;
    }

    public void setmQuiting(boolean mQuiting) {
        this.mQuiting = mQuiting;
    }


}
