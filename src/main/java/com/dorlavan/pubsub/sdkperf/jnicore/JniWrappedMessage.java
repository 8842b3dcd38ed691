/*
 * Presents a native message handle through the generic sdkperf message interface. Each query reads
 * the handle, and most return false or null when no handle is set. Features this layer lacks, such
 * as XML, cids, structured-data checks, topic sequence and the raw byte form, return fixed false
 * or null. Attachment and user-data reads copy into arrays kept per size and reused across calls,
 * so a returned array stays valid only until the next read of the same size. setMessage lets one
 * wrapper be pointed at a new handle.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;
import com.dorlavan.solclientj.core.handle.MessageHandle;
import com.dorlavan.solclientj.core.resource.Topic;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a JNI message handle as a generic sdkperf message.
 */
public class JniWrappedMessage extends AbstractWrappedMessage
{
	/**
	 * Null until set; most accessors check it first and return false or null.
	 */
	private MessageHandle _jniMsg = null;
    private static final Log Trace = LogFactory.getLog(JniWrappedMessage.class);

	public JniWrappedMessage(MessageHandle msg)
	{
	    _jniMsg = msg;
	}

	public MessageHandle getMessage()
	{
	    return _jniMsg;
	}

	// ---------------------------------------------------
	// START: Boolean 'has'-methods
	@Override
	public boolean hasXml() {
		return  false; // jni has no XML
	}

	public void setMessage(MessageHandle msg)
	{
	    _jniMsg = msg;
	}

    @Override
    public boolean hasAttachment() {
        if (_jniMsg == null) {
            return false;
        }
        // A size of zero or below counts as no attachment.
        return _jniMsg.getBinaryAttachmentSize() > 0;
    }

    @Override
    public boolean hasTopic() {
        if (_jniMsg == null) {
            return false;
        }
        if (_jniMsg.getDestination() == null) {
            return false;
        }         
        // Only a Topic destination counts, so any other destination type gives false, as does a
        // missing destination.
        if (_jniMsg.getDestination() instanceof Topic) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasReplyToDestination() {
    	if (_jniMsg == null) {
    		return false;
    	}    	
        if (_jniMsg.getReplyTo() != null) {
            return true;
        }
        return false;
    }
    // END: Boolean 'has'-methods
    // ---------------------------------------------------

    @Override
    public byte[] getXmlBytes()
    {
    	return null; // jni has no XML
    } 
    
    // Reusable attachment buffers, keyed by attachment size
    private HashMap<Integer,ByteBuffer> _byteArrays = new HashMap<Integer,ByteBuffer>() ;
    
    @Override
    public byte[] getAttachmentBytes() {
        if (_jniMsg == null) {
            return null;
        }
        if (_jniMsg.getBinaryAttachmentSize() <= 0) {
            return null;
        }
        int binSize = _jniMsg.getBinaryAttachmentSize();
        
        // Each distinct size gets its own array on first use. For example, reads of 100, 200 and
        // then 100 bytes allocate two arrays and reuse the first.
        if (!_byteArrays.containsKey(binSize)) 
        {
        	byte[] byteArr = new byte[binSize];
        	_byteArrays.put(binSize, ByteBuffer.wrap(byteArr));        	
        }
        
        ByteBuffer bb = _byteArrays.get(binSize);
     
        // clear resets the position to 0 and the limit to the capacity, which equals binSize, so
        // the native copy fills the array from index 0.
        bb.clear();
        _jniMsg.getBinaryAttachment(bb);
        
        // The backing array is returned directly, so the next read of this size overwrites the
        // same array the caller holds.
        return bb.array();
    }
    
	/**
	 * Scratch buffer of 36 bytes that the native call writes user data into; it is cleared and
	 * reused on every call.
	 */
	ByteBuffer  _byteBufferUserData = ByteBuffer.allocate(36);
	private HashMap<Integer,byte[]> _byteArraysUserData = new HashMap<Integer,byte[]>() ;    

	@Override
	public byte[] getUserdata()
	{
		if (_jniMsg == null) {
			return null;
		}

		_byteBufferUserData.clear();		
		// The returned size picks the output array. A size of zero or less leaves byteArr null, so
		// a message without user data reads as null.
		int size = _jniMsg.getUserData(_byteBufferUserData);
		byte[] byteArr = null;
		if(size > 0)
		{
			if (!_byteArraysUserData.containsKey(size)) 
			{
				byteArr = new byte[size];
				_byteArraysUserData.put(size, byteArr);        	
			}
			else
			{
				byteArr = (_byteArraysUserData.get(size));				
			}
			
			// flip makes the written bytes readable from index 0, and get then fills the whole
			// size-long array from them. This relies on the native call leaving the position at
			// size.
			_byteBufferUserData.flip();
			_byteBufferUserData.get(_byteArraysUserData.get(size));				
		}
		return byteArr;		
	}
	
	@Override
	public List<Long> getCids() 
	{
		return null; // jni has no cids
	}
    
    // ---------------------------------------------------
    // START: Get methods
    @Override
    public boolean getRedelivered() {
        if (_jniMsg == null) {
            return false;
        }
        return _jniMsg.isRedelivered();
    }

	@Override
	public boolean validateStructDataMsg()
	{
		// Not implemented for jni
		return false;
	}
    // END: Get methods
	
	@Override
	public boolean isCacheMessage()
	{
		if (_jniMsg == null) {
			return false;
		}
		// cache status codes 1, 2 and -1 all mark a message delivered from the cache
		return ( (_jniMsg.getCacheStatus() == 1) ||
				 (_jniMsg.getCacheStatus() == 2) ||
				 (_jniMsg.getCacheStatus() == -1) );
	}
   
	/**
	 * Status 2 also passes isCacheMessage, so every suspect message is also a cache message.
	 */
	public boolean isSuspect()
	{
		if (_jniMsg == null) {
			return false;
		}
		// cache status 2 marks a suspect message
		return ( (_jniMsg.getCacheStatus() == 2));
	}
    
	@Override
	public String dump()
	{
		if (_jniMsg == null) {
			Trace.error("Unable to print null message.");
			return null;
		}    
		return _jniMsg.dump(0x01);
	}

	@Override
	public byte[] getMessageAsBytes() throws Exception
	{
		Trace.error("Method getMessageAsBytes() not supported for this message type.");
		return null;
	}

	@Override
	public boolean hasDiscardIndication()
	{
		if (_jniMsg == null) {
			Trace.error("Unable to check DI on null message.");
			return false;
		}
		return _jniMsg.getDiscardIndication();		
	}

	@Override
	public Long getTopicSequence() {

		if (Trace.isDebugEnabled()) {
			Trace.debug("Unsupported feature - cannot getTopicSequence() from a JniMessage.");
		}
		return null;
	}

    @Override
    public String getDestinationName() {
    	if (_jniMsg == null || _jniMsg.getDestination() == null) {
    		return null;
    	}
    
        return _jniMsg.getDestination().getName();
    }

    @Override
    public DataTypes.PublisherDestinationsType getDestinationType() {

    	// Every non-null destination that is not a Topic is reported as QUEUE.
    	if (_jniMsg == null || _jniMsg.getDestination() == null) {
    		return null;
    	}
    	
        if (_jniMsg.getDestination() instanceof Topic) {
            return DataTypes.PublisherDestinationsType.TOPIC;
        }
        
        return DataTypes.PublisherDestinationsType.QUEUE;

    }

    @Override
    public String getReplyToDestinationName() {
    	if (_jniMsg == null || _jniMsg.getReplyTo() == null) {
    		return null;
    	}    	
        return _jniMsg.getReplyTo().getName();
    }

    @Override
    public DataTypes.PublisherDestinationsType getReplyToDestinationType() {
    	
    	if (_jniMsg == null || _jniMsg.getReplyTo() == null) {
    		return null;
    	}    	
    	
        // As with the destination, any non-Topic reply-to is reported as QUEUE.
        if (_jniMsg.getReplyTo() instanceof Topic) {
            return DataTypes.PublisherDestinationsType.TOPIC;
        }
        
        return DataTypes.PublisherDestinationsType.QUEUE;
    }
	
	@Override
 	public GenericMessageDeliveryMode getDeliveryMode() {
 		
 		if (_jniMsg == null) {
 			
 			return null;
 		}
 		
 		// delivery mode 16 is persistent, 32 is non-persistent, anything else is direct
  		if (_jniMsg.getMessageDeliveryMode() == 16) {
 			return GenericMessageDeliveryMode.PERSISTENT;
 			
 		} else if ( _jniMsg.getMessageDeliveryMode() == 32) {
 			
 			return GenericMessageDeliveryMode.NON_PERSISTENT;
 		}

		return GenericMessageDeliveryMode.DIRECT;
	}

 	@Override
 	public Integer getPriority() {
 		
 		if (_jniMsg == null) {
 			
 			return null;
 		}
 		
 		
		// The native priority is boxed; null comes back only when no handle is set.
		return _jniMsg.getPriority();
	}
}
