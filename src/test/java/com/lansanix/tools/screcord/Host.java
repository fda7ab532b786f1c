package com.lansanix.tools.screcord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.lansanix.tools.screcord.Service.RecordService;
import com.lansanix.tools.screcord.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** What Android itself hands the app, done here for Robolectric: service binding, capture grant. */
public class Host {

    /** Creates RecordService and has bindService hand out its binder, as the system does. */
    public static RecordService bindRecordService() {
        Application app = RuntimeEnvironment.getApplication();
        RecordService service = Robolectric.setupService(RecordService.class);
        // Only intents that name RecordService's component get this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecordService.class), service.onBind(null));
        return service;
    }

    /** Starts the app from its launcher entry, as the home screen does. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // setup() runs the lifecycle up to resume; the idle then runs what that posted to the main
        // looper.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads post to it. */
    public static void idleUntil(BooleanSupplier condition) {
        // The condition is checked before each sleep, so one already true returns at once. Ten
        // seconds at most.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The system's answer to the screen-capture intent: RESULT_OK with a projection token. */
    public static Intent captureGrant() throws ClassNotFoundException {
        // Below target 34 the platform does not require a MediaProjection callback.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        // IMediaProjection is hidden API, so it is loaded by name and faked with a dynamic proxy.
        Class<?> projectionInterface = Class.forName("android.media.projection.IMediaProjection");
        Binder token = new Binder();
        Object projection = Proxy.newProxyInstance(projectionInterface.getClassLoader(), new Class<?>[]{projectionInterface},
                (proxy, method, args) -> {
                    // applyVirtualDisplayFlags returns the flags it was given, unchanged.
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                    }
                    // Other calls answer by return type; a method returning any other primitive
                    // would throw on the null.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        // queryLocalInterface on the token now returns the proxy, so the projection is read
        // without IPC.
        token.attachInterface((android.os.IInterface) projection, projectionInterface.getName());
        Bundle extras = new Bundle();
        // The extra that MediaProjectionManager reads the projection from.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Answers the capture intent that the activity started with a grant. */
    public static void grantCapture(Activity activity, Intent captureIntent) throws ClassNotFoundException {
        // Delivered to onActivityResult as the result of that start.
        shadowOf(activity).receiveResult(captureIntent, Activity.RESULT_OK, captureGrant());
    }
}
