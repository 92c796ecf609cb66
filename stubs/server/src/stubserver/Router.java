package stubserver;

import java.util.HashMap;
import java.util.Map;

/** Action name -> handler. */
final class Router {
    interface Action {
        Map<String, Object> handle(Req req);
    }

    private final Map<String, Action> actions = new HashMap<>();

    void add(String name, Action action) {
        if (actions.put(name, action) != null) throw new IllegalStateException("action twice: " + name);
    }

    Action get(String name) {
        return actions.get(name);
    }
}
