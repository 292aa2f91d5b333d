// Stand-in for the Weex SDK of the host app, which no reachable registry serves: marks the module
// methods that the app's script may call.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {

    /**
     * Lacks Weex's alias member.
     */
    boolean uiThread() default true;
}
