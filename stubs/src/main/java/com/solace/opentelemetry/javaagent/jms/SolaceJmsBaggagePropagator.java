// Stand-in for the tracing agent's JMS baggage propagator: hands on to OpenTelemetry's W3C
// baggage propagator (field baggage).
package com.solace.opentelemetry.javaagent.jms;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;

public class SolaceJmsBaggagePropagator extends W3CDelegatingPropagator {

	public SolaceJmsBaggagePropagator() {
		super(W3CBaggagePropagator.getInstance());
	}
}
