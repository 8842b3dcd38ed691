/*
 * Runs a TLS HTTP server that turns each request into a RestMessage, hands it to a callback and
 * answers with a shared plain-text response. The constructor reads runtime properties once: an
 * optional list of reply delays, and an optional list of response codes with weights, which
 * becomes a shuffled pool of 100 codes. For each request, serve builds the message, sets its
 * destination from the query string, may swap in a random status from the pool, may echo the body,
 * calls the callback, then applies the next delay in turn. Any exception before the callback
 * returns an internal-error response instead.
 */
package com.dorlavan.pubsub.sdkperf.restcore;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestDestination;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;
import com.dorlavan.pubsub.sdkperf.restcore.utils.SSLNanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SSLRestServer extends SSLNanoHTTPD {

    RestClient.RestMessageCallback _callback;
    private boolean _wantRco;
    private ArrayList<Integer> _rcoPool;
    private Random _rand;
    private List<Integer> _replyDelayList = null;
    private int _delayToUse = 0;
    public SSLRestServer(int port, RestClient.RestMessageCallback callback, RuntimeProperties rp) {
        super (port, rp);
        if (rp.getProperty("MESSAGE_REPLY_DELAY_LIST") != null)
            _replyDelayList = (List<Integer>)rp.getProperty("MESSAGE_REPLY_DELAY_LIST");
        _callback = callback;
        // The list is read as pairs of code and weight, so it needs more than one entry to be
        // used.
        int[] rcoList = (int[]) rp.getProperty("RESTSERVER_PROB_RESP");
        if (rcoList != null && rcoList.length > 1 ){
            _wantRco = true;
            int totalWeight = 0;
            for(int i = 0; i < rcoList.length; i+=2){
                totalWeight += rcoList[i+1];
            }
            _rand = new Random();
            _rcoPool = new ArrayList<Integer>();
            for(int i = 0; i < rcoList.length; i+=2){
                // Each code gets its share of 100 slots, truncated by integer division. For
                // example, [200, 3, 503, 1] gives a total weight of 4, so 200 gets 300/4 = 75
                // slots and 503 gets 100/4 = 25.
                for(int j = 0; j < ((rcoList[i+1]*100)/totalWeight); j++)
                    _rcoPool.add(rcoList[i]);
            }
            // Fill the pool up to 100 entries to make up for rounding losses
            int j = 0;
            // With weights 1, 1 and 1, each code gets 33 slots, leaving 1 missing. The gap is
            // filled one slot per code in list order, starting with the first code.
            int missing = 100 - _rcoPool.size();
            for (int i = 0; i< missing; i++){
                _rcoPool.add(rcoList[j]);
                j += 2;
            }
            Collections.shuffle(_rcoPool);
        }
    }
    
    Response _response = new Response(Response.Status.OK, "text/plain", "SDKPerf-REST");
	
    private static final String SOLACE_HEADER_CORRELATION_ID = "solace-correlation-id";
    private static final String SOLACE_HEADER_DELIVERY_MODE = "solace-delivery-mode";

	@Override
	public Response serve(Method method, Map<String, String> headers, Map<String, String> parms, byte[] postData, int bodySize) {
	    RestMessage message;
		try
		{
		    message = createRestMessage(headers,postData, bodySize );
		    message.setDestination(RestDestination.createRestDestination(parms.get(QUERY_STRING_PARAMETER),null));
		    if (_wantRco)
                _response = new Response(new Response.StatusSpecial(_rcoPool.get(_rand.nextInt(100)), "special status"), "text/plain", "SDKPerf-REST");
		    // The body is echoed only when the request has a content type and the replying flag is
		    // set.
		    if (headers.containsKey("content-type") && _isReplying )
		    	_response.setBinaryAttachment(postData,bodySize, headers.get("content-type"));
		    if(message != null){
		        _callback.onMessage(message);
		    }	
			
		}
		catch(Exception e) {
			// A non-numeric correlation id lands here, because parseLong throws. In that case the
			// callback is not reached and no reply delay is applied.
			return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SDKPerf-REST-Server\n" + e.toString());
		}
        if (_replyDelayList != null) {
            // Delays are used in turn and wrap around. For example, [0, 10] gives 0, 10, 0, 10 and
            // so on. The counter is taken by one request thread at a time.
            synchronized (this) {
                _response.setResponseDelay(_replyDelayList.get(_delayToUse));
                _delayToUse++;
                _delayToUse = _delayToUse % _replyDelayList.size();
            }
        }
		return _response;
	}
	
	private RestMessage createRestMessage(Map<String, String> headers, byte[] postData, int postDataSize){
	    RestMessage message = new RestMessage();
	    String correlationId = headers.get(SOLACE_HEADER_CORRELATION_ID);
	    String deliveryMode = headers.get(SOLACE_HEADER_DELIVERY_MODE);
	    // An empty body leaves the message without an attachment.
	    if (postDataSize>0)
	        message.setBinaryAttachment(postData, postDataSize);
	    if(correlationId != null)
	        message.setCorrelationId(Long.parseLong(correlationId));
	    message.setDeliveryMode(deliveryMode);
	    return message;
	}
	
	
}
