/*
 * Receives login progress and failures, then StartGame once a login succeeds.
 */
package com.melrolio.framework.net;

public interface IMelrolioLoginDelegate {
    /**
     * msg is one of the login codes -1 to -10; param is a String or null.
     */
    void OnNotifyForLogin(int msg, Object param);

    void StartGame();
}
