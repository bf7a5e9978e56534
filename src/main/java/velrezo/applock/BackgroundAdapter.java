/*
 * Backs a list or grid widget with one view per BackgroundItem. Each view shows the item's image,
 * which Glide loads from the item's path, and a download overlay that is visible only while the
 * item is not downloaded. Views are recycled through a ViewHolder kept in the view's tag, so
 * inflation and view lookups happen once per view.
 */
package velrezo.applock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import droid.timelock.timevault.R;

import backgrounds.BackgroundItem;

import java.util.ArrayList;

public class BackgroundAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<BackgroundItem> items;
	/**
	 * Static, so each new adapter replaces the inflater for all instances; the constructor sets
	 * it, and it must be set before getView runs.
	 */
	private static LayoutInflater inflater = null;
	
	class ViewHolder{
		ImageView thumbnail;
		FrameLayout downloadFrame;
	}
	
	public BackgroundAdapter(Activity activity, ArrayList<BackgroundItem> items, String assetFolder) {
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null){
        	holder = new ViewHolder();
        	convertView = inflater.inflate(R.layout.raw_item_bg, null);
        	
        	holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv1);
        	holder.downloadFrame = (FrameLayout) convertView.findViewById(R.id.flDownload);
        	
        	// Height is screenWidth*320/800, a 2.5:1 strip; for a 1080-pixel-wide screen, 1080*320
        	// = 345600, and 345600/800 = 432 pixels, with integer division truncating.
        	holder.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
        			(AppLockUtils.screenWidth*320/800)));
        	
        	convertView.setTag(holder);
        } else
        	holder = (ViewHolder) convertView.getTag();
        
        BackgroundItem bgItem = (BackgroundItem) getItem(position);
        Glide.with(activity).load(bgItem.path).into(holder.thumbnail);
        // Set on every bind, not only on inflate, because a recycled view still carries the
        // visibility from its previous item.
        holder.downloadFrame.setVisibility(bgItem.isDownloaded ? View.GONE : View.VISIBLE);
        
        return convertView;
	}

}
