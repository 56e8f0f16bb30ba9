package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bokecc.sdk.mobile.push.PushTestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Test helper: records the calls made on any listener interface it stands for, waits for them
 * while running the main looper, and drives the stub server's admin endpoint.
 */
class LiveRec implements InvocationHandler {

    final List<Object[]> calls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "LiveRec";
        }
        add(method.getName(), args == null ? new Object[0] : args);
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
    }

    synchronized void add(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** Waits (at most 15 s) for a call named name whose arguments match, removes it and returns its arguments. */
    Object[] await(String name, Predicate<Object[]> match) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Object[] found = take(name, match);
            if (found != null) {
                return found;
            }
            if (System.currentTimeMillis() > end) {
                fail("no " + name + " call; calls: " + names());
            }
            pump(100);
        }
    }

    Object[] await(String name) {
        return await(name, a -> true);
    }

    /** Waits for name(first argument equal to value). */
    Object[] awaitArg(String name, Object value) {
        return await(name, a -> a.length > 0 && value.equals(a[0]));
    }

    synchronized Object[] take(String name, Predicate<Object[]> match) {
        for (Iterator<Object[]> it = calls.iterator(); it.hasNext(); ) {
            Object[] call = it.next();
            Object[] args = new Object[call.length - 1];
            System.arraycopy(call, 1, args, 0, args.length);
            if (call[0].equals(name) && match.test(args)) {
                it.remove();
                return args;
            }
        }
        return null;
    }

    synchronized List<String> names() {
        List<String> out = new ArrayList<>();
        for (Object[] c : calls) {
            out.add((String) c[0]);
        }
        return out;
    }

    /** Runs the main looper, advancing its clock by ms, and gives the other threads a moment. */
    static void pump(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Each test is a fresh process for the engine singleton: DWLiveEngine.init may run again. */
    static void resetEngine() throws Exception {
        Field f = DWLiveEngine.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** GET (body null) or POST to http://localhost/admin/..., returns the answer text. */
    static String admin(String pathAndQuery, String body) {
        try {
            return PushTestSupport.http("http://localhost/admin/" + pathAndQuery, body);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The operator emits event with payload body to room. */
    static String emit(String room, String event, String body) {
        return admin("emit?room=" + room + "&event=" + event, body);
    }
}
