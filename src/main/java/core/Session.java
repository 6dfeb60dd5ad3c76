package core;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The current session: a random id, its start and last-event times, and the timeout after which
 * the next event opens a new session.
 */
public class Session {
    public static final long DEFAULT_TIMEOUT = 30_000L;

    private String id = "";
    private long startTime;
    private long lastEventTime;
    private long timeout = DEFAULT_TIMEOUT;

    public String getId() {
        return id;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** True when there is no session or the last event is older than the timeout. */
    public boolean isExpired(long now) {
        return id.isEmpty() || now - lastEventTime > timeout;
    }

    void begin(long now) {
        id = UUID.randomUUID().toString();
        startTime = lastEventTime = now;
    }

    void touch(long now) {
        lastEventTime = now;
    }

    void end() {
        id = "";
    }

    JSONObject toJson(long now) {
        JSONObject o = new JSONObject();
        AppLogCoreImpl.put(o, "session_id", id);
        AppLogCoreImpl.put(o, "start_time", startTime);
        return AppLogCoreImpl.put(o, "duration", now - startTime);
    }
}
