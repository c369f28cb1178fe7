package com.alletia.cyriren.start;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;

import stubserver.StubServer;

/**
 * The program's start: Robolectric plays Android, this class plays Android's part (the process's content
 * providers, the launcher activity) and then the game's part, and prints what each step gave.
 * Run by README's start command; the argument is the club route the game opens.
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.route", args.length > 0 ? args[0] : "/club/home");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Android's part: the providers the manifest declares, as at process start, then the launcher activity. */
    public static Activity launch(PrintStream out) throws Exception {
        StubServer.start();
        out.println("stub server: 127.0.0.1:" + System.getProperty("stub.port", "443")
                + ", replies from " + System.getProperty("stub.replies"));
        Application app = RuntimeEnvironment.getApplication();
        out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
                out.println("provider created: " + provider.name);
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        out.println("launcher started: " + activity.getClass().getName());
        return activity;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            launch(System.out);
        }
    }
}
