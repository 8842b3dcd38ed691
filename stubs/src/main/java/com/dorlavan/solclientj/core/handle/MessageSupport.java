// Stand-in for the native messaging API's (solclientj) MessageSupport: the handles messages
// arrive on give the message being delivered, borrowed or taken over.
package com.dorlavan.solclientj.core.handle;

public interface MessageSupport {
    MessageHandle getRxMessage();

    int takeRxMessage(MessageHandle unboundTarget);
}
