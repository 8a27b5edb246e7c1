/*
 * Drives the framework end to end under Robolectric. A local GameServer is started and a
 * GameActivity is created, then GameFramework is initialized, logs in, posts one request and
 * receives an edit-box command. NativeRecorder's log is printed at the end. Each step waits on
 * NativeRecorder for the callback it expects before the next one runs, so the steps must stay in
 * this order.
 */
package com.melrolio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.melrolio.gameframework.GameFramework;

import gameserver.GameServer;
import gamenative.NativeRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays what the game's native side does at start-up: initialize against the server stand-in,
 * log in, post a request and create an edit box, then prints what native received.
 * Run it with: mvn -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer();
        server.start();
        // The activity is set up first, so its onCreate has already handed a framework the
        // application, activity and layout before any GameFramework call below.
        GameActivity activity = Robolectric.setupActivity(GameActivity.class);

        GameFramework.initialize("example", server.registerURL(), server.fakeRegisterURL(),
                "127.0.0.1", String.valueOf(server.socketPort()), "1.0", true);
        GameFramework.Login();
        // Login answers on a worker thread, so the test blocks here until native has received
        // startGameToNative. The last argument bounds the wait.
        NativeRecorder.await("startGameToNative", 0, 10000);

        int actionKey = GameFramework.NewActionKey();
        GameFramework.PostRequest(1001, GameFramework.CreateJsonWithAction(actionKey), 42L, false,
                0, 0, actionKey);
        NativeRecorder.await("dataReceivedToNative", 0, 10000);

        GameFramework.ReceiveMessage(GameFramework.HCMD_CREATE, "{\"all\":[{\"id\":\"name\","
                + "\"type\":1,\"x\":10,\"y\":20,\"w\":300,\"h\":40,\"feature\":2,\"hint\":\"Name\"}]}");
        // Runs the main looper's pending tasks, so anything ReceiveMessage posted there has run
        // before the view tagged "name" is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.layout.findViewWithTag("name")).setText("Ann");

        System.out.println("What the game's native side received:");
        System.out.print(NativeRecorder.print());
        server.stop();
    }
}
