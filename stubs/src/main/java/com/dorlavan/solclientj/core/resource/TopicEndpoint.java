// Stand-in for the native messaging API's (solclientj) TopicEndpoint: a durable or non-durable
// endpoint holding the messages of one topic.
package com.dorlavan.solclientj.core.resource;

public class TopicEndpoint extends Resource implements Destination, Endpoint {
    public TopicEndpoint(String name, boolean durable, String[] props) {
        super(name, durable, !durable, props);
    }
}
