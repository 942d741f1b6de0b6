package com.app.zipin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.Activities.SplashActivity;
import com.app.zipin.api.RpcClientFactory;
import com.app.zipin.imageloader.CacheManager;
import com.app.zipin.util.RequestManager;
import com.app.zipin.util.ScreenStack;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.concurrent.Callable;

/** Starts the app as a user does: SplashActivity, the launcher, against the shop server stand-in. */
public final class AppStart {
    private static ActivityController<SplashActivity> splashStarted;
    /** The screen that next() last set up, to take it through the rest of its life. */
    public static ActivityController<? extends Activity> started;

    private AppStart() {
    }

    /** Launches SplashActivity and runs it until it has started the next screen or shown one of its dialogs. */
    public static SplashActivity splash() {
        return splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same, started by the given intent (a tapped notification's carries fromNotification, action, action_value). */
    public static SplashActivity splash(Intent launcher) {
        if (System.getProperty(RpcClientFactory.SERVER_PROPERTY) == null) {
            TestServer.start(); // else the server that -Dzipin.server names
        } else {
            TestServer.seedFrameworkDrawables();
        }
        freshProcess();
        // as installed: signed (Splash logs the certificate's digest), with its normal permissions granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.app.zipin").signatures = new Signature[]{new Signature("5a49")};
        splashStarted = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        final SplashActivity splash = splashStarted.get();
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return shadowOf(splash).peekNextStartedActivity() != null
                    || dialog != null && dialog.isShowing() && dialog.findViewById(R.id.qwerty) != null;
        });
        return splash;
    }

    /** A new process: the app's process-wide caches start empty, and the old one's cart refresh timer is gone. */
    private static void freshProcess() {
        try {
            Field timer = RequestManager.class.getDeclaredField("refreshTimer");
            timer.setAccessible(true);
            Timer old = (Timer) timer.get(RequestManager.getInstance());
            if (old != null) {
                old.cancel();
            }
            for (Class<?> type : new Class<?>[]{CacheManager.class, ScreenStack.class, RequestManager.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the screen the given one started and sets it up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started: " + intent, intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started = controller;
        return controller.get();
    }

    /** From the launcher to Home (a city stored or the server's default), with Home's data shown. */
    public static MainActivity toHome() {
        SplashActivity splash = splash();
        splashStarted.pause(); // it finished: Home is in front, it alone shows pushes
        return homeLoaded(next(splash, MainActivity.class));
    }

    /** Taps the drawer's entry with the label; the screen on top, which it opened. */
    public static Fragment fromDrawer(MainActivity main, String label) {
        ViewGroup entries = (ViewGroup) main.findViewById(R.id.drawer_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(label)) {
                entries.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return top(main);
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /** The screen last added to MainActivity's container. */
    public static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent2);
    }

    /** Waits until Home shows its category menu. */
    public static MainActivity homeLoaded(final MainActivity main) {
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.mainProducts_ll)).getChildCount() > 0);
        return main;
    }

    /** Runs background work and the main looper (its clock too) until the condition holds; fails after 1000 rounds. */
    public static void waitFor(Callable<Boolean> condition) {
        Exception notYet = null;
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (condition.call()) {
                    return;
                }
                notYet = null;
            } catch (Exception e) {
                notYet = e; // a view the condition looks at is not there yet
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out", notYet);
    }
}
