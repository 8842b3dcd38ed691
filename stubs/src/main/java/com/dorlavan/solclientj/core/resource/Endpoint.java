// Stand-in for the native messaging API's (solclientj) Endpoint: a queue, topic endpoint or
// client name a flow or subscription refers to.
package com.dorlavan.solclientj.core.resource;

public interface Endpoint {
    String getName();

    boolean isDurable();
}
