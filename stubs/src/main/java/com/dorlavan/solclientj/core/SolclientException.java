// Stand-in for the native messaging API's (solclientj) exception: a failed call with its return
// code and error info.
package com.dorlavan.solclientj.core;

public class SolclientException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int _returnCode;
    private final SolclientErrorInfo _errorInfo;

    public SolclientException(String message, int returnCode, SolclientErrorInfo errorInfo) {
        super(message);
        _returnCode = returnCode;
        _errorInfo = errorInfo;
    }

    public int getReturnCode() {
        return _returnCode;
    }

    public SolclientErrorInfo getSolclientErrorInfo() {
        return _errorInfo;
    }
}
