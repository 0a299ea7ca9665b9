package com.quatelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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

    /** Builds AudioCacheService and hands its binder to whoever binds it. */
    AudioCacheService bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create().get());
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
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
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
