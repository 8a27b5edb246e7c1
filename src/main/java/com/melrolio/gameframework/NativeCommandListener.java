/*
 * Callback for native commands; GameActivity registers itself and logs each one.
 */
package com.melrolio.gameframework;

/**
 * Receives the native commands that GameFramework.ReceiveMessage does not handle itself.
 */
public interface NativeCommandListener {
    void onNativeCommandReceived(int cmd, String param);
}
