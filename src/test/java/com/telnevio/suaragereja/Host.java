package com.telnevio.suaragereja;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device for the tests: runs the services the app starts (one instance per class, as
 * the device keeps them), delivers local broadcasts and records those with the given actions.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by class name, so there is one controller per service class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each use, so start ids begin at 1 and are never reused.
     */
    private int startId;

    Host(String... actions) throws ReflectiveOperationException {
        // The support library keeps one broadcast manager per process; each test is a new process.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the field cleared, getInstance below builds a fresh manager bound to this test's
        // application.
        instance.set(null, null);
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches only if the filter lists every category it carries, so broadcasts with
        // the default category need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Created once and never started here. start() delivers the commands.
        return (T) services.computeIfAbsent(type.getName(),
            name -> Robolectric.buildService(type).create()).get();
    }

    // Hands the intent to the service it names.
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        service(type);
        services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        return (T) services.get(type.getName()).get();
    }

    // Runs the services that the app started since the last call.
    void runStarted() throws ClassNotFoundException {
        // Drains the queue until it is empty, so services started by these services run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            start(intent);
    }

    // Runs started services and the main thread until a broadcast with the action arrives.
    Intent await(String action) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removed so that a later await for the same action waits for a new broadcast.
                    // The loop exits at once, so removal during iteration is harmless.
                    received.remove(intent);
                    return intent;
                }
            }
            if (System.currentTimeMillis() > end)
                fail("No " + action + " among " + received);
            // Polls every 5 ms until the 10 s limit, because the work may finish off the main
            // thread.
            Thread.sleep(5);
        }
    }
}
