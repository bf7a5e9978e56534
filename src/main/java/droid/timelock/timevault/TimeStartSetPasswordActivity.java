/*
 * Runs a two-step first-run setup. First the user types a password twice; on a match, the password
 * section fades out and the security-question section fades in. Saving then writes the question,
 * answer and password to the default SharedPreferences and returns the password to the caller with
 * RESULT_OK. The activity's password field is the link between the steps:
 * CreatePasswordClickListener writes it and SaveSecurityClickListener reads it.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import velrezo.applock.AppLockUtils;

public class TimeStartSetPasswordActivity extends Activity {

    /**
     * Overwritten on every create click, including clicks that fail validation. Save uses whatever
     * value the last click left here.
     */
    String password;
    String repeatPassword;

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // One editor is shared with the save listener. Nothing is written until its commit on
        // save.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        EditText etPassword = (EditText) findViewById(R.id.new_pwd);
        EditText etRepeat = (EditText) findViewById(R.id.repeat_pwd);
        EditText etQue = (EditText) findViewById(R.id.et_que);
        EditText etAns = (EditText) findViewById(R.id.et_ans);
        LinearLayout llOp1 = (LinearLayout) findViewById(R.id.llOp1);
        LinearLayout llOp2 = (LinearLayout) findViewById(R.id.llOp2);
        Button btnCreate = (Button) findViewById(R.id.create_btn);
        // The typeface is cached in a static field, so "tf.ttf" is loaded once and then reused by
        // later screens.
        if (AppLockUtils.typeface == null) {
            AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
        }
        // llOp1 is the layout that fades out and llOp2 is the one that fades in.
        btnCreate.setOnClickListener(new CreatePasswordClickListener(etPassword, etRepeat, llOp1, llOp2));
        Button btnSave = (Button) findViewById(R.id.save_btn);
        btnSave.setOnClickListener(new SaveSecurityClickListener(etQue, etAns, editor));
        TextView tvSelectOption = (TextView) findViewById(R.id.textView1);
        tvSelectOption.setTypeface(AppLockUtils.typeface);
        TextView tvNewPassword = (TextView) findViewById(R.id.textView2);
        tvNewPassword.setTypeface(AppLockUtils.typeface);
        TextView tvRepeatPassword = (TextView) findViewById(R.id.textView3);
        tvRepeatPassword.setTypeface(AppLockUtils.typeface);
        // Loaded on every onCreate. It is applied to the header and also replaces the typeface set
        // on tvSelectOption a few lines above.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "style.otf");
        TextView tvHeader = (TextView) findViewById(R.id.header_text);
        tvHeader.setTypeface(typeface);
        tvSelectOption.setTypeface(typeface);
        TextView tvOption1 = (TextView) findViewById(R.id.tvOption1);
        tvOption1.setTypeface(AppLockUtils.typeface);
        TextView tvOption2 = (TextView) findViewById(R.id.tvOption2);
        tvOption2.setTypeface(AppLockUtils.typeface);
        if (AppLockUtils.typeface != null) {
            btnSave.setTypeface(AppLockUtils.typeface);
            btnCreate.setTypeface(AppLockUtils.typeface);
            etPassword.setTypeface(AppLockUtils.typeface);
            etRepeat.setTypeface(AppLockUtils.typeface);
            etAns.setTypeface(AppLockUtils.typeface);
            etQue.setTypeface(AppLockUtils.typeface);
        }
    }

    @Override
    protected void onPause() {
        // The exit animation is set before super.onPause so it applies to this transition.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    /**
     * Handles the second step. The question and answer must be non-blank, and only then is
     * everything persisted.
     */
    class SaveSecurityClickListener implements View.OnClickListener {
        private final EditText questionField;
        private final EditText answerField;
        private final SharedPreferences.Editor editor;

        SaveSecurityClickListener(EditText questionField, EditText answerField, SharedPreferences.Editor editor) {
            this.questionField = questionField;
            this.answerField = answerField;
            this.editor = editor;
        }

        public void onClick(View v) {
            String question = questionField.getText().toString();
            String answer = answerField.getText().toString();
            // Trimming is used only for the check, so whitespace-only input is rejected but stored
            // values keep their spaces; for example, " pet? " is saved as is.
            if (question.trim().length() < 1) {
                showToast("Please Enter Question");
            } else if (answer.trim().length() < 1) {
                showToast("Please Enter Answer");
            } else {
                editor.putString("seq_question", question);
                editor.putString("seq_answer", answer);
                // The password comes from the outer field set by the last create click, not from
                // the text boxes.
                editor.putString("mpass", password);
                // commit writes synchronously, so the preferences are stored before the activity
                // finishes.
                editor.commit();
                Intent i = new Intent();
                i.putExtra("pass", password);
                // The caller receives the password under "pass".
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }

    /**
     * Handles the first step. Both fields must be non-empty and equal before the layouts are
     * swapped.
     */
    class CreatePasswordClickListener implements View.OnClickListener {
        private final EditText passwordField;
        private final EditText repeatField;
        private final LinearLayout passwordLayout;
        private final LinearLayout questionLayout;

        CreatePasswordClickListener(EditText passwordField, EditText repeatField, LinearLayout passwordLayout, LinearLayout questionLayout) {
            this.passwordField = passwordField;
            this.repeatField = repeatField;
            this.passwordLayout = passwordLayout;
            this.questionLayout = questionLayout;
        }

        public void onClick(View v) {
            password = passwordField.getText().toString();
            repeatPassword = repeatField.getText().toString();
            // Only emptiness is checked, with no trim, so a single space is accepted as a
            // password.
            if (password.length() < 1) {
                showToast("Please Enter New Password");
            } else if (repeatPassword.length() < 1) {
                showToast("Please reEnter Password");
            } else if (repeatPassword.equals(password)) {
                Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                // The fade-in is loaded here and handed to the listener, which starts it only when
                // the fade-out ends.
                animFadeOut.setAnimationListener(new LayoutSwapAnimationListener(passwordLayout, questionLayout, AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in)));
                passwordLayout.startAnimation(animFadeOut);
            } else {
                showToast("Please reEnter Correct Password");
            }
        }

        /**
         * Chains the two animations by swapping visibility at the end of the first one.
         */
        class LayoutSwapAnimationListener implements Animation.AnimationListener {
            private final LinearLayout hideLayout;
            private final LinearLayout showLayout;
            private final Animation showAnimation;

            LayoutSwapAnimationListener(LinearLayout hideLayout, LinearLayout showLayout, Animation showAnimation) {
                this.hideLayout = hideLayout;
                this.showLayout = showLayout;
                this.showAnimation = showAnimation;
            }

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The first section leaves the layout before the
                // second fades in.
                hideLayout.setVisibility(View.GONE);
                showLayout.setVisibility(View.VISIBLE);
                showLayout.startAnimation(showAnimation);
            }
        }
    }
}
