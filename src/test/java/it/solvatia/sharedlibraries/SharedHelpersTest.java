/*
 * Unit tests for shared helpers and network classes, run without TestSupport. They cover string
 * padding, wrapping and ASCII conversion, money rounding, a raw socket round trip, and HTTP
 * requests against a local NanoHTTPD. The socket test runs its own one-shot echo thread on a
 * system-chosen port. The HTTP tests share notFoundServer, which answers 404 with a body echoing
 * what it received, so the returned text shows what AsyncHttpRequest actually sent.
 */
package it.solvatia.sharedlibraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.NetworkHelper;
import it.solvatia.sharedlibraries.helpers.NumbersHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.net.AsyncHttpRequest;
import it.solvatia.sharedlibraries.net.AsyncHttpRequestParams;
import it.solvatia.sharedlibraries.net.AsyncSocket;
import it.solvatia.sharedlibraries.net.HttpRequestMethod;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void stringsHelperPadsWrapsAndConverts() {
        assertEquals("00042", StringsHelper.padLeft("42", 5, '0'));
        // padLeft also truncates: "abcdef" cut to width 4 keeps the rightmost four characters,
        // "cdef".
        assertEquals("cdef", StringsHelper.padLeft("abcdef", 4, ' '));
        assertEquals("ab...", StringsHelper.padRight("ab", 5, '.'));
        assertEquals("..Tavolo 7", StringsHelper.padLeft("Tavolo 7", 10, '.'));
        assertEquals("Il conto....", StringsHelper.padRight("Il conto", 12, '.'));
        // The three pad characters needed to bring "ab" to width 5 are split two on the left and
        // one on the right.
        assertEquals("**ab*", StringsHelper.padCenter("ab", 5, '*'));
        // wrapString breaks at spaces: "aaa bbb" would be 7 characters, over the width of 5, so
        // each word gets its own line, while "aa bb" is exactly 5 and stays on one line.
        assertEquals("aaa\nbbb\nccc", StringsHelper.wrapString("aaa bbb ccc", 5));
        assertEquals("aa bb\ncc dd\nee", StringsHelper.wrapString("aa bb cc dd ee", 5));
        // textToLines cuts at a fixed width without regard to words, leaving "g" alone on the last
        // line.
        assertEquals(Arrays.asList("abc", "def", "g"), StringsHelper.textToLines("abcdefg", 3));
        assertEquals("perche", StringsHelper.normalizeToASCII("perché"));
        // Parentheses become brackets, the double quote becomes a single quote, and the tab
        // becomes a space.
        assertEquals("[a]'b c", StringsHelper.toASCII("(a)\"b\tc"));

        // After a JSON round trip, the list element must come back typed as UserData.
        Users users = StringsHelper.fromJson(StringsHelper.toJson(new Users(new UserData())), Users.class);
        assertEquals(UserData.class, users.get(0).getClass());
    }

    @Test
    public void numbersHelperRoundsAndParses() {
        // 1.005 gives 1.00 while 1.006 gives 1.01, so a tie at the third decimal does not round
        // up.
        assertEquals(new BigDecimal("1.00"), NumbersHelper.getAmountDecimal("1.005"));
        assertEquals(new BigDecimal("1.01"), NumbersHelper.getAmountDecimal("1.006"));
        // 22% of 19.99 is 4.3978, which rounds to 4.40.
        assertEquals(new BigDecimal("4.40"), NumbersHelper.getPercentValue(new BigDecimal("19.99"), new BigDecimal("22")));
        assertEquals(7, NumbersHelper.tryParseInt("x", 7));
        // Rounding to the nearest 0.05: 12.37 needs -0.02 to reach 12.35, and 24.99 needs +0.01 to
        // reach 25.00.
        assertEquals(new BigDecimal("-0.02"), NumbersHelper.getRoundCashPriceFactor(new BigDecimal("12.37")));
        assertEquals(new BigDecimal("0.01"), NumbersHelper.getRoundCashPriceFactor(new BigDecimal("24.99")));
        assertEquals(NumbersHelper.getBigDecimalZERO(), NumbersHelper.parseQuantity("not a number"));
    }

    @Test
    public void asyncSocketSendsAndReceives() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            // Reads one chunk, replies with "ACK:" and that chunk, then keeps the connection open
            // for 500 ms so the close does not cut short the client's read.
            Thread echo = new Thread(() -> {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    byte[] buffer = new byte[64];
                    int read = in.read(buffer);
                    OutputStream out = client.getOutputStream();
                    out.write(("ACK:" + new String(buffer, 0, read, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            });
            echo.start();
            AsyncSocket socket = new AsyncSocket("127.0.0.1", server.getLocalPort(), 3000);
            assertTrue(socket.syncConnect());
            // An empty message gets null back; the echo thread is still waiting, so "ping" is the
            // first thing it reads and the reply is "ACK:ping".
            assertNull(socket.syncSendAndReceive(""));
            assertEquals("ACK:ping", socket.syncSendAndReceive("ping"));
            // Listening on a peer that sends nothing more ends when stopListener is called.
            Thread listener = new Thread(() -> socket.syncSendAndListen("pong"));
            listener.start();
            // stopListener is retried up to 30 times, 100 ms apart (about 3 s), because a single
            // call could come before the listener thread has begun listening.
            for (int i = 0; i < 30 && listener.isAlive(); i++) {
                socket.stopListener();
                listener.join(100);
            }
            assertFalse(listener.isAlive());
            assertTrue(socket.syncDisconnect());
            // Waits for the echo thread to finish its 500 ms hold before the ServerSocket is
            // closed.
            echo.join();
        }
        // Sending before connecting fails without taking a thread down.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // Collects any uncaught error from background threads for 300 ms; the previous handler is
        // restored in finally so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            assertFalse(new AsyncSocket("127.0.0.1", 1).asyncSend("ping"));
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        int closedPort;
        // Opening and closing a ServerSocket yields a port with no listener, so the first
        // syncConnect fails; reopening that port lets the same AsyncSocket connect, so a failed
        // connect can be retried.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        AsyncSocket later = new AsyncSocket("127.0.0.1", closedPort, 1000);
        assertFalse(later.syncConnect());
        try (ServerSocket up = new ServerSocket(closedPort)) {
            assertTrue(later.syncConnect());
            assertTrue(later.syncDisconnect());
        }
    }

    /** Answers 404 with the form body of a POST, with the path and query of a GET that has one, else no body. */
    private static NanoHTTPD notFoundServer() throws Exception {
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    // Errors from parseBody are swallowed so that every request still gets its 404
                    // answer.
                    session.parseBody(new HashMap<>());
                } catch (Exception ignored) {
                }
                String body = !Method.GET.equals(session.getMethod()) ? session.getQueryParameterString()
                        : session.getParameters().isEmpty() ? "" : session.getUri() + "?" + session.getQueryParameterString();
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, body);
            }
        };
        server.start();
        return server;
    }

    @Test
    public void networkHelperTellsListeningFromClosedPorts() throws Exception {
        NanoHTTPD server = notFoundServer();
        try {
            // A 404 still counts as reachable, because a listener answered.
            assertTrue(NetworkHelper.isReachable("http://127.0.0.1:" + server.getListeningPort() + "/", 2000));
        } finally {
            server.stop();
        }
        // After stop, nothing listens on that port, and the check gives up within 500 ms.
        assertFalse(NetworkHelper.isReachable("http://127.0.0.1:" + server.getListeningPort() + "/", 500));
    }

    @Test
    public void asyncHttpRequestReturnsErrorsAsText() throws Exception {
        NanoHTTPD server = notFoundServer();
        String url = "http://127.0.0.1:" + server.getListeningPort() + "/";
        try {
            AsyncHttpRequestParams params = new AsyncHttpRequestParams();
            params.add("a", "1");
            params.add("b", "x y");
            // The form body is URL-encoded with %20 for the space, and the returned text ends in a
            // carriage return, exactly as asserted.
            assertEquals("a=1&b=x%20y\r", new AsyncHttpRequest(url, params, HttpRequestMethod.POST, null).sendRequest());
            // A 404 with an empty body comes back as the status code text "404".
            assertEquals("404", new AsyncHttpRequest(url, "", HttpRequestMethod.GET, null).sendRequest());
            AsyncHttpRequestParams query = new AsyncHttpRequestParams();
            query.add("tavolo", "7");
            query.add("nota", "senza ghiaccio");
            // For GET, the parameters travel in the URL's query string and the server echoes the
            // path with them.
            assertEquals("/menu?tavolo=7&nota=senza%20ghiaccio\r", new AsyncHttpRequest(url + "menu", query, HttpRequestMethod.GET, null).sendRequest());
        } finally {
            server.stop();
        }
        // With the server stopped, the failure comes back as JSON text starting with an "error"
        // key instead of an exception.
        String unreachable = new AsyncHttpRequest(url, "{}", HttpRequestMethod.POST, null, 1000, 1000).sendRequest();
        assertTrue(unreachable, unreachable.startsWith("{\"error\":"));
    }
}
