/*
 * Shows the stored security question and compares the typed answer with the stored "seq_answer",
 * with both trimmed and case ignored. A match shows the hour and minute passed in by the caller,
 * if any. When the caller passed isFromReset, it also starts TimeLockPatternActivity to create a
 * pattern. When a pattern is created, isPattern is set and passSet is cleared in the preferences,
 * and then the screen closes.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.applock.lockpattern.TimeLockPatternActivity;
import velrezo.applock.AppLockUtils;

/**
 * Passcode recovery behind the security question. A right answer shows the clock time when the
 * clock passed it ("intent_cache_passcode1/2"), and from the app lock ("isFromReset") lets the user
 * create a new pattern.
 */
public class TimeResetActivity extends Activity {

    /**
     * Used only to recognise the pattern screen's result in onActivityResult.
     */
    private static final int REQUEST_CREATE_PATTERN = 1231;

    SharedPreferences prefs;
    EditText answerField;
    TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.tvQue)).setText(prefs.getString("seq_question", ""));
        answerField = (EditText) findViewById(R.id.et_ans);
        resultText = (TextView) findViewById(R.id.textView1);
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAnswer();
            }
        });
    }

    private void checkAnswer() {
        String saved = prefs.getString("seq_answer", null);
        String answer = answerField.getText().toString().trim();
        // With no stored answer the check always fails; otherwise " Blue" stored matches "blue "
        // typed, because both sides are trimmed and case is ignored.
        if (saved == null || !answer.equalsIgnoreCase(saved.trim())) {
            resultText.setText("Wrong answer");
            return;
        }
        Intent intent = getIntent();
        // The presence of the extra decides, not its value; a missing minute extra reads as 0.
        if (intent.hasExtra("intent_cache_passcode1")) {
            int hour = intent.getIntExtra("intent_cache_passcode1", 0);
            int minute = intent.getIntExtra("intent_cache_passcode2", 0);
            // Hour 7 and minute 5 are shown as 07:05.
            resultText.setText("Your passcode time is " + String.format("%02d:%02d", hour, minute));
        }
        // Checked after the passcode text, so when both extras apply, the pattern prompt replaces
        // the time message.
        if (intent.getBooleanExtra("isFromReset", false)) {
            resultText.setText("Draw a new pattern");
            startActivityForResult(new Intent(TimeLockPatternActivity.CREATE_PATTERN_ACTION, null,
                    this, TimeLockPatternActivity.class), REQUEST_CREATE_PATTERN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled pattern creation leaves this screen open, and the answer can be checked
        // again.
        if (requestCode == REQUEST_CREATE_PATTERN && resultCode == RESULT_OK) {
            prefs.edit().putBoolean("isPattern", true).putBoolean("passSet", false).commit();
            Toast.makeText(getApplicationContext(), "New pattern saved", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
