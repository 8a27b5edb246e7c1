/*
 * Drives GameFramework inside a GameActivity that Robolectric builds, and checks what it sends
 * toward native, the edit boxes it manages, and the intents and notifications it makes. Calls
 * toward native are read back from NativeRecorder. setUp empties it before each activity starts,
 * so the commands sent at startup are the first ones a test sees. Messages from native go in
 * through ReceiveMessage. Each test then runs the main looper's pending tasks with idle() before
 * it looks at views or listener calls.
 */
package com.melrolio.gameframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melrolio.example.GameActivity;
import com.melrolio.example.R;

import gamenative.NativeRecorder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GameFrameworkTest {

    /**
     * A fresh activity is built for every test; tests reach into its layout and framework fields.
     */
    private GameActivity activity;

    @Before
    public void setUp() {
        // The record is static and would keep calls from earlier tests, so it is emptied before
        // the activity's startup calls arrive.
        NativeRecorder.clear();
        activity = Robolectric.setupActivity(GameActivity.class);
    }

    private static void idle() {
        // Runs every task pending on the main looper before returning; tests call it after each
        // ReceiveMessage and before reading results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of every commandToNative call with that command. */
    private static List<String> commands(int command) {
        List<String> data = new ArrayList<>();
        for (Object[] call : NativeRecorder.calls()) {
            // NativeRecorder stores the name first, then the arguments, so call[1] is the command
            // number and call[2] its data string.
            if (call[0].equals("commandToNative") && call[1].equals(command)) {
                data.add((String) call[2]);
            }
        }
        return data;
    }

    @Test
    public void startsAndInitializes() throws Exception {
        // Startup alone has sent exactly one SETLOCALE command.
        assertEquals(List.of("en_us"), commands(GameFramework.HCOMMAND_SETLOCALE));

        // A one-element array lets the lambda count; a plain local could not be changed inside it.
        int[] runs = {0};
        GameFramework.setInitializeListener(() -> runs[0]++);
        // The same initialize is called twice, yet the listener must fire only once.
        GameFramework.initialize("game", "http://127.0.0.1:1/register", "http://127.0.0.1:1/fake",
                "127.0.0.1", "1", "1.0", false);
        GameFramework.initialize("game", "http://127.0.0.1:1/register", "http://127.0.0.1:1/fake",
                "127.0.0.1", "1", "1.0", false);
        idle();
        assertEquals(1, runs[0]);
        // A timeout of 0 means the call must already be recorded; false, false says no username
        // and no fake username are stored yet.
        assertArrayEquals(new Object[] {false, false}, NativeRecorder.await("registerToNative", 0, 0));
    }

    private static String box(String fields) {
        // The fields text is spliced in after h, so it must start with a comma or be empty;
        // box(",\"text\":\"Ann\"") ends in "h":40,"text":"Ann"}]}.
        return "{\"all\":[{\"id\":\"name\",\"type\":1,\"x\":10,\"y\":20,\"w\":300,\"h\":40" + fields + "}]}";
    }

    @Test
    public void drivesEditBoxes() throws Exception {
        // A created box starts invisible, and its text comes from the description; the len of 5
        // limits later typing.
        GameFramework.ReceiveMessage(GameFramework.HCMD_CREATE, box(",\"feature\":2,\"text\":\"Ann\",\"len\":5"));
        idle();
        // The box is found by its id string, which serves as the view's tag.
        EditText edit = activity.layout.findViewWithTag("name");
        assertEquals("Ann", edit.getText().toString());
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertEquals(30f, edit.getTextSize(), 0f);

        GameFramework.ReceiveMessage(GameFramework.HCMD_SHOW, box(",\"visible\":true"));
        idle();
        assertEquals(View.VISIBLE, edit.getVisibility());
        GameFramework.ReceiveMessage(GameFramework.HCMD_HIDE, box(",\"visible\":false"));
        idle();
        assertEquals(View.INVISIBLE, edit.getVisibility());

        // The fs of 99 is not applied as given: after this update the size reads 20, neither 99
        // nor the earlier 30.
        GameFramework.ReceiveMessage(GameFramework.HCMD_UPDATE, box(",\"visible\":true,\"text\":\"Bob\",\"fs\":99"));
        idle();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(20f, edit.getTextSize(), 0f);

        NativeRecorder.clear();
        // The 11 characters are cut to the first 5 (len 5), leaving "Carol".
        edit.setText("Carol Smith");
        assertEquals("Carol", edit.getText().toString());
        // Pressing done sends the text back twice, under SETTEXT and under CHECK, each in the same
        // all-array shape that box builds.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Carol", new JSONObject(commands(GameFramework.HVIEWCMD_SETTEXT).get(0))
                .getJSONArray("all").getJSONObject(0).getString("text"));
        assertEquals("Carol", new JSONObject(commands(GameFramework.HCMD_CHECK).get(0))
                .getJSONArray("all").getJSONObject(0).getString("text"));

        NativeRecorder.clear();
        // SETTEXT from native replaces the text, and GETTEXT makes the framework answer with the
        // current text under the SETTEXT command, so the last SETTEXT sent is that answer.
        GameFramework.ReceiveMessage(GameFramework.HVIEWCMD_SETTEXT, box(",\"text\":\"Dan\""));
        GameFramework.ReceiveMessage(GameFramework.HVIEWCMD_GETTEXT, box(""));
        idle();
        assertEquals("Dan", edit.getText().toString());
        List<String> sent = commands(GameFramework.HVIEWCMD_SETTEXT);
        assertEquals("Dan", new JSONObject(sent.get(sent.size() - 1))
                .getJSONArray("all").getJSONObject(0).getString("text"));

        // REMOVE takes the view out of the layout, so it can no longer be found by its tag.
        GameFramework.ReceiveMessage(GameFramework.HCMD_REMOVE, box(""));
        idle();
        assertNull(activity.layout.findViewWithTag("name"));
    }

    @Test
    public void sendsOtherCommandsToTheListener() {
        List<String> received = new ArrayList<>();
        // Command numbers the framework does not handle itself reach the listener as (cmd, param).
        activity.framework.setNativeCommandListener((cmd, param) -> received.add(cmd + ":" + param));
        GameFramework.ReceiveMessage(7, "pay");
        idle();
        assertEquals(List.of("7:pay"), received);

        // With no listener, such a command is dropped without an error.
        activity.framework.setNativeCommandListener(null);
        GameFramework.ReceiveMessage(8, "lost");
        idle();
        assertEquals(1, received.size());
    }

    @Test
    public void fitsText() {
        // This paint only serves as the test's ruler, matching the monospace face and size 20 that
        // are passed to adjustText.
        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        String text = "The quick brown fox jumps over the lazy dog";
        String fitted = GameFramework.adjustText(text + "\nsecond line", "monospace", 20, 30, 2);
        // Only the first line is kept, cut to a prefix and then "...".
        assertTrue(fitted, fitted.endsWith("...") && text.startsWith(fitted.substring(0, fitted.length() - 3)));
        assertTrue(fitted, paint.measureText(fitted) <= 30);
        // Adding one more character must overflow: if fitted is "Th..." (length 5), then
        // text.substring(0, 3) + "..." is "The...", which must measure over 30, so fitted is the
        // longest prefix that fits.
        assertTrue(fitted, paint.measureText(text.substring(0, fitted.length() - 2) + "...") > 30);

        // Even at width 1 the expected result keeps the first word "The" before the ellipsis.
        assertEquals("The...", GameFramework.adjustText(text, null, 20, 1, 3));
        // A \r\n break ends the text, and a line that fits the width gets no ellipsis.
        assertEquals("The quick", GameFramework.adjustText("The quick\r\nbrown", null, 20, 1000, 1));
    }

    @Test
    public void formatsDatesOnA24HourClock() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is set to UTC for a fixed answer and restored in
        // finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // The timestamp is in seconds; the expected hour of 13 rather than 1 shows a 24-hour
            // clock.
            assertEquals("2020-01-02 13:05:09", GameFramework.formatDate(0, 1577970309));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void givesSystemInfo() throws Exception {
        String[] memTotal;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line reads "MemTotal: N kB", so split gives N at index 1.
            memTotal = reader.readLine().split("\\s+");
        }
        // Kilobytes times 1024 give bytes, and then /1000/1000 gives decimal megabytes: 2,000,000
        // kB becomes 2048.
        long megabytes = Long.parseLong(memTotal[1]) * 1024 / 1000 / 1000;
        assertEquals(megabytes, new JSONObject(GameFramework.getSystemInfo()).getLong("totalMemory"));
    }

    @Test
    public void findsResourcesByName() {
        // Resources are looked up by name at run time; an unknown name gives "" (with or without
        // format arguments) or 0 instead of throwing.
        assertEquals("Melrolio Example", GameFramework.getString("app_name"));
        assertEquals("Welcome, Ann!", GameFramework.getString("welcome", "Ann"));
        assertEquals("Welcome, Bob!", GameFramework.getString(R.string.welcome, "Bob"));
        assertEquals("", GameFramework.getString("missing"));
        assertEquals("", GameFramework.getString("missing", "Ann"));
        assertEquals(0xFFFFC107, GameFramework.getColor("gold"));
        assertEquals(R.drawable.icon, GameFramework.getDrawableID("icon"));
        assertEquals(0, GameFramework.getColorID("missing"));
    }

    @Test
    public void opensWebPages() {
        GameFramework.VisitWeb("https://example.com/news");
        // The start is read from the application, where the NEW_TASK flag is needed to start an
        // activity from outside an activity context.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void readsNativeFiles() throws Exception {
        File file = File.createTempFile("data", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A path is read as a whole file; an empty path or a missing file gives null instead of
        // throwing.
        assertArrayEquals(new byte[] {1, 2, 3}, GameFramework.loadResource(file.getPath()));
        assertNull(GameFramework.loadResource(""));
        assertNull(GameFramework.loadResource(file.getPath() + ".missing"));
        assertEquals(GameFramework.HORIENTATION_LANDSCAPE, GameFramework.requestScreenOrientation());
    }

    @Test
    public void checksTheSignature() {
        // hasSignature is expected to be true for the activity as Robolectric sets it up.
        assertTrue(GameFramework.hasSignature(activity));
    }

    @Test
    public void postsNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // After init with a null third argument, Notify posts nothing.
        SimpleNotification.init(R.drawable.icon, R.string.notification_title, null);
        SimpleNotification lost = new SimpleNotification();
        lost.setMessage("lost");
        lost.Notify();
        assertEquals(0, shadowOf(manager).size());

        // Once init is given the activity, Notify posts under the id from setId, with the title
        // taken from the string resource and the drawable as its icon.
        SimpleNotification.init(R.drawable.icon, R.string.notification_title, activity);
        SimpleNotification news = new SimpleNotification();
        news.setId(7);
        news.setMessage("A new event has begun");
        news.Notify();
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Game News", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new event has begun", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, posted.icon);
    }
}
