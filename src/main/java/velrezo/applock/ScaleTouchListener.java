/*
 * Plays the scale_btn animation on the touched view for each touch event, and returns false so the
 * view still handles the touch and its click listener fires.
 */
package velrezo.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import droid.timelock.timevault.R;

public class ScaleTouchListener implements View.OnTouchListener {

	Context context;
	
	public ScaleTouchListener(Context ctx) {
		this.context = ctx;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_btn);
		view.startAnimation(animation);
		return false;
	}

}
