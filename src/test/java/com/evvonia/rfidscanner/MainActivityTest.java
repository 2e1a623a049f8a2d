/*
 * Robolectric tests that drive MainActivity through its capture field, dispatched key events,
 * tag-list clicks and the paused main-looper clock. They then check the status line, log, list
 * rows, tag count and stored names. JUnit makes a new instance of the class for each test, so
 * every test starts from a fresh activity. Nothing posted on the main looper runs until idle
 * advances the clock. A scan is made by appending text and idling 500 ms, which matches the quiet
 * interval after which the activity takes the typed burst.
 */
package com.evvonia.rfidscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume to visible, so views and focus
     * exist before any test step.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startShowsListeningStatusStartLogAndEmptyList() {
        TextView status = activity.findViewById(R.id.tvStatus);
        assertEquals("Status: Listening (HID)", status.getText().toString());
        // getCurrentTextColor returns a full ARGB int, so the expected value includes the FF alpha
        // byte.
        assertEquals(0xFF4CAF50, status.getCurrentTextColor());
        String[] log = logLines(activity);
        // The start log is four lines, from the version banner down to the "---" separator.
        assertEquals(4, log.length);
        assertTrue(log[0].endsWith("] RFID Scanner v11 — HID mode"));
        assertTrue(log[3].endsWith("] ---"));
        assertEquals(0, rows(activity).getCount());
        assertEquals("Tags: 0", text(activity, R.id.tvTagCount));
    }

    @Test
    public void burstIsTakenHalfASecondAfterTheLastCharacterSplitAndUpperCased() {
        // The second append 300 ms later restarts the wait, so nothing is taken at 499 ms; at 500
        // ms both bursts are taken as one buffer, split on CR, LF, tab and space, and upper-cased
        // into three rows.
        type("e2801170\r\n");
        idle(300);
        type("abcd\t 0f ");
        idle(499);
        assertEquals(0, rows(activity).getCount());
        idle(1);
        assertEquals("", text(activity, R.id.etHidCapture));
        assertRows("1. E2801170\n   (tap to name)", "2. ABCD\n   (tap to name)", "3. 0F\n   (tap to name)");
    }

    @Test
    public void blankBurstsAndOneCharacterPartsAreDropped() {
        // An all-whitespace burst logs no "HID data" line, and "x\ny" splits into two
        // one-character parts, both dropped.
        type(" \r\n\t ");
        idle(500);
        assertFalse(text(activity, R.id.tvLog).contains("HID data"));
        type("x\ny");
        idle(500);
        assertEquals(0, rows(activity).getCount());
        assertEquals("Tags: 0", text(activity, R.id.tvTagCount));
        assertFalse(text(activity, R.id.tvLog).contains("NEW TAG"));
    }

    @Test
    public void enterTakesTheBufferAtOnceAndTheTimerDoesNotTakeItAgain() {
        type("aa11");
        // Enter takes the buffer at once; idle(0) only runs work that is already posted.
        press(KeyEvent.KEYCODE_ENTER, 1);
        idle(0);
        assertRows("1. AA11\n   (tap to name)");
        type("bb22");
        press(KeyEvent.KEYCODE_NUMPAD_ENTER, 1);
        // Idling 1000 ms runs past the 500 ms timer, and the missing "Re-scan" line shows BB22 was
        // not taken twice.
        idle(1000);
        assertRows("1. AA11\n   (tap to name)", "2. BB22\n   (tap to name)");
        assertFalse(text(activity, R.id.tvLog).contains("Re-scan"));
    }

    @Test
    public void hardwareKeysGoToTheCaptureFieldAndAreLogged() {
        EditText capture = activity.findViewById(R.id.etHidCapture);
        activity.findViewById(R.id.btnClear).requestFocus();
        assertFalse(capture.hasFocus());
        // A character key from device 3 moves focus to the capture field, types there and is
        // logged with device, key code 29 and the character.
        press(KeyEvent.KEYCODE_A, 3);
        assertTrue(capture.hasFocus());
        assertEquals("a", capture.getText().toString());
        assertTrue(text(activity, R.id.tvLog).contains("KEY dev=3 code=29 char='a'"));

        activity.findViewById(R.id.btnClear).requestFocus();
        // Volume up is logged but does not pull focus to the capture field.
        press(KeyEvent.KEYCODE_VOLUME_UP, 3);
        assertFalse(capture.hasFocus());
        assertTrue(text(activity, R.id.tvLog).contains("KEY dev=3 code=24"));

        // With device id -1 the key is neither typed into the field nor moves focus.
        press(KeyEvent.KEYCODE_B, -1);
        assertEquals("a", capture.getText().toString());
        assertFalse(capture.hasFocus());
    }

    @Test
    public void newTagsAreNumberedInFirstScanOrderAndRescansCounted() {
        scan("aaa1");
        scan("bbb2");
        assertEquals("Tags: 2", text(activity, R.id.tvTagCount));
        // Lookup is by upper-cased EPC, so "AAA1" matches the first scan: its row shows (x2),
        // keeps position 1, and the tag count stays 2.
        scan("AAA1");
        assertRows("1. AAA1 (x2)\n   (tap to name)", "2. BBB2\n   (tap to name)");
        assertEquals("Tags: 2", text(activity, R.id.tvTagCount));
        assertTrue(text(activity, R.id.tvLog).contains("Re-scan: AAA1 (x2)"));
    }

    @Test
    public void namingATagStoresTheNameAndShowsIt() {
        scan("aaa1");
        AlertDialog dialog = openNameDialog(0);
        assertEquals("Name Tag", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("EPC: AAA1", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        saveName(dialog, "Door");
        // A named row shows the name first and the EPC on the second line.
        assertRows("1. Door\n   AAA1");
        // The name is stored under the upper-cased EPC.
        assertEquals("Door", names().getString("AAA1", null));
    }

    @Test
    public void emptyNameRemovesTheNameAndCancelChangesNothing() {
        scan("aaa1");
        saveName(openNameDialog(0), "Door");
        AlertDialog dialog = openNameDialog(0);
        nameField(dialog).setText("Gate");
        // Cancel leaves both the row and the stored name as they were.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertRows("1. Door\n   AAA1");
        assertEquals("Door", names().getString("AAA1", null));

        // A whitespace-only name counts as empty and removes the stored key.
        saveName(openNameDialog(0), "  ");
        assertRows("1. AAA1\n   (tap to name)");
        assertNull(names().getString("AAA1", null));
    }

    @Test
    public void savedNamesShowAgainInANewActivity() {
        scan("aaa1");
        saveName(openNameDialog(0), "Door");
        // The second activity shares the application's preferences, so it shows the saved name
        // after its first scan.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        scan(again, "aaa1");
        assertEquals("1. Door\n   AAA1", rows(again).getItem(0));
    }

    @Test
    public void clearEmptiesListAndCountsButKeepsNames() {
        scan("aaa1");
        saveName(openNameDialog(0), "Door");
        scan("aaa1");
        activity.findViewById(R.id.btnClear).performClick();
        idle(0);
        assertEquals(0, rows(activity).getCount());
        assertEquals("Tags: 0", text(activity, R.id.tvTagCount));
        assertTrue(text(activity, R.id.tvLog).endsWith("] Tags cleared\n"));
        // Without (x2) this row shows that Clear reset the scan counts, while the name survived.
        scan("aaa1");
        assertRows("1. Door\n   AAA1");
    }

    @Test
    public void logIsTimeStampedKeepsNewestHundredPast200LinesAndScrollsToItsEnd() {
        // The 4 start lines plus one line per press make exactly 200 lines; the next press pushes
        // the log past 200.
        for (int i = 0; i < 196; i++) {
            press(KeyEvent.KEYCODE_VOLUME_DOWN, 1);
        }
        assertEquals(200, logLines(activity).length);
        press(KeyEvent.KEYCODE_VOLUME_UP, 1);
        // idle(0) lets the trim and scroll posted by the 201st line run.
        idle(0);
        String[] log = logLines(activity);
        assertEquals(100, log.length);
        for (String line : log) {
            assertTrue(line, line.matches("\\[\\d\\d:\\d\\d:\\d\\d\\] .+"));
        }
        // The last two of the 100 kept lines are the final volume-down and volume-up entries;
        // src=0x101 is the source that press puts on each event.
        assertTrue(log[98].endsWith("code=25 char=0x0 src=0x101"));
        assertTrue(log[99].endsWith("code=24 char=0x0 src=0x101"));
        ScrollView scroll = activity.findViewById(R.id.scrollLog);
        assertTrue(scroll.getScrollY() > 0);
        assertFalse(scroll.canScrollVertically(1));
    }

    @Test
    public void regainedWindowFocusReturnsFocusToCaptureAndHidesKeyboard() {
        EditText capture = activity.findViewById(R.id.etHidCapture);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        capture.requestFocus();
        imm.showSoftInput(capture, 0);
        // Regaining window focus hides the soft keyboard that was shown.
        activity.onWindowFocusChanged(true);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        activity.findViewById(R.id.btnClear).requestFocus();
        // Regaining window focus also moves focus back to the capture field from another view.
        activity.onWindowFocusChanged(true);
        assertTrue(capture.hasFocus());
    }

    /**
     * Appends without idling, so the quiet timer has not run yet.
     */
    private void type(String chars) {
        ((EditText) activity.findViewById(R.id.etHidCapture)).append(chars);
    }

    private void scan(String tag) {
        scan(activity, tag);
    }

    /**
     * Static so it can scan into another activity; 500 ms is just enough for the timer to take the
     * burst.
     */
    private static void scan(MainActivity a, String tag) {
        ((EditText) a.findViewById(R.id.etHidCapture)).append(tag);
        idle(500);
    }

    /**
     * Sends a down and an up event with the same timestamp, no repeat or meta state, and source
     * 0x101, the keyboard source value.
     */
    private void press(int keyCode, int deviceId) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0, 0, 0x101));
        }
    }

    private AlertDialog openNameDialog(int position) {
        ListView list = activity.findViewById(R.id.lvTags);
        // getChildAt indexes visible rows, so this matches the list position only while the list
        // is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, position);
        idle(0);
        // Returns the most recently shown dialog, which is the one opened by the row click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText nameField(Dialog dialog) {
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        // Expects the dialog's custom view to hold the name EditText as its first child.
        return (EditText) custom.getChildAt(0);
    }

    private static void saveName(AlertDialog dialog, String name) {
        nameField(dialog).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the list and preferences are updated before the caller asserts.
        idle(0);
    }

    private void assertRows(String... expected) {
        ListAdapter adapter = rows(activity);
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], adapter.getItem(i));
        }
    }

    private static SharedPreferences names() {
        // This is the preferences file the tests expect the activity to write names into.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("rfid_tag_names", Context.MODE_PRIVATE);
    }

    private static ListAdapter rows(MainActivity a) {
        return ((ListView) a.findViewById(R.id.lvTags)).getAdapter();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String[] logLines(MainActivity a) {
        return text(a, R.id.tvLog).split("\n");
    }

    private static void idle(long millis) {
        // idleFor moves the paused looper clock forward and runs every task that falls due, so
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
