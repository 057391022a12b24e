/*
 * Plain mutable carrier pairing an integer event type with a string message.
 */
package com.selnelor.rmservice.ram.event;

public class Event {
    public int mType = 0;
    public String mMsg = "";

    public Event() {
        this(0, "");
    }

    public Event(int type, String msg) {
        mType = type;
        mMsg = msg;
    }
}
