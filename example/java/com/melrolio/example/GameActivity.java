/*
 * Hosts the game. A FrameLayout holding a Cocos2dxGLSurfaceView becomes the content view. onCreate
 * then gives a new GameFramework the application, this activity with that layout, and itself as
 * listener for native commands, which it only logs.
 */
package com.melrolio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.melrolio.gameframework.GameFramework;
import com.melrolio.gameframework.NativeCommandListener;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's activity, as a cocos2d-x game sets the framework up: the GL view in a FrameLayout
 * that also holds the framework's edit boxes.
 */
public class GameActivity extends Activity implements NativeCommandListener {

    public FrameLayout layout;
    public GameFramework framework;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new FrameLayout(this);
        layout.addView(new Cocos2dxGLSurfaceView(this));
        setContentView(layout);

        // A new framework is made on every onCreate, so a recreated activity gets its own.
        framework = new GameFramework();
        framework.setApplication(getApplication());
        framework.setMainActivityAndLayout(this, layout);
        framework.setNativeCommandListener(this);
    }

    @Override
    public void onNativeCommandReceived(int cmd, String param) {
        Log.i("GameActivity", "native command " + cmd + ": " + param);
    }
}
