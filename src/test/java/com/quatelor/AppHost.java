package com.quatelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays Android's part for Launch and the tests: one instance per service class, the started
 * services' intents handed to them, and the loopers idled until the app is quiet.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        // LocalBroadcastManager is a process-wide singleton; a new app gets a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Builds AudioCacheService and hands its binder to whoever binds it. */
    AudioCacheService bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> {
            Service service = Robolectric.buildService(serviceClass).create().get();
            if (service instanceof IntentService) {
                // Its worker runs only while runUntilQuiet idles it, as one step of the app.
                shadowOf(workerLooper(service)).pause();
            }
            return service;
        });
    }

    private static Looper workerLooper(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Hands the intent to its service as Android would. */
    void start(Intent intent) {
        // Robolectric lists the activity's bindService among the started services; a bind
        // carries no action and starts nothing.
        if (intent.getAction() == null && intent.getComponent().getClassName()
                .equals(AudioCacheService.class.getName())) {
            return;
        }
        try {
            Class<? extends Service> serviceClass = Class.forName(
                    intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs every service intent the app starts and idles until nothing more happens. */
    void runUntilQuiet() {
        int quiet = 0;
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
                quiet = 0;
                continue;
            }
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper(service)).idle();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }
}
