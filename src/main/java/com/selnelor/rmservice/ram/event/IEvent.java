/*
 * Event sources register one listener with a context and post events to it.
 */
package com.selnelor.rmservice.ram.event;

import android.content.Context;

public interface IEvent {
    void setListener(Listener listener, Context context);
    void post(Event event);

    interface Listener {
        void onEvent(Event event);
    }
}
