/*
 * Drives CardHolderService against a local HTTP server that is loaded from a holders file. Each
 * test starts that server and the app on a fresh port, then turns each asynchronous callback into
 * a "code message" string for assertions. Some tests also read Room tables with raw SQL. The last
 * tests start a second, hand-written HttpServer to control the body bytes. They check that a body
 * that is not JSON gives one error and no log, and that two overlapping GETs on HttpClient each
 * keep their own body.
 */
package app.network.api;

import android.database.Cursor;

import app.ApiConstants;
import app.SessionStore;
import app.model.user.UserToken;
import app.network.api.response.LoginResponse;

import cardholder.CardHolderServer;

import com.belrevo.android.libsupremaac.SupremaAc;
import com.belrevo.android.libsupremaac.db.room.IntelligentDatabase;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talsania.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The server calls against the stand-in server, on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CardHolderServiceTest extends TestApp {
    /**
     * Created fresh for every test and stopped in stopServer, so no holder state leaks between
     * tests.
     */
    CardHolderServer server;
    CardHolderService api;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the OS choose a free port, which getPort reads back for the base URL.
        server = new CardHolderServer(0, new File("stubs/cardholder/holders.json"));
        // The URL must be set before TestApp.start so the app's first calls go to this server.
        ApiConstants.baseUrl = "http://127.0.0.1:" + server.getPort();
        TestApp.start();
        api = CardHolderService.getInstance();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** code and message that the call gave its callback. */
    public static String result(Consumer<CardHolderService.ResultCallback> call) {
        // The callback may run on another thread, so the result is kept in an AtomicReference and
        // read only after await sees it set.
        AtomicReference<String> result = new AtomicReference<>();
        // A call that succeeds with an empty message yields "0 ", with a trailing space, which is
        // why several assertions expect exactly that.
        call.accept((code, message) -> result.set(code + " " + message));
        TestApp.await(() -> result.get() != null);
        return result.get();
    }

    static UserToken token() {
        return SupremaAc.getInstance().getUserViewModel().getUserToken();
    }

    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // Queries the database that Room opened, not a DAO, and keeps only the first column of
        // each row as text; try-with-resources closes the cursor.
        try (Cursor cursor = IntelligentDatabase.getInstance(SupremaAc.getInstance().getCtx()).getOpenHelper().getReadableDatabase().query(sql)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    @Test
    public void loginGivesTokenOrServersError() {
        // A wrong password gives code -1 with the server's message and leaves the user logged out;
        // the right one gives "0 " and a valid token.
        assertEquals("-1 Invalid id or password(1001)", result(cb -> api.login("user@example.com", "wrong", cb)));
        assertTrue(SupremaAc.getInstance().getUserViewModel().isLoggedOut());
        assertEquals("0 ", result(cb -> api.login("user@example.com", "user-secret", cb)));
        assertTrue(token().isValid());
    }

    @Test
    public void updateUserTokenLogsTheStoredHolderInWhenTokenExpired() {
        // With no holder stored, the call succeeds with a message and makes no login.
        assertEquals("0 Not exists card holder", result(api::updateUserToken));
        SessionStore.getInstance().setCardHolder("holder-1", "holder-secret");
        UserToken expired = new UserToken();
        // An expiresIn of 0 makes the token expired, so the next updateUserToken must log the
        // stored holder in again and replace the access token.
        expired.apply(new Gson().fromJson("{\"accessToken\":\"old\",\"expiresIn\":0}", LoginResponse.class));
        SupremaAc.getInstance().getUserViewModel().setUserToken(expired);

        assertEquals("0 ", result(api::updateUserToken));
        assertTrue(token().isValid());
        assertNotEquals("old", token().getAccessToken());

        // Once the server is stopped, "0 " can only come from the method seeing a valid token and
        // not sending a request.
        server.stop();
        assertEquals("valid token, no request", "0 ", result(api::updateUserToken));
    }

    @Test
    public void fcmTokenReachesTheServer() {
        result(cb -> api.login("user@example.com", "user-secret", cb));
        assertEquals("0 ", result(cb -> api.setFcmToken("fcm-42", cb)));
        assertEquals("fcm-42", server.getFcmToken("holder-1"));
    }

    @Test
    public void accessLevelsAreFetchedAndStored() {
        result(cb -> api.login("user@example.com", "user-secret", cb));
        // One level id gives code 1 and stores that level with its device; an id the server does
        // not know gives -2.
        assertEquals("1 1 found Level", result(cb -> api.getAccessLevel("level-1", cb)));
        assertEquals(List.of("level-1"), rows("SELECT id FROM access_level"));
        assertEquals(List.of("dev-1"), rows("SELECT device_id FROM access_device WHERE serial = '305419896'"));
        assertEquals("-2 Records Size wrong", result(cb -> api.getAccessLevel("level-9", cb)));

        // The holder's call stores both levels, their floors string and a card row that links
        // card-1001 to holder-1.
        assertEquals("1 2 found Levels", result(cb -> api.getAccessLevels("holder-1", "card-1001", cb)));
        assertEquals(List.of("level-1", "level-2"), rows("SELECT id FROM access_level ORDER BY id"));
        assertEquals(List.of("1,2,5"), rows("SELECT floors FROM access_floors"));
        assertEquals(List.of("holder-1"), rows("SELECT holder_id FROM card WHERE card_id = 'card-1001'"));
    }

    @Test
    public void failedCallsGiveTheirCodes() {
        // Before login the call fails with -2; after the server stops, login and setFcmToken fail
        // with -2 and an empty message, and getAccessLevels with -255 and some message.
        assertEquals("not signed in", "-2 AccessLevels body something wrong", result(cb -> api.getAccessLevels("holder-1", "card-1001", cb)));
        server.stop();
        assertEquals("-2 ", result(cb -> api.login("user@example.com", "user-secret", cb)));
        assertEquals("-2 ", result(cb -> api.setFcmToken("fcm-42", cb)));
        assertTrue(result(cb -> api.getAccessLevels("holder-1", "card-1001", cb)).startsWith("-255 "));
    }

    /** A server on this machine that answers every path with the handler. */
    static HttpServer otherServer(HttpHandler handler) throws IOException {
        // Port 0 gives a free port. The cached pool runs each request on its own thread, so a
        // handler blocked on a latch does not hold up the next request.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.setExecutor(Executors.newCachedThreadPool());
        other.createContext("/", handler);
        other.start();
        return other;
    }

    /** Answers a JSON-typed body: its first byte at once, the rest once the gate, if any, opens. */
    static void send(HttpExchange ex, String body, CountDownLatch gate) throws IOException {
        // The Content-Length is the full body length, and the body must have at least one byte for
        // the first write.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        // Sending and flushing one byte first puts the client in the middle of a body whose rest
        // is held back.
        out.write(bytes, 0, 1);
        out.flush();
        try {
            if (gate != null) {
                // If the gate does not open within 5 seconds, the rest is still sent, so a stuck
                // test finishes instead of hanging.
                gate.await(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // HttpHandler.handle can only throw IOException, so the interruption is wrapped.
            throw new IOException(e);
        }
        out.write(bytes, 1, bytes.length - 1);
        ex.close();
    }

    @Test
    public void bodyThatIsNotJsonGivesOneErrorAndNoException() throws Exception {
        HttpServer other = otherServer(ex -> send(ex, "not json", null));
        ApiConstants.baseUrl = "http://127.0.0.1:" + other.getAddress().getPort();
        // Both the single-level and the holder calls must report the same conversion failure for a
        // body that is not JSON.
        assertEquals("-1 Failed Convert body to Object", result(cb -> api.getAccessLevel("level-1", cb)));
        assertEquals("-1 Failed Convert body to Object", result(cb -> api.getAccessLevels("holder-1", "card-1001", cb)));
        // The pause gives any work still running after the callback time to log before the
        // HttpClient tag is checked for being empty.
        Thread.sleep(300);
        other.stop(0);
        assertEquals(List.of(), ShadowLog.getLogsForTag("HttpClient"));
    }

    @Test
    public void concurrentGetsKeepTheirOwnBodies() throws Exception {
        CountDownLatch secondDone = new CountDownLatch(1);
        // The handler for /first holds the rest of its body until the second request's callback
        // counts down secondDone, so the two responses overlap in time.
        HttpServer other = otherServer(ex -> send(ex, ex.getRequestURI().getPath(), ex.getRequestURI().getPath().equals("/first") ? secondDone : null));
        String root = "http://127.0.0.1:" + other.getAddress().getPort();
        AtomicReference<HashMap<String, Object>> first = new AtomicReference<>();
        AtomicReference<HashMap<String, Object>> second = new AtomicReference<>();
        HttpClient.getInstance().get(root + "/first", null, into(first, null));
        // The pause makes sure the first request is already waiting on its body before the second
        // one starts.
        Thread.sleep(300);
        HttpClient.getInstance().get(root + "/second", null, into(second, secondDone));
        TestApp.await(() -> first.get() != null && second.get() != null);
        other.stop(0);
        // The assertions expect the client's map to hold each body under "record"; a mix-up
        // between the overlapping requests would swap them.
        assertEquals("/first", first.get().get("record"));
        assertEquals("/second", second.get().get("record"));
    }

    /**
     * Only the map overload stores its result; an error or the String overload leaves the
     * reference null.
     */
    static HttpClient.HttpCallback into(AtomicReference<HashMap<String, Object>> got, CountDownLatch done) {
        return new HttpClient.HttpCallback() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onResponse(Object originResponse, HashMap<String, Object> responseMap) {
                got.set(responseMap);
                // Counting down here is what lets the held /first handler finish its body.
                if (done != null) {
                    done.countDown();
                }
            }

            @Override
            public void onResponse(Object originResponse, String responseBody) {
            }
        };
    }
}
