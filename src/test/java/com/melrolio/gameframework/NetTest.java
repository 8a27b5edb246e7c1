/*
 * Runs GameFramework's account, request and socket paths against a local GameServer that starts
 * fresh for each test, and reads what reaches native from NativeRecorder. The socket is off at
 * startup; tests that need other endpoints, or the socket, call initialize again. A login reports
 * back as a series of notifyForLoginToNative codes, which login() gathers until a code that ends
 * it. Request answers arrive as dataReceivedToNative calls and pushes as notificationToNative
 * calls. All of these come asynchronously, so every read waits up to WAIT.
 */
package com.melrolio.gameframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrolio.example.GameActivity;
import com.melrolio.framework.net.MelrolioNetManager;

import gameserver.GameServer;
import gamenative.NativeRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Accounts, requests and the socket, driven as the native side calls them, against GameServer. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * The longest wait, in milliseconds, for each asynchronous native call; on timeout await gives
     * null, which then fails the test.
     */
    private static final long WAIT = 10000;

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        NativeRecorder.clear();
        // Built only to start the framework; no reference to it is kept.
        Robolectric.setupActivity(GameActivity.class);
        server = new GameServer();
        server.start();
        // Every test begins initialized against this server with the socket off.
        initialize(server.registerURL(), server.socketPort(), false);
    }

    @After
    public void tearDown() throws Exception {
        // The socket is closed before the server stops, so no connection is left open to a stopped
        // server.
        GameFramework.closeSocket();
        server.stop();
    }

    private void initialize(String registerURL, int socketPort, boolean useSocket) {
        // Only the register URL, the socket port and the socket flag vary; the fake-register URL,
        // host, game name and version stay the same.
        GameFramework.initialize("game", registerURL, server.fakeRegisterURL(), "127.0.0.1",
                String.valueOf(socketPort), "1.0", useSocket);
    }

    /** A port where nothing listens. */
    private static int deadPort() throws Exception {
        // Port 0 makes the OS choose a free port, and closing the socket frees it again, so
        // connections to it are refused unless something else takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs a login and gives the codes native received, up to the one that ends it. */
    private static List<Integer> login(Runnable login) throws Exception {
        NativeRecorder.clear();
        login.run();
        List<Integer> codes = new ArrayList<>();
        // Codes -1, -3 and -5 are steps along the way and keep the loop waiting; any other code
        // ends it. Passing codes.size() as skip waits for the next unseen code, so a fresh Login
        // gives -3, -1, -6 and stops at -6.
        while (true) {
            Object[] call = NativeRecorder.await("notifyForLoginToNative", codes.size(), WAIT);
            int code = (Integer) call[0];
            codes.add(code);
            // -6 must also be followed by startGameToNative.
            if (code == -6) {
                assertNotNull(NativeRecorder.await("startGameToNative", 0, WAIT));
            }
            if (code != -1 && code != -3 && code != -5) {
                return codes;
            }
        }
    }

    private static String loginParam(int code) {
        // Gives the message of the first notification with that code since the last clear, or
        // null.
        for (Object[] call : NativeRecorder.calls()) {
            if (call[0].equals("notifyForLoginToNative") && call[1].equals(code)) {
                return (String) call[2];
            }
        }
        return null;
    }

    @Test
    public void registersThenReusesTheAccount() throws Exception {
        // The first Login registers, and -1 carries the new username; -6 reports that same name.
        // The second Login has a stored account and skips -1.
        assertEquals(List.of(-3, -1, -6), login(GameFramework::Login));
        String username = loginParam(-1);
        assertEquals(username, loginParam(-6));
        assertFalse(GameFramework.isFakeLogin());
        assertEquals(List.of(-3, -6), login(GameFramework::Login));

        NativeRecorder.clear();
        // Initializing again now reports a stored username but no fake one.
        initialize(server.registerURL(), server.socketPort(), false);
        assertArrayEquals(new Object[] {true, false}, NativeRecorder.await("registerToNative", 0, WAIT));
    }

    @Test
    public void fakeLoginKeepsItsOwnAccount() throws Exception {
        // FakeLogin registers through the fake URL, as "via" shows, and keeps its name apart in
        // mFakeLastUsername.
        assertEquals(List.of(-3, -1, -6), login(GameFramework::FakeLogin));
        String username = loginParam(-1);
        assertTrue(GameFramework.isFakeLogin());
        assertEquals(username, MelrolioNetManager.GetInstance().mFakeLastUsername);
        assertEquals("/fake", server.account(username).getString("via"));

        NativeRecorder.clear();
        initialize(server.registerURL(), server.socketPort(), false);
        // After initializing again only the fake name is found, so a normal Login registers a new
        // account with a different name.
        assertArrayEquals(new Object[] {false, true}, NativeRecorder.await("registerToNative", 0, WAIT));
        assertEquals(List.of(-3, -1, -6), login(GameFramework::Login));
        assertNotEquals(username, loginParam(-1));
    }

    @Test
    public void logsInWithAnAccount() throws Exception {
        server.addAccount("ann", "secret");
        // A wrong password ends with -4. The right one ends with -6, after which the user info
        // names "ann".
        assertEquals(List.of(-3, -4), login(() -> GameFramework.LoginWithAccount("ann", "wrong")));
        assertEquals(List.of(-3, -6), login(() -> GameFramework.LoginWithAccount("ann", "secret")));
        assertEquals("ann", new JSONObject(GameFramework.getUserInfo()).getString("username"));
        // The same credentials through FakeLoginWithAccount also succeed and mark the login as
        // fake.
        assertEquals(List.of(-3, -6), login(() -> GameFramework.FakeLoginWithAccount("ann", "secret")));
        assertTrue(GameFramework.isFakeLogin());
    }

    @Test
    public void reportsWhatTheRegisterServerAnswers() throws Exception {
        assertEquals(List.of(-3, -1, -6), login(GameFramework::Login));
        String username = loginParam(-1);
        // Keeping the real username but with a key the server does not hold makes the next Login
        // end with -10.
        GameFramework.changeUserInfo(username, "stale");
        assertEquals(List.of(-3, -10), login(GameFramework::Login));

        // With nothing listening at the register URL, Login ends with -8 and getServerList gives
        // null.
        initialize("http://127.0.0.1:" + deadPort() + "/register", server.socketPort(), false);
        assertEquals(List.of(-3, -8), login(GameFramework::Login));
        assertNull(GameFramework.getServerList(false));
    }

    @Test
    public void sendsRegisterParameters() throws Exception {
        login(GameFramework::Login);
        // ResetAccount drops the stored account, so the next register creates a new one.
        GameFramework.ResetAccount();
        // Server id 7 and platform code 3 reach the server as sent.
        assertEquals(List.of(-3, -1, -6), login(() -> GameFramework.registerWithServerID(7, 3)));
        JSONObject account = server.account(loginParam(-1));
        assertEquals(7, account.getInt("serverID"));
        assertEquals(3, account.getInt("platformCode"));

        GameFramework.ResetAccount();
        assertEquals(List.of(-3, -1, -6), login(() -> GameFramework.registerWithInviteCode("FRIEND")));
        account = server.account(loginParam(-1));
        assertEquals("FRIEND", account.getString("inviteCode"));
        // An invite-code register sends serverID -1, while platformCode is still 3, the value
        // given to the earlier call.
        assertEquals(-1, account.getInt("serverID"));
        assertEquals(3, account.getInt("platformCode"));
    }

    @Test
    public void givesAndChangesUserInfo() throws Exception {
        login(GameFramework::Login);
        JSONObject info = new JSONObject(GameFramework.getUserInfo());
        JSONObject account = server.account(info.getString("username"));
        // The key and device id that getUserInfo gives match what the server stored for that
        // account.
        assertEquals(account.getString("authkey"), info.getString("authkey"));
        assertEquals(account.getString("deviceid"), info.getString("deviceid"));

        // changeUserInfo replaces the stored name and key; the server knows no "ghost", so the
        // next Login ends with -2.
        GameFramework.changeUserInfo("ghost", "key");
        assertEquals("ghost", new JSONObject(GameFramework.getUserInfo()).getString("username"));
        assertEquals(List.of(-3, -2), login(GameFramework::Login));
    }

    @Test
    public void givesServerLists() throws Exception {
        // false and true pick different lists, whose first ids GameServer serves as 1 and 100.
        assertEquals(1, new JSONArray(GameFramework.getServerList(false)).getJSONObject(0).getInt("id"));
        assertEquals(100, new JSONArray(GameFramework.getServerList(true)).getJSONObject(0).getInt("id"));
    }

    private static JSONObject awaitAnswer(int skip) throws Exception {
        // The arguments are (command, JSON answer, delegate), and skip picks the nth answer in
        // order of arrival.
        Object[] call = NativeRecorder.await("dataReceivedToNative", skip, WAIT);
        JSONObject answer = new JSONObject((String) call[1]);
        assertEquals(call[0], answer.getInt("command"));
        // The answer repeats its command number, and the delegate is added to the JSON so callers
        // can check it in one object.
        return answer.put("delegate", call[2]);
    }

    @Test
    public void postsRequests() throws Exception {
        login(GameFramework::Login);
        String username = loginParam(-1);
        int actionKey = GameFramework.NewActionKey();
        // Each call gives a new key.
        assertNotEquals(actionKey, GameFramework.NewActionKey());
        JSONObject json = new JSONObject(GameFramework.CreateJsonWithAction(actionKey));
        // The body carries that key and the logged-in username.
        assertEquals(actionKey, json.getInt("actionKey"));
        assertEquals(username, json.getString("username"));

        // The delegate 77 comes back unchanged with the answer, next to the user and the posted
        // data.
        GameFramework.PostRequest(5, json.toString(), 77L, false, 0, 0, actionKey);
        JSONObject answer = awaitAnswer(0);
        assertEquals(77L, answer.get("delegate"));
        assertEquals(username, answer.getString("user"));
        assertEquals(actionKey, answer.getJSONObject("data").getInt("actionKey"));
    }

    @Test
    public void dropsClearedAndBusyRequests() throws Exception {
        // The body asks the server to sleep 300 ms while action key 50 is in use; request 2 reuses
        // key 50, and request 3 is still pending when ClearAll runs.
        GameFramework.PostRequest(1, "{\"sleep\":300}", 1L, true, 0, 0, 50);
        GameFramework.PostRequest(2, "", 2L, true, 0, 0, 50);
        GameFramework.PostRequest(3, "", 3L, false, 0, 0, 51);
        GameFramework.ClearAll();
        // A request made after ClearAll must still be answered, so answers are gathered until
        // command 4 arrives, and neither 2 nor 3 may be among them.
        GameFramework.PostRequest(4, "", 4L, true, 0, 0, 52);
        List<Integer> answered = new ArrayList<>();
        while (!answered.contains(4)) {
            answered.add(awaitAnswer(answered.size()).getInt("command"));
        }
        assertFalse(answered.toString(), answered.contains(2) || answered.contains(3));
    }

    @Test
    public void talksOverTheSocket() throws Exception {
        initialize(server.registerURL(), server.socketPort(), true);
        // With the socket on, -5 comes between registering and starting.
        assertEquals(List.of(-3, -1, -5, -6), login(GameFramework::Login));
        assertTrue(GameFramework.connectWithSocket());

        GameFramework.PostRequest(6, "{\"n\":1}", 9L, false, 0, 0, 60);
        // Answers that come over the socket carry a seq field.
        assertTrue(awaitAnswer(0).has("seq"));

        // A server push reaches native as its id and JSON text.
        server.push(12, new JSONObject().put("event", "boss"));
        assertArrayEquals(new Object[] {12, "{\"event\":\"boss\"}"},
                NativeRecorder.await("notificationToNative", 0, WAIT));

        GameFramework.closeSocket();
        // The server sees the close only after a while, so this polls for at most 100 × 50 ms = 5
        // s.
        for (int i = 0; i < 100 && server.openSockets() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, server.openSockets());
    }

    @Test
    public void failsTheSocketLoginWhenTheSocketServerIsDown() throws Exception {
        initialize(server.registerURL(), deadPort(), true);
        // Registering still works (-1), but with no socket server the login ends at -7, and
        // connectWithSocket gives false.
        assertEquals(List.of(-3, -1, -5, -7), login(GameFramework::Login));
        assertFalse(GameFramework.connectWithSocket());
    }
}
