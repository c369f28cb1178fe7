/*
 * Runs the app under Robolectric without a device. launch starts the stub server, creates every
 * declared content provider (the multiprocess ones a second time under the :plugin process name)
 * and builds the launcher activity. launchClub calls the SDK, then runStarted plays each started
 * service and activity until a Flutter screen appears. service keeps one instance per service
 * class and enters it into Robolectric's bound-service records by reflection, so a start and a
 * later binding share one object. launch clears SERVICES and STARTED, so it must come before
 * launchClub or runStarted in each run.
 */
package com.alletia.cyriren.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;

import com.alletia.flutter.CyrirenSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.android.FlutterActivity;

import stubserver.StubServer;

/**
 * The program's start: Robolectric plays Android, this class plays Android's part (the content providers of the
 * main and :plugin processes, the launcher activity) and then the game's part, and prints what each step gave.
 * Run by README's start command; the argument is the club route the game opens.
 */
public class Start {

    public static void main(String[] args) {
        // The route travels in a system property because JUnitCore builds Run itself and passes it
        // no arguments; Run reads the property back.
        System.setProperty("start.route", args.length > 0 ? args[0] : "/club/home");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so the calling shell can tell a failed
        // run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Android's part: the providers the manifest declares, as at the processes' start, then the launcher activity. */
    public static Activity launch(PrintStream out) throws Exception {
        StubServer.start();
        // stub.port and stub.replies are read back as system properties; 443 is only what is
        // printed when stub.port is unset.
        out.println("stub server: 127.0.0.1:" + System.getProperty("stub.port", "443")
                + ", replies from " + System.getProperty("stub.replies"));
        Application app = RuntimeEnvironment.getApplication();
        out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // providers is null when the manifest declares none; both provider loops and the
        // process-name switch are then skipped.
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
                out.println("provider created: " + provider.name);
            }
            // The :plugin process (the club, the widgets) starts too: Android creates its multiprocess providers there.
            ShadowApplication.setProcessName(app.getPackageName() + ":plugin");
            for (ProviderInfo provider : info.providers) {
                if (provider.multiprocess) {
                    Robolectric.setupContentProvider(
                            Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
                    out.println("provider created in :plugin: " + provider.name);
                }
            }
            // The process name goes back to the main one, so everything after this runs as the
            // main process.
            ShadowApplication.setProcessName(app.getPackageName());
        }
        // A service is created when the app starts it (runStarted) or binds it (Robolectric creates it for the
        // binding: robolectric.bindRealServices); an unbinding tells the connection nothing, as on Android.
        SERVICES.clear();
        STARTED.clear();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity. Its class is then built
        // and taken through create, start and resume by setup().
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        out.println("launcher started: " + activity.getClass().getName());
        return activity;
    }

    /** The game's launch calls into the club SDK, from its launcher activity; prints the screen that opened. */
    public static Activity launchClub(Activity game, String route, PrintStream out) throws Exception {
        out.println("installed widget types: " + CyrirenSDK.getInstalledWidgetType(game));
        CyrirenSDK.launchClub(game, route);
        // The wait is bounded at 20 seconds. A null result means no activity of the app's own was
        // started in that time.
        Activity club = runStarted(20_000);
        out.println("opened: " + (club == null ? null : club.getClass().getName()));
        // Route and channels are printed only for a Flutter screen; for any other activity the
        // printout ends with its class name.
        if (club instanceof FlutterActivity) {
            FlutterActivity flutter = (FlutterActivity) club;
            out.println("route: " + flutter.getFlutterEngine().getNavigationChannel().getRoute());
            out.println("channels: " + flutter.getFlutterEngine().getDartExecutor().getChannels());
        }
        return club;
    }

    /** The activities runStarted opened, in order. */
    public static final List<Activity> STARTED = new ArrayList<>();

    /**
     * Android's part after a call: runs the services and activities the app starts, until a Flutter screen is up
     * (returned) or the time runs out (the last activity started, or null).
     */
    public static Activity runStarted(long timeoutMs) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda record the last activity, since a lambda can capture
        // only effectively final locals.
        Activity[] last = {null};
        waitFor(() -> {
            // Each poll handles at most one intent, and a pending service comes first: the
            // activity queue is read only when no service is waiting. So a service started before
            // an activity is already running when that activity is built.
            Intent service = app.getNextStartedService();
            Intent activity = service == null ? app.getNextStartedActivity() : null;
            try {
                // Intents for other packages, and those Robolectric queued for a binding, are
                // dropped, because the binding already created that service. Only real starts
                // reach onStartCommand, with flags 0 and start id 1.
                if (service != null && isOwn(service) && !isBinding(service)) {
                    service(service.getComponent().getClassName()).onStartCommand(service, 0, 1);
                } else if (activity != null && isOwn(activity)) {
                    last[0] = Robolectric.buildActivity(Class.forName(activity.getComponent().getClassName())
                            .asSubclass(Activity.class), activity).setup().get();
                    STARTED.add(last[0]);
                }
            } catch (Exception e) {
                // Checked exceptions are wrapped because BooleanSupplier cannot throw them; the
                // wrapper ends waitFor and reaches the caller.
                throw new IllegalStateException(e);
            }
            // Only a FlutterActivity ends the wait early; any other activity stays in last[0]
            // while polling goes on.
            return last[0] instanceof FlutterActivity;
        }, timeoutMs);
        return last[0];
    }

    /** Runs the main looper (and lets other threads work) until the condition holds or the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Wall-clock time bounds the loop, so a 5000 ms timeout allows about 500 rounds of idle,
        // check and 10 ms sleep. With a timeout of 0 the condition is never checked and false is
        // returned.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** An intent for one of the app's components (another app's are not played here). */
    private static boolean isOwn(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent has no component, so it never counts as the app's own.
        return component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Holds service instances by class name and is filled by service(), so every start's
     * onStartCommand reaches the same object.
     */
    private static final Map<String, Service> SERVICES = new HashMap<>();

    /** A started service is held by this connection too, so that the app's unbinding does not destroy it. */
    private static final ServiceConnection STARTED_HOLD = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** The app's service of that class, started: the one a binding created, else created now. */
    public static Service service(String name) throws Exception {
        Service service = SERVICES.get(name);
        if (service == null) {
            // Pending main-looper work runs first, so a binding the app already requested has
            // created its record before the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), name);
            Object record = boundRecords().get(component);
            if (record == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                // a later binding reaches this instance, as Robolectric's own record of a bound service
                record = ReflectionHelpers.callConstructor(
                        Class.forName(realBound().getClass().getName() + "$ServiceRecord", true,
                                realBound().getClass().getClassLoader()),
                        ReflectionHelpers.ClassParameter.from(ComponentName.class, component));
                ReflectionHelpers.setField(record, "service", service);
                boundRecords().put(component, record);
            } else {
                service = ReflectionHelpers.getField(record, "service");
            }
            // This runs once per class, since the service is cached on the next line, so the hold
            // connection is never added twice.
            ReflectionHelpers.<Set<ServiceConnection>>getField(record, "connections").add(STARTED_HOLD);
            SERVICES.put(name, service);
        }
        return service;
    }

    /** Robolectric's bound services (robolectric.bindRealServices). */
    private static Object realBound() {
        return ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
    }

    /** Robolectric's records of the app's bound services, by component. */
    private static Map<ComponentName, Object> boundRecords() {
        return ReflectionHelpers.getField(realBound(), "records");
    }

    /** Robolectric lists a binding among the started services: one whose service was bound with this intent. */
    private static boolean isBinding(Intent intent) {
        Object record = boundRecords().get(intent.getComponent());
        // FilterComparison compares intents by action, data, type, component and categories and
        // ignores extras. So a started intent equal to the binding intent counts as that binding.
        return record != null && ReflectionHelpers.<Map<Intent.FilterComparison, IBinder>>getField(record, "binders")
                .containsKey(new Intent.FilterComparison(intent));
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            // The route is the one main stored in the system property; the activity returned by
            // launch acts as the game that calls the SDK.
            launchClub(launch(System.out), System.getProperty("start.route"), System.out);
        }
    }
}
