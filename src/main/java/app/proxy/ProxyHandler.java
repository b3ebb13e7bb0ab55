/*
 * Every call on a proxy built with this handler reaches invoke, which passes the stored class,
 * map, two R5.g_2 values and list, plus the proxy, method and arguments, to
 * AnalyticsTracker.handleInvocation and returns its result.
 */
package app.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class ProxyHandler implements InvocationHandler {
    /**
     * Holds the class given to the constructor as descriptorClass.
     */
    private final Class deps;
    private final Map idToInfo;
    private final R5.g_2 beforeTracking;
    private final R5.g_2 afterTracking;
    private final List cachedAnnotations;

    public ProxyHandler(
            Class descriptorClass,
            Map idToInfo,
            R5.g_2 beforeTracking,
            R5.g_2 afterTracking,
            List cachedAnnotations
    ) {
        this.deps = descriptorClass;
        this.idToInfo = idToInfo;
        this.beforeTracking = beforeTracking;
        this.afterTracking = afterTracking;
        this.cachedAnnotations = cachedAnnotations;
    }

    /**
     * origArgs is passed on unchanged; for a method with no parameters the reflection API supplies
     * null here, not an empty array.
     */
    @Override
    public Object invoke(Object proxyObj, Method method, Object[] origArgs) {
        return AnalyticsTracker.handleInvocation(
                this.deps,
                this.idToInfo,
                this.beforeTracking,
                this.afterTracking,
                this.cachedAnnotations,
                proxyObj,
                method,
                origArgs
        );
    }
}
