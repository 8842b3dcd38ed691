// Stand-in for the native messaging API's (solclientj) Topic: a topic destination and
// subscription.
package com.dorlavan.solclientj.core.resource;

public class Topic extends Resource implements Destination, Subscription {
    public Topic(String name, boolean temporary) {
        super(name, false, temporary, null);
    }
}
