/*
 * Tests the tracking service: opening an issue sends view and page-view events, a send that fails
 * keeps its events for the next batch, and a catalog's tracking template is added to a link's
 * query. The first two tests check what the local catalog server received, while the last one only
 * builds a URL.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.tracking.TrackingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import roboguice.RoboGuice;
import stubserver.CatalogStubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * The server is started before the activity is built, so the events sent while opening the
     * issue reach it.
     */
    @Test
    public void openingACatalogAndViewingAPageAreSentToTheTrackingService() throws Exception {
        CatalogStubServer server = TestApp.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestApp.openIssue(activity, 0);

        TestApp.await(() -> server.trackedEvents().contains("view") && server.trackedEvents().contains("page-view"));
        // Checks the first recorded request: its body carries a session_key field, and it arrived
        // over TLS.
        assertTrue(server.trackBodies().get(0).contains("\"session_key\""));
        assertTrue(server.trackOverTls().get(0));
    }

    /**
     * No server is running at the start of this test, since each teardown stops it, so the first
     * manual send fails.
     */
    @Test
    public void aFailedSendKeepsItsEventsForTheNextBatch() throws Exception {
        TrackingService tracking = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(TrackingService.class);
        IssueModel issue = new IssueModel();
        issue.ID = "1001";
        tracking.trackViewCatalog(issue);
        // A live reference to the service's private queue, read by reflection, so later size
        // checks see what the service does to it.
        List<?> queued = ReflectionHelpers.getField(tracking, "_eventsCache");

        tracking.fireTrackingManually();
        // The queue is emptied as soon as a send starts, and the event comes back only after the
        // failed request returns.
        assertEquals(0, queued.size());
        TestApp.await(() -> queued.size() == 1);

        CatalogStubServer server = TestApp.startServer();
        tracking.fireTrackingManually();
        TestApp.await(() -> server.trackedEvents().contains("view"));
        assertEquals(0, queued.size());
    }

    /**
     * The template's placeholder is replaced by trackingVars, and the result is added to the
     * link's existing query with an ampersand after look=1.
     */
    @Test
    public void aCatalogsTrackingParametersJoinALinksQuery() {
        CatalogModel catalog = new CatalogModel();
        catalog.trackLinksAppend = "src={{catalog_var}}";
        catalog.trackingVars = "spring2026";
        assertEquals("http://store.example/runway?look=1&src=spring2026", catalog.createTrackingUrl("http://store.example/runway?look=1"));
    }
}
