/*
 * Receives request answers through OnDataReceived. The onCommand overloads take a bare command, a
 * command with a JSON answer, or a command with a string.
 */
package com.melrolio.framework.net;

import org.json.JSONObject;

public interface IMelrolioNetDelegate {
    /**
     * The answer to a request: type is its command, result the server's answer (null when none
     * came), param the request's own JSON.
     */
    void OnDataReceived(int type, JSONObject result, JSONObject param);

    int onCommand(int command);

    int onCommand(int command, JSONObject result);

    int onCommand(int command, String data);
}
