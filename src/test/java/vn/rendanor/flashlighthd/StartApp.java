/*
 * launch, settle, torch and tap are also the helpers that FlashlightTest and UpdateTest build on,
 * and only start reads system properties. Each tap ends with settle, so a caller sees the screen
 * after the queued main-thread work and the background work have run through 2 s of looper time.
 * show prints the window's shown leaf views, any open dialog, and each activity started since the
 * previous print.
 */
package vn.rendanor.flashlighthd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import update.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as its host: launches the manifest's launcher activity on a
 * device with a camera flash (unless -Dflash=false) and a battery, against the stand-in update
 * server when -Doffer.version is given, taps what -Dtap lists and prints the screen after each step.
 * It runs only when asked for with -Dtest=StartApp (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without offer.version no server is started.
        String version = System.getProperty("offer.version");
        // Boolean.getBoolean is true only when the property reads "true" in any case, so a missing
        // offer.forced means not forced. offer.apk must be set whenever offer.version is.
        UpdateServer server = version == null ? null : new UpdateServer(Integer.parseInt(version),
                Boolean.getBoolean("offer.forced"), Paths.get(System.getProperty("offer.apk")));
        try {
            // Only the exact value "false" removes the flash; any other value, or none, keeps it.
            Activity activity = launch(!"false".equals(System.getProperty("flash")));
            show(activity, "start");
            // Taps run in order from a comma list such as mGridview:0,power; names are trimmed and
            // empty entries from stray commas are skipped.
            for (String tap : System.getProperty("tap", "").split(",")) {
                if (!tap.isEmpty()) {
                    tap(activity, tap.trim());
                    show(activity, "tap " + tap.trim());
                }
            }
        } finally {
            // Stopping the server in finally frees port 80 even when a step throws.
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Starts the launcher activity as Android would, with the battery at 80% and 31.5 °C. */
    static Activity launch(boolean flash) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feature must be set before the activity is built, since FlashlightTest expects the
        // no-flash error at start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        // The broadcast is sticky, so a receiver registered later still gets it. Level 80 of scale
        // 100 reads as 80%, and the temperature is in tenths of a degree, so 315 is 31.5 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        // The launcher class is taken from the manifest's launch intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, the way a real launch would.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the main thread and the app's background work run for a while. */
    static void settle() throws InterruptedException {
        // Each round advances looper time by 100 ms and then sleeps 50 ms of real time so that
        // background threads can post their results. The 20 rounds give 2 s of looper time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The torch's flash mode, as the camera has it. */
    static String torch(Activity activity) {
        // Reads the activity's private field named camera; while it is null the result is "no
        // camera".
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        return camera == null ? "no camera" : camera.getParameters().getFlashMode();
    }

    /** A dialog's button by its text, "back", or a view by its id name (a grid entry as id:position). */
    static void tap(Activity activity, String name) throws InterruptedException {
        // An open dialog takes every tap. Only its positive (button1) and negative (button2)
        // buttons are matched, by text ignoring case, and a name that matches neither does
        // nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int id : new int[] {android.R.id.button1, android.R.id.button2}) {
                Button button = dialog.findViewById(id);
                if (button != null && name.equalsIgnoreCase(button.getText().toString())) {
                    button.performClick();
                }
            }
        } else if (name.equals("back")) {
            // "back" counts as a back press only when no dialog is showing.
            activity.onBackPressed();
        } else {
            // A grid entry such as mGridview:2 splits into the id name and the position.
            String[] parts = name.split(":");
            View view = activity.findViewById(
                    activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()));
            if (view instanceof AdapterView) {
                int position = Integer.parseInt(parts[1]);
                AdapterView<?> grid = (AdapterView<?>) view;
                // The child at that position is passed as the clicked view and the position
                // doubles as the row id; a position past the laid-out children passes a null view.
                grid.performItemClick(grid.getChildAt(position), position, position);
            } else {
                // An id name that is not known finds no view, and this call then throws a
                // NullPointerException.
                view.performClick();
            }
        }
        settle();
    }

    private static void show(Activity activity, String step) {
        System.out.println("== " + step + ": " + activity.getTitle() + ", torch " + torch(activity)
                + (activity.isFinishing() ? ", finished" : ""));
        describe(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            describe(dialog.getWindow().getDecorView());
        }
        // Drains the queue of started activities, so each started activity is printed once.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.toUri(0));
        }
    }

    /** Prints each shown view that is not a group, with its id, text, state and art. */
    private static void describe(View view) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i));
            }
            return;
        }
        StringBuilder line = new StringBuilder("  " + view.getClass().getSimpleName());
        // A view with no id (View.NO_ID is -1) gets no name.
        if (view.getId() > 0) {
            line.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
        }
        if (view instanceof ProgressBar) {
            line.append(" ").append(((ProgressBar) view).getProgress()).append("/")
                    .append(((ProgressBar) view).getMax());
        }
        Drawable art = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        // Only art made from a resource is named; a drawable built in code has no resource id.
        if (art != null && shadowOf(art).getCreatedFromResId() > 0) {
            line.append(" [").append(view.getResources().getResourceEntryName(
                    shadowOf(art).getCreatedFromResId())).append("]");
        }
        System.out.println(line);
    }
}
