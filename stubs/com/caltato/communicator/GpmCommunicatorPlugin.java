// Stand-in for the communicator, the bridge between the engine and native plug-ins: a small
// working replacement with the members that the plug-in calls, plus the engine's side of it.
package com.caltato.communicator;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GpmCommunicatorPlugin {
    /** The messages that plug-ins sent on their own, in order, for the engine's side to read. */
    public static final List<GpmCommunicatorMessage> responses = new ArrayList<>();

    private static final Map<String, GpmCommunicatorReceiver> receivers = new HashMap<>();

    public static void addReceiver(String domain, GpmCommunicatorReceiver receiver) {
        receivers.put(domain, receiver);
    }

    public static void sendResponseMessage(GpmCommunicatorMessage message) {
        responses.add(message);
    }

    /** The engine's side: hands the message to the receiver of its domain. */
    public static void requestAsync(GpmCommunicatorMessage message) {
        receivers.get(message.domain).onRequestMessageAsync(message);
    }

    /** The engine's side: hands the message to the receiver of its domain and returns its answer. */
    public static GpmCommunicatorMessage requestSync(GpmCommunicatorMessage message) {
        return receivers.get(message.domain).onRequestMessageSync(message);
    }
}
