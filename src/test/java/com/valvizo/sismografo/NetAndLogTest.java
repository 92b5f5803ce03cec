/*
 * Checks the HTTP helpers and the file loggers against local servers and Robolectric's external
 * storage. Both JsonCaller classes, the app's and the ads package's, must return the body of a GET
 * directly. They must also hand the body of PostRequestAsync to a registered IdataReceived
 * listener from another thread, so answers are collected in a blocking queue and polled with a
 * timeout. A plain HttpServer on a free port records each request's method and raw query to pin
 * down how parameters travel. The loggers are checked for overwrite versus append and for one
 * newline per written line.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetAndLogTest {
    /**
     * Request targets answered by StubServer; the assertions expect QuakeML for QUERY and
     * VERSION_JSON for a POST of PKG to VERSION.
     */
    private static final String QUERY = "http://webservices.rm.ingv.it/fdsnws/event/1/query?minmag=4";
    private static final String VERSION = "http://www.quakeapp.example/GooglePlayVers.asmx/GetVersion";
    private static final String PKG = "pkgName=com.valvizo.sismografo_adv";
    private static final String VERSION_JSON = "{\"pkgname\":\"com.valvizo.sismografo_adv\",\"vers\":\"2.4\"}";

    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * Reads a file relative to the external storage root, where the loggers are expected to write.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The QuakeML must name Visso but not Norcia; the body itself is the failure message, so a
     * mismatch shows what came back.
     */
    private static void assertOnlyVisso(String quakeMl) {
        assertTrue(quakeMl, quakeMl.contains("<q:quakeml") && quakeMl.contains("Visso") && !quakeMl.contains("Norcia"));
    }

    @Test
    public void bothJsonCallersGetQuakeMlAndPostToListeners() throws Throwable {
        StubServer.start();
        // Capacity 2 holds the answers of both callers; poll waits up to 10 s for the background
        // thread, and an error arrives as a string that fails the equality check with its cause
        // visible.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);

        JsonCaller caller = new JsonCaller();
        assertOnlyVisso(caller.GetRequest(QUERY));
        caller.AddListener(new JsonCaller.IdataReceived() {
            public void DataReceived(Object sender, String message) {
                answers.add(message);
            }

            public void ErrorConnection(Object sender, Throwable ex) {
                answers.add("error " + ex);
            }
        });
        caller.PostRequestAsync(VERSION, PKG);
        assertEquals(VERSION_JSON, answers.poll(10, TimeUnit.SECONDS));

        // The ads package has its own JsonCaller and listener interface, which must behave like
        // the app's.
        com.valvizo.ads.JsonCaller adsCaller = new com.valvizo.ads.JsonCaller();
        assertOnlyVisso(adsCaller.GetRequest(QUERY));
        adsCaller.AddListener(new com.valvizo.ads.JsonCaller.IdataReceived() {
            public void DataReceived(Object sender, String json) {
                answers.add(json);
            }

            public void ErrorConnection(Object sender, Throwable err) {
                answers.add("error " + err);
            }
        });
        adsCaller.PostRequestAsync(VERSION, PKG);
        assertEquals(VERSION_JSON, answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void postsArePostsValuesAreEncodedAndConcurrentPostsBothArrive() throws Throwable {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // Handlers run on server threads, so requests go into a CopyOnWriteArrayList; a null
            // raw query means nothing was put in the URL.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery());
            try {
                // The 300 ms delay keeps the two async posts below in flight at the same time.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            JsonCaller caller = new JsonCaller();
            assertEquals("ok", caller.PostRequest(url));
            // GetRequest turns the JSON object into a form-encoded query: the spaces become + and
            // & becomes %26, giving place=Visso+%26+Norcia.
            assertEquals("ok", caller.GetRequest(url, "{\"place\":\"Visso & Norcia\"}"));
            assertEquals("[POST null, GET place=Visso+%26+Norcia]", seen.toString());

            BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
            caller.AddListener(new JsonCaller.IdataReceived() {
                public void DataReceived(Object sender, String message) {
                    answers.add(message);
                }

                public void ErrorConnection(Object sender, Throwable ex) {
                    answers.add("error " + ex);
                }
            });
            // Even with a=1, both async posts are recorded as POST with no query, so the values
            // must travel in the body; both answers must arrive although the requests overlap.
            caller.PostRequestAsync(url);
            caller.PostRequestAsync(url, "a=1");
            assertEquals("ok", answers.poll(10, TimeUnit.SECONDS));
            assertEquals("ok", answers.poll(10, TimeUnit.SECONDS));
            assertEquals("[POST null, GET place=Visso+%26+Norcia, POST null, POST null]", seen.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loggersWriteLinesUnderExternalStorage() throws Exception {
        // false overwrites and true appends, and each write adds one newline: one then two reads
        // back as two lines, and a later non-append write leaves only three.
        new Logger("valvizo/a/log.txt", false).writeFile("one");
        new Logger("valvizo/a/log.txt", true).writeFile("two");
        assertEquals("one\ntwo\n", read("valvizo/a/log.txt"));
        new Logger("valvizo/a/log.txt", false).writeFile("three");
        assertEquals("three\n", read("valvizo/a/log.txt"));

        // The ads Logger follows the same append rule in its own folder.
        new com.valvizo.ads.Logger("valvizo/b/log.txt", false).writeFile("one");
        new com.valvizo.ads.Logger("valvizo/b/log.txt", true).writeFile("two");
        assertEquals("one\ntwo\n", read("valvizo/b/log.txt"));

        // drops writes within 5 s of the last one, its start included
        new eu.valvizo.utility.Logger("valvizo/c/log.txt", false).writeFile("one");
        // The file is still created, so it reads back as empty instead of the read failing.
        assertEquals("", read("valvizo/c/log.txt"));
    }
}
