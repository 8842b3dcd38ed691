// Stand-in for the tracing agent's JMS baggage propagator: hands on to OpenTelemetry's W3C
// baggage propagator (field baggage).
package com.solace.opentelemetry.javaagent.jms;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;

public class SolaceJmsBaggagePropagator implements TextMapPropagator {

	private static final TextMapPropagator W3C = W3CBaggagePropagator.getInstance();

	@Override
	public Collection<String> fields() {
		return W3C.fields();
	}

	@Override
	public <C> void inject(Context context, C carrier, TextMapSetter<C> setter) {
		W3C.inject(context, carrier, setter);
	}

	@Override
	public <C> Context extract(Context context, C carrier, TextMapGetter<C> getter) {
		return W3C.extract(context, carrier, getter);
	}
}
