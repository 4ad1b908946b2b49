/*
 * Shows recent tasks as rows, each holding the task activity's label and icon and a delete button
 * that appears only in edit mode. Each item is resolved from its base intent's component through
 * PackageManager, with a fallback icon when lookup fails. setEditMode stores the flag and calls
 * notifyDataSetChanged, so every visible row is rebound with the button shown or hidden. A delete
 * click reports the clicked view and the row position to the listener set through
 * setOnDeteleButtonClickListener.
 */
package com.lorroria.easycontrol.main.adapter;

import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.easycontrol.main.R;

import java.util.ArrayList;

public class RecentTaskAdapter extends BaseAdatperImpl {
	private boolean editMode = false;
	public RecentTaskAdapter(ArrayList list) {
		super(list);
	}
	
	@Override
	public long getItemId(int position) {
		// layout resource id of the list item
		return R.layout.clock;
	}
	
	@Override
	public View getItemView(final int position, View convertView,
			ViewGroup parent) {
		// Every list item must be a RecentTaskInfo, or this cast throws.
		ActivityManager.RecentTaskInfo item = (ActivityManager.RecentTaskInfo) this.getItem(position);
		PackageManager pm = parent.getContext().getPackageManager();
		ActivityInfo acti = null;
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.item_icon);
		TextView mTextView = (TextView) convertView.findViewById(R.id.item_title);
		View button = convertView.findViewById(R.id.recent_task_activity_listitem_btn_delete);
		// If the component is not found, acti stays null and the row falls to the empty label and
		// fallback icon below.
		try {
			acti = pm.getActivityInfo(item.baseIntent.getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (acti != null) {
			
			CharSequence label = acti.loadLabel(pm);
			if (label != null) {
				mTextView.setText(label.toString());
			}
			Drawable icon = acti.loadIcon(pm);
			if (icon != null) {
				mImageView.setImageDrawable(icon);
			} else {
				mImageView.setImageResource(R.drawable.progress2);
			}
		} else {
			// Clears the text so a recycled row does not keep the previous task's label.
			mTextView.setText("");
			mImageView.setImageResource(R.drawable.progress2);
		}
		
		if (editMode) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// position is the final parameter captured from this getView call, so the
					// listener gets the row this button was bound to.
					onDeteleButtonClickListener.onDeleteButtonClicked(v, position);
				}
			});
		} else {
			// GONE, unlike INVISIBLE, frees the button's space in the row.
			button.setVisibility(View.GONE);
		}
		return convertView;
	}
	
    private OnDeteleButtonClickListener onDeteleButtonClickListener;  
    
    public OnDeteleButtonClickListener getOnDeteleButtonClickListener() {
		return onDeteleButtonClickListener;
	}
    
    public interface OnDeteleButtonClickListener { 
       public void onDeleteButtonClicked(View view, int position);  
    }

	public void setOnDeteleButtonClickListener(
			OnDeteleButtonClickListener onDeteleButtonClickListener) {
		this.onDeteleButtonClickListener = onDeteleButtonClickListener;
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.notifyDataSetChanged();
	}
}
