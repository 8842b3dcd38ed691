// Stand-in for the native messaging API's (solclientj) Handle: a reference to a native object
// that is bound until destroyed.
package com.dorlavan.solclientj.core.handle;

public interface Handle {
    boolean isBound();

    void destroy();
}
