// Stand-in for the native messaging API's (solclientj) MutableInteger: an int out-parameter.
package com.dorlavan.solclientj.core.handle;

public class MutableInteger {
    private int _value;

    public MutableInteger(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    void add(int n) {
        _value += n;
    }
}
