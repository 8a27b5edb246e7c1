/*
 * Stand-in for the cocos2d-x engine's GL view. Only what the framework uses: the constructor
 * publishes the view in mCocos2dxGLSurfaceView, and queueEvent runs the event at once, as there
 * is no renderer or GL thread here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mCocos2dxGLSurfaceView = this;
    }

    @Override
    public void queueEvent(Runnable event) {
        // The event runs on the caller's thread before queueEvent returns, where GLSurfaceView
        // hands it to its render thread to run later.
        event.run();
    }
}
