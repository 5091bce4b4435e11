/*
 * Callback through which a receiver delivers each parsed broadcast as a map.
 */
package com.weldeno.talk.receiver;

import java.util.HashMap;

public interface ReceiverEvent {
    public void onMyEvent(HashMap resultMap);
}
