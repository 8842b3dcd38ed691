// Stand-in for the native messaging API's (solclientj) Subscription: what a session or endpoint
// subscribes to (a Topic).
package com.dorlavan.solclientj.core.resource;

public interface Subscription {
}
