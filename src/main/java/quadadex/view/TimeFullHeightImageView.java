/*
 * Sizes the image view to the full height its parent offers and to a width that keeps the
 * drawable's aspect ratio. Without a drawable, ImageView's normal measuring applies.
 */
package quadadex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class TimeFullHeightImageView extends ImageView {
	public TimeFullHeightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
		int heightMeasureSpec) {
		Drawable d = getDrawable();
	
		if (d != null) {
			// fill the given height and derive the width from the drawable's aspect ratio
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			// Rounded up, so a 720x1280 drawable given 1000 px of height is ceil(562.5) = 563 px
			// wide.
			int width = (int) Math
				.ceil((float) height * d.getIntrinsicWidth()
						/ d.getIntrinsicHeight());
			setMeasuredDimension(width, height);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
