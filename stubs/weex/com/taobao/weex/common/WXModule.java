// Stand-in for the Weex SDK of the host app, which no reachable registry serves: only the members
// that RYOss uses.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {

    /** The instance that loaded the module; the host sets it before it calls any method. */
    public WXSDKInstance mWXSDKInstance;
}
