/*
 * Test harness that stands in for the system around the app under Robolectric. The constructor
 * resets static state, empties the cache directory and starts recording broadcasts before any
 * service exists. Services are created on demand. runUntil loops through three steps: start
 * requested services, idle the main looper, destroy services that stopped themselves. await builds
 * on runUntil to wait for a single broadcast.
 */
package com.velvino.mskdjoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android for the tests: starts each service that the app asks for (one instance
 * per class, destroyed once it stops itself), hands AudioCacheService's binder to bindService, runs the main looper and records
 * the app's local broadcasts.
 */
final class AppDriver {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order. await removes only the one it returns; the others
     * stay for later checks.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * The start id last sent to each service class, compared with the id that a service stops
     * itself with.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AppDriver(String... actions) {
        // Each test is a new process: no cache maps, and no receivers of an earlier test's services.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Files on disk outlive a test, unlike the reset static fields, so they are deleted here.
        // listFiles gives null when the directory does not exist yet.
        File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Creates AudioCacheService up front, so every bindService in the test receives the binder
        // of this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create runs onCreate once. Later calls return the same instance until destroy or
        // destroyStopped removes it.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Destroys the running instance, as Android does when the process ends. */
    void destroy(Class<?> type) {
        // The next call to service then builds a new instance with a fresh onCreate.
        services.remove(type).destroy();
    }

    void start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(type);
            // The id is recorded before onStartCommand runs, so a stopSelf with this id inside
            // that call counts as the last one.
            lastStartIds.put(type, ++startId);
            services.get(type).withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts what the app asked to start and runs the main looper until done holds, 10 s at most. */
    boolean runUntil(BooleanSupplier done) {
        // Returns false after ten seconds without done becoming true; callers assert on the
        // result.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Drains every recorded start, including those requested by services or the looper in
            // earlier passes.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric records bindService's intent, which has no action, as a start too.
                if (intent.getAction() != null || !intent.getComponent().getClassName()
                        .equals(AudioCacheService.class.getName())) {
                    start(intent);
                }
            }
            // Runs posted work and delivers broadcasts, which may ask for more starts; those are
            // handled in the next pass. The short sleep below gives background threads time to
            // progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Destroys each service that stopped itself with no start id or with its last one. */
    private void destroyStopped() {
        // Copied because destroying a service removes its entry from the map during the loop.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf((Service) services.get(type).get());
            int stopId = ReflectionHelpers.getField(shadow, "stopSelfId");
            // A stop id of 0 counts as a stop with no start id. Example: after starts 1 and 2, a
            // stopSelf(1) keeps the service alive because its last id is 2.
            if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(type))) {
                services.remove(type).destroy();
            }
        }
    }

    /** Runs until a broadcast of this action arrives; returns it, or null. */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // Removing while iterating causes no concurrent-modification error because the
                    // lambda returns at once.
                    broadcasts.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
