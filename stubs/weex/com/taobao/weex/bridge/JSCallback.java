// Stand-in for the Weex SDK of the host app, which no reachable registry serves: the callback that
// hands a module's answer back to the app's script.
package com.taobao.weex.bridge;

public interface JSCallback {

    /** Hands data to the script; the callback is used up. */
    void invoke(Object data);

    /** Hands data to the script and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
