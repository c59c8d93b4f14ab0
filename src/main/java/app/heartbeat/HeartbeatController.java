/*
 * Records heartbeats with the current user agent and later drains them into a compact request
 * header, as a Firebase component built by getComponent. recordHeartbeat and getHeartbeatHeader
 * run their storage work on the background executor and return Tasks. getUsageStatus runs on the
 * caller's thread. All three hold the controller's monitor while touching storage, so a store, a
 * global check and a read-then-delete never interleave. Before the user unlocks the device,
 * neither task touches storage: getHeartbeatHeader yields an empty string and recordHeartbeat
 * yields null.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.firebase.annotations.concurrent.Background;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import androidx.core.os.UserManagerCompat;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartbeatController implements HeartbeatHeaderSource, HeartbeatInfo {
    /**
     * Through the private constructor, each get() builds a new HeartbeatStorage named by the app's
     * persistence key, so storage is created inside the callable that uses it.
     */
    private final Provider storeProvider;
    /**
     * Only the size of this set is read: when it is empty, recordHeartbeat stores nothing.
     */
    private final Set heartbeatProviders;
    private final Executor executor;
    /**
     * Supplies the UserAgentPublisher whose user agent string is stored with each heartbeat.
     */
    private final Provider platformInfoProvider;
    private final Context context;

    private HeartbeatController(
            Context context,
            String heartbeatsName,
            Set heartbeatInfoProviders,
            Provider platformInfo,
            Executor executor) {
        // Wraps storage creation in a provider, so nothing is built until the first storage
        // access.
        this(
                new Provider() {
                    @Override
                    public Object get() {
                        return new HeartbeatStorage(context,
                                heartbeatsName);
                    }
                },
                heartbeatInfoProviders,
                executor,
                platformInfo,
                context);
    }

    public static Component getComponent() {
        // This key selects the Executor bound with the Background qualifier, which runs every
        // callable below.
        Qualified backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        // The component is registered under the class and both interfaces, so the same instance
        // answers lookups for either interface.
        return Component.builder(HeartbeatController.class, HeartbeatHeaderSource.class, HeartbeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .add(Dependency.requiredProvider(UserAgentPublisher.class))
                .add(Dependency.required(backgroundExecutor))
                .factory(
                        container -> {
                            // The persistence key names the storage, so each FirebaseApp keeps its
                            // own heartbeats.
                            return new HeartbeatController(
                                    container.get(Context.class),
                                    container.get(FirebaseApp.class).getPersistenceKey(),
                                    container.setOf(HeartBeatConsumer.class),
                                    container.getProvider(UserAgentPublisher.class),
                                    (Executor) container.get(backgroundExecutor));
                        })
                .build();
    }

    /**
     * Returns the stored heartbeats as a gzipped, URL-safe Base64 string and clears the
     * heartbeat storage.
     */
    @Override
    public Task getHeartbeatHeader() {
        // While the user is locked, this returns an already completed task with an empty string.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(
                executor,
                new Callable() {
                    @Override
                    public Object call() throws Exception {
                        // Holds the same monitor as getUsageStatus and the recordHeartbeat
                        // callable, so no heartbeat can be stored between the read and the delete
                        // below.
                        synchronized (HeartbeatController.this) {
                            HeartbeatStorage heartbeatStore = (HeartbeatStorage) storeProvider.get();
                            List heartbeats = heartbeatStore.getAllHeartbeats();
                            // Storage is cleared before the header is built, so each heartbeat
                            // appears in one header. If a later step throws, the task fails and
                            // those heartbeats are already gone.
                            heartbeatStore.deleteAllHeartbeats();
                            JSONArray heartbeatsJson = new JSONArray();
                            for (int i = 0; i < heartbeats.size(); i++) {
                                HeartBeatResult heartbeat = (HeartBeatResult) heartbeats.get(i);
                                JSONObject heartbeatJson = new JSONObject();
                                // Each entry becomes, for example,
                                // {"agent":"ua","dates":["d1","d2"]}, with the dates array built
                                // from the list of used dates.
                                heartbeatJson.put("agent", heartbeat.getUserAgent());
                                heartbeatJson.put("dates", new JSONArray(heartbeat.getUsedDates()));
                                heartbeatsJson.put(heartbeatJson);
                            }
                            JSONObject result = new JSONObject();
                            result.put("heartbeats", heartbeatsJson);
                            result.put("version", "2");

                            ByteArrayOutputStream out = new ByteArrayOutputStream();

                            // Gzip writes into the Base64 stream, which writes into out. Closing
                            // them in reverse order flushes the gzip trailer first and then the
                            // last Base64 bits, so out is complete only after this block.
                            // URL_SAFE, NO_WRAP and NO_PADDING make the output free of '+', '/',
                            // newlines and '='.
                            try (Base64OutputStream b64os = new Base64OutputStream(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                                    GZIPOutputStream gzipOs = new GZIPOutputStream(b64os)) {
                                gzipOs.write(result.toString().getBytes("UTF-8"));
                            }
                            // The Base64 output is plain ASCII, so decoding it as UTF-8 gives the
                            // header text unchanged.
                            return out.toString("UTF-8");
                        }
                    }
                });
    }

    @Override
    public synchronized HeartbeatInfo.UsageStatus getUsageStatus(String instrumentationId) {
        long now = System.currentTimeMillis();
        HeartbeatStorage heartbeatStore = (HeartbeatStorage) storeProvider.get();
        if (heartbeatStore.shouldSendGlobalHeartbeat(now)) {
            heartbeatStore.recordGlobalHeartbeat();
            return HeartbeatInfo.UsageStatus.GLOBAL;
        }
        return HeartbeatInfo.UsageStatus.NONE;
    }

    /**
     * Stores a heartbeat for the current user agent, if there are heartbeat providers.
     */
    public Task recordHeartbeat() {
        // An empty provider set completes with null without touching storage.
        if (heartbeatProviders.size() <= 0) {
            return Tasks.forResult(null);
        } else if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        } else {
            return Tasks.call(
                    executor,
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            synchronized (HeartbeatController.this) {
                                HeartbeatStorage heartbeatStore = (HeartbeatStorage) storeProvider.get();
                                UserAgentPublisher info = (UserAgentPublisher) platformInfoProvider.get();
                                // The storage receives the current time in milliseconds together
                                // with the agent string.
                                heartbeatStore.storeHeartbeat(System.currentTimeMillis(), info.getUserAgent());
                                return null;
                            }
                        }
                    });
        }
    }

    /* package */ HeartbeatController(
            Provider storeProvider,
            Set heartbeatInfoProviders,
            Executor executor,
            Provider platformInfoProvider,
            Context context) {
        this.storeProvider = storeProvider;
        this.heartbeatProviders = heartbeatInfoProviders;
        this.executor = executor;
        this.platformInfoProvider = platformInfoProvider;
        this.context = context;
    }
}
