// Stand-in for the tracing agent's JMS trace-context propagator: hands on to OpenTelemetry's W3C
// trace-context propagator (fields traceparent and tracestate).
package com.solace.opentelemetry.javaagent.jms;

import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;

public class SolaceJmsContextPropagator extends W3CDelegatingPropagator {

	public SolaceJmsContextPropagator() {
		super(W3CTraceContextPropagator.getInstance());
	}
}
