// Stand-in for the native messaging API's (solclientj) error info: the sub code, response code
// and text of the last failure.
package com.dorlavan.solclientj.core;

public class SolclientErrorInfo {
    private final int _subCode;
    private final int _responseCode;
    private final String _errorStr;

    public SolclientErrorInfo(int subCode, int responseCode, String errorStr) {
        _subCode = subCode;
        _responseCode = responseCode;
        _errorStr = errorStr;
    }

    public int getSubCode() {
        return _subCode;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public String getErrorStr() {
        return _errorStr;
    }

    @Override
    public String toString() {
        return "subCode=" + SolEnum.SubCode.toString(_subCode) + " responseCode=" + _responseCode + " error='" + _errorStr + "'";
    }
}
