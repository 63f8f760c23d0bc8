/*
 * Base for Robolectric service tests: it resets static singletons before each test, records local
 * broadcasts, and drives started services by hand. A test calls listen first, then runNext to
 * build and start the queued service, then await(action) to take its broadcasts in arrival order.
 * The static await polls a condition, idling the main looper between checks, and fails after ten
 * seconds.
 */
package com.obsalia.jordandev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs services as Android would and collects the local broadcasts that they send. Services run
 * their work on their own threads, so results are awaited while the main looper is idled.
 */
abstract class ServiceTestCase {

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver on the main looper, so it grows only while await idles;
     * await(action) removes what it returns, so a second call finds the next broadcast.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        // Each test starts as a new process would: no broadcast manager and no registered caches.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The target is null because the field is static; getInstance then builds a fresh manager,
        // so receivers from earlier tests never see this test's broadcasts.
        instance.set(null, null);
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds all of its categories, so intents carrying
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Local broadcasts are delivered through the main looper, so without idling nothing
            // would reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the first broadcast of the action that has not been taken yet, and takes it.
     */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        await(action + " (received " + received + ")", () -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // Returning right after the removal keeps the loop from iterating a changed
                    // list.
                    received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits for the next service that was started and runs it with its intent.
     */
    <T extends Service> T runNext(Class<T> type) {
        Intent[] started = new Intent[1];
        // getNextStartedService consumes the intent, so each call moves on to the next start.
        await(type.getSimpleName(), () -> (started[0] = shadowOf(context).getNextStartedService()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // Flags 0 and start id 1 match a first start.
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1).get();
    }
}
