// Stand-in for the native messaging API's (solclientj) context: one dispatch thread on which all
// callbacks of its sessions run, in order, never on the caller's thread.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.event.SessionEventCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class ContextHandle implements Handle {
    private static final AtomicInteger _count = new AtomicInteger();
    private volatile ExecutorService _executor;

    void start() {
        _executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Context-" + _count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public boolean isBound() {
        return _executor != null && !_executor.isShutdown();
    }

    public void destroy() {
        if (_executor != null) {
            _executor.shutdown();
        }
    }

    public int createSessionForHandle(SessionHandle session, String[] props, MessageCallback msgCallback, SessionEventCallback eventCallback) {
        session.bind(this, props, msgCallback, eventCallback);
        return 0;
    }

    /** Runs the task on the context thread; dropped once the context is destroyed. */
    void post(Runnable task) {
        try {
            _executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Host.LOG.log(Level.WARNING, "Callback failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            Host.LOG.fine("Context destroyed, callback dropped");
        }
    }
}
