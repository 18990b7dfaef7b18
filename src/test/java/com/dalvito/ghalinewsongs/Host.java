package com.dalvito.ghalinewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android system's part for the app under Robolectric: it creates the app's services,
 * hands their binders to the screen's bindService calls and runs the intents that the app starts,
 * until nothing is left to do.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intents that the screen only binds with; Robolectric lists them as started too. */
    private final Intent[] bindOnly = {
            new Intent("com.dalvito.ghalinewsongs.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};
    private int startId;

    Host() {
        bindable(AudioService.class, bindOnly[0]);
        bindable(AudioService.class, new Intent("com.dalvito.ghalinewsongs.audio.action.PLAY", null, app, AudioService.class));
        bindable(AudioCacheService.class, bindOnly[1]);
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The running service of the given class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs every intent the app has started, and what they start in turn, with the main and
     * worker loopers idled between them, until none is left.
     */
    void run() {
        for (int round = 0; round < 200; round++) {
            idle();
            Intent next = shadowApp.getNextStartedService();
            if (next == null) {
                idle();
                if (shadowApp.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            if (next.filterEquals(bindOnly[0]) || next.filterEquals(bindOnly[1])) {
                continue;
            }
            String name = next.getComponent().getClassName();
            try {
                service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.get(name).withIntent(next).startCommand(0, ++startId);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /**
     * Ends the services, as the system does when the app goes, so that none of their local
     * broadcast receivers outlives the test: the local broadcast manager is one for all tests.
     */
    void end() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /** Lets the worker threads finish and the main looper run what they posted. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
