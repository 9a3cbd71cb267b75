// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** One field of a message: name, optional numeric id, type code and value. */
public class TibrvMsgField {
    public String name;
    public Object data;
    public int id;
    public short type;

    public TibrvMsgField() {
    }

    public TibrvMsgField(String name, Object data, short type, int id) {
        this.name = name;
        this.data = data;
        this.type = type;
        this.id = id;
    }

    @Override
    public String toString() {
        return name + "=" + data;
    }
}
