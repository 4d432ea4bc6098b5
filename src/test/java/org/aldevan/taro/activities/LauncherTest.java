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

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.async.LocalBinder;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.junit.After;
import org.junit.Before;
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

    private Application mApp;
    private TestServer mServer;
    private ServiceController<SyncService> mSyncService;

    @Before
    public void startServerAndBindTheSyncService() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestServer.start();
        mSyncService = Robolectric.buildService(SyncService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, SyncService.class), new LocalBinder(mSyncService.get()));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void launcherShowsTheSignIn() {
        DashboardActivity dashboard = launch();

        System.out.println("Server stand-in: " + mServer.getUrl());
        print(dashboard.findViewById(android.R.id.content));
        for (int id : new int[]{R.id.serverUrlEditText, R.id.userNameEditText, R.id.passwordEditText, R.id.signInButton}) {
            assertTrue(dashboard.findViewById(id).isShown());
        }
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialog() {
        DashboardActivity dashboard = signIn("wrong");

        waitUntil(() -> dashboard.getCurrentDialog() != null
                && dashboard.getCurrentDialog().getCustomDialogBundle() instanceof CustomErrorDialogBundle);
        CustomTaroDialogFragment dialog = dashboard.getCurrentDialog();
        assertEquals(dashboard.getString(R.string.error_description_authentication_failure), dialog.getTextView().getText().toString());
    }

    @Test
    public void signInAndSyncListTheJobs() {
        DashboardActivity dashboard = signIn("secret");
        waitUntil(() -> shadowOf(mApp).peekNextStartedService() != null);

        mSyncService.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 1);
        ListView jobs = (ListView) dashboard.findViewById(R.id.jobsList);
        waitUntil(() -> jobs.getAdapter().getCount() > 0);
        View row = jobs.getAdapter().getView(0, null, jobs);
        assertEquals("Farm Visit", ((TextView) row.findViewById(R.id.rowName)).getText().toString());
    }

    /**
     * Starts the activity that the manifest names as the launcher.
     */
    private DashboardActivity launch() {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(DashboardActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(DashboardActivity.class, launcher).setup().get();
    }

    private DashboardActivity signIn(String password) {
        DashboardActivity dashboard = launch();
        ((EditText) dashboard.findViewById(R.id.serverUrlEditText)).setText(mServer.getUrl());
        ((EditText) dashboard.findViewById(R.id.userNameEditText)).setText("agent@example.org");
        ((EditText) dashboard.findViewById(R.id.passwordEditText)).setText(password);
        // Robolectric lists bound services as started ones too.
        shadowOf(mApp).clearStartedServices();
        dashboard.findViewById(R.id.signInButton).performClick();
        return dashboard;
    }

    /**
     * Hands the main looper what the background threads posted until the condition holds.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The visible texts, or the hints of empty fields, one a line.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                System.out.println(textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println(textView.getHint() + " (hint)");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
