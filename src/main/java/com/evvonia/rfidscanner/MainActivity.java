/*
 * Turns keystrokes from a hardware reader that types like a keyboard into a list of scanned tags,
 * with scan counts and user-given names. dispatchKeyEvent sends hardware key events, except
 * volume, power, home and back, into the hidden field etHidCapture. Each text change restarts a
 * 500 ms timer, and Enter flushes at once. flushHidBuffer empties the field, splits the text and
 * passes each piece to addTag, which updates the set and counts and then refreshes the list. Names
 * live in a private SharedPreferences file and are loaded before the list is built.
 */
package com.evvonia.rfidscanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private TextView tvStatus;
    private ListView lvTags;
    private TextView tvTagCount;
    private TextView tvLog;
    private EditText etHidCapture;
    private ScrollView scrollLog;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds normalized tags; add returning false is what marks a re-scan rather than a new tag.
     */
    private final LinkedHashSet<String> scannedTags = new LinkedHashSet<>();
    /**
     * Keeps tags in first-scan order; an index here equals the row position in lvTags, which
     * showNameDialog relies on.
     */
    private final List<String> tagList = new ArrayList<>();
    /**
     * Keyed by upper-cased tag text and loaded from preferences; clearTags leaves it alone, so a
     * name shows again when that tag is re-scanned.
     */
    private final HashMap<String, String> tagNames = new HashMap<>();
    private final HashMap<String, Integer> tagCounts = new HashMap<>();
    private ArrayAdapter<String> tagAdapter;
    private SharedPreferences tagPrefs;
    private final StringBuilder logBuffer = new StringBuilder();
    /**
     * Set only while flushHidBuffer empties the field, so that programmatic edit does not re-arm
     * the flush timer.
     */
    private boolean ignoreTextChange = false;

    // Debounce for HID input — if no chars arrive within 500ms, process the scan
    private final Runnable hidFlushRunnable = this::flushHidBuffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);
        lvTags = findViewById(R.id.lvTags);
        tvTagCount = findViewById(R.id.tvTagCount);
        tvLog = findViewById(R.id.tvLog);
        etHidCapture = findViewById(R.id.etHidCapture);
        scrollLog = findViewById(R.id.scrollLog);

        tagPrefs = getSharedPreferences("rfid_tag_names", MODE_PRIVATE);
        loadTagNames();

        // The adapter gets its own list; updateTagDisplay rebuilds its rows from tagList on each
        // change.
        tagAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lvTags.setAdapter(tagAdapter);

        // Row positions match tagList indices because updateTagDisplay adds exactly one row per
        // entry, in order.
        lvTags.setOnItemClickListener((parent, view, position, id) -> showNameDialog(position));

        setupHidCapture();

        findViewById(R.id.btnClear).setOnClickListener(v -> clearTags());

        log("RFID Scanner v11 — HID mode");
        log("Reader captures are ACTIVE");
        log("Pull trigger or wait for auto-scan");
        log("---");

        tvStatus.setText("Status: Listening (HID)");
        tvStatus.setTextColor(0xFF4CAF50);
    }

    private void setupHidCapture() {
        // Show the EditText without triggering the keyboard
        etHidCapture.setShowSoftInputOnFocus(false);
        etHidCapture.setFocusable(true);
        etHidCapture.setFocusableInTouchMode(true);
        etHidCapture.setEnabled(true);
        // The field must hold focus so that reader keystrokes land in it and reach the
        // TextWatcher.
        etHidCapture.requestFocus();

        // When the EditText receives focus, hide the soft keyboard
        etHidCapture.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Watch for text changes (HID reader fills this in)
        etHidCapture.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (ignoreTextChange) return;
                if (s.length() == 0) return;

                // Reset debounce timer — process after 500ms of no new input
                handler.removeCallbacks(hidFlushRunnable);
                handler.postDelayed(hidFlushRunnable, 500);
            }
        });

        // Also listen for Enter key (some HID readers send Enter after each tag)
        etHidCapture.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is matched, so the key-up of the same Enter does not flush again;
            // returning true stops the field from handling Enter itself.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                handler.removeCallbacks(hidFlushRunnable);
                flushHidBuffer();
                return true;
            }
            return false;
        });
    }

    private void flushHidBuffer() {
        // trim also drops a trailing line break or tab, which the reader may send as the last key.
        String scan = etHidCapture.getText().toString().trim();

        // Clear the buffer
        ignoreTextChange = true;
        // The field is emptied before parsing, so characters that arrive afterwards start a new
        // scan.
        etHidCapture.setText("");
        ignoreTextChange = false;

        if (scan.isEmpty()) return;

        log("HID data: \"" + scan + "\" (len=" + scan.length() + ")");

        // Split on newline/CR/tab in case reader sends multiple tags
        String[] parts = scan.split("[\\r\\n\\t]+");
        for (String part : parts) {
            part = part.trim();
            if (part.length() >= 2) {
                addTag(part);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Guard: etHidCapture may not exist yet during onCreate
        if (etHidCapture == null) {
            return super.dispatchKeyEvent(event);
        }

        // Every key-down is logged below, before routing, so the log shows keys even when they
        // don't reach the field.
        int deviceId = event.getDeviceId();
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Log what's hitting dispatchKeyEvent (debug)
        if (action == KeyEvent.ACTION_DOWN) {
            char c = (char) event.getUnicodeChar();
            // Characters outside printable ASCII 32–126 are shown in hex; a key with no character
            // gives 0, shown as 0x0.
            String charStr = (c > 31 && c < 127) ? "'" + c + "'" : "0x" + Integer.toHexString(c);
            log("KEY dev=" + deviceId + " code=" + keyCode + " char=" + charStr + " src=0x" + Integer.toHexString(event.getSource()));
        }

        // deviceId > 0 = hardware keyboard / HID reader
        if (deviceId > 0) {
            // Let volume/power/home/back keys pass through to framework
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_POWER
                    || keyCode == KeyEvent.KEYCODE_HOME
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event);
            }
            // Route ALL other hardware keys (including Enter) to our EditText
            if (!etHidCapture.hasFocus()) {
                etHidCapture.requestFocus();
            }
            // The event goes straight to the field, skipping the activity's normal key handling,
            // and the field's result is returned.
            return etHidCapture.dispatchKeyEvent(event);
        }

        // Virtual/builtin devices — normal handling
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is taken back when the window regains it, for example after the name dialog
        // closes, so the next scan is not lost.
        if (hasFocus && etHidCapture != null) {
            etHidCapture.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(etHidCapture.getWindowToken(), 0);
            }
        }
    }

    private void addTag(String tag) {
        // Normalizing means "e200ab " and "E200AB" count as the same tag.
        tag = tag.toUpperCase().trim();
        if (tag.isEmpty()) return;

        boolean isNew = scannedTags.add(tag);
        Integer cnt = tagCounts.get(tag);
        // The count includes the first scan, so a new tag holds 1 and its row shows no "(xN)"
        // until it is scanned again.
        tagCounts.put(tag, (cnt == null ? 0 : cnt) + 1);

        final String tagFinal = tag;
        // isNew is computed before the post, so the queued update still knows whether this scan
        // added the tag.
        handler.post(() -> {
            if (isNew) {
                tagList.add(tagFinal);
                tvTagCount.setText("Tags: " + scannedTags.size());
                log("** NEW TAG: " + tagFinal + " **");
            } else {
                log("Re-scan: " + tagFinal + " (x" + tagCounts.get(tagFinal) + ")");
            }
            updateTagDisplay();
        });
    }

    private void updateTagDisplay() {
        // Rows are rebuilt from scratch and numbered from 1 by tagList index.
        tagAdapter.clear();
        for (int i = 0; i < tagList.size(); i++) {
            String epc = tagList.get(i);
            String name = tagNames.get(epc);
            Integer cnt = tagCounts.get(epc);
            String countStr = (cnt != null && cnt > 1) ? " (x" + cnt + ")" : "";
            if (name != null && !name.isEmpty()) {
                // A named tag scanned three times appears as "1. Door (x3)" with its EPC on an
                // indented second line.
                tagAdapter.add((i + 1) + ". " + name + countStr + "\n   " + epc);
            } else {
                tagAdapter.add((i + 1) + ". " + epc + countStr + "\n   (tap to name)");
            }
        }
        tagAdapter.notifyDataSetChanged();
    }

    private void showNameDialog(int position) {
        // Guards against a stale position, since the list can be cleared while a click is pending.
        if (position < 0 || position >= tagList.size()) return;
        String epc = tagList.get(position);
        String current = tagNames.get(epc);

        EditText input = new EditText(this);
        input.setHint("Enter name for this tag");
        if (current != null) input.setText(current);
        input.setPadding(40, 20, 40, 20);

        new AlertDialog.Builder(this)
                .setTitle("Name Tag")
                .setMessage("EPC: " + epc)
                .setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) {
                        tagNames.put(epc, name);
                    } else {
                        // Saving an empty name removes the entry, so the row returns to "(tap to
                        // name)".
                        tagNames.remove(epc);
                    }
                    saveTagNames();
                    updateTagDisplay();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void loadTagNames() {
        for (Map.Entry<String, ?> e : tagPrefs.getAll().entrySet()) {
            // Every stored entry is read, and each value is turned into text with toString.
            tagNames.put(e.getKey(), e.getValue().toString());
        }
    }

    private void saveTagNames() {
        SharedPreferences.Editor e = tagPrefs.edit();
        // The whole file is cleared and rewritten from tagNames, so removed names also vanish from
        // storage; apply writes it in the background.
        e.clear();
        for (Map.Entry<String, String> en : tagNames.entrySet()) {
            e.putString(en.getKey(), en.getValue());
        }
        e.apply();
    }

    private void clearTags() {
        // Clears scan state and counts but not tagNames; the log is left as well.
        scannedTags.clear();
        tagList.clear();
        tagCounts.clear();
        tagAdapter.clear();
        tagAdapter.notifyDataSetChanged();
        tvTagCount.setText("Tags: 0");
        log("Tags cleared");
    }

    private void log(String msg) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String line = "[" + time + "] " + msg + "\n";
        logBuffer.append(line);

        String[] allLines = logBuffer.toString().split("\n");
        // Once the buffer passes 200 lines, only the newest 100 are kept; with 201 lines, indices
        // 101 to 200 remain.
        if (allLines.length > 200) {
            logBuffer.setLength(0);
            for (int i = allLines.length - 100; i < allLines.length; i++) {
                logBuffer.append(allLines[i]).append("\n");
            }
        }

        tvLog.setText(logBuffer.toString());
        // Posted so the scroll runs after the ScrollView has laid out the new text.
        scrollLog.post(() -> scrollLog.fullScroll(ScrollView.FOCUS_DOWN));
    }
}
