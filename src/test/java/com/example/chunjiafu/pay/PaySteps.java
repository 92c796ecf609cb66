/*
 * Base for payment tests: it blocks network access outside loopback for each test, feeds a
 * screen's handler fake Alipay answers, and reads order and VIP state back from stubs/server. The
 * proxy selector is swapped before each test and restored after it, since it is global to the JVM.
 * alipayAnswers stands in for the SDK thread by posting message 1 with a result map, then idles
 * the main looper so the screen handles it before the test checks.
 */
package com.example.chunjiafu.pay;

import android.app.Activity;
import android.os.Handler;

import com.example.chunjiafu.cart.ShopSteps;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payment test steps. The real Alipay SDK is on the class path: a guard sends anything but
 * stubs/server (loopback) to a closed port, so no test reaches the payment network.
 */
public abstract class PaySteps extends ShopSteps {
    /**
     * Selector in force before the test, put back after it so later tests see the JVM's usual
     * routing.
     */
    private ProxySelector saved;

    @Before
    public void keepOffTheNetwork() {
        saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "127.0.0.1".equals(uri.getHost()) ? Collections.singletonList(Proxy.NO_PROXY)
                        : Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Left empty: the failure still reaches the caller, and nothing is retried.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void restoreProxy() {
        ProxySelector.setDefault(saved);
    }

    /** Hands a screen's handler what PayTask.payV2 returns there (message 1), as the SDK thread does. */
    protected static void alipayAnswers(Activity screen, String resultStatus) {
        try {
            // getDeclaredField looks only at the screen's own class, so the handler field must be
            // declared there and not in a superclass; a missing field becomes an AssertionError.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField("handler");
            f.setAccessible(true);
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", resultStatus);
            result.put("result", "");
            result.put("memo", "");
            ((Handler) f.get(screen)).obtainMessage(1, result).sendToTarget();
            idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The state (order_code) of a goods order on stubs/server. */
    protected static int orderState(int orderId) {
        try {
            // The order_code inside the data object of the viewOrder reply.
            return call("viewOrder", "user_token", TOKEN, "order_id", orderId).getJSONObject("data").getInt("order_code");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether stubs/server counts the seeded user as VIP. */
    protected static int isVip() {
        try {
            return call("personCenter", "user_token", TOKEN).getJSONObject("data").getInt("isVIP");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
