// Stand-in for the Weex SDK of the host app, which no reachable registry serves: only the members
// that RYOss uses.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
