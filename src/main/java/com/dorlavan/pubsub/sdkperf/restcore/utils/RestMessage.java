/*
 * Holds the parts of one REST request (destination, delivery options, reply settings, credentials
 * and payload) and writes it to a stream as a raw HTTP/1.1 POST, emitting optional headers only
 * for fields that are set. Numeric fields keep a cached decimal string that their setters refresh
 * only when the value changes, and the Basic credential string is encoded on first write and
 * cached until the username or password changes. dump renders the same data, with a hex listing of
 * the payload, for logging.
 */
package com.dorlavan.pubsub.sdkperf.restcore.utils;

import com.dorlavan.common.util.Base64;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestMessage {

	private static final Log Trace = LogFactory.getLog(RestMessage.class);
	private byte[] _binaryAttachment;
	private RestDestination _destination;
	private Long _timeToLive;
	/**
	 * Cached decimal form of _timeToLive written into the time-to-live header; set only by
	 * setTimeToLive.
	 */
	private String _timeToLiveStr;
	private Boolean _dmqEligible;
	private Long _correlationId;
	private GenericMessageDeliveryMode _deliveryMode;
	private Constants.GenericTransferEncoding _encodingMode;
	private String _username;
	private String _password;
	/**
	 * Cached Base64 of "username:password" (or of the username alone), built lazily by
	 * writeMessageToStream and cleared by setUsername or setPassword when the value changes.
	 */
	private String _userPassBase64;
	private String _clientName;
	private String _clientDescription;
	private Constants.GenericAuthenticationScheme _authScheme;
	/**
	 * Chooses the Content-Type in unchunked writes and the label in dump; true means octet-stream.
	 */
	private boolean _isBinary = true;
	private RestDestination _replyToDestination;
	private Integer _replyWaitTime;
	private String _replyWaitTimeStr;

	/**
	 * Number of bytes of _binaryAttachment that are payload; the array may be longer.
	 */
	private int _binaryAttachmentSize = 0;
	/**
	 * Stays null until a nonzero size is set, which makes an unchunked write send Content-Length 0
	 * without a Content-Type.
	 */
	private String _binaryAttachmentSizeStr;

	/**
	 * Delivery mode starts as PERSISTENT, so the delivery-mode header is written unless a caller
	 * sets it to null.
	 */
	public RestMessage() {
		_deliveryMode = GenericMessageDeliveryMode.PERSISTENT;
		_authScheme = null;
	}

	public byte[] getBinaryAttachment() {
		return _binaryAttachment;
	}

	public void setIsBinary(boolean value) {
		_isBinary = value;
	}
	
	public boolean isBinary() {
		return _isBinary;
	}

	public void setEncodingMode(Constants.GenericTransferEncoding encodingMode) {
		_encodingMode = encodingMode;
	}

	public Constants.GenericTransferEncoding getEncodingMode() {
		return _encodingMode;
	}

	/**
	 * The array is stored, not copied, and size must not exceed its length because writes and dump
	 * read that many bytes from it. The string form is recomputed only when size changes; for
	 * example, a fresh message given size 0 keeps it null, while setting 5 then 0 leaves "0".
	 */
	public void setBinaryAttachment(byte[] binaryAttachment, int size) {
		this._binaryAttachment = binaryAttachment;
		if (_binaryAttachmentSize != size) {
			_binaryAttachmentSize = size;
			_binaryAttachmentSizeStr = Integer.toString(_binaryAttachmentSize);
		}
	}

	/** This returns the size of the attachment in bytes */
	public int getBinaryAttachmentSize() {
		return _binaryAttachmentSize;
	}

	public RestDestination getDestination() {
		return _destination;
	}

	public void setDestination(RestDestination destination) {
		_destination = destination;
	}

	public long getCorrelationId() {
		return _correlationId;
	}

	public void setCorrelationId(long correlationId) {
		this._correlationId = correlationId;
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		// Needs a destination set, since the formatted path is read straight from its field.
		sb.append("Post-Request-URI  : \t\t" + _destination._formattedDestination + "\n");
		sb.append("DeliveryMode      : \t\t" + _deliveryMode + "\n");

		if (_correlationId != null) {
			sb.append("MessageId\t     : \t\t" + _correlationId + "\n");
		}
		if (getBinaryAttachmentSize() > 0) {
			if (_isBinary) {
				sb.append("Attachement Type  :             Binary\n");
			} else {
				sb.append("Attachement Type  :             TEXT/XML\n");
			} 
			sb.append("Attachment        :             " + "len=" + _binaryAttachmentSize + "\n");
			// Prints two hex digits per byte, adding a space after each even index above 0 and a
			// newline after each nonzero multiple of 20; for example, bytes 01 02 03 04 print as
			// "010203 04".
			for (int i = 0; i < _binaryAttachmentSize; i++) {
				sb.append(String.format("%02x", _binaryAttachment[i]));
				if (i % 2 == 0 && i != 0)
					sb.append(" ");
				if (i % 20 == 0 && i != 0)
					sb.append("\n");
			}
			sb.append("\n");
			try {
				// The same bytes are then shown decoded as UTF-8 text, whether or not the payload
				// is marked binary.
				sb.append(new String(_binaryAttachment, 0, _binaryAttachmentSize, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public GenericMessageDeliveryMode getDeliveryMode() {
		return _deliveryMode;
	}

	public void setDeliveryMode(GenericMessageDeliveryMode deliveryMode) {
		_deliveryMode = deliveryMode;
	}

	private static final String DELIVERY_MODE_PERSISTENT_STRING = "Persistent";
	private static final String DELIVERY_MODE_NON_PERSISTENT_STRING = "Non-Persistent";
	private static final String DELIVERY_MODE_DIRECT_STRING = "Direct";
	private static final String INVALID_DELIVERY_MODE_EXCEPTION = "Invalid delivery-mode provided.";
	private static final String NULL_DELIVERY_MODE_MESSAGE = "Null delivery-mode provided string provided, ignoring call.";

	/**
	 * Matches names case-insensitively; null is ignored with a debug trace, and an unrecognized
	 * name logs an error and leaves the current mode unchanged.
	 */
	public void setDeliveryMode(String deliveryMode) {
		if (deliveryMode == null) {
			if (Trace.isDebugEnabled())
				Trace.debug(NULL_DELIVERY_MODE_MESSAGE);
			return;
		}
		if (deliveryMode.equalsIgnoreCase(DELIVERY_MODE_PERSISTENT_STRING)) {
			_deliveryMode = GenericMessageDeliveryMode.PERSISTENT;
		} else if (deliveryMode.equalsIgnoreCase(DELIVERY_MODE_NON_PERSISTENT_STRING)) {
			_deliveryMode = GenericMessageDeliveryMode.NON_PERSISTENT;
		} else if (deliveryMode.equalsIgnoreCase(DELIVERY_MODE_DIRECT_STRING)) {
			_deliveryMode = GenericMessageDeliveryMode.DIRECT;
		} else {
			Trace.error(INVALID_DELIVERY_MODE_EXCEPTION);
		}
	}

	public RestDestination getReplyToDestination() {
		return _replyToDestination;
	}

	public void setReplyToDestination(RestDestination replyToDestination) {
		_replyToDestination = replyToDestination;
	}

	public Integer getReplyWaitTime() {
		return _replyWaitTime;
	}

	/**
	 * Null clears both the value and its cached string, which removes the reply-wait header; an
	 * equal value skips re-formatting.
	 */
	public void setReplyWaitTime(Integer replyWaitTime) {
		if (replyWaitTime==null) {
			_replyWaitTimeStr = null;
			_replyWaitTime = null;
			return;
		}
		if (!replyWaitTime.equals(_replyWaitTime)) {
			_replyWaitTimeStr = Integer.toString(replyWaitTime);
			_replyWaitTime = replyWaitTime;
		}
	}

	public String getReplyWaitTimeStr() {
		return _replyWaitTimeStr;
	}

	/**
	 * Requires a destination; writes the request line, then each optional header whose field is
	 * set, then the header terminator and body, and flushes. The stream is not closed here.
	 */
	public void writeMessageToStream(OutputStream contentStream) throws IOException {
		contentStream.write("POST ".getBytes());
		contentStream.write(_destination.getFormattedDestination().getBytes());
		contentStream.write(" HTTP/1.1\r\n".getBytes());
		// Presence is keyed on _timeToLive, while the text comes from the cached string kept in
		// step by setTimeToLive.
		if (this._timeToLive != null) {
			contentStream.write("Solace-Time-To-Live-In-ms: ".getBytes());
			contentStream.write(_timeToLiveStr.getBytes());
			contentStream.write("\r\n".getBytes());
		}
		if (_dmqEligible != null) {
			contentStream.write("Solace-DMQ-Eligible: ".getBytes());
			contentStream.write((_dmqEligible ? "true" : "false").getBytes());
			contentStream.write("\r\n".getBytes());
		}
		if (_correlationId != null) {
			contentStream.write("Solace-Correlation-ID: ".getBytes());
			contentStream.write(Long.toString(_correlationId).getBytes());
			contentStream.write("\r\n".getBytes());
		}
		if (this._deliveryMode != null) {
			if (this._deliveryMode == GenericMessageDeliveryMode.PERSISTENT) {
				contentStream.write("Solace-Delivery-Mode: Persistent\r\n".getBytes());
			} else if (this._deliveryMode == GenericMessageDeliveryMode.DIRECT) {
				contentStream.write("Solace-Delivery-Mode: Direct\r\n".getBytes());
			} else if (this._deliveryMode == GenericMessageDeliveryMode.NON_PERSISTENT) {
				contentStream.write("Solace-Delivery-Mode: Non-Persistent\r\n".getBytes());
			}
		}
		if (_clientName != null) {
			contentStream.write("Solace-Client-Name: ".getBytes());
			contentStream.write(_clientName.getBytes());
			contentStream.write("\r\n".getBytes());
		}
		if (_clientDescription != null) {
			contentStream.write("Solace-Client-Description: ".getBytes());
			contentStream.write(_clientDescription.getBytes());
			contentStream.write("\r\n".getBytes());
		}
		// Credentials go out only for the BASIC scheme with a non-empty username; an empty or null
		// password encodes the username alone, without the colon. Example: user "a" with password
		// "b" encodes "a:b" to "YTpi".
		if (_authScheme != null && _authScheme.equals(Constants.GenericAuthenticationScheme.BASIC)) {
			if (_username != null && _username.length() > 0) {
				if (_userPassBase64 == null) {
					if (_password != null && _password.length() > 0) {
						_userPassBase64 = Base64.encodeBytes((_username + ":" + _password).getBytes());
					} else {
						_userPassBase64 = Base64.encodeBytes(_username.getBytes());
					}
				}
				contentStream.write("Authorization: Basic ".getBytes());
				contentStream.write(_userPassBase64.getBytes());
				contentStream.write("\r\n".getBytes());
			}
		}
		if (_replyToDestination != null) {
			contentStream.write("Solace-Reply-To-Destination: ".getBytes());
			contentStream.write(_replyToDestination.getFormattedDestination().getBytes());
			contentStream.write("\r\n".getBytes());
		}
		if (_replyWaitTimeStr != null) {
			contentStream.write("Solace-Reply-Wait-Time-In-ms: ".getBytes());
			contentStream.write(_replyWaitTimeStr.getBytes());
			contentStream.write("\r\n".getBytes());
		}

		// Both headers are still written when both are set; only a warning is logged.
		if (_replyToDestination != null && _replyWaitTimeStr != null) {
			Trace.warn("Cannot set \"Solace-Reply-To-Destination\" and \"Solace-Reply-Wait-Time-In-ms\" simultaneously,"
					+ " they are mutually exclusive.");
		}

		// Only CHUNKED is supported. Any other mode throws after the earlier headers are already
		// on the stream. Chunked mode writes no Content-Length, and an empty body is sent as the
		// last chunk alone.
		if (_encodingMode != null) {
			if (_encodingMode.equals(Constants.GenericTransferEncoding.CHUNKED)) {
				contentStream.write("Transfer-Encoding: chunked\r\n".getBytes());
				contentStream.write("\r\n".getBytes()); // This ends the Header.
														// If Body follows, use
														// an empty line.

				if (_binaryAttachment != null && _binaryAttachmentSize > 0) {
					// The chunk size line is hexadecimal; for example, a 300-byte payload writes
					// "12c" before the bytes.
					contentStream.write((Integer.toHexString(_binaryAttachmentSize) + "\r\n").getBytes());
					contentStream.write(_binaryAttachment, 0, _binaryAttachmentSize);
					contentStream.write("\r\n".getBytes());
				}
				contentStream.write("0\r\n".getBytes());
				contentStream.write("\r\n".getBytes());
			} else {
				throw new IllegalArgumentException("Encoding Mode :" + _encodingMode.toString() + " is not supported by REST API");
			}
		} else {
			// Content-Length comes from the cached size string, so it reflects the last size
			// passed to setBinaryAttachment even if the array is null, while the body is written
			// only when the array is non-null and the size is above 0.
			if (_binaryAttachmentSizeStr == null) {
				contentStream.write("Content-Length: 0\r\n".getBytes());
			} else {
				contentStream.write("Content-Length: ".getBytes());
				contentStream.write(_binaryAttachmentSizeStr.getBytes());
				contentStream.write("\r\n".getBytes());
				if (_isBinary) {
					contentStream.write("Content-Type: application/octet-stream\r\n".getBytes());
				} else {
					// Content-type: text/xml is for TEXT XML
					contentStream.write("Content-Type: text/xml\r\n".getBytes());
				}
			}
			contentStream.write("\r\n".getBytes()); // This ends the Header. If
													// Body follows, use an
													// empty line.

			if (_binaryAttachment != null && _binaryAttachmentSize > 0) {
				contentStream.write(_binaryAttachment, 0, _binaryAttachmentSize);
			}
		}
		contentStream.flush();

	}

	public Boolean getDmqEligible() {
		return _dmqEligible;
	}

	/**
	 * Once set, DMQ eligibility is written as a header on every later write, since no setter
	 * returns it to null.
	 */
	public void setDmqEligible(boolean dmqEligible) {
		_dmqEligible = dmqEligible;
	}

	public Long getTimeToLive() {
		return _timeToLive;
	}

	/**
	 * A null argument clears _timeToLive, which suppresses the header, but leaves the old string
	 * in place; a repeated equal value skips re-formatting.
	 */
	public void setTimeToLive(Long timeToLive) {
		if (timeToLive != null) {
			if (_timeToLive != null) {
				if (!_timeToLive.equals(timeToLive)) {
					this._timeToLive = timeToLive;
					this._timeToLiveStr = timeToLive.toString();
				}
			} else {
				this._timeToLive = timeToLive;
				this._timeToLiveStr = timeToLive.toString();
			}
		} else {
			_timeToLive = null;
		}
	}

	public String getPassword() {
		return _password;
	}

	/**
	 * Drops the cached credential when the password changes or when none was set before, so the
	 * next write re-encodes it.
	 */
	public void setPassword(String password) {
		if (_password == null || _password.equals(password) == false) {
			if (_userPassBase64 != null) {
				_userPassBase64 = null;
			}
		}
		_password = password;

	}

	public String getUsername() {
		return _username;
	}

	/**
	 * Drops the cached credential only when a previous username existed and differs; setting one
	 * for the first time leaves any cache as it is.
	 */
	public void setUsername(String username) {
		if (_username != null && _username.equals(username) == false) {
			if (_userPassBase64 != null) {
				_userPassBase64 = null;
			}
		}
		this._username = username;
	}

	public void setAuthenticationScheme(Constants.GenericAuthenticationScheme authScheme) {
		_authScheme = authScheme;
	}

	public Constants.GenericAuthenticationScheme getAuthenticationScheme() {
		return _authScheme;
	}

	public String getClientName() {
		return _clientName;
	}

	public void setClientName(String clientName) {
		_clientName = clientName;
	}

	public String getClientDescription() {
		return _clientDescription;
	}

	public void setClientDescription(String clientDescription) {
		_clientDescription = clientDescription;
	}
}
