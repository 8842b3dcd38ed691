// Stand-in for the native messaging API (solclientj): the common part of its named resources
// (topics, queues, topic endpoints, client names), equal when of the same kind and name.
package com.dorlavan.solclientj.core.resource;

public abstract class Resource {
    private final String _name;
    private final boolean _durable;
    private final boolean _temporary;
    private final String[] _props;

    protected Resource(String name, boolean durable, boolean temporary, String[] props) {
        _name = name;
        _durable = durable;
        _temporary = temporary;
        _props = props;
    }

    public String getName() {
        return _name;
    }

    public boolean isDurable() {
        return _durable;
    }

    public boolean isTemporary() {
        return _temporary;
    }

    /** The ENDPOINT_* properties given when the reference was made (null when none). */
    public String[] getProps() {
        return _props;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Resource) o)._name.equals(_name);
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + _name + "'";
    }
}
