/*
 * Tests the list of other apps that is fetched over HTTP. Before each test, a local server on a
 * free port answers /applist.json with mBody, and openAppList points AppListActivity at it through
 * the intent's data URI. AsyncTask work is made to run inline, so the rows already hold the parsed
 * names and descriptions when setup returns. An entry missing fields, or no server at all, must
 * leave the list empty.
 */
package com.vellavik.girl;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenia.a0007.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    /**
     * Two complete entries, each with every field the rows use; the failure test swaps in an entry
     * that has only a name.
     */
    private static final String APPS = "{\"apps\":["
            + "{\"name\":\"Sea Album\",\"desc\":\"Pictures of the sea\",\"appPackage\":\"com.zn.sea\","
            + "\"appUrl\":\"http://apps.example/sea\",\"appPicUrl\":\"http://apps.example/sea.png\"},"
            + "{\"name\":\"City Album\",\"desc\":\"Pictures of cities\",\"appPackage\":\"com.zn.city\","
            + "\"appUrl\":\"http://apps.example/city\",\"appPicUrl\":\"http://apps.example/city.png\"}]}";

    private HttpServer mServer;
    private String mBody = APPS;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which openAppList reads back to build the
        // address.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/applist.json", exchange -> {
            byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
            // The body length is sent before the body, so the client receives a fixed-length
            // response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        // The download then runs within the activity's start, and its result lands on setup's idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // A zero delay stops the server without waiting for open exchanges.
        mServer.stop(0);
    }

    private ListView openAppList() {
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/applist.json";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Each call builds a new activity, so one test can open the list twice against different
        // server states.
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        return (ListView)activity.findViewById(R.id.root);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView)list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAppsTheServerReturns() {
        ListView list = openAppList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sea Album", text(list, 0, R.id.app_name));
        assertEquals("Pictures of the sea", text(list, 0, R.id.app_desc));
        assertEquals("City Album", text(list, 1, R.id.app_name));
        assertEquals("Pictures of cities", text(list, 1, R.id.app_desc));
    }

    @Test
    public void badJsonOrNoAnswerLeavesTheListEmpty() {
        // This entry has no description, package or URLs, so the list must not show it.
        mBody = "{\"apps\":[{\"name\":\"Sea Album\"}]}";
        assertEquals(0, openAppList().getAdapter().getCount());

        // With the server stopped, the request cannot connect, and the list must still come up
        // empty.
        mServer.stop(0);
        assertEquals(0, openAppList().getAdapter().getCount());
    }
}
