// Stand-in for a baggage helper that OpenTelemetry's published API does not hold: parses a W3C
// baggage header ("k1=v1,k2=v2;meta") through OpenTelemetry's own W3C baggage propagator.
package io.opentelemetry.api.baggage.propagation;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.Collections;

public final class BaggageUtil {

	private static final String FIELD = "baggage";

	private static final TextMapGetter<String> HEADER = new TextMapGetter<String>() {
		@Override
		public Iterable<String> keys(String header) {
			return Collections.singletonList(FIELD);
		}

		@Override
		public String get(String header, String key) {
			return FIELD.equals(key) ? header : null;
		}
	};

	private BaggageUtil() {
	}

	/** Returns null for a null header, an empty baggage when nothing parses. */
	public static Baggage extractBaggage(String header) {
		if (header == null) return null;
		Baggage baggage = Baggage.fromContextOrNull(W3CBaggagePropagator.getInstance().extract(Context.root(), header, HEADER));
		return baggage != null ? baggage : Baggage.empty();
	}
}
