/*
 * Wires HeartbeatController through a Firebase ComponentRuntime by hand and checks its per-day
 * bookkeeping: usage status for a library, recording heartbeats, and handing them out in a
 * compressed header. Every executor is direct, so recording and header building run on the test
 * thread. The header is decoded back into JSON to check two things: two recordings on one day give
 * a single dated entry for the user agent, and reading the header clears what was stored.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatControllerTest {
    @Test
    public void recordedHeartbeatIsSentOnceInTheHeader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.initializeApp(context,
                new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build(), "game");
        // A direct executor runs each task on the calling thread. It serves both as the runtime's
        // executor and as the Background-qualified one the controller is given.
        Executor direct = Runnable::run;
        HeartbeatController controller = ComponentRuntime.builder(direct)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(app, FirebaseApp.class))
                .addComponent(Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class))
                .addComponent(Component.of((UserAgentPublisher) () -> "game-1.0", UserAgentPublisher.class))
                .addComponent(Component.of(direct, Qualified.qualified(Background.class, Executor.class)))
                .addComponent(HeartbeatController.getComponent())
                .build()
                .get(HeartbeatController.class);

        // The first query for a library reports GLOBAL, and a second one right after reports NONE.
        assertEquals(HeartbeatInfo.UsageStatus.GLOBAL, controller.getUsageStatus("fire-iid"));
        assertEquals(HeartbeatInfo.UsageStatus.NONE, controller.getUsageStatus("fire-iid"));
        // Two recordings on the same day must not add a second date, as the single-date
        // expectation below shows.
        controller.recordHeartbeat();
        controller.recordHeartbeat();
        JSONArray heartbeats = header(controller).getJSONArray("heartbeats");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Today is formatted in UTC as yyyy-MM-dd to match the one stored date.
        assertEquals("[{\"agent\":\"game-1.0\",\"dates\":[\"" + day.format(new Date()) + "\"]}]", heartbeats.toString());
        // A second read yields an empty list, so building the header consumes the stored
        // heartbeats.
        assertEquals(0, header(controller).getJSONArray("heartbeats").length());
    }

    private static JSONObject header(HeartbeatController controller) throws Exception {
        // The header is gzip-compressed UTF-8 JSON, then URL-safe Base64 without wrapping or
        // padding; the steps below reverse that in order. getResult is read without waiting, which
        // relies on the direct executors having finished the task.
        byte[] zipped = Base64.decode((String) controller.getHeartbeatHeader().getResult(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
