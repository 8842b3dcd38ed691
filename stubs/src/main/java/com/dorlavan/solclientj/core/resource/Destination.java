// Stand-in for the native messaging API's (solclientj) Destination: where a message is sent.
package com.dorlavan.solclientj.core.resource;

public interface Destination {
    String getName();

    boolean isTemporary();
}
