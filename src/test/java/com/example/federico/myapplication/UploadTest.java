/*
 * Drives the alarm-driven uploads against an AggregatorStub on a free local port:
 * DataServiceAlarmReceiver starts DataService, which posts the CACHE database's pending events,
 * and SampleRateTimeReceiver posts the RAW_ACC database's raw events, both after logging in. Each
 * test starts with reset statics and the stub's address stored as AG_ENTRY_POINT, and stops the
 * stub after. Uploads finish on AsyncTasks, so tests poll with TestSupport.waitFor until the stub
 * or the database shows the result. The last two tests call Lite and RESTTasks directly.
 */
package com.example.federico.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.example.federico.myapplication.monitoring.DataService;
import com.example.federico.myapplication.monitoring.DataServiceAlarmReceiver;
import com.example.federico.myapplication.monitoring.imu.SampleRateTimeReceiver;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SmallEvents;
import com.example.federico.myapplication.rest.Link;
import com.example.federico.myapplication.rest.Lite;
import com.example.federico.myapplication.rest.RESTTasks;
import com.example.federico.myapplication.rest.Request;
import com.example.federico.myapplication.rest.Response;
import com.example.federico.myapplication.rest.callbacks.GenericCallback;
import com.example.federico.myapplication.rest.exceptions.HTTPException;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import aggregator.AggregatorStub;

/** The alarm-driven uploads to the aggregator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private AggregatorStub stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Port 0 lets the system pick a free port; the one user gets id "1", the id sentKeys
        // reads.
        stub = new AggregatorStub(0, Map.of("ann@example.org", "secret"));
        TestSupport.pointAt(ctx, stub);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void dataAlarmTick() {
        // Clearing first makes the next started service the one this tick asked for.
        shadowOf(ctx).clearStartedServices();
        new DataServiceAlarmReceiver().onReceive(ctx, new Intent());
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds DataService with that
        // intent and runs onStartCommand itself.
        Robolectric.buildService(DataService.class, started).create().startCommand(0, 1);
    }

    /**
     * The key of each event the stub kept for user 1, across batches in arrival order.
     */
    private List<String> sentKeys() {
        List<String> keys = new ArrayList<>();
        for (JsonArray batch : stub.getBatches("1"))
            for (int i = 0; i < batch.size(); i++)
                keys.add(batch.get(i).getAsJsonObject().get("key").getAsString());
        return keys;
    }

    @Test
    public void dataServiceUploadsPendingCacheEventsInBatchesOfEight() throws Exception {
        // The stored token "stale" was never issued by the stub, so an upload only gets through
        // after a fresh login.
        TestSupport.storeUser(ctx, "ann@example.org", "secret", "1", "stale");
        SmallEvents cache = new SmallEvents(ctx, "CACHE");
        cache.newEvent("RAW_ACC", "1;2;3", "", 10, 10);
        for (int i = 0; i < 16; i++)
            cache.newEvent("STEPS_MINUTES", String.valueOf(i), "", 100 + i, 130 + i);

        dataAlarmTick();
        TestSupport.waitFor(() -> cache.getPendingEvents().isEmpty() && stub.getBatches("1").size() == 3);

        // 17 pending events taken eight at a time give 8, 8 and 1; the RAW_ACC event is left out
        // of the first posted batch, making it 7, yet nothing stays pending afterwards.
        assertEquals(List.of(7, 8, 1), List.of(stub.getBatches("1").get(0).size(), stub.getBatches("1").get(1).size(), stub.getBatches("1").get(2).size()));
        assertEquals(16, sentKeys().size());
        assertTrue(sentKeys().stream().allMatch("STEPS_MINUTES"::equals));
        assertNotNull(new Settings(ctx).getSettingFromKey("last.service.run"));
    }

    @Test
    public void anHttpErrorMarksNothingAndTheNextTickSends() throws Exception {
        // A wrong password makes the stub answer the login with 401.
        TestSupport.storeUser(ctx, "ann@example.org", "changed", "1", "stale");
        SmallEvents cache = new SmallEvents(ctx, "CACHE");
        cache.newEvent("LABEL", "SCREEN_ON", "", 100, 160);

        dataAlarmTick();
        // The failed login is only visible in the stub's log; idling after it lets the callback
        // run before the event is checked to be still pending.
        TestSupport.waitFor(() -> stub.getRequestLog().contains("POST /api/login -> 401"));
        TestSupport.idle();
        assertEquals(1, cache.getPendingEvents().size());

        // With the right password the next tick sends the same event.
        TestSupport.storeUser(ctx, "ann@example.org", "secret", "1", "stale");
        dataAlarmTick();
        TestSupport.waitFor(() -> cache.getPendingEvents().isEmpty());
        assertEquals(List.of("LABEL"), sentKeys());
    }

    @Test
    public void rawUploadSendsRawEventsOneARequest() throws Exception {
        TestSupport.storeUser(ctx, "ann@example.org", "secret", "1", "stale");
        SmallEvents raw = new SmallEvents(ctx, "RAW_ACC");
        raw.newEvent("OTHER", "x", "", 5, 5);
        raw.newEvent("RAW_ACC", "0.1;0.2;9.8", "", 10, 10);
        raw.newEvent("RAW_WIFI_FP", "home,aa:bb,-40|", "SSID,BSSID,RSSI|", 20, 20);

        // The receiver is called directly; bUploading drops back to false once the upload is over.
        new SampleRateTimeReceiver().onReceive(ctx, new Intent());
        TestSupport.waitFor(() -> !SampleRateTimeReceiver.bUploading);

        // Two requests for the two raw events, each alone in its batch; the OTHER event is not
        // sent but is no longer pending either.
        assertEquals(2, stub.getBatches("1").size());
        assertEquals(List.of("RAW_ACC", "RAW_WIFI_FP"), sentKeys());
        assertTrue(raw.getPendingEvents().isEmpty());
    }

    @Test
    public void withNoUserLoggedInNothingIsPosted() {
        AtomicReference<String> error = new AtomicReference<>();
        // With no user stored, sendEventsList must fail through onError before any request reaches
        // the stub.
        Lite.getInstance().sendEventsList(ctx, new GenericCallback() {
            public void onSuccess(String json) { }
            public void onError(Exception e) { error.set(e.getMessage()); }
            public void onHTTPError(HTTPException e) { }
        }, new ArrayList<>());

        assertEquals("The user is not logged in!", error.get());
        assertTrue(stub.getRequestLog().isEmpty());
    }

    @Test
    public void anyTwoHundredIsASuccessAndABodilessErrorKeepsItsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The requested path is the status to answer with; only 201 gets a body, "{}" of 2
            // bytes, while -1 sends headers with no body at all.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(status, status == 201 ? 2 : -1);
            if (status == 201)
                exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Request request = new Request();
            request.link = new Link();
            request.link.Method = Link.Methods.POST;
            request.setBody("[]");
            request.link.Href = "http://127.0.0.1:" + server.getAddress().getPort() + "/201";
            Response created = RESTTasks.getInstance().sendRequestToServer(request);
            assertFalse(created.hasHTTPException());
            assertEquals("{}", created.body);
            request.link.Href = "http://127.0.0.1:" + server.getAddress().getPort() + "/204";
            // A 204 with no body still counts as success, and a 500 with no body keeps its status
            // in the exception.
            assertFalse(RESTTasks.getInstance().sendRequestToServer(request).hasHTTPException());
            request.link.Href = "http://127.0.0.1:" + server.getAddress().getPort() + "/500";
            assertEquals(500, RESTTasks.getInstance().sendRequestToServer(request).getException().getStatusCode());
        } finally {
            server.stop(0);
        }
    }
}
