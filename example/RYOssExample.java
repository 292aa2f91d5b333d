/*
 * The start: this does the Weex host's part for RYOss and no more. As the host's bridge does, it
 * creates the module on the Android application context (Robolectric's here) and calls its
 * @JSMethod methods by name, one line of the call file at a time: the method name, a space, and its
 * JSON argument. Run it with: mvn -q test -Dtest=RYOssExample -Dcalls=example/calls.txt
 */
package com.garviren.aliyunoss;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RYOssExample {

    @Test
    public void run() throws Exception {
        RYOss module = new RYOss();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // The limit of 2 keeps spaces inside the JSON argument. A line with only a method name
            // gets "{}" below.
            String[] call = line.trim().split(" ", 2);
            Method method = null;
            // Only @JSMethod methods can be called. If several overloads share a name, the last
            // one found wins.
            for (Method candidate : RYOss.class.getMethods()) {
                if (candidate.getName().equals(call[0]) && candidate.isAnnotationPresent(JSMethod.class)) {
                    method = candidate;
                }
            }
            if (method == null) {
                System.out.println(call[0] + ": unknown method");
                continue;
            }
            CountDownLatch done = new CountDownLatch(1);
            // The method must take a JSONObject and a JSCallback. Any other signature makes invoke
            // throw, which ends the run.
            method.invoke(module, JSON.parseObject(call.length > 1 ? call[1] : "{}"), new JSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println(call[0] + ": " + JSON.toJSONString(data));
                    done.countDown();
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    System.out.println(call[0] + " progress: " + JSON.toJSONString(data));
                }
            });
            // Waits at most 5 seconds per call, then goes on without a message, so a late answer
            // may print under the next call.
            done.await(5, TimeUnit.SECONDS);
        }
    }
}
