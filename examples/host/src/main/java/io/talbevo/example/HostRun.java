/*
 * Drives HostActivity through a whole enrollment under Robolectric. run() first prepares the
 * process-wide environment (the server, a validated active network, WorkManager, NFC, the camera
 * grant) so it is in place when setup() runs onCreate. runUntilFinished pumps the main looper and
 * runs each activity started for a result, nested to any depth, feeding its result back. It also
 * plays the two user actions the flow waits for.
 */
package io.talbevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import io.talbevo.sdk.R;
import io.talbevo.stubs.server.ServerStandIn;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays what Android and the user do around HostActivity on this machine: the server stand-in, a
 * network, WorkManager, the camera permission, an NFC card at the phone, and the activities the SDK
 * asks Android to start, each result handed back to the activity that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        ServerStandIn server = new ServerStandIn();
        server.start();
        try {
            ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            // WorkManager is initialised explicitly, and a single-thread executor runs its work
            // off the main looper.
            WorkManager.initialize(application, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
            shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

            // setup() takes HostActivity through create, start and resume, which launches the
            // enrollment before the loop begins.
            runUntilFinished(Robolectric.buildActivity(HostActivity.class).setup());
        } finally {
            server.stop();
        }
    }

    /** Runs one activity, and each one it starts for a result, until it finishes. */
    private void runUntilFinished(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        boolean scanTapped = false;
        boolean cardShown = false;
        // Each call, nested ones included, gets its own 120-second wall-clock deadline, and a
        // parent's time keeps running while a child runs: a child taking 100 seconds leaves the
        // parent 20.
        long end = System.currentTimeMillis() + 120_000;
        while (!activity.isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(activity.getClass().getSimpleName() + " did not finish");
            }
            // Advances the paused main looper by 100 ms of simulated time and runs the work due by
            // then. The real 20 ms sleep lets the WorkManager and coroutine threads progress.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // Takes the next pending start-for-result request, so each started intent is run once.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                // Resolving through the package manager maps implicit intents, such as the face
                // action, as well as explicit ones to a class.
                String name = application.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name;
                ActivityController<? extends Activity> child =
                        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(started.intent)).setup();
                runUntilFinished(child);
                ShadowActivity finished = shadowOf(child.get());
                // The result goes back under the intent that started the child, so the parent's
                // launcher can match it.
                shadowOf(activity).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
            }
            // The user starts the scan from the help page.
            View scan = activity.findViewById(R.id.btnScan);
            // The flag keeps this to one click per activity even while the button stays visible.
            if (!scanTapped && scan != null && scan.isShown()) {
                scan.performClick();
                scanTapped = true;
            }
            // The user holds the card to the phone once the reader waits for it.
            if (!cardShown && activity.getClass().getSimpleName().equals("EmiratesIdNfcActivity")) {
                Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
                // newIntent delivers the tag through onNewIntent, as for an activity already in
                // front; the mock tag offers only ISO-DEP.
                controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
                cardShown = true;
            }
        }
    }
}
