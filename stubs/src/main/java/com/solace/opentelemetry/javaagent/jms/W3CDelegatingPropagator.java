// Part of the tracing agent's stand-ins: the common body of SolaceJmsContextPropagator and
// SolaceJmsBaggagePropagator, each handing on to one of OpenTelemetry's W3C propagators.
package com.solace.opentelemetry.javaagent.jms;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;

abstract class W3CDelegatingPropagator implements TextMapPropagator {

	private final TextMapPropagator _w3c;

	W3CDelegatingPropagator(TextMapPropagator w3c) {
		_w3c = w3c;
	}

	@Override
	public Collection<String> fields() {
		return _w3c.fields();
	}

	@Override
	public <C> void inject(Context context, C carrier, TextMapSetter<C> setter) {
		_w3c.inject(context, carrier, setter);
	}

	@Override
	public <C> Context extract(Context context, C carrier, TextMapGetter<C> getter) {
		return _w3c.extract(context, carrier, getter);
	}
}
