/*
 * Drives the flashlight screen through StartApp's launch, tap and torch helpers and checks the
 * torch's mode, views, dialogs, ads and tracker log lines. Blink timing is read with spells, which
 * advances the main looper in 10 ms ticks and records how long each flash mode lasted, so every
 * duration is a multiple of 10. Each test launches a fresh activity with the battery at 80%, and
 * launch(false) leaves the device without a camera flash.
 */
package vn.rendanor.flashlighthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.rendanor.flashlighthd.StartApp.launch;
import static vn.rendanor.flashlighthd.StartApp.tap;
import static vn.rendanor.flashlighthd.StartApp.torch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    /**
     * Resource id that the view's art was made from: an ImageView's image, or any other view's
     * background.
     */
    private static int art(View view) {
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    /**
     * The showing dialog's message text, or null when no dialog is open, so a dismissed dialog
     * reads as null.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Runs the main thread for millis in 10 ms steps and lists each spell of the torch's mode. */
    private static List<String> spells(Activity activity, int millis) {
        List<String> spells = new ArrayList<>();
        // The mode before the first tick is the mode of the first spell.
        String mode = torch(activity);
        int since = 0;
        for (int t = 10; t <= millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A spell ends when the mode changes or at the last tick, so the final entry is cut
            // off by the end of the window. Example: torch from since=0 that turns off during the
            // tick ending at t=250 is recorded as "torch 250".
            if (!torch(activity).equals(mode) || t == millis) {
                spells.add(mode + " " + (t - since));
                mode = torch(activity);
                since = t;
            }
        }
        return spells;
    }

    @Test
    public void startTurnsTorchOnAndReadsBattery() throws Exception {
        Activity activity = launch(true);
        assertEquals("torch", torch(activity));
        assertEquals("80%", ((TextView) activity.findViewById(R.id.txt_percent)).getText().toString());
        // The battery broadcast gives 315 tenths of a degree, shown as 31.5 °C.
        assertEquals("31.5 °C", ((TextView) activity.findViewById(R.id.txt_temperature)).getText().toString());
        assertTrue(activity.findViewById(R.id.mGridview).isShown());
    }

    @Test
    public void withoutFlashShowsErrorAndOkFinishes() throws Exception {
        Activity activity = launch(false);
        assertEquals("Sorry, your device doesn't support flash light!",
                message());
        tap(activity, "OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerTogglesTorchAndBackground() throws Exception {
        Activity activity = launch(true);
        tap(activity, "mGridview:0");
        View power = activity.findViewById(R.id.power);
        assertTrue(power.isShown());
        tap(activity, "power");
        assertEquals("off", torch(activity));
        assertEquals(R.drawable.button_off, art(power));
        tap(activity, "power");
        assertEquals("torch", torch(activity));
        assertEquals(R.drawable.button_on, art(power));
    }

    @Test
    public void gridOpensModeAndTypeButtonReturnsWithTorchOff() throws Exception {
        Activity activity = launch(true);
        tap(activity, "mGridview:2");
        assertTrue(activity.findViewById(R.id.layout_sos).isShown());
        assertFalse(activity.findViewById(R.id.layout_function).isShown());
        assertEquals(R.drawable.btn_type_off, art(activity.findViewById(R.id.btn_type)));
        // Log entry 0 is the start screen view, so entry 1 is the first click event.
        String hit = ShadowLog.getLogsForTag("Tracker").get(1).msg;
        assertTrue(hit, hit.contains("{type=event, category=UX, action=onclick SOS, label=onclick SOS}"));

        tap(activity, "btn_type");
        assertEquals("off", torch(activity));
        assertTrue(activity.findViewById(R.id.layout_function).isShown());
        assertFalse(activity.findViewById(R.id.layout_sos).isShown());
        assertEquals(R.drawable.btn_type, art(activity.findViewById(R.id.btn_type)));
    }

    @Test
    public void twinkleBlinksAtBarSpeedsUntilToggledOff() throws Exception {
        Activity activity = launch(true);
        tap(activity, "mGridview:1");
        ((SeekBar) activity.findViewById(R.id.speedOFF)).setProgress(10);
        activity.findViewById(R.id.toggBtnTwink).performClick();
        List<String> spells = spells(activity, 2000);
        // Entry 0 is skipped because it is the spell already running when blinking started; at bar
        // 10 each blink is 50 ms off and 250 ms on.
        assertEquals(Arrays.asList("off 50", "torch 250", "off 50", "torch 250"), spells.subList(1, 5));

        activity.findViewById(R.id.toggBtnTwink).performClick();
        // A second click stops blinking and leaves the torch off for the whole second.
        assertEquals(Arrays.asList("off 1000"), spells(activity, 1000));

        // Three clicks go on, off, on, so blinking resumes at the same bar speed after 300 ms off.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.toggBtnTwink).performClick();
        }
        assertEquals(Arrays.asList("off 300", "torch 250", "off 50", "torch 250"), spells(activity, 2000).subList(0, 4));
    }

    @Test
    public void sosFlashesOnePatternAtBarSpeedThenUnchecks() throws Exception {
        Activity activity = launch(true);
        tap(activity, "mGridview:2");
        ((SeekBar) activity.findViewById(R.id.speedSOS)).setProgress(5);
        View toggle = activity.findViewById(R.id.toggBtnSOS);
        toggle.performClick();
        // At bar 5 each flash and gap lasts 150 ms; the last entry is cut at 1000 ms by the end of
        // the window.
        assertEquals(Arrays.asList("off 300", "torch 150", "off 150", "torch 150", "off 150", "torch 100"),
                spells(activity, 1000));
        // Off and then on again restarts the pattern from its beginning.
        toggle.performClick();
        toggle.performClick();
        List<String> on = new ArrayList<>();
        for (String spell : spells(activity, 10000)) {
            if (spell.startsWith("torch")) {
                on.add(spell);
            }
        }
        // One full pattern of three 150 ms, three 500 ms and three 150 ms flashes, and no further
        // flash within 10 s because loop is unchecked.
        assertEquals(Arrays.asList("torch 150", "torch 150", "torch 150", "torch 500", "torch 500",
                "torch 500", "torch 150", "torch 150", "torch 150"), on);
        assertFalse(((CompoundButton) activity.findViewById(R.id.toggBtnSOS)).isChecked());
    }

    @Test
    public void sosLoopRepeatsUntilLoopClicked() throws Exception {
        Activity activity = launch(true);
        tap(activity, "mGridview:2");
        tap(activity, "check_loop");
        activity.findViewById(R.id.toggBtnSOS).performClick();
        // With loop checked the pattern keeps running past one round and the toggle stays checked.
        assertTrue(spells(activity, 10000).size() > 18);
        assertTrue(((CompoundButton) activity.findViewById(R.id.toggBtnSOS)).isChecked());

        // Unchecking loop stops the pattern at once, so the next 3 s are a single off spell.
        tap(activity, "check_loop");
        assertEquals("off", torch(activity));
        assertEquals(1, spells(activity, 3000).size());
    }

    @Test
    public void firstBackOffersRatingThenLaterBacksOfferExit() throws Exception {
        Activity activity = launch(true);
        // The first back offers a rating, and OK opens the app's store page.
        tap(activity, "back");
        assertEquals("Do you like this app? Please rate it.", message());
        tap(activity, "OK");
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=vn.rendanor.flashlighthd", market.getDataString());

        // Later backs ask about exiting, and Cancel closes the dialog without finishing.
        tap(activity, "back");
        assertEquals("Do you want to exit?", message());
        tap(activity, "Cancel");
        assertEquals(null, message());
        assertFalse(activity.isFinishing());
        tap(activity, "back");
        tap(activity, "OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingWithoutStoreAppJustCloses() throws Exception {
        Activity activity = launch(true);
        // With checkActivities on, starting an activity that nothing handles fails, as on a device
        // without a store app; the dialog still closes and the activity keeps running.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, "back");
        tap(activity, "OK");
        assertEquals(null, message());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void declinedRatingShowsInterstitialWhoseCloseFinishes() throws Exception {
        Activity activity = launch(true);
        tap(activity, "back");
        // Declining shows the interstitial, whose show reports the ad closed at once, and that
        // close finishes the activity.
        tap(activity, "Cancel");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsLoad() throws Exception {
        MainActivity activity = (MainActivity) launch(true);
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // a() tells whether the interstitial has loaded.
        assertTrue(activity.interstitialAd.a());
    }

    @Test
    public void trackerSendsStartScreen() throws Exception {
        launch(true);
        // The tracker writes each hit to the log under "Tracker", and entry 0 is the start screen
        // view.
        String hit = ShadowLog.getLogsForTag("Tracker").get(0).msg;
        assertTrue(hit, hit.contains("screen=StartApp {type=screenview}"));
    }
}
