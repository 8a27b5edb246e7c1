/*
 * Stand-in for the game's native side, Java half: stubs/jni/game.c forwards each of
 * GameFramework's native calls to the method of the same name here, which records it.
 * The example prints the record and the tests read it.
 */
package gamenative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeRecorder {

    /** Each call as its name followed by its arguments. */
    private static final List<Object[]> calls = new ArrayList<Object[]>();

    private static synchronized void record(Object... call) {
        calls.add(call);
        NativeRecorder.class.notifyAll();
    }

    public static synchronized List<Object[]> calls() {
        return new ArrayList<Object[]>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /**
     * Waits up to timeoutMillis for the next call of that name after the first `skip` of them and
     * gives its arguments, or null.
     */
    public static synchronized Object[] await(String name, int skip, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            int seen = 0;
            for (Object[] call : calls) {
                if (call[0].equals(name) && seen++ == skip) {
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            NativeRecorder.class.wait(left);
        }
    }

    public static String print() {
        StringBuilder text = new StringBuilder();
        for (Object[] call : calls()) {
            text.append(call[0]).append(Arrays.toString(Arrays.copyOfRange(call, 1, call.length)))
                    .append('\n');
        }
        return text.toString();
    }

    static void registerToNative(Object handler, boolean hasUsername, boolean hasFakeUsername) {
        record("registerToNative", hasUsername, hasFakeUsername);
    }

    static void commandToNative(int command, String data) {
        record("commandToNative", command, data);
    }

    static void notifyForLoginToNative(int code, String msg) {
        record("notifyForLoginToNative", code, msg);
    }

    static void startGameToNative() {
        record("startGameToNative");
    }

    static void notificationToNative(int id, String result) {
        record("notificationToNative", id, result);
    }

    static void dataReceivedToNative(int id, String result, long delegate) {
        record("dataReceivedToNative", id, result, delegate);
    }
}
