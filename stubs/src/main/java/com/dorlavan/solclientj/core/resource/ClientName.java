// Stand-in for the native messaging API's (solclientj) client name endpoint: another client's
// session, which a subscription manager adds subscriptions to.
package com.dorlavan.solclientj.core.resource;

public class ClientName extends Resource implements Endpoint {
    public ClientName(String name) {
        super(name, false, false, null);
    }
}
