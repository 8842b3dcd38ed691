// Stand-in for the native messaging API's (solclientj) entry point: initialisation, handle
// allocation, the calling thread's last error and the version. Its host is Host, in memory.
package com.dorlavan.solclientj.core;

import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.handle.CacheSessionHandle;
import com.dorlavan.solclientj.core.handle.ContextHandle;
import com.dorlavan.solclientj.core.handle.FlowHandle;
import com.dorlavan.solclientj.core.handle.Host;
import com.dorlavan.solclientj.core.handle.MessageDispatchTargetHandle;
import com.dorlavan.solclientj.core.handle.MessageHandle;
import com.dorlavan.solclientj.core.handle.SessionHandle;
import com.dorlavan.solclientj.core.handle.TransactedSessionHandle;
import com.dorlavan.solclientj.core.resource.ClientName;
import com.dorlavan.solclientj.core.resource.Queue;
import com.dorlavan.solclientj.core.resource.Subscription;
import com.dorlavan.solclientj.core.resource.Topic;
import com.dorlavan.solclientj.core.resource.TopicEndpoint;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Solclient {
    private static final Logger LOG = Logger.getLogger("com.dorlavan.solclientj");
    private static volatile boolean _initialized;
    private static final ThreadLocal<SolclientErrorInfo> _lastError = ThreadLocal.withInitial(() -> new SolclientErrorInfo(0, 0, ""));

    public static boolean isInitialized() {
        return _initialized;
    }

    /**
     * Ignores globalProps and always returns 0, whereas the real library initialises its native
     * layer here and can return a failure code.
     */
    public static int init(String[] globalProps) {
        _initialized = true;
        return 0;
    }

    public static void setLogLevel(Level level) {
        LOG.setLevel(level);
    }

    /** Binds an unbound handle to a new empty message. */
    public static int createMessageForHandle(MessageHandle handle) {
        if (handle.isBound()) {
            return setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.INVALID_ARGUMENT, "message handle is already bound");
        }
        Host.bindNewMessage(handle);
        return 0;
    }

    public static MessageHandle createNewMessageAndHandle() {
        MessageHandle handle = new MessageHandle();
        Host.bindNewMessage(handle);
        return handle;
    }

    /**
     * Ignores props and always returns 0, whereas the real call applies the context properties and
     * can fail.
     */
    public static int createContextForHandle(ContextHandle handle, String[] props) {
        Host.bindContext(handle);
        return 0;
    }

    /** The last error of the calling thread; never null. */
    public static SolclientErrorInfo getLastErrorInfo() {
        return _lastError.get();
    }

    /** Records the calling thread's last error (the stand-in's own helper) and returns rc. */
    public static int setLastError(int rc, int subCode, String text) {
        _lastError.set(new SolclientErrorInfo(subCode, 0, text));
        if (rc != 0) {
            LOG.fine(SolEnum.ReturnCode.toString(rc) + ": " + text);
        }
        return rc;
    }

    public static Version getVersion() {
        return new Version();
    }

    public static class Allocator {
        public static MessageHandle newMessageHandle() {
            return new MessageHandle();
        }

        public static SessionHandle newSessionHandle() {
            return new SessionHandle();
        }

        public static CacheSessionHandle newCacheSessionHandle() {
            return new CacheSessionHandle();
        }

        public static FlowHandle newFlowHandle() {
            return new FlowHandle();
        }

        public static TransactedSessionHandle newTransactedSessionHandle() {
            return new TransactedSessionHandle();
        }

        public static ContextHandle newContextHandle() {
            return new ContextHandle();
        }

        public static MessageDispatchTargetHandle newMessageDispatchTargetHandle(Subscription sub, MessageCallback cb, boolean isLocalDispatchOnly) {
            return new MessageDispatchTargetHandle(((Topic) sub).getName(), cb, isLocalDispatchOnly);
        }

        public static Topic newTopic(String name) {
            return new Topic(name, false);
        }

        public static Queue newQueue(String name, String[] endpointProps) {
            return new Queue(name, true, endpointProps);
        }

        public static Queue newQueue(String name) {
            return new Queue(name, true, null);
        }

        public static TopicEndpoint newTopicEndpoint(String name, String[] endpointProps) {
            return new TopicEndpoint(name, true, endpointProps);
        }

        public static ClientName newClientName(String clientName) {
            return new ClientName(clientName);
        }
    }
}
