/*
 * Receives server pushes, called on the socket's reader thread.
 */
package com.melrolio.framework.net;

import org.json.JSONObject;

public interface IMelrolioNotificationDelegate {
    /**
     * A notification the server pushed over the socket.
     */
    void OnCommonNotification(int id, JSONObject result);
}
