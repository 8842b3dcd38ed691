/*
 * Sets up OpenTelemetry tracing once per process and writes trace context and baggage into
 * outgoing JMS messages. initManualTracing builds a tracer provider whose batch processor exports
 * spans over OTLP gRPC, or to no exporter when the endpoint is empty. It registers that provider
 * globally with Solace JMS context and baggage propagators. injectJmsTracingInfo then builds a
 * span context from given or random ids, makes it current, adds any baggage, and uses those global
 * propagators to set properties on the message. Both methods synchronize on the class, and the
 * isInit flag limits setup to a single run.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace;

import com.solace.opentelemetry.javaagent.jms.SolaceJmsBaggagePropagator;
import com.solace.opentelemetry.javaagent.jms.SolaceJmsContextPropagator;
import com.solace.opentelemetry.javaagent.jms.SolaceJmsW3CTextMapSetter;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.BaggageUtil;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.TraceStateBuilder;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsTracingUtil {
    private static final Log Trace = LogFactory.getLog(JmsTracingUtil.class);
    
    /**
     * Set only at the end of initManualTracing; once true, later calls return at once and their
     * arguments are ignored.
     */
    private static boolean isInit = false;

    private static final char[] hexDigits = 
    {'0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Replaced by a non-null serviceName at init and used as the service.name resource attribute
     * on exported spans.
     */
    public static String globalServiceName = "sdkperf_jms";

    public synchronized static boolean isInit() {
        return isInit;
    }

    public synchronized static void initManualTracing(String serviceName, String connectionString, int batchSize, int scheduleDelay, int queueSize ) {
        if (isInit) return;

        if (serviceName != null) {
            globalServiceName = serviceName;
        }
        if (Trace.isInfoEnabled()) Trace.info("Initializing JmsTracingUtil with serviceName: " + globalServiceName + ", connectionString: " + connectionString + ", batchSize: " + batchSize + ", scheduleDelay: " + scheduleDelay + ", queueSize: " + queueSize);

        // Attributes of the merged-in resource take precedence, so the chosen service name
        // overrides any default service.name.
        final Resource resource =  Resource.getDefault().merge(
            Resource.create(Attributes.of(ResourceAttributes.SERVICE_NAME, globalServiceName)
            )
        );

        final SpanExporter spanExporter;
        // A null or empty endpoint yields a composite of no exporters, so spans are batched but
        // sent nowhere.
        if (connectionString == null || connectionString.equals("")) {
            spanExporter = SpanExporter.composite();
        } else {
            spanExporter = OtlpGrpcSpanExporter.builder()
            .setEndpoint(connectionString)
            .build();
        }

        // batchSize caps spans per export, scheduleDelay is the wait in milliseconds between
        // exports, and queueSize caps spans held while waiting.
        final SdkTracerProvider sdkTracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(
                BatchSpanProcessor.builder(spanExporter)
                .setMaxExportBatchSize(batchSize)
                .setScheduleDelay(scheduleDelay, TimeUnit.MILLISECONDS) 
                .setMaxQueueSize(queueSize) 
                .build()
            )
            .setResource(resource)
            .build();

        // Registering globally makes these propagators the ones injectJmsTracingInfo fetches
        // through GlobalOpenTelemetry.
        OpenTelemetrySdk.builder()
        .setTracerProvider(sdkTracerProvider)
        .setPropagators(
            ContextPropagators.create(
                TextMapPropagator.composite(
                        new SolaceJmsContextPropagator(),
                        new SolaceJmsBaggagePropagator()
                )
            )
        )
        .buildAndRegisterGlobal();

        isInit = true;
    }

    /**
     * Produces numBytes*2 random lowercase hex digits, two per byte; for example 8 gives a
     * 16-character span id.
     */
    public static String createHexString(int numBytes) {
        StringBuilder sb = new StringBuilder();
        
        Random random = new Random();
    
        for (int i = 0; i < numBytes * 2; i++) {
          sb.append(hexDigits[random.nextInt(hexDigits.length)]);
        }
    
        return sb.toString();
      }

    public synchronized static void injectJmsTracingInfo(Message jmsMessage, String traceIdStr, String spanIdStr, Boolean sampled, 
                        String traceStateStr, String baggageStr) {

        // When none of the four trace inputs is given, no span context is built and whatever
        // context is already current gets injected.
        if (traceIdStr != null || spanIdStr != null || sampled != null || traceStateStr != null) {
            TraceStateBuilder traceStateBuilder = TraceState.builder();

            if (traceStateStr != null) {
                // traceStateStr holds alternating keys and values separated by commas, so
                // "k1,v1,k2,v2" yields entries k1=v1 and k2=v2.
                String[] traceStateItems = traceStateStr.split(",");
                for (int i = 0; i < traceStateItems.length; i+=2) {
                    traceStateBuilder.put(traceStateItems[i], traceStateItems[i + 1]);
                }
            }
            TraceState traceState = traceStateBuilder.build();
    
            TraceFlags traceFlags;
            // Both a null and a false sampled value give the default, unsampled flags.
            if (sampled != null && sampled ) {
                traceFlags = TraceFlags.getSampled();
            } else {
                traceFlags = TraceFlags.getDefault();
            }
            
            // Missing ids are filled with random hex of the sizes SpanContext.create expects.
            if (traceIdStr == null) traceIdStr = JmsTracingUtil.createHexString(16); // 32 hex-digit trace id
            if (spanIdStr == null) spanIdStr = JmsTracingUtil.createHexString(8); // 16-hex-digit

            final SpanContext sc = SpanContext.create(traceIdStr, spanIdStr, traceFlags, traceState);
            // Span.wrap turns the context into a non-recording span so it becomes part of the
            // current context read by the propagator below.
            Context.current().with(Span.wrap(sc)).makeCurrent();
        }

        Scope scope = null;

        final Baggage baggage = BaggageUtil.extractBaggage(baggageStr);
        // A baggage scope is opened only when extraction returns baggage.
        if (baggage != null) {
            scope = baggage.storeInContext(Context.current()).makeCurrent();
        }		

        final TextMapPropagator propagator = GlobalOpenTelemetry.get().getPropagators().getTextMapPropagator();
        // Writes the current span context and baggage into the message through the Solace JMS
        // setter.
        propagator.inject(Context.current(), jmsMessage, new SolaceJmsW3CTextMapSetter());

        // Closing after injection restores the context from before the baggage was added.
        if (scope != null) {
            scope.close();
        }

    }
}
