/*
 * Carries a failure from the native messaging layer as a checked exception that also keeps the
 * layer's subcode, the subcode's readable name, the response code and the error text. Two
 * constructors fill those fields from an error-info object: one appends that object's text to a
 * caller message, and the other chains the library exception as the cause.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.SolclientErrorInfo;
import com.dorlavan.solclientj.core.SolclientException;

public class JniClientException extends Exception {

	private static final long serialVersionUID = 4493814892789109142L;
	private int _subCode;
	private String _subCodeStr;
	private int _responseCode;
	private String _responsePhrase;

	public JniClientException(String message, int subCode, String subCodeStr, int responseCode, String responsePhrase) {
		super(message);
		this._subCode = subCode;
		this._subCodeStr = subCodeStr;
		this._responseCode = responseCode;
		this._responsePhrase = responsePhrase;
	}

	/**
	 * Prefixes the caller's message to the error-info text and fills all four fields from ei, so
	 * ei must not be null.
	 */
	public JniClientException(String message, SolclientErrorInfo ei) {
		this(message + "; SolclientErrorInfo: " + ei.toString(), ei.getSubCode(),
				SolEnum.SubCode.toString(ei.getSubCode()), ei.getResponseCode(), ei.getErrorStr());
	}

	/**
	 * The message comes from the wrapped exception, and the fields are filled the same way as in
	 * the error-info constructor.
	 */
	public JniClientException(SolclientException e) {
		super(e);
		SolclientErrorInfo ei = e.getSolclientErrorInfo();
		this._subCode = ei.getSubCode();
		this._subCodeStr = SolEnum.SubCode.toString(ei.getSubCode());
		this._responseCode = ei.getResponseCode();
		this._responsePhrase = ei.getErrorStr();
	}

	public int getSubCode() {
		return _subCode;
	}

	public String getSubCodeStr() {
		return _subCodeStr;
	}

	public int getResponseCode() {
		return _responseCode;
	}

	public String getResponsePhrase() {
		return _responsePhrase;
	}
}
