/*
 * Robolectric tests of app-open tracking and of the message center fetch. The app-open checks
 * drive activities through ActivityControllers and compare the trackEvent lines found in the log.
 * The message center checks set a system property to a URL, call fetchMessages with a Results
 * listener, and wait on the fields its callbacks fill. After each test the URL property is cleared
 * and the server is stopped, so no test inherits another test's endpoint.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.SettingsActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.evdenor.manager.PIOApplication;
import com.evdenor.manager.messagecenter.PIOMCMessage;
import com.evdenor.manager.messagecenter.PIOMCMessageError;
import com.evdenor.manager.messagecenter.PIOMCMessageListener;
import com.evdenor.manager.messagecenter.PIOMessageCenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The property that the message center takes its base URL from. With it cleared, a fetch fails
     * with ERROR_INVALID_URL.
     */
    private static final String URL_PROPERTY = "evdenor.messagecenter.url";

    @After
    public void tearDown() {
        System.clearProperty(URL_PROPERTY);
        TestApp.stopServer();
    }

    @Test
    public void eachOpeningOfTheAppReportsHowItWasOpened() {
        // The extra marks this launch as coming from a push. Pause and stop then end that launch,
        // and the next launch, which has no extra, is expected to log its own opening.
        Intent fromPush = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("evdeNorLaunchSource", "pushNotification");
        Robolectric.buildActivity(MainActivity.class, fromPush).setup().pause().stop();
        Robolectric.buildActivity(MainActivity.class).setup();

        // One event is expected per opening, in launch order.
        assertEquals(Arrays.asList("trackEvent $PushAppOpen", "trackEvent $ExplicitAppOpen"), trackedEvents());
    }

    @Test
    public void movingBetweenActivitiesOrRotatingKeepsTheAppOpenWithNoNewAppOpen() {
        // Settings starts before main stops and web starts before settings stops, and then web is
        // recreated. Only the first launch may log an opening, and the app must still report OPEN.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        main.pause().stop();
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class).setup();
        settings.pause().stop().destroy();
        web.recreate();

        assertEquals(Arrays.asList("trackEvent $ExplicitAppOpen"), trackedEvents());
        // getCurrentAppStatus is called by name on the application through ReflectionHelpers.
        assertEquals(PIOApplication.Status.OPEN, ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "getCurrentAppStatus"));
    }

    /**
     * Keeps only the messages that start with trackEvent from that tag's log entries, in logged
     * order.
     */
    private static List<String> trackedEvents() {
        return ShadowLog.getLogsForTag("evdenor").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("trackEvent")).collect(Collectors.toList());
    }

    @Test
    public void messageCenterListsTheServersMessagesWithTheirDates() throws Exception {
        TestApp.startServer();
        // The URL is set after startServer. The first message returned is expected to carry both a
        // sent and an expiry timestamp.
        System.setProperty(URL_PROPERTY, "http://api.evdenor.example/messagecenter/");
        Results results = new Results();

        PIOMessageCenter.fetchMessages(RuntimeEnvironment.getApplication(), "Default", results);

        TestApp.await(() -> results.messages != null);
        PIOMCMessage spring = results.messages.get(0);
        assertEquals(Arrays.asList("m1", "m2"), results.messages.stream().map(PIOMCMessage::getId).collect(Collectors.toList()));
        assertEquals(Instant.parse("2026-01-15T10:00:00Z"), spring.getSentTimestamp().toInstant());
        assertEquals(Instant.parse("2030-12-31T23:59:59Z"), spring.getExpiryTimestamp().toInstant());
        // A message with no expiry gives null rather than a default timestamp.
        assertNull(results.messages.get(1).getExpiryTimestamp());
    }

    @Test
    public void messageCenterReportsWhyTheMessagesCouldNotBeHad() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the URL; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mc/", exchange -> {
            // The message center name is the path segment after /mc/, which the fetch is expected
            // to append. Worked case: fetching NoKey requests /mc/NoKey, gets 200 with a body that
            // has no messages key, and must fail with ERROR_EMPTY_RESPONSE.
            String name = exchange.getRequestURI().getPath().substring("/mc/".length());
            // Denied gets 403 with a status text, BadDate gets a message whose sent_ts is not a
            // date, and any other name gets an empty items list.
            int status = name.equals("Denied") ? 403 : 200;
            String body = name.equals("Denied") ? "{\"status\":\"App not registered\"}"
                    : name.equals("BadDate") ? "{\"messages\":[{\"id\":\"m9\",\"sent_ts\":\"yesterday\"}]}"
                    : "{\"items\":[]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Declaring the exact byte length up front sends the body with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/mc/");
            assertEquals(PIOMCMessageError.ERROR_EMPTY_RESPONSE, firstFailure("NoKey"));
            assertEquals(PIOMCMessageError.ERROR_INVALID_PAYLOAD, firstFailure("BadDate"));
            PIOMCMessageError denied = firstFailure("Denied");
            assertEquals(PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS, denied);
            // For a bad status, the error carries the body's status text as its description.
            assertEquals("App not registered", denied.getErrorDescription());

            // With the property cleared there is no URL at all, and that case has its own error.
            System.clearProperty(URL_PROPERTY);
            assertEquals(PIOMCMessageError.ERROR_INVALID_URL, firstFailure("Default"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aFailedFetchIsReportedOnceOnTheMainThread() throws Exception {
        TestApp.startServer();
        // This path is expected to answer with a bad status, so the fetch fails.
        System.setProperty(URL_PROPERTY, "http://api.evdenor.example/no-message-center/");
        Results results = new Results();

        PIOMessageCenter.fetchMessages(RuntimeEnvironment.getApplication(), "Default", results);

        TestApp.await(() -> !results.failures.isEmpty());
        // The pause leaves time for a second failure to arrive, yet the list must still hold
        // exactly one error.
        Thread.sleep(200);
        TestApp.await(() -> true);
        assertEquals(Arrays.asList(PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS), results.failures);
        assertTrue(results.failedOnMainThread);
    }

    /**
     * Fetches one named message center and returns the first error it reports.
     */
    private static PIOMCMessageError firstFailure(String messageCenterName) throws Exception {
        Results results = new Results();
        PIOMessageCenter.fetchMessages(RuntimeEnvironment.getApplication(), messageCenterName, results);
        TestApp.await(() -> !results.failures.isEmpty());
        return results.failures.get(0);
    }

    /**
     * Listener that keeps what a fetch reports. The callbacks write its fields and the test's
     * waits read them; volatile fields and a copy-on-write list make those writes visible
     * whichever thread calls back.
     */
    private static class Results implements PIOMCMessageListener {
        volatile List<PIOMCMessage> messages;
        final List<PIOMCMessageError> failures = new CopyOnWriteArrayList<>();
        volatile boolean failedOnMainThread;

        @Override
        public void onSuccess(String messageCenterName, List<PIOMCMessage> messages) {
            this.messages = messages;
        }

        @Override
        public void onFailure(String messageCenterName, PIOMCMessageError error) {
            // Set on every failure, so it reflects the thread of the latest one.
            failedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            failures.add(error);
        }
    }
}
