package com.brameto.laguasbakbandmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the Android system for the app under Robolectric: binds the app's bound services
 * to real instances, runs the services the app starts, and runs AsyncTasks in line.
 */
final class AppHost {
    static final int TRACK_MILLIS = 1000;
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /** The actions of the started services run so far, in order. */
    final List<String> actions = new ArrayList<>();

    AppHost() {
        // a fresh LocalBroadcastManager: screens and services of earlier tests would receive the broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // the cache service is bound with its START action, AudioService with any other
        Intent cacheStart = new Intent("com.brameto.laguasbakbandmp3offline.AudioCache.action.START", null,
                this.app, AudioCacheService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                cacheStart.getComponent(), create(AudioCacheService.class).onBind(cacheStart));
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                create(AudioService.class).onBind(new Intent()));
    }

    private Service create(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        this.services.put(type, service);
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) this.services.get(type);
    }

    /** Launches the screen as the launcher does and lets its startup work finish. */
    <T extends android.app.Activity> ActivityController<T> launch(Class<T> type) {
        Intent launch = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
        if (launch == null || !type.getName().equals(launch.getComponent().getClassName())) {
            launch = new Intent(Intent.ACTION_MAIN).setClass(this.app, type);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
        settle();
        return controller;
    }

    /** Runs started services and main-thread work until nothing is left. */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(this.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    void run(Intent intent) {
        this.actions.add(intent.getAction());
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create()
                        .handleIntent().destroy();
            } else {
                Service service = this.services.get(type);
                if (service == null) {
                    service = create(type.asSubclass(Service.class));
                }
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
