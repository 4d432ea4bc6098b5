/*
 * Drives the app through Robolectric against the TestServer rule: it starts the manifest's
 * launcher activity, fills in and submits the sign-in form, and checks what the dashboard shows.
 * Before each test the sync service is created and registered for binding, so the dashboard's bind
 * reaches that same instance; the service is started by hand only after the app has queued a start
 * for it. The static helpers bindService, launch, signIn and waitUntil are also used by the other
 * activity tests in this package. Background work reaches the views through the main looper, so
 * waitUntil keeps idling that looper rather than only sleeping.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.async.LocalBinder;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.async.services.TaroService;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.TestServer;

/**
 * The launcher against the server stand-in. {@link #launcherShowsTheSignIn()} is also the app's
 * start command (see the README): it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * A JUnit rule, so the server starts and stops around each test; its URL is what signIn types
     * into the form.
     */
    @Rule
    public final TestServer mServer = new TestServer();

    private Application mApp;
    /**
     * Kept so that signInAndSyncListTheJobs can deliver the queued start intent to the same
     * instance the app bound through LocalBinder.
     */
    private ServiceController<SyncService> mSyncService;

    @Before
    public void bindTheSyncService() {
        mApp = RuntimeEnvironment.getApplication();
        // Registered before any activity is launched, so the dashboard's bind call finds a binder.
        mSyncService = bindService(SyncService.class);
    }

    @Test
    public void launcherShowsTheSignIn() {
        DashboardActivity dashboard = launch();

        System.out.println("Server stand-in: " + mServer.getUrl());
        // print skips hidden views, so only what the first screen actually shows is listed.
        print(dashboard.findViewById(android.R.id.content));
        // isShown also requires every ancestor to be visible, so each of the four sign-in controls
        // must really be on screen.
        for (int id : new int[]{R.id.serverUrlEditText, R.id.userNameEditText, R.id.passwordEditText, R.id.signInButton}) {
            assertTrue(dashboard.findViewById(id).isShown());
        }
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialog() {
        DashboardActivity dashboard = signIn(mServer, "wrong");

        // Checks the bundle type as well as null, because a dialog of another kind may be current
        // first; the wait ends only once an error dialog is up.
        waitUntil(() -> dashboard.getCurrentDialog() != null
                && dashboard.getCurrentDialog().getCustomDialogBundle() instanceof CustomErrorDialogBundle);
        CustomTaroDialogFragment dialog = dashboard.getCurrentDialog();
        assertEquals(dashboard.getString(R.string.error_description_authentication_failure), dialog.getTextView().getText().toString());
    }

    @Test
    public void signInAndSyncListTheJobs() {
        DashboardActivity dashboard = signIn(mServer, "secret");
        // Sign-in finishes asynchronously and then asks for the sync service to start; peek leaves
        // the intent queued for the next line.
        waitUntil(() -> shadowOf(mApp).peekNextStartedService() != null);

        // Robolectric does not run onStartCommand by itself, so the queued intent is taken, which
        // removes it, and delivered to the created service with flags 0 and start id 1.
        mSyncService.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 1);
        ListView jobs = (ListView) dashboard.findViewById(R.id.jobsList);
        // The job rows fill in only after the sync's background work posts back to the main
        // looper.
        waitUntil(() -> jobs.getAdapter().getCount() > 0);
        // Binding row 0 through the adapter avoids needing a laid-out ListView.
        View row = jobs.getAdapter().getView(0, null, jobs);
        assertEquals("Farm Visit", ((TextView) row.findViewById(R.id.rowName)).getText().toString());
    }

    /**
     * Creates the service and has the app bind it as the system would.
     */
    static <T extends TaroService> ServiceController<T> bindService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; the service is not started here.
        ServiceController<T> service = Robolectric.buildService(serviceClass).create();
        // Maps the component to a LocalBinder over this instance, so binding serviceClass returns
        // this object instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), new LocalBinder(service.get()));
        return service;
    }

    /**
     * Starts the activity that the manifest names as the launcher.
     */
    static DashboardActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test fails if the launcher entry points to a
        // different activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DashboardActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, leaving it on
        // screen.
        return Robolectric.buildActivity(DashboardActivity.class, launcher).setup().get();
    }

    /**
     * Launches the app and signs in to the server as agent@example.org with the password.
     */
    static DashboardActivity signIn(TestServer server, String password) {
        DashboardActivity dashboard = launch();
        ((EditText) dashboard.findViewById(R.id.serverUrlEditText)).setText(server.getUrl());
        ((EditText) dashboard.findViewById(R.id.userNameEditText)).setText("agent@example.org");
        ((EditText) dashboard.findViewById(R.id.passwordEditText)).setText(password);
        // Robolectric lists bound services as started ones too.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Returns right after the click without waiting for the sign-in, so callers follow up with
        // waitUntil.
        dashboard.findViewById(R.id.signInButton).performClick();
        return dashboard;
    }

    /**
     * Hands the main looper what the background threads posted until the condition holds.
     */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20000 ms away; the condition is checked before the deadline is, so a
        // condition that already holds returns even when time is up.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every task posted to the main looper so far, which is how results from
            // background threads reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails once 20000 ms have passed; between checks it sleeps 20 ms, which gives about a
            // thousand rounds at most.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The visible texts, or the hints of empty fields, one a line.
     */
    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // An empty field prints its hint with a "(hint)" suffix; a view with neither text nor hint
        // prints nothing.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                System.out.println(textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println(textView.getHint() + " (hint)");
            }
        }
        // Recurses depth-first, so lines come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
