/*
 * Singleton that logs in and sends game requests for the framework. Initialize stores the
 * endpoints and delegates and must come before any other call, because prefs() needs the context.
 * Login and PostRequest queue work on one worker thread, so logins and requests run strictly in
 * submission order. HTTP answers come from post; socket answers come from callSocket, which waits
 * on a queue that a reader thread for each connection fills. mIsFake picks both the register URL
 * and the SharedPreferences file that holds username, authkey and device id. ClearAll bumps a
 * generation counter that discards requests still queued.
 */
package com.melrolio.framework.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolio.framework.util.MelrolioLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The framework's networking: JSON over HTTP POST to the register URL (the fake one while
 * mIsFake), and JSON lines over one TCP socket to the key socket server while the socket feature
 * is on. The account (username, authkey) and a device id persist in SharedPreferences, apart for
 * the real and the fake server. Logins and requests run one after another on a worker thread, and
 * their answers reach the delegates there.
 */
public class MelrolioNetManager {

    /** The "code" of the servers' answers. */
    private static final int CODE_OK = 0;
    /**
     * CODE_NEED_ACCOUNT maps to login notice -2. CODE_RELOGIN maps to -10 over HTTP and -9 over
     * the socket. A missing code reads as CODE_REFUSED.
     */
    private static final int CODE_NEED_ACCOUNT = 1;
    private static final int CODE_REFUSED = 2;
    private static final int CODE_RELOGIN = 3;

    /**
     * These names serve both as SharedPreferences keys and as JSON field names in login and
     * request bodies.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_AUTHKEY = "authkey";
    private static final String KEY_DEVICEID = "deviceid";

    /** Marks the end of a socket connection in the queue of its answers. */
    private static final JSONObject SOCKET_CLOSED = new JSONObject();

    /**
     * Created eagerly at class load. Every caller shares its worker, socket and account state.
     */
    private static final MelrolioNetManager instance = new MelrolioNetManager();

    public static MelrolioNetManager GetInstance() {
        return instance;
    }

    /** Sent with each login, kept by the server when it registers a new account. */
    public static String mRegisterInviteCode = null;
    /**
     * loginNow reads these statics when the worker builds the login request, so they must be set
     * before that task runs.
     */
    public static int mRegisterServerID = -1;
    public static int mPlatformCode = 0;

    /** Clears the invite code and the server id; the platform code stays. */
    public static void clearRegisterParam() {
        mRegisterInviteCode = null;
        mRegisterServerID = -1;
    }

    /**
     * Filled from both preference files in Initialize, then updated by loginNow on the worker and
     * by ResetAccount. That is why they are volatile.
     */
    public volatile String mLastUsername;
    public volatile String mFakeLastUsername;
    /**
     * Set by each login entry point and read by the account getters, so requests after FakeLogin
     * use the fake file and URL.
     */
    public volatile boolean mIsFake = false;

    private Context mContext;
    private String mGameID;
    private String mRegisterURL;
    private String mFakeRegisterURL;
    private String mKeySocketIP;
    private String mKeySocketPort;
    private String mVersion;
    private IMelrolioLoginDelegate mLoginDelegate;
    private IMelrolioNetDelegate mNetDelegate;
    private IMelrolioNotificationDelegate mNotificationDelegate;

    private volatile boolean mUseSocket = false;
    private int mSocketNet;
    /**
     * Both timeouts are in seconds. The connect timeout is multiplied by 1000 for Socket.connect,
     * where 0 waits without end. A read timeout of 0 or less makes callSocket use take() and wait
     * without end.
     */
    private int mConnectTimeoutSeconds;
    private int mReadTimeoutSeconds;

    /**
     * Single thread, so a slow HTTP call or socket wait delays every later login and request.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Backs NewActionKey. The first key is 1, and keys only grow until the int wraps around.
     */
    private final AtomicInteger mActionKey = new AtomicInteger();
    /**
     * Numbers socket requests, so callSocket can pick out its own answer by seq.
     */
    private final AtomicInteger mSeq = new AtomicInteger();
    /**
     * Action keys of exclusive requests that are queued or running. The set is synchronized
     * because PostRequest adds keys on the caller's thread while the worker removes them.
     */
    private final Set<Integer> mExclusiveActions = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Each queued request captures this value and compares it when it runs. ClearAll increments
     * it.
     */
    private volatile int mGeneration = 0;

    /**
     * Guarded by this: connectWithSocket and closeSocket change these only while synchronized, and
     * callSocket reads them under the same lock.
     */
    private Socket mSocket;
    private PrintWriter mSocketOut;
    /** The answers of the current connection, in the order they came. */
    private LinkedBlockingQueue<JSONObject> mSocketAnswers;

    /**
     * Must run before any login, request or account call, since those read mContext and the URLs.
     * It also caches the last username from each preference file, which is "" when none is stored.
     */
    public void Initialize(Context context, String gameID, String registerURL,
            String fakeRegisterURL, String keySocketIP, String keySocketPort, String version,
            IMelrolioLoginDelegate loginDelegate, IMelrolioNetDelegate netDelegate) {
        mContext = context;
        mGameID = gameID;
        mRegisterURL = registerURL;
        mFakeRegisterURL = fakeRegisterURL;
        mKeySocketIP = keySocketIP;
        mKeySocketPort = keySocketPort;
        mVersion = version;
        mLoginDelegate = loginDelegate;
        mNetDelegate = netDelegate;
        mLastUsername = prefs(false).getString(KEY_USERNAME, "");
        mFakeLastUsername = prefs(true).getString(KEY_USERNAME, "");
    }

    /**
     * Requests whose net is socketNet go over the socket, which the login also signs in to.
     * A timeout of 0 waits without end.
     */
    public void UseSocketFeature(int socketNet, int connectTimeoutSeconds, int readTimeoutSeconds) {
        // Nothing connects here; the next login opens the socket. Until then, socket-net requests
        // get a null answer, because mSocketOut is null.
        mSocketNet = socketNet;
        mConnectTimeoutSeconds = connectTimeoutSeconds;
        mReadTimeoutSeconds = readTimeoutSeconds;
        mUseSocket = true;
    }

    public void UseHttpFeature() {
        // Any open socket is left as it is; later logins and requests just stop using it.
        mUseSocket = false;
    }

    public void RegisterCommonNotification(IMelrolioNotificationDelegate delegate) {
        // readSocket reads this field for each message, so a delegate set later applies from the
        // next push on. Without one, pushes are dropped.
        mNotificationDelegate = delegate;
    }

    //--------------- account

    private SharedPreferences prefs(boolean fake) {
        // Two separate files keep the real and the fake account apart. MODE_PRIVATE limits them to
        // this app.
        return mContext.getSharedPreferences(fake ? "melrolio_net_fake" : "melrolio_net",
                Context.MODE_PRIVATE);
    }

    public String GetUsername() {
        // Read from the file mIsFake selects on every call; "" when no account is stored.
        return prefs(mIsFake).getString(KEY_USERNAME, "");
    }

    public String GetAuthKey() {
        return prefs(mIsFake).getString(KEY_AUTHKEY, "");
    }

    public String GetDeviceID() {
        return deviceID(prefs(mIsFake));
    }

    /**
     * Creates a random UUID on first use and stores it, so each preference file keeps its own id.
     * apply() writes asynchronously, but the new value is readable at once.
     */
    private static String deviceID(SharedPreferences prefs) {
        String deviceID = prefs.getString(KEY_DEVICEID, null);
        if (deviceID == null) {
            deviceID = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICEID, deviceID).apply();
        }
        return deviceID;
    }

    public void SetUsername(String username) {
        // Writes to the file mIsFake selects. mLastUsername and mFakeLastUsername are not touched
        // here.
        prefs(mIsFake).edit().putString(KEY_USERNAME, username).apply();
    }

    public void SetAuthKey(String authkey) {
        prefs(mIsFake).edit().putString(KEY_AUTHKEY, authkey).apply();
    }

    /** Forgets the account of the current server, so the next login registers a new one. */
    public void ResetAccount() {
        // The device id is kept, so the server still sees the same device after a reset.
        prefs(mIsFake).edit().remove(KEY_USERNAME).remove(KEY_AUTHKEY).apply();
        if (mIsFake) {
            mFakeLastUsername = "";
        } else {
            mLastUsername = "";
        }
    }

    //--------------- login

    public void Login() {
        // mIsFake is set before queuing, and login captures it, so a FakeLogin called right after
        // cannot change which server this login uses.
        mIsFake = false;
        login(null, null);
    }

    public void FakeLogin() {
        mIsFake = true;
        login(null, null);
    }

    public void LoginWithAccount(String username, String encPassword) {
        mIsFake = false;
        login(username, encPassword);
    }

    public void FakeLoginWithAccount(String username, String encPassword) {
        mIsFake = true;
        login(username, encPassword);
    }

    /**
     * With a password, logs in to that account; without, to the stored one, or registers a new
     * account when none is stored.
     */
    private void login(final String username, final String password) {
        // Captured now because mIsFake may change before the worker runs this task.
        final boolean fake = mIsFake;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loginNow(fake, username, password);
                } catch (JSONException e) {
                    MelrolioLog.e(e);
                }
            }
        });
    }

    /**
     * Runs on the worker. Notices follow in order. -3 comes first. Then an HTTP failure gives -8,
     * need-account gives -2, relogin gives -10 and any other refusal gives -4. On success, -1
     * follows if the account is new. With sockets, -5 comes next, then -9 or -7 on failure, and
     * finally -6 and StartGame.
     */
    private void loginNow(boolean fake, String username, String password) throws JSONException {
        // Read once, so the whole login reports to one delegate even if Initialize runs again
        // meanwhile.
        IMelrolioLoginDelegate delegate = mLoginDelegate;
        delegate.OnNotifyForLogin(-3, null);

        SharedPreferences prefs = prefs(fake);
        JSONObject request = new JSONObject();
        request.put("cmd", "login");
        request.put("gameID", mGameID);
        request.put("version", mVersion);
        request.put(KEY_DEVICEID, deviceID(prefs));
        request.put("platformCode", mPlatformCode);
        request.put("serverID", mRegisterServerID);
        request.put("inviteCode", mRegisterInviteCode);
        // A non-null password picks an account login with the username as given. Otherwise the
        // stored username and authkey are sent, both "" when nothing is stored.
        if (password != null) {
            request.put(KEY_USERNAME, username);
            request.put("password", password);
        } else {
            request.put(KEY_USERNAME, prefs.getString(KEY_USERNAME, ""));
            request.put(KEY_AUTHKEY, prefs.getString(KEY_AUTHKEY, ""));
        }

        JSONObject answer = post(registerURL(fake), request);
        if (answer == null) {
            delegate.OnNotifyForLogin(-8, null);
            return;
        }
        // A missing or non-integer code counts as CODE_REFUSED. For example, {"code":1,"msg":"x"}
        // gives OnNotifyForLogin(-2, "x"), while {} gives -4 with "", since optString returns ""
        // for a missing key.
        switch (answer.optInt("code", CODE_REFUSED)) {
            case CODE_OK:
                break;
            case CODE_NEED_ACCOUNT:
                delegate.OnNotifyForLogin(-2, answer.optString("msg"));
                return;
            case CODE_RELOGIN:
                delegate.OnNotifyForLogin(-10, answer.optString("msg"));
                return;
            default:
                delegate.OnNotifyForLogin(-4, answer.optString("msg"));
                return;
        }

        // The account is stored before the socket step, so a socket failure afterwards leaves it
        // saved.
        String user = answer.getString(KEY_USERNAME);
        String authkey = answer.getString(KEY_AUTHKEY);
        prefs.edit().putString(KEY_USERNAME, user).putString(KEY_AUTHKEY, authkey).apply();
        if (fake) {
            mFakeLastUsername = user;
        } else {
            mLastUsername = user;
        }
        // optBoolean treats a missing "new" as false, so -1 is sent only for an explicit true.
        if (answer.optBoolean("new")) {
            delegate.OnNotifyForLogin(-1, user);
        }

        // mUseSocket is read when the task runs, not when Login was called.
        if (mUseSocket) {
            delegate.OnNotifyForLogin(-5, null);
            JSONObject socketLogin = new JSONObject();
            socketLogin.put("cmd", "login");
            socketLogin.put(KEY_USERNAME, user);
            socketLogin.put(KEY_AUTHKEY, authkey);
            // An open connection is reused. A failed connect skips the call and counts as
            // CODE_REFUSED.
            JSONObject socketAnswer = connectWithSocket() ? callSocket(socketLogin) : null;
            int code = socketAnswer == null ? CODE_REFUSED : socketAnswer.optInt("code", CODE_REFUSED);
            // socketAnswer is non-null here, since a null answer maps to CODE_REFUSED.
            if (code == CODE_RELOGIN) {
                delegate.OnNotifyForLogin(-9, socketAnswer.optString("msg"));
                return;
            }
            if (code != CODE_OK) {
                delegate.OnNotifyForLogin(-7, socketAnswer == null ? null : socketAnswer.optString("msg"));
                return;
            }
        }
        // -6 carries the username, and StartGame follows on the same worker thread.
        delegate.OnNotifyForLogin(-6, user);
        delegate.StartGame();
    }

    /** The server's lists of game servers as JSON, or null when the server can't be reached. */
    public String getServerList(boolean isTestServer) {
        // Runs on the caller's thread, unlike login, and blocks for the whole HTTP call, using the
        // URL mIsFake selects. A JSON array under "servers" comes back as its text.
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "serverlist");
            request.put("test", isTestServer);
            JSONObject answer = post(registerURL(mIsFake), request);
            return answer == null ? null : answer.optString("servers", null);
        } catch (JSONException e) {
            MelrolioLog.e(e);
            return null;
        }
    }

    //--------------- requests

    public int NewActionKey() {
        return mActionKey.incrementAndGet();
    }

    public JSONObject CreateJsonWithAction(int actionKey) {
        // Reads the account at call time, so JSON built before a login carries empty strings.
        // Returns null only if a put throws.
        try {
            JSONObject json = new JSONObject();
            json.put("actionKey", actionKey);
            json.put(KEY_USERNAME, GetUsername());
            json.put(KEY_AUTHKEY, GetAuthKey());
            return json;
        } catch (JSONException e) {
            MelrolioLog.e(e);
            return null;
        }
    }

    /**
     * Sends json as the data of request `command`; the answer reaches delegate (the net delegate
     * of Initialize when null) as OnDataReceived(command, answer, json). An exclusive action is
     * dropped while an earlier request of the same action key is still waiting or in flight.
     * uiLevel is the progress the game shows; the manager shows none. withAccount adds the
     * account to the request. Requests whose net is the socket net go over the socket while the
     * socket feature is on, others over HTTP.
     */
    public void PostRequest(final int command, final JSONObject json, IMelrolioNetDelegate delegate,
            final boolean isExclusiveAction, int uiLevel, final boolean withAccount, final int net,
            final int actionKey) {
        // Resolved when posting, so a net delegate set later by Initialize does not reach this
        // request.
        final IMelrolioNetDelegate target = delegate != null ? delegate : mNetDelegate;
        // add returns false when the key is already present, and the request is then dropped
        // without any answer. For example, if two exclusive posts use key 7 and the second comes
        // before the first finishes, the second is dropped. Non-exclusive requests never touch the
        // set.
        if (isExclusiveAction && !mExclusiveActions.add(actionKey)) {
            MelrolioLog.i("exclusive action " + actionKey + " is busy, request " + command + " dropped");
            return;
        }
        // Read on the caller's thread; the task compares it when it starts.
        final int generation = mGeneration;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // ClearAll drops the requests that have not been sent yet.
                    if (generation != mGeneration) {
                        // The finally block still frees the exclusive key, so a cleared request
                        // does not block its action key.
                        return;
                    }
                    JSONObject request = new JSONObject();
                    request.put("cmd", "request");
                    request.put("command", command);
                    request.put("actionKey", actionKey);
                    // The caller's json is sent as data and handed back unchanged to the delegate
                    // as param.
                    request.put("data", json);
                    // The account fields follow mIsFake at run time, not at post time.
                    if (withAccount) {
                        request.put(KEY_USERNAME, GetUsername());
                        request.put(KEY_AUTHKEY, GetAuthKey());
                    }
                    // A request goes over the socket only when the feature is on and net equals
                    // mSocketNet. A null answer (no connection, timeout, closed socket or HTTP
                    // failure) still reaches the delegate.
                    JSONObject answer = mUseSocket && net == mSocketNet
                            ? callSocket(request)
                            : post(registerURL(mIsFake), request);
                    target.OnDataReceived(command, answer, json);
                } catch (JSONException e) {
                    MelrolioLog.e(e);
                } finally {
                    // The key is freed whether the request ran, was skipped by ClearAll, or threw.
                    if (isExclusiveAction) {
                        mExclusiveActions.remove(actionKey);
                    }
                }
            }
        });
    }

    public void ClearAll() {
        // Affects only tasks queued before this call that have not started. A request already
        // running finishes and still answers.
        mGeneration++;
    }

    private String registerURL(boolean fake) {
        return fake ? mFakeRegisterURL : mRegisterURL;
    }

    /** Posts request to url and gives the answer, or null when there is none. */
    private JSONObject post(String url, JSONObject request) {
        try {
            // Any failure, including an HTTP error status that makes getInputStream throw or a
            // body that is not a JSON object, is logged and gives null.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // With doOutput set, HttpURLConnection sends the request as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            MelrolioLog.e(e);
            return null;
        }
    }

    //--------------- socket

    /** Connects to the key socket server unless connected; true when connected. */
    public synchronized boolean connectWithSocket() {
        // Reuses the current connection until closeSocket or its reader closes it.
        if (mSocket != null && !mSocket.isClosed()) {
            return true;
        }
        try {
            final Socket socket = new Socket();
            // parseInt throws on a malformed port, which is caught and gives false. For example, a
            // connect timeout of 5 becomes 5000 ms.
            socket.connect(new InetSocketAddress(mKeySocketIP, Integer.parseInt(mKeySocketPort)),
                    mConnectTimeoutSeconds * 1000);
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // autoFlush is on, so each println in callSocket is sent at once.
            mSocketOut = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            // Each connection gets a fresh queue and hands it to its own reader, so answers from
            // an old connection never land in a new one.
            final LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<JSONObject>();
            mSocketAnswers = answers;
            mSocket = socket;
            // One reader thread runs per connection and ends when its stream does.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readSocket(socket, in, answers);
                }
            }, "melrolio-socket").start();
            return true;
        } catch (Exception e) {
            MelrolioLog.e(e);
            return false;
        }
    }

    /**
     * Closing makes the reader's readLine throw, so it queues SOCKET_CLOSED and any waiting
     * callSocket returns null.
     */
    public synchronized void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception e) {
                MelrolioLog.e(e);
            }
        }
        mSocket = null;
        mSocketOut = null;
    }

    /** Hands notifications to the notification delegate and queues the answers. */
    private void readSocket(Socket socket, BufferedReader in,
            LinkedBlockingQueue<JSONObject> answers) {
        try {
            String line;
            // Each line is one JSON object. A line that does not parse throws and ends the
            // connection, just as a close would.
            while ((line = in.readLine()) != null) {
                JSONObject message = new JSONObject(line);
                // Messages with a "notify" key are pushes, delivered here on the reader thread.
                // Everything else is an answer, matched later by seq.
                if (!message.has("notify")) {
                    answers.put(message);
                } else if (mNotificationDelegate != null) {
                    mNotificationDelegate.OnCommonNotification(message.getInt("notify"),
                            message.optJSONObject("data"));
                }
            }
        } catch (Exception e) {
            MelrolioLog.i("socket closed: " + e);
        }
        try {
            socket.close();
        } catch (Exception e) {
            MelrolioLog.e(e);
        }
        // The queue is unbounded, so add cannot block. The marker wakes any callSocket still
        // waiting.
        answers.add(SOCKET_CLOSED);
    }

    /** Sends request over the socket and waits for its answer; null when none comes. */
    private JSONObject callSocket(JSONObject request) throws JSONException {
        PrintWriter out;
        LinkedBlockingQueue<JSONObject> answers;
        // Both are read under one lock, so they belong to the same connection.
        synchronized (this) {
            out = mSocketOut;
            answers = mSocketAnswers;
        }
        if (out == null) {
            return null;
        }
        // put writes seq into the caller's request object, so an object sent twice carries the
        // newer seq.
        int seq = mSeq.incrementAndGet();
        request.put("seq", seq);
        out.println(request.toString());
        try {
            while (true) {
                // The timeout applies to each poll, so a run of unmatched answers can stretch the
                // total wait beyond mReadTimeoutSeconds.
                JSONObject answer = mReadTimeoutSeconds > 0
                        ? answers.poll(mReadTimeoutSeconds, TimeUnit.SECONDS)
                        : answers.take();
                if (answer == null || answer == SOCKET_CLOSED) {
                    return null;
                }
                if (answer.optInt("seq") == seq) {
                    return answer;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting gives null.
            return null;
        }
    }
}
