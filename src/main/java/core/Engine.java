/*
 * Keeps the event queue, persists it, and uploads it in batches. The core feeds records through
 * add. flush snapshots the queue and builds a batch from the core's header and the events. It then
 * sets HTTP headers, optionally encrypts or gzips the body, and posts it through the core's
 * NetClient. Sent records leave the queue only on a successful response, and trackers then get
 * each record's step. reschedule ties periodic flushes to the core's started flag and interval.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import annotation.Nullable;
import annotation.WorkerThread;
import applog.api.EventCallback;
import applog.api.EventTracker;
import applog.api.RequestContext;
import applog.api.ResponseHandler;
import applog.api.ResultCallback;
import data.Storage;
import trace.TracingConfig;

/** The event queue, kept in the core's Storage after init, its upload and one background thread. */
public class Engine {
    private final AppLogCoreImpl core;
    /**
     * Guarded by synchronizing on the list itself, which caller threads and the upload callback
     * share.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    /**
     * Step per queued record, read at commit; records restored from storage have none.
     */
    private final Map<JSONObject, Long> steps = new ConcurrentHashMap<>();
    /**
     * A daemon thread, so pending delayed tracks and periodic flushes do not keep the JVM from
     * exiting.
     */
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "applog-engine");
        t.setDaemon(true);
        return t;
    });
    @Nullable
    private ScheduledFuture<?> periodic;
    @Nullable
    private Storage storage;

    Engine(AppLogCoreImpl core) {
        this.core = core;
    }

    void schedule(Runnable task, long delayMs) {
        thread.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    synchronized void reschedule() {
        if (periodic != null) {
            // cancel(false) lets a flush that is already running finish.
            periodic.cancel(false);
        }
        int every = core.getFlushInterval();
        // With interval 60000 the first flush comes 60 s after reschedule, and each later one 60 s
        // after the previous flush ends. Nothing is scheduled while the core is not started.
        periodic = core.isStarted() ? thread.scheduleWithFixedDelay(this::flush, every, every, TimeUnit.MILLISECONDS) : null;
    }

    void setStorage(Storage storage) {
        synchronized (queue) {
            this.storage = storage;
            String stored = storage.get("queue");
            try {
                JSONArray old = new JSONArray(stored == null ? "[]" : stored);
                for (int i = 0; i < old.length(); i++) {
                    // Stored records are inserted at indexes 0, 1 and so on, keeping their order
                    // ahead of events added before init. If parsing fails partway, the records
                    // read so far stay.
                    queue.add(i, old.getJSONObject(i));
                }
            } catch (JSONException e) {
                // an unreadable stored queue is dropped
            }
            // Writes the merged queue back at once.
            save();
        }
    }

    boolean isCacheEnabled() {
        return storage != null;
    }

    void add(JSONObject record, long step) {
        synchronized (queue) {
            queue.add(record);
            steps.put(record, step);
            // Each add rewrites the whole queue to storage, so its cost grows with the queue
            // length.
            save();
        }
    }

    int size() {
        synchronized (queue) {
            return queue.size();
        }
    }

    void clear() {
        synchronized (queue) {
            queue.clear();
            steps.clear();
            save();
        }
    }

    private void save() {
        // Does nothing before setStorage; callers hold the queue lock.
        if (storage != null) {
            storage.put("queue", new JSONArray(queue).toString());
        }
    }

    /** Posts the queue as one batch; the sent events leave it only when the server accepts them. */
    @WorkerThread
    public synchronized void flush() {
        List<JSONObject> sent;
        synchronized (queue) {
            // Snapshot taken under the lock. Events added during the upload are not in sent, so a
            // success never removes them.
            sent = new ArrayList<>(queue);
        }
        if (sent.isEmpty()) {
            return;
        }
        // getHeaderJson returns a copy, so provider params added here override same-named header
        // keys without being stored.
        JSONObject header = core.getHeaderJson();
        Map<String, String> params = core.paramsProvider == null ? null : core.paramsProvider.getParams();
        if (params != null) {
            params.forEach((key, value) -> AppLogCoreImpl.put(header, key, value));
        }
        JSONObject batch = AppLogCoreImpl.put(new JSONObject(), "header", header);
        AppLogCoreImpl.put(batch, "events", new JSONArray(sent));
        if (TracingConfig.isEnabled()) {
            AppLogCoreImpl.put(batch, "trace_id", UUID.randomUUID().toString());
        }
        // The callback sees the full batch before it is encoded.
        if (core.jsonCallback != null) {
            core.jsonCallback.onJson(batch);
        }
        String url = core.serverUrl;
        RequestContext rc = new RequestContext(url);
        // Provider headers override header params, and Content-Type is always forced.
        Map<String, String> headers = new HashMap<>(core.getHeaderParams());
        Map<String, String> provided = core.headerProvider == null ? null : core.headerProvider.getHeaders(rc);
        if (provided != null) {
            headers.putAll(provided);
        }
        headers.put("Content-Type", "application/json; charset=utf-8");
        if (core.gzip) {
            headers.put("Content-Encoding", "gzip");
        }
        String json = batch.toString();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // With encryption the body is the Base64 text from encryptData, compressed inside when
        // gzip is on. Otherwise the JSON is gzipped or sent as plain UTF-8.
        if (core.encrypt) {
            headers.put("X-Encrypted", "aes");
            body = core.encryptData(core.getContext(), json, core.gzip, rc).getBytes(StandardCharsets.UTF_8);
        } else if (core.gzip) {
            body = gzip(body);
        }
        // Timing starts just before the post, so the reported duration covers the request only.
        long begin = System.currentTimeMillis();
        core.netClient.post(url, headers, body, new ResponseHandler() {
            public void onResponse(@Nullable JSONObject response) {
                synchronized (queue) {
                    // Removes only the records in this batch.
                    queue.removeAll(sent);
                    save();
                }
                for (JSONObject record : sent) {
                    // The step is dropped once committed; a record restored from storage reports
                    // 0.
                    Long step = steps.remove(record);
                    for (EventTracker t : core.trackers) {
                        t.onEventCommit(step == null ? 0 : step, record.optString("event"), record.optJSONObject("params"));
                    }
                }
                done(true, batch, response, null, begin);
            }

            public void onFailure(@Nullable String error) {
                // Failure leaves the queue as it was, so the same events go out again on the next
                // flush.
                done(false, batch, null, error, begin);
            }
        });
    }

    private void done(boolean ok, JSONObject batch, @Nullable JSONObject response, @Nullable String error, long begin) {
        for (EventCallback c : core.eventCallbacks) {
            c.onBatch(ok, batch);
            if (!ok) {
                // A missing URL or error is passed as the text null.
                c.onFailure(String.valueOf(core.serverUrl), String.valueOf(error));
            }
        }
        for (ResultCallback c : core.resultCallbacks) {
            // Result carries the response text, or null when there is no response.
            c.onResult(new ResultCallback.Result(response == null ? null : response.toString()));
        }
        if (core.timingListener != null) {
            core.timingListener.onDuration(System.currentTimeMillis() - begin);
            core.timingListener.onData(response);
        }
    }

    static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream must close before toByteArray so the gzip trailer is written, which
        // try-with-resources ensures; an IOException becomes unchecked.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
