/*
 * Starts an enrollment of one UAE ID card as soon as the screen is created, prints what comes
 * back, then closes. onCreate initialises TalbevoSDK, builds the Enrollment intent and hands it to
 * the enrollment launcher, and onEnrollmentResult receives the outcome through that launcher. A
 * failure to build the intent and a delivered result both end in finish(), so the activity serves
 * one enrollment.
 */
package io.talbevo.example;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import io.talbevo.sdk.core.SessionStatus;
import io.talbevo.sdk.core.TalbevoBuilder;
import io.talbevo.sdk.core.TalbevoSDK;
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder;
import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder;
import io.talbevo.sdk.core.domain.model.Document;
import io.talbevo.sdk.core.domain.model.DocumentType;
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException;

/** A host app's one screen: it enrolls a UAE ID card and prints what the SDK hands back. */
public class HostActivity extends AppCompatActivity {
    /**
     * Registered while the activity is constructed, because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> enrollment =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEnrollmentResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the intent is built, and each trace it reports is printed.
        TalbevoSDK.init(getApplicationContext(), trace -> System.out.println("trace: " + trace));

        Document document = new Document();
        document.setDocumentType(DocumentType.UAE_ID);
        // Only the document type is chosen; the reading configuration comes from a builder with no
        // options set.
        document.setReadingConfiguration(new ReadingConfigurationBuilder().build());
        try {
            // build(this) can throw UnsupportedDeviceException before anything is launched, which
            // is why it sits inside the try.
            enrollment.launch(new TalbevoBuilder.Enrollment()
                    .add(document)
                    .setToken("host-app-token")
                    .enableBackgroundCheck(new BackgroundCheckConfigurationBuilder().skipView().build())
                    // RootBeer sees these machines as rooted.
                    .enableRootedDeviceUsage()
                    .build(this));
        } catch (UnsupportedDeviceException e) {
            System.out.println("unsupported device: " + e.getMessage());
            finish();
        }
    }

    private void onEnrollmentResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            System.out.println("data: " + result.getData().getStringExtra("data"));
        } else {
            // A cancelled result may carry no intent, and then "no status" is printed instead of
            // reading the extra.
            SessionStatus status = result.getData() == null ? null
                    : (SessionStatus) result.getData().getSerializableExtra("key_session_status");
            System.out.println("cancelled: " + (status == null ? "no status"
                    : status.getSessionStatusCode() + " at " + status.getSessionTask() + ": " + status.getSessionStatusCode().getMessage()));
        }
        finish();
    }
}
