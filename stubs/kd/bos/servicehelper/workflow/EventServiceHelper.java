/* Stand-in for the host platform's event service: keeps each event it is given, readable by the example and the tests. */
package kd.bos.servicehelper.workflow;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventServiceHelper {
    private static final List<Map.Entry<String, String>> EVENTS = new CopyOnWriteArrayList<>();

    public static void triggerEventSubscribe(String eventNumber, String json) {
        EVENTS.add(new SimpleEntry<>(eventNumber, json));
    }

    public static List<Map.Entry<String, String>> getEvents() {
        return EVENTS;
    }
}
