/*
 * Wraps the default EventBus: setRegistered brings each given object to the requested registered
 * state, and postEvent publishes an event to its subscribers.
 */
package otv.zedtema.video.eventbus;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

public class EventHelper {

    public static void setRegistered(boolean set, Object ... objects) {
        EventBus eventBus = getDefaultBus();
        for (Object obj : objects) {
            boolean registered = eventBus.isRegistered(obj);
            if (registered && !set) {
                eventBus.unregister(obj);
            } else if (!registered && set) {
                // A failed registration is swallowed, so that object stays unregistered and the
                // loop goes on with the rest.
                try {
                    eventBus.register(obj);
                } catch (EventBusException ignoredExc) {
                }
            }
        }
    }

    public static void postEvent(Object event) {
        getDefaultBus().post(event);
    }

    private static EventBus getDefaultBus() {
        return EventBus.getDefault();
    }
}
