/*
 * Checks the dialogs that KiwiUtils opens on Unity's current activity, using Robolectric. Before
 * each test, setUp puts a fresh activity into UnityPlayer.currentActivity. Every callback passed
 * in appends its message to the shared events list, so each test reads button presses back in the
 * order they happened. Presses go through click, which drains the main looper so the dialog's
 * posted click handling and dismissal run before anything is asserted.
 */
package com.zenvano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 7, 8 and 9: the dialogs that Unity opens on its current activity, with the callbacks that
 * Unity hands in.
 */
@RunWith(RobolectricTestRunner.class)
public class KiwiUtilsTest {
    /**
     * Only unityCallback fills this list, and JUnit makes a new test instance for each test, so
     * the counts asserted below start from zero.
     */
    private final List<String> events = new ArrayList<>();
    private final KiwiUtils.DialogCallback unityCallback = new KiwiUtils.DialogCallback() {
        @Override
        public void onEvent(String msg) {
            events.add(msg);
        }

        @Override
        public void onEvent(String msg, String referralCode) {
            // The referral form joins both strings with one space: msg "a" with code "b" is
            // recorded as "a b".
            events.add(msg + " " + referralCode);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first test asserts that KiwiUtils.getActivity returns this exact instance, so it
        // must be set before any dialog is shown.
        UnityPlayer.currentActivity = activity;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, the listener and dismissal posted by the click may not have run yet, and
        // the checks on events and isShowing would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getActivityReturnsUnitysCurrentActivity() {
        assertSame(activity, KiwiUtils.getActivity());
    }

    @Test
    public void privacyDialogLinksItsPhrasesAndContinues() {
        KiwiUtils.showPrivacyDialog("Kiwi Game", "https://example.com/terms", "https://example.com/privacy", unityCallback);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A dialog that is not cancelable cannot be closed with back or an outside tap, so the
        // user has to press the button.
        assertFalse(shadowOf(dialog).isCancelable());

        TextView message = dialog.findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        // The game name passed in appears in the opening sentence of the message.
        assertTrue(text.toString().startsWith("To use Kiwi Game you must agree"));
        String[][] links = {{"Terms & Conditions", "https://example.com/terms"}, {"Privacy Policy", "https://example.com/privacy"}};
        for (String[] link : links) {
            int start = text.toString().indexOf(link[0]);
            // Exactly one clickable span must overlap the phrase, and it must end where the phrase
            // ends.
            ClickableSpan[] spans = text.getSpans(start, start + link[0].length(), ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(start + link[0].length(), text.getSpanEnd(spans[0]));
            // Clicking the span must start a VIEW intent for that phrase's own URL, so "Privacy
            // Policy" opens the privacy address and not the terms one.
            spans[0].onClick(message);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[1], started.getDataString());
        }

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("OnPositiveButtonClicked"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogShowsHtmlAndCallsBackPerButton() {
        KiwiUtils.showDialog("<b>Update</b> ready", "Yes", unityCallback, "No", unityCallback);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is rendered as HTML, so the tags are dropped: "<b>Update</b> ready" shows as
        // "Update ready".
        assertEquals("Update ready", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("OnNegativeButtonClicked"), events);
        assertFalse(dialog.isShowing());

        // An empty negative label hides that button; the positive press adds one more event,
        // giving two in all.
        KiwiUtils.showDialog("ready", "Yes", unityCallback, "", unityCallback);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("OnNegativeButtonClicked", "OnPositiveButtonClicked"), events);

        // With null callbacks the button still closes the dialog but adds no event, so the count
        // stays at two.
        KiwiUtils.showDialog("ready", "Yes", null, null, null);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(2, events.size());
    }
}
