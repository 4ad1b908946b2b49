/*
 * Shows contacts in a panel on two swipeable pages, each page a grid of contact tiles, inside a
 * layout built for the assistive-touch service. The constructor inflates the panel layout and
 * installs a two-page pager adapter. setFirstPanelList and setSecondPanelList wrap each list in a
 * grid adapter and tell the pager, whose instantiateItem gives page 0 or 1 its grid adapter.
 * Touches on the panel background report -1 to the key click listener, a tapped contact opens its
 * Contacts entry and reports -2, and an empty tile reports its own position with null info. Page
 * views taken off the pager are kept as weak references for reuse, and any shared-preference
 * change asks RootView to refresh the favorite panel.
 */
package com.lorroria.easycontrol.main.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorroria.easycontrol.main.AssistiveTouchService;
import com.lorroria.easycontrol.main.BuildConfig;
import com.lorroria.easycontrol.main.R;
import com.lorroria.easycontrol.main.event.CustomContactInfo;
import com.lorroria.easycontrol.main.event.KeyNodeInfo;
import com.lorroria.easycontrol.main.event.OnKeyClickListener;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.lorroria.easycontrol.main.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

public class ContactsPanelView extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Logs each grid count lookup and each preference change.
	 */
	private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();

	private View mRootView;

	private View mDevicePanel;
	private GridView mKeyGridView;

	private AssistiveTouchService mService;

	private OnKeyClickListener mOnKeyClickListener;
	private boolean isEnableItemText;

	/**
	 * The view uses the service's application context, but keeps the service itself to start
	 * activities and read resources.
	 */
	public ContactsPanelView(AssistiveTouchService service) {
		super(service.getApplicationContext());
		// mService must be set before init3D, which inflates through it.
		mService = service;
		init3D();
	}

	public ContactsPanelView(AssistiveTouchService service, AttributeSet attrs) {
		super(service.getApplicationContext(), attrs);
		mService = service;
		init3D();
	}

	/**
	 * mDevicePanel is the pager after construction, so this shows the pages.
	 */
	public void showDevicePanel() {
		mDevicePanel.setVisibility(View.VISIBLE);
	}

	private void init() {
		mRootView = inflate(mService.getApplicationContext(),
				R.layout.favorite_panel_view, this);
		mRootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mOnKeyClickListener != null) {
					// -1 with null info marks a touch on the panel rather than on a tile;
					// returning false leaves the touch unconsumed.
					mOnKeyClickListener.onClick(-1, null);
				}
				return false;
			}
		});

		mDevicePanel = findViewById(R.id.device_panel);
		mKeyGridView = (GridView) findViewById(R.id.key_grid_view);
	}

	private void init3D() {
		View layout = inflate(mService.getApplicationContext(),
				R.layout.main_panel_3d, this);
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mOnKeyClickListener != null) {
					mOnKeyClickListener.onClick(-1, null);
				}
				return false;
			}
		});

		ViewPager awesomePager = (ViewPager) findViewById(R.id.awesomepager);
		// showDevicePanel acts on this field, so pointing it at the pager makes that call show the
		// pages.
		mDevicePanel = awesomePager;
		// The adapter is created at construction, so the list setters can always notify it.
		mRecentContactedPagerAdapter  = new RecentContactedPagerAdapter();
		awesomePager.setAdapter(mRecentContactedPagerAdapter);
	}

	/**
	 * Both grid adapters stay null until their setter runs; each setter builds a new adapter over
	 * the given list.
	 */
	private ContactsGridViewAdapter mFirstItemAdapter;// 第一个面板的item
	private ContactsGridViewAdapter mSecondItemAdapter;// 第二个面板的item
	RecentContactedPagerAdapter mRecentContactedPagerAdapter;

	/**
	 * Grid adapters are read each time instantiateItem builds a page, so a list set later shows
	 * once the pager is told of it.
	 */
	public void setFirstPanelList(List<CustomContactInfo> list) {
		mFirstItemAdapter = new ContactsGridViewAdapter(mService,
				list);
		mRecentContactedPagerAdapter.notifyDataSetChanged();
	}

	public void setSecondPanelList(List<CustomContactInfo> list) {
		mSecondItemAdapter = new ContactsGridViewAdapter(mService,
				list);
		mRecentContactedPagerAdapter.notifyDataSetChanged();
	}

	// 点击事件监听器
	public void setOnKeyClickListener(OnKeyClickListener l) {
		mOnKeyClickListener = l;
	}

	/**
	 * Binds a tile's position and key info so a click reports them; empty tiles use it with null
	 * info.
	 */
	private class OnKeyItemClickListener implements OnClickListener {

		private KeyNodeInfo mInfo;
		private int mPosition;

		public OnKeyItemClickListener(int postion, KeyNodeInfo info) {
			mInfo = info;
			mPosition = postion;
		}

		@Override
		public void onClick(View v) {
			if (mOnKeyClickListener != null) {
				mOnKeyClickListener.onClick(mPosition, mInfo);
			}
		}
	}

	private class ContactsGridViewAdapter extends BaseAdapter {

		private List<CustomContactInfo> mList;
		private LayoutInflater inflater;

		public ContactsGridViewAdapter(Context context,
				List<CustomContactInfo> list) {
			mList = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			log.info("favorite item count:" + mList.size());
			return mList.size();
		}

		@Override
		public CustomContactInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view without a holder tag is inflated again, so holder is always filled
			// below.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater
						.inflate(R.layout.key_grid_item, null, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.key_item_title_text);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.key_item_icon_img);
				holder.layout = convertView.findViewById(R.id.key_grid_item_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CustomContactInfo info = getItem(position);

			// This honours isEnableItemText for empty tiles only; a tile with a contact sets the
			// title visible again further down.
			holder.title.setVisibility(isEnableItemText ? View.VISIBLE
					: View.GONE);

			if (info == null) {
				if (BuildConfig.DEBUG) {
					Log.i("appinfo", "info is null");
				}
				holder.title.setText("");
				holder.layout.setOnClickListener(new OnKeyItemClickListener(
						position, null));
				// An empty tile at position 4 shows the back icon, and every other empty tile
				// shows no_item.
				if (position == 4) {
					holder.icon.setImageResource(R.drawable.navigation_back);
				} else {
					holder.icon.setImageResource(R.drawable.no_item);
				}
			} else {
				if (BuildConfig.DEBUG) {
					Log.i("appinfo", "title:" + info.getName());
				}
				holder.icon.setBackgroundResource(R.drawable.selector_sysbar_bg);
				holder.layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The contact's id is appended to the Contacts content URI; for example,
						// id 42 gives that URI followed by /42.
						Uri uri = Uri.withAppendedPath(
								ContactsContract.Contacts.CONTENT_URI,
								String.valueOf(info.getContactId()));
						i.setData(uri);
						// NEW_TASK is required because the activity is started from a service
						// context, not from an activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mService.startActivity(i);

						// -2 tells the listener that a contact was opened.
						mOnKeyClickListener.onClick(-2, null);
					}
				});
				holder.title.setText(info.getName());
				holder.title.setVisibility(View.VISIBLE);
				int enableColor = mService.getResources().getColor(
						R.color.white);
				holder.title.setTextColor(enableColor);
				// A photo id above zero is loaded as a bitmap; zero or below falls back to the
				// noname icon.
				if (info.getPhotoId() > 0) {
					holder.icon.setImageBitmap(CommonUtil.getPhoto(mService, info.getPhotoId()));
				} else {
					holder.icon.setImageResource(R.drawable.noname);
				}
			}

			return convertView;
		}

		private class ViewHolder {
			TextView title;
			ImageView icon;
			View layout;
		}
	}

	private class RecentContactedPagerAdapter extends PagerAdapter {

		/**
		 * Views of pages taken off the pager wait here for reuse; a referent may already be
		 * collected.
		 */
		private Stack<WeakReference<View>> mViews;

		public RecentContactedPagerAdapter() {
			mViews = new Stack<WeakReference<View>>();
		}

		@Override
		public int getCount() {
			// The count is fixed at two, one page for each grid adapter.
			return 2;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			// reuse a previously destroyed page view if it is still alive
			View view = null;
			WeakReference<View> reference = null;
			// Pops until a live view turns up or the stack is empty, dropping references whose
			// view was collected.
			while (view == null && mViews.size() > 0) {
				reference = mViews.pop();
				if (reference != null)
					view = reference.get();
			}

			if (view != null) {
				// The reused view belongs to the pager again, so its old reference is cleared.
				reference.clear();
			} else {
				view = inflate(mService.getApplicationContext(),
						R.layout.page_item, null);
			}

			// A reused view takes this page's adapter too.
			GridView gridView = (GridView) view
					.findViewById(R.id.key_grid_view);

			// Only positions 0 and 1 occur, since getCount is 2.
			if (position == 0) {
				gridView.setAdapter(mFirstItemAdapter);
			} else if (position == 1) {
				gridView.setAdapter(mSecondItemAdapter);
			}
			((ViewPager) collection).addView(view);
			return view;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
			// The removed view is kept weakly, so instantiateItem can reuse it unless it is
			// collected first.
			mViews.push(new WeakReference<View>((View) view));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as returned by instantiateItem.
			return view == (View) object;
		}

		@Override
		public int getItemPosition(Object object) {
			// notifyDataSetChanged builds every page anew, with the adapters set last.
			return POSITION_NONE;
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it is given.
			return null;
		}

	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {
			log.info("key:" + key + " has changed");
			// Any changed key, whatever it is, refreshes the panel through the RootView instance.
			RootView.getInstance(mService).freshFavoritePanelView();
	}


}
