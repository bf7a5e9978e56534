/*
 * Runs a lock screen built as an analog clock: the user drags the hour and minute hands to a
 * secret time, which is hashed and compared with a stored hash before the main screen opens. One
 * reusable Runnable, UpdateTask, is posted to the clock view and decides what to draw from the
 * shared action field; the hour-hand or alarm-hand animation ending calls onTimeAnimationDone,
 * which posts it again, so drawing runs as a loop. Touch handling, password checks and alarm
 * toggling only change action and related fields, and the next cycle acts on them. Failed attempts
 * raise counters that impose timed lockouts, and these are saved on pause and restored on resume.
 */
package droid.timelock.timevault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.vault.data.AppConstants;
import app.vault.data.ContentStore;
import app.vault.data.FolderStore;
import app.vault.data.NoteStore;
import app.vault.data.TimeConverter;
import app.vault.data.VoiceMemoStore;
import droid.projectstar.timelock.android.alarm.AlarmService;
import velrezo.applock.AppLockUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Random;

@SuppressLint("NewApi")
public class ClockLockActivity extends BaseActivity {
	
	/**
	 * Ordinal of a ClockAction. It is copied into updateTask each time a cycle is posted, so a
	 * change made through setAction takes effect on the next cycle, not the running one.
	 */
	protected int action;

	/**
	 * True while the user is entering a passcode by dragging hands. It decides how touches are
	 * read, blocks alarm toggling, and must be false before a zero-animation cycle can move on to
	 * Finish or RESET.
	 */
	protected boolean editingTime = false;

	/**
	 * The center button toggles between starting passcode entry and submitting the entered time.
	 */
	class CenterButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			toggleTimeEdit();
		}
		
	}

	/**
	 * Dial position as floats, so a drag can sit between marks. Hour is 0-11 on the 12-hour dial.
	 * When continuous is true, the minute hand also moves with the seconds and the hour hand with
	 * the minutes, instead of sitting exactly on a mark.
	 */
	static class TimeValue {
		public boolean	am;
		public float	hour;
		public float	minute;
		public boolean	continuous;
		public float	second;

		/**
		 * Exact float comparison of all five fields, so a hand dragged to 3.4 differs from 3.0
		 * until the touch-up snap rounds it.
		 */
		boolean sameAs(TimeValue another) {
			if (hour != another.hour)
				return false;
			if (minute != another.minute)
				return false;
			if (second != another.second)
				return false;
			if (am != another.am)
				return false;
			if (continuous != another.continuous)
				return false;

			return true;
		}
		void copyFrom(TimeValue another) {
			hour = another.hour;
			minute = another.minute;
			second = another.second;
			am = another.am;
			continuous = another.continuous;
		}
		/**
		 * Calendar.HOUR gives 0-11, which matches the 12-position dial. AM/PM is kept separately
		 * only for the digit display.
		 */
		void setFromCalendar(Calendar calendar, boolean changeWithSeconds) {
			hour = calendar.get(Calendar.HOUR);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			am = calendar.get(Calendar.AM_PM) == Calendar.AM;
			continuous = changeWithSeconds;
		}
	}

	/**
	 * Time is in minute-dial units 0-60, five units per alarm hour. When animateFrom >= 0, the
	 * hand animates from the old value and the alarm service is rescheduled. Otherwise the hand
	 * jumps to the new value. If the value has not changed, onTimeAnimationDone is called
	 * directly, because no animation end would come to post the next cycle.
	 */
	void setAlarmValue(float time, float animateFrom) {
		if (animateFrom >= 0) {
			animateAlarmHandByApi(time, animateFrom);
			alarmValue = time;
			updateAlarmSchedule();
		} else {
			if (alarmValue == time) {
				onTimeAnimationDone();
			} else {
				animateAlarmHandByApi(time, -1);
				alarmValue = time;
			}
		}

		// Rounding then splitting drives the digits. For example, 37 gives hour floor(37/5)=7 and
		// minute (37%5)*12=24, so the digits show 07:24. am is forced true so the hour stays in
		// 0-11.
		time = Math.round(time);
		getDraggingTime().am = true;
		getDraggingTime().hour = (float) Math.floor(time / 5.0f);
		getDraggingTime().minute = (time % 5) * 12;
		setDigitsFromValue(getDraggingTime());
	}
	
	/**
	 * Whether the alarm hand is shown and scheduled. Saved under "alarmState" in onPause and read
	 * back in onResume.
	 */
	boolean alarmEnabled;
	
	/**
	 * What the hands currently show. It is compared with each new target and overwritten after
	 * every draw.
	 */
	private TimeValue currentTime;
	/**
	 * Live target while a hand is being dragged. MOVE events write it and the
	 * RequestCurrentTimeMoving cycle draws it.
	 */
	private TimeValue draggingTime;
	
	protected boolean updatesRunning;

    /**
     * Filled on first use by getBigNumbersDrawables, in the same order as bigNumbers.
     */
    Drawable[] bigNumbersDrawables;

    /**
     * Index i holds the image for digit i, so setDigitImage can index directly with a value from 0
     * to 9.
     */
    static final int[] bigNumbers = new int[]{R.drawable.num_0,
        R.drawable.num_1, R.drawable.num_2, R.drawable.num_3,
        R.drawable.num_4, R.drawable.num_5, R.drawable.num_6,
        R.drawable.num_7, R.drawable.num_8, R.drawable.num_9};

    /**
     * No digit equals -1, so the first setDigits call replaces all four images.
     */
    private int shownHourLeft = -1, shownHourRight = -1,
                shownMinuteLeft = -1, shownMinuteRight = -1;

    /**
     * Read from the application in onResume. It enables the swipe sound when digits change during
     * a drag.
     */
    private boolean soundIndicatorOn = false;

    /**
     * Attached to the hour-hand and alarm-hand animations. Its end callback is what keeps the
     * update loop going.
     */
    private final Animation.AnimationListener animationListener = new AnimationEndListener();

	/**
	 * A single instance is posted again and again. Its own action field is set just before each
	 * post.
	 */
	private final UpdateTask				updateTask	= new UpdateTask();
	
	/**
	 * Finger angle at ACTION_DOWN. During a drag, the hand angle is dragBaseAngle plus the
	 * finger's change in angle since this value.
	 */
	float touchStartAngle;
	float dragBaseAngle;
    boolean draggingHour;
	
	/**
	 * One draw step for the action captured when it was posted. Most branches finish by animating,
	 * or by calling onTimeAnimationDone, which posts the next step.
	 */
	class UpdateTask implements Runnable {
		int	action;

		public void setAction(int action) {
			this.action = action;
		}

		@Override
		public void run() {
            // Runs first so the lockout countdown refreshes on every cycle, whatever the action.
            updateTimer();

			// action must be a valid ClockAction ordinal, or values()[action] throws.
			switch (ClockAction.values()[action]) {
			case RequestUpdateTime:
				// Polls the wall clock on each cycle. When nothing changed, animateTimeChange
				// calls onTimeAnimationDone at once, so the loop keeps posting.
				getNowTime().setFromCalendar(Calendar.getInstance(), true);
				animateTimeChange(getNowTime(), null);
				break;
			// After a successful check, passwordResult > 0 with editing over makes the next cycle
			// Finish; -2 makes it RESET. Resetting passwordResult to -1 makes this happen only
			// once. The hands still animate to zero, and the switch takes effect when that
			// animation ends.
			case RequestZeroTimeAnimation:
                if (!editingTime && passwordResult > 0) {
                	passwordResult = -1;
                	ClockLockActivity.this.setAction(ClockAction.Finish.ordinal());
                }
                if (!editingTime && passwordResult == -2) {
                	passwordResult = -1;
                	ClockLockActivity.this.setAction(ClockAction.RESET.ordinal());
                }
				animateTimeChange(getZeroTime(), getCurrentTime());
				break;
			case RequestCurrentTimeMoving:
				animateTimeChange(getDraggingTime(), null);
				break;
			// Snaps the release point to whole units and wraps the dial. For example, hour 11.6
			// rounds to 12 and becomes 0, and minute 59.7 rounds to 60 and becomes 0. draggingTime
			// is then synced to the snapped value, so the next drag starts from it.
			case RequestCurrentTimeTouchUp:
				TimeValue animateTo = getDraggingTime();
				animateTo.hour = Math.round(animateTo.hour);
				if (animateTo.hour > 11) {
					animateTo.hour -= 12;
				}
				animateTo.minute = Math.round(animateTo.minute);
				if (animateTo.minute > 59) {
					animateTo.minute -= 60;
				}
				animateTimeChange(animateTo, getCurrentTime());
				ClockLockActivity.this.setAction(ClockAction.RequestCurrentTimeMoving.ordinal());
				getDraggingTime().copyFrom(getCurrentTime());
				break;
			// Draws pendingAlarmValue, as updated by MOVE events, without animation.
			case RequestCurrentAlarmMoving:
				setAlarmValue(pendingAlarmValue, -1);
				break;
			// Rounds the alarm position and wraps 60 to 0, then animates there from the stored
			// alarmValue. The cycle after that goes back to showing the live time.
			case RequestCurrentAlarmTouchUp:
				int newTime = Math.round(pendingAlarmValue);
				if (newTime >= 60) {
					newTime -= 60;
				}
				setAlarmValue(newTime, alarmValue);
				ClockLockActivity.this.setAction(ClockAction.RequestUpdateTime.ordinal());
				break;
			// This branch starts no animation and does not call onTimeAnimationDone, so it does
			// not post another cycle.
			case Finish:
				onMainRequested();
				break;
            case RESET:
                openResetScreen();
                break;
            default:
                break;
			}

		}
	}
	
	/**
	 * Toggles the alarm. setAlarmEnabled ignores the toggle while a passcode is being entered.
	 */
	class AlarmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			setAlarmEnabled(!alarmEnabled);
		}
		
	}
	
	/**
	 * Hook called on successful entry. A subclass can override it to go somewhere other than the
	 * main screen.
	 */
	protected void onMainRequested() {
		openMainScreen();
	}

	/**
	 * Passes along the hour and minute that verifyPassword last recorded from the hands.
	 */
	private void openMainScreen(){
		Intent i = new Intent(this,TimeMainActivity.class);
		i.putExtra("intent_cache_passcode1",hour);
		i.putExtra("intent_cache_passcode2",minute);
		startActivity(i);
		
		//Action effect when open Main Activity
		if(((TimeLockApplication)getApplication()).isSoundSafeActivated()
    		){
			playSoundEffect(4);
		}
	}
	
	/**
	 * Hour and minute of the last entered time, truncated to int by verifyPassword.
	 */
	int hour;
	int minute;

	/**
	 * Uses the hour and minute saved in default preferences when the passcode was first confirmed,
	 * not the values just entered.
	 */
	private void openResetScreen(){
		Intent i = new Intent(this,TimeResetActivity.class);
		i.putExtra("intent_cache_passcode1",prefs.getInt("hour", 0));
		i.putExtra("intent_cache_passcode2",prefs.getInt("minute", 0));
		startActivity(i);
		
		//Action effect when open Reset Activity
		if(((TimeLockApplication)getApplication()).isSoundSafeActivated()
    		){
			playSoundEffect(4);
		}
	}
	
    /**
     * The ordinals are the integers stored in action, and UpdateTask maps them back with values().
     */
    enum ClockAction {
        Nothing,
    	RequestUpdateTime,
        RequestZeroTimeAnimation,
        RequestCurrentTimeMoving,
        RequestCurrentTimeTouchUp,
        RequestCurrentAlarmMoving,
        RequestCurrentAlarmTouchUp,
        Finish ,
        RESET
    }

    /**
     * Shows the countdown overlay and disables the center button, so no entry can be submitted
     * during a lockout. The text starts empty and updateTimer fills in the seconds.
     */
    private void setHackerBlocked(boolean hackerBlocked) {
        this.hackerBlocked = hackerBlocked;
        ImageView centerButton = (ImageView) findViewById(R.id.clockCenterButton);
        if (hackerBlocked) {
            ((TextView) findViewById(R.id.hackerBlock)).setText("");
            findViewById(R.id.hackerBlock).setVisibility(View.VISIBLE);
            centerButton.setEnabled(false);
        } else {
            findViewById(R.id.hackerBlock).setVisibility(View.GONE);
            centerButton.setEnabled(true);
        }
    }

    /**
     * Shows the whole seconds left, rounded up. For example, 61,500 ms left gives 61500/1000 + 1 =
     * 62, so the last partial second shows 1 rather than 0. The text is only rewritten when the
     * number changes. Once the lockout ends, the overlay is cleared and hidden.
     */
    private void updateTimer() {
        if (System.currentTimeMillis() < lockoutUntil) {
            int remainedTime = (int) ((lockoutUntil - System.currentTimeMillis())/1000L+1L);

            TextView hackerBlock = (TextView) findViewById(R.id.hackerBlock);
            if (!hackerBlock.getText().toString().equals(
                    Integer.toString(remainedTime))) {
                hackerBlock.setText(Integer
                        .toString(remainedTime));
            }
        } else {
            ((TextView) findViewById(R.id.hackerBlock)).setText("");
            updateHackerBlock(false);
        }
    }

    /**
     * Changes the views only when the requested state differs from the current one.
     */
    private void updateHackerBlock(boolean hackerBlocked) {
        if (hackerBlocked != this.hackerBlocked) {
            setHackerBlocked(hackerBlocked);
        }
    }

    /**
     * Single continuation point for the draw loop, reached from animation ends and from no-op
     * draws.
     */
    void onTimeAnimationDone() {
        postTimeUpdate();
    }

	/**
	 * Does nothing itself; the dialog closes when its button is pressed.
	 */
	class DismissListener implements DialogInterface.OnClickListener{
		@Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
	}

    private void setupAlarmClick() {
        View alarmClick = findViewById(R.id.alarmClick);
        alarmClick.setOnClickListener(new AlarmClickListener());
	}

	private void setAlarmVisible(boolean visible) {
        setViewVisibility(visible, findViewById(R.id.clockAlarmView));
    }

	private void setSecondHandVisible(boolean visible) {
        setViewVisibility(visible, findViewById(R.id.clockSecondView));
    }

    /**
     * Every branch ends in setViewVisibilityBase.
     */
    private void setViewVisibility(boolean visible, View theView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setViewVisibilityBase(visible, theView);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setViewVisibilityLegacy(visible, theView);
        } else {
            setViewVisibilityModern(visible, theView);
        }
    }

    private void setViewVisibilityLegacy(boolean visible, View theView) {
        setViewVisibilityBase(visible, theView);
    }

    private void setViewVisibilityModern(boolean visible, View theView) {
        setViewVisibilityBase(visible, theView);
    }

    /**
     * Hiding also clears the view's animation, so a fill-after rotation is not left on it. Showing
     * leaves any animation in place.
     */
    private void setViewVisibilityBase(boolean visible, View theView) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            theView.clearAnimation();
            visibility = View.GONE;
        }

        theView.setVisibility(visibility);
    }

    /**
     * Alarm hand position while it is being dragged, in 0-60 dial units.
     */
    private float pendingAlarmValue;

	/**
	 * With no start value the hands jump. If they already show newValue, nothing is drawn and
	 * onTimeAnimationDone is called directly to keep the loop alive. A null newValue does nothing
	 * and posts no further cycle.
	 */
	void animateTimeChange(final TimeValue newValue, final TimeValue animateFrom) {
		if (newValue != null) {
	        if (animateFrom == null) {
	            if (getCurrentTime().sameAs(newValue)) {
	                onTimeAnimationDone();
	                return;
	            }
	        } else {
	            // With a start value, drawing is skipped only when the current value and the start
	            // value both already equal the target.
	            if (getCurrentTime().sameAs(newValue) && newValue.sameAs(animateFrom)) {
	                onTimeAnimationDone();
	                return;
	            }
	        }
			applyTimeHands(newValue, animateFrom);
			// Records the target as current after drawing, so the next cycle compares against what
			// the hands now show.
			getCurrentTime().copyFrom(newValue);
		}
	}

	private TimeValue getCurrentTime() {
		if (currentTime == null) {
			currentTime = new TimeValue();
		}
		return currentTime;
		 
	}
	
	/**
	 * x and y are offsets from the dial center in screen pixels, with y growing downward. Returns
	 * the clockwise angle from 12 o'clock. Examples: (0,-10) gives 0, (10,0) gives 90, (0,10)
	 * gives 180, (-10,0) gives 270, (10,-10) gives atan(1)=45, (10,10) gives 90+45=135, and
	 * (-10,-10) gives 270+45=315. The center point itself gives 0.
	 */
	private static float computeTouchAngle(float x, float y) {
		
		float angle = 0;
		if (x == 0 || y == 0) {
			if (x == 0) {
				if (y > 0) {
					angle = 180;
				}
			} else {
				if (x < 0) {
					angle = 270;
				} else {
					angle = 90;
				}
			}
		} else {
			if (x > 0 && y > 0) {
				angle = 90 + (float) Math.toDegrees(Math.atan(y / x));
			} else if (x > 0 && y < 0) {
				angle = (float) Math.toDegrees(Math.atan(x / -y));
			} else if (x < 0 && y > 0) {
				angle = 180 + (float) Math.toDegrees(Math.atan(-x / y));
			} else {
				angle = 270 + (float) Math.toDegrees(Math.atan(-y / -x));
			}
		}
		
		return angle;
	}

	private TimeValue getDraggingTime() {
		if (draggingTime == null) {
			draggingTime = new TimeValue();
		}
		return draggingTime;
	}
	
	/**
	 * Separate from currentTime, so reading the calendar does not overwrite what the hands show
	 * before the two are compared.
	 */
	private TimeValue nowTime;
	
	private TimeValue getNowTime() {
		if (nowTime == null) {
			nowTime = new TimeValue();
		}
		return nowTime;
	}

    /**
     * Loads the ten digit images once and reuses them.
     */
    Drawable[] getBigNumbersDrawables() {
        if (bigNumbersDrawables == null) {
            bigNumbersDrawables = new Drawable[bigNumbers.length];
            for (int i = 0; i < bigNumbers.length; i++) {
                bigNumbersDrawables[i] = getResources().getDrawable(
                        bigNumbers[i]);
            }
        }
        return bigNumbersDrawables;
    }

    /**
     * The four-argument RotateAnimation takes an absolute pivot in pixels. Fill-after keeps the
     * hand at its end angle once the animation stops.
     */
    private Animation createRotateAnimation(float fromDegrees, float toDegrees,
            float rotateAnchorOffsetX, float rotateAnchorOffsetY, int duration) {
        Animation animation = new RotateAnimation(fromDegrees, toDegrees,
                rotateAnchorOffsetX, rotateAnchorOffsetY);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * Shifts the start by -360 when fromDegrees minus toDegrees exceeds toDegrees + 360 minus
     * fromDegrees. For example, 350 to 10 gives 340 > 20, so the hand animates from -10 to 10, 20
     * degrees through the top. For 10 to 350, -340 is not greater than 700, so the start stays at
     * 10.
     */
    private Animation createWrappedRotation(float fromDegrees,
            float toDegrees, float rotateAnchorOffsetX,
            float rotateAnchorOffsetY, int duration) {

        float clockwiseRotation = fromDegrees - toDegrees;
        float counterClockwiseRotation = toDegrees + 360 - fromDegrees;
        float revisedFromDegree = fromDegrees;
        if (clockwiseRotation > counterClockwiseRotation) {
            revisedFromDegree = fromDegrees - 360;
        }

        return createRotateAnimation(revisedFromDegree, toDegrees,
                rotateAnchorOffsetX, rotateAnchorOffsetY, duration);
    }

    TimeValue zeroTime;
    /**
     * The 00:00 position where the hands rest while a passcode is entered. Created once and
     * reused.
     */
    TimeValue getZeroTime() {
        if (zeroTime == null) {
            zeroTime = new TimeValue();
            zeroTime.hour = 0;
            zeroTime.minute = 0;
            zeroTime.second = 0;
            zeroTime.am = true;
            zeroTime.continuous = true;
        }
        return zeroTime;
    }

    /**
     * Every branch ends in applyTimeHandsLegacy. The digits are then set from the same value.
     */
    void applyTimeHands(TimeValue nowTime, TimeValue animateFromTime) {
        if (nowTime != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                applyTimeHandsLegacy(nowTime, animateFromTime);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                applyTimeHandsApi11(nowTime, animateFromTime);
            } else {
                applyTimeHandsModern(nowTime, animateFromTime);
            }

            setDigitsFromValue(nowTime);
        }
    }
    
    /**
     * All hand angles get the same +90, the same offset used for the alarm hand.
     */
    void applyTimeHandsLegacy(TimeValue nowTimeValue, TimeValue animateFromTime) {
        if (nowTimeValue != null) {
            float seconds = TimeConverter
                    .toDegreesFromSeconds(nowTimeValue.second) + 90;

            float minuteToDegrees = TimeConverter.toDegreesFromMinutes(nowTimeValue.minute) + 90;
            float hourToDegrees = TimeConverter.toDegrees( nowTimeValue.hour) + 90;

            if (nowTimeValue.continuous) {
    			minuteToDegrees = TimeConverter.toDegreesFromMinutesWithOffset(nowTimeValue.minute, nowTimeValue.second) + 90;
                hourToDegrees = TimeConverter.toDegreesWithOffset(nowTimeValue.hour, nowTimeValue.minute) + 90;
            }
            
            int duration;
            float startSeconds, startMinutes, startHours;
            // With no start value, or a start equal to the target, the duration is 0 and the hands
            // land at once. Otherwise they animate for 300 ms from start angles computed here. For
            // example, a continuous start at 3:30 gives startHours 3*30+90 + 30/60*30 = 195.
            if (animateFromTime == null || animateFromTime.sameAs(nowTimeValue)) {
                startSeconds = seconds;
                startMinutes = minuteToDegrees;
                startHours = hourToDegrees;
                duration = 0;
            } else {
                duration = 300;
                startSeconds = animateFromTime.second * 6 + 90;
                startMinutes = animateFromTime.minute * 6 + 90;
                startHours = animateFromTime.hour * 5 * 6 + 90;
                if (animateFromTime.continuous) {
                	startMinutes += animateFromTime.second / 60.0f * 6.0f;
                	startHours += animateFromTime.minute / 60.0f * 5.0f * 6.0f;
                }
            }
            
            Animation animSecs = createWrappedRotation(startSeconds,
                    seconds, getCenterX(), getCenterY(), duration);
            Animation animMins = createWrappedRotation(startMinutes,
                    minuteToDegrees, getCenterX(), getCenterY(), duration);
            Animation animHours = createWrappedRotation(startHours,
                    hourToDegrees, getCenterX(), getCenterY(), duration);
            // Only the hour animation carries the listener, so one end callback per draw posts the
            // next cycle.
            animHours.setAnimationListener(this.animationListener);

            // The second hand is skipped while it is GONE during entry and alarm mode.
            View v = findViewById(R.id.clockSecondView);
            if (v.getVisibility() != View.GONE) {
                v.startAnimation(animSecs);
            }
            findViewById(R.id.clockMinuteView).startAnimation(animMins);
            findViewById(R.id.clockHourView).startAnimation(animHours);
        }
    }

	void applyTimeHandsApi11(TimeValue nowTimeValue, TimeValue animateFromTime) {
        applyTimeHandsLegacy(nowTimeValue, animateFromTime);
    }

	void applyTimeHandsModern(TimeValue nowTimeValue, TimeValue animateFromTime) {
    	applyTimeHandsLegacy(nowTimeValue, animateFromTime);
    }

    class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            onTimeAnimationDone();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * The hour digit is shown on a 24-hour basis for PM. For example, PM hour 3.4 rounds to 3 and
     * becomes 15. AM hour 11.7 rounds to 12 and wraps to 0. Minute 59.6 rounds to 60 and wraps to
     * 0.
     */
    void setDigitsFromValue(TimeValue newValue) {
        int leftValue = Math.round(newValue.hour) + (newValue.am ? 0 : 12);
        if (newValue.am && leftValue > 11) {
            leftValue -= 12;
        }

        int rightValue = Math.round(newValue.minute);
        if (rightValue > 59)
            rightValue -= 60;

        setDigits(leftValue / 10, leftValue % 10, rightValue / 10,
                rightValue % 10);
    }
    
    /**
     * Replaces only the digit images that differ from the shownHour/shownMinute fields, and
     * records what was set.
     */
    void setDigits(int hourLeft, int hourRight, int minuteLeft, int minuteRight) {
        boolean changed = false;

        if (hourLeft != shownHourLeft) {
            setDigitImage((ImageView) findViewById(R.id.clockHour0), hourLeft);
            shownHourLeft = hourLeft;
            changed = true;
        }

        if (hourRight != shownHourRight) {
            setDigitImage((ImageView) findViewById(R.id.clockHour1), hourRight);
            shownHourRight = hourRight;
            changed = true;
        }

        if (minuteLeft != shownMinuteLeft) {
            setDigitImage((ImageView) findViewById(R.id.clockMinute0), minuteLeft);
            shownMinuteLeft = minuteLeft;
            changed = true;
        }

        if (minuteRight != shownMinuteRight) {
            setDigitImage((ImageView) findViewById(R.id.clockMinute1),
                    minuteRight);
            shownMinuteRight = minuteRight;
            changed = true;
        }

        //play swip sound 
		if(changed && soundIndicatorOn && editingTime && action==ClockAction.RequestCurrentTimeMoving.ordinal()){
			playSoundEffect(1);
		}
    }

    /**
     * to must be between 0 and 9 to index the ten images.
     */
    void setDigitImage(ImageView toSet, int to) {
        toSet.setImageDrawable(getBigNumbersDrawables()[to]);
    }

	/**
	 * Every branch ends in animateAlarmHand.
	 */
	void animateAlarmHandByApi(float time, float from) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            animateAlarmHand(time, from);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            animateAlarmHandApi11(time, from);
        } else {
        	animateAlarmHandModern(time, from);
        }
    }

    private void animateAlarmHandApi11(float time, float from) {
        animateAlarmHand(time, from);
    }

    private void animateAlarmHandModern(float time, float from) {
        animateAlarmHand(time, from);
    }

    /**
     * A negative from means no animation: the start equals the end and the duration is 0.
     * Otherwise the hand animates for 300 ms. The completion callback can only come when the alarm
     * view is not GONE, because only then is the animation started.
     */
    private void animateAlarmHand(float time, float from) {
    	float toAngle = TimeConverter.toDegreesFromMinutes(time) + 90;
    	
    	float fromAngle;
    	int duration;
    	if (from >= 0) {
    		fromAngle = TimeConverter.toDegreesFromMinutes(from) + 90;
    		duration = 300;
    	} else {
    		fromAngle = toAngle;
    		duration = 0;
    	}
    	
        Animation animFromTo = createWrappedRotation(fromAngle,
                toAngle, this.getCenterX(), this.getCenterY(), duration);
        animFromTo.setAnimationListener(this.animationListener);
        View v = findViewById(R.id.clockAlarmView);
        if (v.getVisibility() != View.GONE) {
            v.startAnimation(animFromTo);
        }
    }

	/**
	 * Does nothing during entry. Turning the alarm off cancels notification id 0. Both directions
	 * reapply the views and reschedule the service.
	 */
	private void setAlarmEnabled(boolean alarmEnabled) {
		if (!editingTime) {
			if (!alarmEnabled) {
				NotificationManager notificationService = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationService.cancel(0);
			}
			this.alarmEnabled = alarmEnabled;
			applyAlarmState();
			updateAlarmSchedule();
		}
	}

	/**
	 * When enabled, touches on the dial move the alarm hand, the second hand is hidden, and the
	 * next cycle places the alarm hand through the touch-up branch. When disabled, dial touches
	 * are detached and the live time resumes.
	 */
	private void applyAlarmState() {
		ClockAction nextAction;
		if (alarmEnabled) {
			findViewById(R.id.clockBaseView).setOnTouchListener(clockTouchListener);
			findViewById(R.id.alarmView).setEnabled(true);
			setSecondHandVisible(false);
			setAlarmVisible(true);
			pendingAlarmValue = alarmValue;
			nextAction = ClockAction.RequestCurrentAlarmTouchUp;
		} else {
			findViewById(R.id.clockBaseView).setOnTouchListener(null);
			findViewById(R.id.alarmView).setEnabled(false);
			setAlarmVisible(false);
			setSecondHandVisible(true);
			nextAction = ClockAction.RequestUpdateTime;
		}
		setAction(nextAction.ordinal());
	}

	/**
	 * -1 means not yet measured. The <= 0 check in the getters measures again until layout gives
	 * the view a nonzero size.
	 */
	private float centerX = -1;
	private float centerY = -1;
	

    private float getCenterX() {
        if (centerX <= 0) {
            centerX = findViewById(R.id.clockBaseView).getWidth() / 2.0f;
        }
        return centerX;
    }

    private float getCenterY() {
        if (centerY <= 0) {
            centerY = findViewById(R.id.clockHourView).getHeight() / 2.0f;
        }
        return centerY;
    }

    /**
     * Result of verifyPassword. 1 means accepted or newly confirmed, 0 means a setup step with no
     * decision yet, -1 means rejected or locked out, and -2 means the 10:10 reset entry.
     */
    int passwordResult;  

	/**
	 * Every branch ends in applySeparatorBlink.
	 */
	void setSeparatorBlinking(final boolean on) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            applySeparatorBlink(on);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setSeparatorBlinkingLegacy(on);
        } else {
            setSeparatorBlinkingModern(on);
        }
    }

    /**
     * Fades from 1 to 0 over 400 ms and reverses forever, so one full blink takes 800 ms.
     */
    void applySeparatorBlink(final boolean on) {
        if (on) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(400);
            findViewById(R.id.clockSeparator).startAnimation(anim);
        } else {
            findViewById(R.id.clockSeparator).clearAnimation();
        }
    }
    void setSeparatorBlinkingLegacy(final boolean on) {
        applySeparatorBlink(on);
    }
    void setSeparatorBlinkingModern(final boolean on) {
        applySeparatorBlink(on);
    }

	/**
	 * The view's layout params must be MarginLayoutParams or the cast fails. Arguments are top,
	 * left, bottom, right, unlike setPaddingPx, which takes left, top, right, bottom.
	 */
	public static void setMargins (View v, float t, float l, float b, float r) {
		
		ViewGroup.MarginLayoutParams margin =	(ViewGroup.MarginLayoutParams) v.getLayoutParams();
		
		margin.topMargin	= (int) t;
		margin.leftMargin	= (int) l;
		margin.bottomMargin	= (int) b;
		margin.rightMargin	= (int) r;
		
		v.setLayoutParams(margin);
	}
	public static void setPaddingPx(View v, float l, float t, float r, float b) {
		v.setPadding((int) l, (int) t, (int) r, (int) b);
	}
	/**
	 * Sizes are truncated to whole pixels.
	 */
	public static void setViewSize(View v, float width, float height) {
		ViewGroup.LayoutParams lp =	v.getLayoutParams();

		lp.width	= (int) width;
		lp.height	= (int) height;
		v.setLayoutParams(lp);
	}
	private void toggleTimeEdit() {

		if (editingTime) {
			finishTimeEdit();
		} else {
			beginTimeEdit();
		}
	}
	
	/**
	 * Attaches dial touches for the hands, stops the blink, hides the alarm and second hands, and
	 * sends the hands to zero for entry.
	 */
	private void beginTimeEdit() {
		editingTime = true;
		findViewById(R.id.clockBaseView).setOnTouchListener(clockTouchListener);
		setSeparatorBlinking(false);
		setAlarmVisible(false);
		setSecondHandVisible(false);
		setAction(ClockAction.RequestZeroTimeAnimation.ordinal());
	}

	
	/**
	 * Resets action and posts the first cycle. Later cycles come from animation ends.
	 */
	private void startTimeUpdates() {
		updatesRunning = true;
		action = ClockAction.RequestUpdateTime.ordinal();
		postTimeUpdate();
	}

	/**
	 * Only clears the flag. A task already posted still runs once, but postTimeUpdate posts no
	 * more.
	 */
	private void stopTimeUpdates() {
		updatesRunning = false;
	}
	
	/**
	 * Hook called after a failed attempt is handled outside a lockout.
	 */
	protected void afterPasswordCheck(){
	}

	/**
	 * -2 schedules RESET and keeps editing. -1 goes to handlePasswordFailure. 0 with no saved
	 * password sends the hands back to zero for the next setup entry. Any other 0 leaves entry and
	 * restores the clock. A positive result clears all attempt counters and returns the hands to
	 * zero, and that cycle then switches to Finish.
	 */
	private void finishTimeEdit() {
		if (editingTime) {
			verifyPassword();
			ClockAction nextAction;
			if (passwordResult <= 0) {
				if (passwordResult == -2) {
					setAction(ClockAction.RESET.ordinal());
					return;
				}
				if (passwordResult != 0) {
					handlePasswordFailure();
					return;
				}
				if (isNullOrEmpty(savedPassword)) {
					setAction(ClockAction.RequestZeroTimeAnimation.ordinal());
					return;
				}
				setSeparatorBlinking(true);
				if (alarmEnabled) {
					setAlarmVisible(true);
					this.pendingAlarmValue = alarmValue;
					nextAction = ClockAction.RequestCurrentAlarmTouchUp;
				} else {
					findViewById(R.id.clockBaseView).setOnTouchListener(null);
					setSecondHandVisible(true);
					nextAction = ClockAction.RequestUpdateTime;
				}
			} else {
				failCount = 0;
				attemptCountForDelay = 0;
				lockoutUntil = 0;
				findViewById(R.id.clockBaseView).setOnTouchListener(null);
				nextAction = ClockAction.RequestZeroTimeAnimation;
			}
			setAction(nextAction.ordinal());
			editingTime = false;
		}
	}
	
	/**
	 * On each failure the counters grow. Attempts 1 and 2 only show a toast. Attempt 3 locks for
	 * 60 s, 4 for 120 s, 5 for 240 s, and 6 or more for 600 s. attemptCountForDelay resets only on
	 * success. failCount also resets in the self-destruction branch.
	 */
	private void handlePasswordFailure() {
		if (System.currentTimeMillis() < lockoutUntil) {
			Log.d("clockdebug", "shouldn't here!!!");
			updateHackerBlock(true);
			restoreClockState();
		} else {
			playSoundEffect(2);
			failCount++;
			attemptCountForDelay++;
			// With five or more failures, the first setting on and self-destruction active, the
			// saved password is cleared and InitStoresTask runs in the background.
			if (failCount >= 5) {
				if (((TimeLockApplication) getApplication())
						.getBooleanSetting(AppConstants.SETTING_KEYS[0])
						&& ((TimeLockApplication) getApplication())
								.isSelfDestructionActivated()) {
					setAction(ClockAction.RequestZeroTimeAnimation.ordinal());
					new AlertDialog.Builder(ClockLockActivity.this)
							.setTitle(R.string.clock_password_destruction_title)
							.setMessage(R.string.clock_password_destruction)
							.setNeutralButton(R.string.btn_ok1,
									new DismissListener()).create().show();
					failCount = 0;
					savedPassword = "";
					pendingPassword = "";
					savePassword((TimeLockApplication) getApplication(),
							savedPassword);
					executeTask(new InitStoresTask());
					return;
				}
			}
			if (attemptCountForDelay < 3) {
				Toast.makeText(ClockLockActivity.this,
						R.string.clock_password_fail, Toast.LENGTH_SHORT)
						.show();
				setAction(ClockAction.RequestZeroTimeAnimation.ordinal());
			} else {
				int delay = 0;
				switch (attemptCountForDelay) {
				case 3:
					delay = 60;
					break;
				case 4:
					delay = 120;
					break;
				case 5:
					delay = 240;
					break;
				default:
					delay = 600;
					break;
				}
				// For example, a third failure at time T sets lockoutUntil to T + 60,000 ms, which
				// onPause saves.
				lockoutUntil = System.currentTimeMillis() + delay * 1000L;
				new AlertDialog.Builder(ClockLockActivity.this)
						.setTitle(
								R.string.clock_password_hacker_protection_title)
						.setMessage(
								String.format(
										getString(R.string.clock_password_hacker_protection),
										delay))
						.setNeutralButton(R.string.btn_ok1, null).create()
						.show();
				updateHackerBlock(true);
				restoreClockState();
			}

			afterPasswordCheck();
		}
	}
	
    
    /**
     * Leaves entry without accepting it. Alarm mode or live time comes back just as after a
     * successful exit.
     */
    private void restoreClockState() {
        setSeparatorBlinking(true);
        if (alarmEnabled) {
            setAlarmVisible(true);
            this.pendingAlarmValue = alarmValue;
            setAction(ClockAction.RequestCurrentAlarmTouchUp.ordinal());
        } else {
            findViewById(R.id.clockBaseView).setOnTouchListener(null);
            setSecondHandVisible(true);
            setAction(ClockAction.RequestUpdateTime.ordinal());
        }
        editingTime = false;
    }

    /**
     * post queues the task on the UI thread's message queue, so it runs after the current work.
     * The action is captured at this point.
     */
    private void postTimeUpdate() {
        if (updatesRunning) {
            updateTask.setAction(action);
            findViewById(R.id.clockBaseView).post(updateTask);
        }
    }

    private void setAction(int action) {
        this.action = action;
    }

    /**
     * On DOWN, grabs the nearer hand within 15 degrees of the touch. Otherwise DOWN returns false,
     * and the platform sends no further events from that gesture to this listener. MOVE updates
     * the drag target, and UP stores the final position and schedules the snap.
     */
    private final View.OnTouchListener clockTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumeEvent = false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                consumeEvent = true;

                float x = event.getX() - getCenterX();
                float y = event.getY() - getCenterY();

                touchStartAngle = computeTouchAngle(x, y);
                if (editingTime) {
                    float hourDegrees = TimeConverter.toDegrees(getCurrentTime().hour);
                    float minuteDegrees = TimeConverter.toDegreesFromMinutes(getCurrentTime().minute);

                    // The distance uses the smaller of |d| and |d+360|. For example, a hand at 5
                    // and a touch at 355 give d = -350, so the distance is 10.
                    float hourDiff = hourDegrees - touchStartAngle;
                    hourDiff = Math.min(Math.abs(hourDiff),
                            Math.abs(hourDiff + 360));
                    
                    float minuteDiff = minuteDegrees - touchStartAngle;
                    minuteDiff = Math.min(Math.abs(minuteDiff),
                            Math.abs(minuteDiff + 360));

                    if (hourDiff < minuteDiff) {
                        if (hourDiff > 15) {
                            consumeEvent = false;
                        } else {
                            draggingHour = true;
                            dragBaseAngle = hourDegrees;
                        }
                    } else {
                        if (minuteDiff > 15) {
                            consumeEvent = false;
                        } else {
                            draggingHour = false;
                            dragBaseAngle = minuteDegrees;
                            // Grabbing the minute hand sends the alarm service a cancel request.
                            scheduleAlarmService(0);
                        }
                    }

                    if (consumeEvent) {
                    	// Turning off continuous keeps the hands exactly on the dragged values,
                    	// with no fractional offsets.
                    	getCurrentTime().continuous = false;
                        TimeValue draggingTimeValue = getDraggingTime();
                        draggingTimeValue.copyFrom(getCurrentTime());
                        setAction(ClockAction.RequestCurrentTimeMoving.ordinal());
                    }
                } else if (alarmEnabled) {
                    float alarmDegrees = TimeConverter.toDegreesFromMinutes(alarmValue);

                    float alarmDiff = alarmDegrees - touchStartAngle;
                    alarmDiff = Math.min(Math.abs(alarmDiff),
                            Math.abs(alarmDiff + 360));
                    
                    if (alarmDiff > 15) {
                        consumeEvent = false;
                    } else {
                        consumeEvent = true;

                        setSeparatorBlinking(false);

                        dragBaseAngle = alarmDegrees;
                        pendingAlarmValue = alarmValue;
                        setAction(ClockAction.RequestCurrentAlarmMoving.ordinal());
                    }
                } else {
                    consumeEvent = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                consumeEvent = true;
                float x = event.getX() - getCenterX();
                float y = event.getY() - getCenterY();
                float angle = computeTouchAngle(x, y);
                // Adds the finger's change in angle to the hand's base. For example, a touch
                // starting at 80 on a hand at 90, with the finger now at 100, gives 110. The loops
                // below bring the angle into [0, 360).
                angle = angle - touchStartAngle + dragBaseAngle;

                while (angle < 0) {
                    angle += 360;
                }

                while (angle >= 360) {
                    angle -= 360;
                }

                if (editingTime) {
                    TimeValue draggingTimeValue = getDraggingTime();
                    if (draggingHour) {
                        draggingTimeValue.hour = TimeConverter.toHours(angle);
                    } else {
                        draggingTimeValue.minute = TimeConverter.toMinutes(angle);
                    }
                } else if (alarmEnabled) {
                    pendingAlarmValue = TimeConverter.toMinutes(angle);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                consumeEvent = true;

                float x = event.getX() - getCenterX();
                float y = event.getY() - getCenterY();
                float angle = computeTouchAngle(x, y);
                angle = angle - touchStartAngle + dragBaseAngle;

                while (angle < 0) {
                    angle += 360;
                }

                while (angle >= 360) {
                    angle -= 360;
                }

                // UP writes the release position into currentTime. The touch-up cycle then snaps
                // draggingTime to whole units and animates from here.
                if (editingTime) {
                    TimeValue currentTimeValue = getCurrentTime();
                    if (draggingHour) {
                        currentTimeValue.hour = TimeConverter.toHours(angle);
                    } else {
                        currentTimeValue.minute = TimeConverter.toMinutes(angle);
                    }

                    setAction(ClockAction.RequestCurrentTimeTouchUp.ordinal());
                } else if (alarmEnabled) {
                    // The released alarm position is stored directly. The touch-up cycle rounds it
                    // and reschedules the alarm.
                    alarmValue = TimeConverter.toMinutes(angle);
                    setAction(ClockAction.RequestCurrentAlarmTouchUp.ordinal());
                    setSeparatorBlinking(true);
                }
            }

            return consumeEvent;
        }
    };
    
	/**
	 * Consecutive failures used for the self-destruction check. Saved in the "alarm" preferences.
	 */
	private int failCount;
	/**
	 * Selects the lockout length on each failure. Saved in the "alarm" preferences.
	 */
	private int attemptCountForDelay;
	/**
	 * Wall-clock time in milliseconds until which entry is refused. 0 means no lockout.
	 */
	private long lockoutUntil;

    boolean hackerBlocked = false;

	/**
	 * Scales the clock parts from a 640-unit design width. For example, a 1080 px short side at
	 * 480 dpi gives a margin of floor(1080/480*10) = 22. In portrait that gives canvas 1080-44 =
	 * 1036 and ratio 1.61875, so the center is about 145 px and a digit about 76 x 101 px.
	 */
	public static void sizeClockViews(Activity a) {
		
		// getIdentifier returns 0 if the system has no such dimen, and then the status bar height
		// stays 0.
		int statusBarHeightId	= a.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight		= 0;
		
		if (statusBarHeightId > 0) {
			statusBarHeight = a.getResources().getDimensionPixelSize(statusBarHeightId);
		}
        
        DisplayMetrics dm       = a.getResources().getDisplayMetrics();
        int shortSide					= Math.min(dm.widthPixels, dm.heightPixels);
        
        float	pageLeftMargin	= shortSide	* 1.0f/dm.densityDpi	* 10;

        pageLeftMargin = (float) Math.floor(pageLeftMargin);
               
        setPaddingPx(a.findViewById(R.id.clockPage), 
        			 pageLeftMargin,
        			 pageLeftMargin,
        			 pageLeftMargin,
        			 pageLeftMargin);
        
        int h					= dm.heightPixels;
		int ww					= dm.widthPixels;
        // Landscape uses the height minus the status bar, so the dial fits the shorter usable
        // side.
        float canvasWidth		= ww < h ? ww - 2 * pageLeftMargin : h - 2 * pageLeftMargin - statusBarHeight;
        
        float ratio = canvasWidth / 640.0f;
        
        float centerSize				= ratio * 90;
        float primaryDigitWidth			= ratio * 47;
        float primaryDigitHeight		= ratio * 63;
        float primarySeparatorWidth		= ratio * 24;
        float primarySeparatorHeight	= ratio * 70;
        
        setViewSize  (a.findViewById(R.id.clockCenter),		centerSize, centerSize);
        setViewSize  (a.findViewById(R.id.clockCenterButton),	centerSize, centerSize);
        
        setMargins   (a.findViewById(R.id.clockNumbers), 	20 * ratio, 0, 0, 0);
        
        setViewSize  (a.findViewById(R.id.clockSeparator), primarySeparatorWidth, primarySeparatorHeight);
        setViewSize  (a.findViewById(R.id.clockHour0), 		primaryDigitWidth, primaryDigitHeight);
        setViewSize  (a.findViewById(R.id.clockHour1), 		primaryDigitWidth, primaryDigitHeight);
        setViewSize  (a.findViewById(R.id.clockMinute0), 	primaryDigitWidth, primaryDigitHeight);
        setViewSize  (a.findViewById(R.id.clockMinute1), 	primaryDigitWidth, primaryDigitHeight);
	}
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		
		AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");

		AppConfig.internalDataPath = AppConfig.dataPath = this.getFilesDir()+"/locker1762";
		AppConfig.externalPath = Environment.getExternalStorageDirectory() + "/" + this.getResources().getString(R.string.app_name);
		
		// A missing "password" preference falls back to a 3-character default, so this branch
		// runs. The default background is written only if the file does not exist yet.
		if(prefs.getString("password", "000").length()!=4){
			// read background from assets
			File f = new File(this.getFilesDir() + "/lock_bg.jpg");
			
			DisplayMetrics metrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        
	        if(!f.exists())
				saveLockBackground(this, AppLockUtils.decodeAssetBitmap(this, "bg/wallpaper1.png", metrics.widthPixels,metrics.heightPixels));
		}
		// On first run, opens password setup. The result comes back in onActivityResult with
		// request code 143.
		if(prefs.getBoolean("isFirstTime", true)){
			startActivityForResult(new Intent(getApplicationContext(), TimeStartSetPasswordActivity.class), 143);
		}
				
		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		// Chooses the layout by orientation. sizeClockViews must come after setContentView because
		// it looks up the views.
		if (dm.widthPixels < dm.heightPixels) {
			setContentView(R.layout.activity_clock);
		} else {
			setContentView(R.layout.activity_clockh);
		}
		
        sizeClockViews(this);
        setupAlarmClick();
        findViewById(R.id.clockCenterButton)
        	.setOnClickListener(new CenterButtonClickListener());
        
		findViewById(R.id.btn_setfrgt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openResetScreen();
			}
		});
		
		findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ClockLockActivity.this,TimePrivacyPolicyActivity.class));
			}
		});
	}
	
	/**
	 * Returns true for null or zero length.
	 */
	private static boolean isNullOrEmpty(String data) {
		
		if (data == null) {
			return true;
		}
		
		if (data.isEmpty()) {
			return true;
		}
		
		if (data.length() <= 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stops the loop, saves the alarm state, attempt counters and lockout time, and writes the
	 * saved password, with null stored as "". Leaving entry mode discards a passcode entered only
	 * partway.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		stopTimeUpdates();

		if(isNullOrEmpty(savedPassword)){
			savedPassword = "";
		}
		getSharedPreferences("alarm", Context.MODE_PRIVATE).edit()
				.putBoolean("alarmState", alarmEnabled)
				.putFloat("alarmCurrentValue", alarmValue)
				.putInt("passwordFailCount", failCount)
				.putInt("passwordAttemptCount4Delay", attemptCountForDelay)
				.putLong("passwordAttemptDate4Delay", lockoutUntil).commit();
		savePassword((TimeLockApplication) getApplication(), savedPassword);
		
		editingTime = false;
        setSeparatorBlinking(false);
	}

	/**
	 * Restarts the loop, then restores alarm state, password and lockout data. With no saved
	 * password, both hashes are set to null and entry starts in setup mode. Otherwise
	 * pendingPassword mirrors the saved hash, and an active lockout brings the overlay back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((TimeLockApplication) getApplication()).deleteAllFiles();
		((TimeLockApplication) getApplication()).resetTime();
		startTimeUpdates();
		alarmEnabled = getSharedPreferences("alarm", Context.MODE_PRIVATE).getBoolean("alarmState",false);
		alarmValue = getSharedPreferences("alarm", Context.MODE_PRIVATE).getFloat("alarmCurrentValue",0);
		applyAlarmState();
		updateAlarmSchedule();
		savedPassword = getSharedPreferences("passcode", Context.MODE_PRIVATE)
				.getString("storedPassword", "");

		failCount = getSharedPreferences("alarm", Context.MODE_PRIVATE)
				.getInt("passwordFailCount", 0);
		attemptCountForDelay = getSharedPreferences("alarm",
				Context.MODE_PRIVATE).getInt("passwordAttemptCount4Delay", 0);
		lockoutUntil = getSharedPreferences("alarm", Context.MODE_PRIVATE)
				.getLong("passwordAttemptDate4Delay", 0);

		TimeLockApplication app = ((TimeLockApplication) getApplication());

		if (isNullOrEmpty(savedPassword)) {
			Toast.makeText(this, R.string.clock_password_require, Toast.LENGTH_SHORT)
					.show();
			pendingPassword = null;
			savedPassword = null;
			beginTimeEdit();
		} else {
			pendingPassword = savedPassword;
			setSeparatorBlinking(true);
			if (System.currentTimeMillis() < lockoutUntil) {
	            setHackerBlocked(true);
	        }
		}

		this.soundIndicatorOn = app.isSoundIndicatorActivated();
	}
	
	/**
	 * Hash of the accepted time. While it is empty, entries go through the two-step setup in
	 * verifyPassword.
	 */
	private String savedPassword;
	/**
	 * During setup it holds the first entry's hash for confirmation. Otherwise it equals
	 * savedPassword.
	 */
	private String pendingPassword;

	/**
	 * commit writes synchronously, so the value is stored before this method returns.
	 */
	public static void savePassword(TimeLockApplication app, String password) {
		app.getSharedPreferences("passcode", Context.MODE_PRIVATE)
				.edit()
				.putString("storedPassword", password)
				.commit();
	}

	/**
	 * Refuses any entry during a lockout. Otherwise the hands are truncated to int, and after the
	 * touch-up snap they are 0-11 and 0-59. In setup, the first entry is held and returns 0. A
	 * matching second entry saves the hash, stores hour and minute, and returns 1. A mismatch
	 * clears the held hash and returns 0.
	 */
	protected void verifyPassword() {

		if(System.currentTimeMillis() < lockoutUntil){
			passwordResult = -1;
			return;
		}
			
		hour		= (int) getCurrentTime().hour;
		minute		= (int) getCurrentTime().minute;
		
		String newPassword	= generateKey((int) getCurrentTime().hour, (int) getCurrentTime().minute);
	
		if (isNullOrEmpty(pendingPassword)) {
			Toast.makeText(this, R.string.clock_password_repeat, Toast.LENGTH_SHORT)
					.show();
			pendingPassword = newPassword;
		} else {
			if (isNullOrEmpty(savedPassword)) {
				if (newPassword.equals(pendingPassword)) {
					Toast.makeText(this, R.string.clock_password_success, Toast.LENGTH_SHORT)
							.show();
					savedPassword = newPassword;
					passwordResult = 1;
					((TimeLockApplication) getApplication()).applyTime(hour,
							minute, savedPassword);
					prefsEditor.putInt("hour", hour);
					prefsEditor.putInt("minute", minute);
					prefsEditor.commit();
					return;
				} else {
					pendingPassword = null;
					Toast.makeText(this, R.string.clock_password_retry, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				if (newPassword.equals(savedPassword)) {
					passwordResult = 1;
					((TimeLockApplication) getApplication()).applyTime(hour,
							minute, savedPassword);
					return;
				} else if (hour == 10 && minute == 10) {
					passwordResult = -2;
					return;
				} else {
					passwordResult = -1;
					return;
				}
			}
		}
		passwordResult = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 143 is the first-run setup request. Success marks setup done and opens email setup with
		// fromReset true. Any other result finishes this activity.
		if (requestCode == 143 && resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isFirstTime", false);
			editor.commit();
            AppHelper.initForActivity(ClockLockActivity.this);
		       
            Intent i = new Intent(getApplicationContext(), TimeSetEmailActivity.class);
            i.putExtra("fromReset", true);
            startActivity(i);
		} else if(requestCode == 143 && resultCode != RESULT_OK){
			Toast.makeText(ClockLockActivity.this, "You have to set password to start Application", Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	/**
	 * Opens the four stores and passes them to cleanAll, then closes them. Each step has its own
	 * try, so one failure does not stop the others. The result is not used.
	 */
	class InitStoresTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {

			ContentStore store = null;
			try {
				store = new ContentStore(getApplicationContext());
			} catch (Exception e) {
			}
			try {
				store.open();
			} catch (Exception e) {
			}
			FolderStore folderStore = null;
			try {
				folderStore = new FolderStore(getApplicationContext());
			} catch (Exception e) {
			}
			try {
				folderStore.open();
			} catch (Exception e) {
			}

			NoteStore noteStore = null;
			try {
				noteStore = new NoteStore(getApplicationContext());
			} catch (Exception e) {
			}
			try {
				noteStore.open();
			} catch (Exception e) {
			}

			VoiceMemoStore memoStore = null;
			try {
				memoStore = new VoiceMemoStore(getApplicationContext());
			} catch (Exception e) {
			}
			try {
				memoStore.open();
			} catch (Exception e) {
			}
			try {
				((TimeLockApplication) getApplication()).cleanAll(store,
						folderStore, noteStore, memoStore);
			} catch (Exception e) {
			}

			try {
				store.close();
			} catch (Exception e) {
			}
			try {
				folderStore.close();
			} catch (Exception e) {
			}
			try {
				noteStore.close();
			} catch (Exception e) {
			}
			try {
				memoStore.close();
			} catch (Exception e) {
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}

	}

    void saveLockBackground(Context context, Bitmap bitmap) {
        new SaveBackgroundTask(bitmap).execute();

    }
    
    /**
     * Writes the bitmap as a quality-100 JPEG to lock_bg.jpg in the app files directory.
     * onCreate's existence check means it is written only once.
     */
    class SaveBackgroundTask extends AsyncTask<Void, Void, Void> {
    	private final Bitmap bitmap;
    	SaveBackgroundTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		@Override
		protected Void doInBackground(Void... params) {
            try {
                FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
			return null;
		}
    }

	/**
	 * The key depends only on hour and minute. java.util.Random's algorithm is specified, so a
	 * given seed always yields the same first nextInt. The two decimal strings are joined and
	 * hashed.
	 */
	public static String generateKey(int hour, int minute) {
		Random hourRandom = new Random(hour);

		String hourPart = Integer.toString(hourRandom.nextInt());

		Random minuteRandom = new Random(minute);
		String minutePart = Integer.toString(minuteRandom.nextInt());

		String result = hourPart + minutePart;

		return md5_hex(result);
	}
	
	/**
	 * Each of the 16 digest bytes is masked to 0-255 and padded to two hex digits, for example
	 * 0x0a to "0a", giving 32 characters. Any exception returns "".
	 */
	public static final String md5_hex(String inString)
	   {
	   byte[] myBytes;
	   try {
		myBytes = MessageDigest.getInstance("MD5").digest(inString.getBytes());
		   StringBuffer hexString = new StringBuffer();
		   for (int i=0; i < myBytes.length; i++)
		      {
		      String hex = Integer.toHexString(0xff & myBytes[i]);
		      while (hex.length() < 2)
		         hex = "0" + hex;
		      hexString.append(hex);
		      }
		   return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	   }
	
	/**
	 * alarmValue 37 gives hours 7 and minutes (37%5)*12 = 24, so today at 07:24. If that has
	 * passed, 19:24 is tried. If that has also passed, the result is 07:24 plus 86,400,000 ms.
	 */
	private long computeAlarmMillis(int a) {

		int alarmHours	= (int) Math.floor(alarmValue / 5.0f);
		int alarmMinutes= ((int)(alarmValue % 5.0f)) * 12;

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, alarmMinutes);

		calendar.set(Calendar.HOUR_OF_DAY, alarmHours);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			calendar.set(Calendar.HOUR_OF_DAY, alarmHours + 12);
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.set(Calendar.HOUR_OF_DAY, alarmHours);
				return calendar.getTimeInMillis() + 24 * 60 * 60 * 1000;
			}
		}

		return calendar.getTimeInMillis();
	}

	/**
	 * A disabled alarm passes 0, which sends a cancel request.
	 */
	private void updateAlarmSchedule() {
		scheduleAlarmService(alarmEnabled ? computeAlarmMillis((int) alarmValue) : 0);
	}
	
	/**
	 * A date of 0 or less sends the action "CANCEL"; any later time sends "CREATE". The date goes
	 * along as an extra.
	 */
	private void scheduleAlarmService(long notificationDate) {
		Intent i = new Intent(ClockLockActivity.this, AlarmService.class);
		i.setAction(notificationDate <= 0 ? "CANCEL" : "CREATE");
		i.putExtra("notificationDate", notificationDate);
		startService(i);
	}
	
	/**
	 * Alarm hand position in 0-60 dial units, five per hour. Saved as "alarmCurrentValue".
	 */
	private float alarmValue;
	
}
