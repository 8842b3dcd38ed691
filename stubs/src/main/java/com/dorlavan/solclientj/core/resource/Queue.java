// Stand-in for the native messaging API's (solclientj) Queue: a durable or temporary queue.
package com.dorlavan.solclientj.core.resource;

public class Queue extends Resource implements Destination, Endpoint {
    public Queue(String name, boolean durable, String[] props) {
        super(name, durable, !durable, props);
    }
}
