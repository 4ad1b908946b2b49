/*
 * Shows a floating panel for an assistive-touch service, with a grid of system toggle keys and a
 * screen-brightness sub-panel that can replace it. setKeyList hands a list of KeyNodeInfo to the
 * inner adapter. freshPanel copies live system state into each node's icon, title and selected
 * flag, and onKeyEvent flips a node, swaps its icon and applies the change through CommonUtil.
 * Taps on grid items reach the external OnKeyClickListener through OnKeyItemClickListener. The
 * KEY_LIGHT key and the sub-panel's back button switch between the two panels. setKeyList must run
 * before freshPanel or onKeyEvent, because both use the adapter it creates.
 */
package com.lorroria.easycontrol.main.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorroria.easycontrol.main.AssistiveTouchService;
import com.lorroria.easycontrol.main.R;
import com.lorroria.easycontrol.main.event.KeyNodeInfo;
import com.lorroria.easycontrol.main.event.OnKeyClickListener;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.lorroria.easycontrol.main.util.CommonUtil;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import java.util.List;

public class DevicePanelView extends LinearLayout{

	/**
	 * Grid that shows the key items. It is filled by the adapter that setKeyList installs.
	 */
	private GridView mKeyGridView;

	/**
	 * Owning service. It supplies the Context, resources and strings, and its windowManager is
	 * used when manual brightness is applied.
	 */
	private AssistiveTouchService mService;
	private OnKeyClickListener mOnKeyClickListener;
	private DeviceGridViewAdapter mAdapter;

	/**
	 * Read by getView on every bind to show or hide item titles. setEnableItemText changes it and
	 * triggers a redraw.
	 */
	private boolean isEnableItemText;
	private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();

	private View mRootView;
	private View mDevicePanel;
	private View mScreenLightness;
	private CheckBox mAutoScreenLightness;
	private SeekBar mScreenLightnessSeekBar;

	/**
	 * True while the brightness sub-panel is shown in place of the key grid. onKeyEvent sets it
	 * for KEY_LIGHT and showDevicePanel clears it.
	 */
	public boolean mShowScreenLight = false;

	/**
	 * Built on the service's application context. init runs at once, so every child view and
	 * listener exists when the constructor returns.
	 */
	public DevicePanelView(AssistiveTouchService service) {
		super(service.getApplicationContext());
		mService = service;
		init();
	}

	/**
	 * Same as the other constructor, but also passes layout attributes to LinearLayout.
	 */
	public DevicePanelView(AssistiveTouchService service, AttributeSet attrs) {
		super(service.getApplicationContext(), attrs);
		mService = service;
		init();
	}

	/**
	 * Returns from the brightness sub-panel to the key grid. The back button inside the sub-panel
	 * calls this.
	 */
	public void showDevicePanel(){
		mDevicePanel.setVisibility(View.VISIBLE);
		mScreenLightness.setVisibility(View.GONE);
		mShowScreenLight = false;
	}

	private void init() {
		// The layout is attached to this view as its root, so View.inflate returns this view
		// itself and mRootView is the panel.
		mRootView = this.inflate(mService.getApplicationContext(), R.layout.device_panel_view, this);
		// A touch that reaches the panel's root view is reported as position -1 with null info.
		// Returning false leaves the touch unconsumed for normal dispatch.
		mRootView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mOnKeyClickListener != null){
					mOnKeyClickListener.onClick(-1, null);
				}
				return false;
			}
		});
		mDevicePanel = findViewById(R.id.device_panel);
		mKeyGridView = (GridView) findViewById(R.id.key_grid_view);

		// Runs after the main views are found. It wires the brightness sub-panel, which starts
		// hidden only if the layout hides it.
		screenOption();
	}

	/**
	 * 初始化屏幕亮度
	 */
	private void screenOption() {
		mScreenLightness = findViewById(R.id.screen_lightness);
		mAutoScreenLightness = (CheckBox) mScreenLightness.findViewById(R.id.cb_auto_screen_lightness);
		// The checkbox is set from the system value before its listener is attached, so this first
		// setChecked writes nothing back to the settings.
		boolean autoBrightness = CommonUtil.isAutoBrightnessEnable(mService);
		log.info("autoBrightness:" + autoBrightness);
		mAutoScreenLightness.setChecked(autoBrightness);
		mAutoScreenLightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            /**
             * 当checkbox发生切换的时候调用
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Looks up the same seek bar by id each time the box toggles.
            	SeekBar screenLightness = (SeekBar) mScreenLightness.findViewById(R.id.sb_screen_lightness);
            	log.info("checked:" + isChecked);
    			// INVISIBLE rather than GONE keeps the slider's space, so the sub-panel layout
    			// does not shift while auto brightness is on.
    			if (isChecked){
    				screenLightness.setVisibility(View.INVISIBLE);
    			}else{
    				screenLightness.setVisibility(View.VISIBLE);
    			}
    			// The system setting is written only after the slider's visibility matches the new
    			// state.
    			CommonUtil.setAutoBrightnessEnable(mService, isChecked);
            }
        });
		mScreenLightnessSeekBar = (SeekBar) mScreenLightness.findViewById(R.id.sb_screen_lightness);
		// Gives the slider the same initial visibility rule the checkbox listener applies later.
		if (autoBrightness){
			mScreenLightnessSeekBar.setVisibility(View.INVISIBLE);
		}
        int brightness = CommonUtil.getScreenBrightness(mService.getApplicationContext());
        // Progress is on a 0–255 scale. The value from getScreenBrightness is used directly as the
        // starting progress.
        mScreenLightnessSeekBar.setMax(255);
        mScreenLightnessSeekBar.setProgress(brightness);
        
        // setProgress above runs before this listener is attached, so the initial value is not
        // applied or saved again.
        mScreenLightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Brightness is floored at 30 so the screen never goes fully dark. For example,
				// dragging to 10 applies and saves 30, while the slider thumb itself stays at 10.
				progress = progress < 30 ? 30 : progress;
				// Only user drags change brightness. Programmatic progress changes arrive with
				// fromUser false and are ignored.
				if (fromUser){
					log.info("progress:" + progress);
					log.info("fromUser:" + fromUser);
					// Brightness is applied through the service's window manager and this panel
					// view, then the same value is saved through CommonUtil.
					float brightness = CommonUtil.setBrightness(mService.windowManager, mRootView, progress);                  
					log.info("brightness:" + brightness);
					CommonUtil.saveBrightness(mService.getApplicationContext(), progress);
				}
			}
		});
        
        // The back button hides the brightness sub-panel and shows the key grid again.
        mScreenLightness.findViewById(R.id.btn_back_screen_lightness).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDevicePanel();
			}
		});
	}

	/**
	 * Each call builds a new adapter around the given list. The adapter keeps the list it is
	 * given, and refreshList and onKeyEvent mutate the nodes in it.
	 */
	public void setKeyList(List<KeyNodeInfo> list) {
		mAdapter = new DeviceGridViewAdapter(mService, list);
		mKeyGridView.setAdapter(mAdapter);
	}

	public void setOnKeyClickListener(OnKeyClickListener listener) {
		mOnKeyClickListener = listener;
	}

	/**
	 * 执行消息刷新
	 */
	public void notifyDataSetChanged() {
		if (mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the flag first so the redraw that follows reads the new value.
	 */
	public void setEnableItemText(boolean enable) {
		isEnableItemText = enable;
		if (mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds a click to the position and node known when the row was drawn. A null node is
	 * forwarded as null.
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
			if (mOnKeyClickListener != null){
				mOnKeyClickListener.onClick(mPosition, mInfo);
			}
		}
	}

	/**
	 * Adapter for the key grid. Each cell shows a node's icon and optional title, and cells are
	 * recycled through a ViewHolder kept in the view tag.
	 */
	private class DeviceGridViewAdapter extends BaseAdapter {
		private List<KeyNodeInfo> mList;
		private LayoutInflater inflater;

		public DeviceGridViewAdapter(Context context, List<KeyNodeInfo> list) {
			this.mList = list;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * 刷新列表属性
		 */
		public void refreshList(){
			for(KeyNodeInfo node : mList){
				String data = node.getData();
				int dataValue = Integer.parseInt(data);
				switch(dataValue){
					case KeyNodeInfo.KEY_WIFI: { // wifi
						// The Wi-Fi icon and selected flag follow CommonUtil.isWifiConnected.
						int res = 0;
						boolean isWifiEnabled = CommonUtil.isWifiConnected(mService);
						if (isWifiEnabled) {
							res = R.drawable.wifi_on;
							node.setSelected(true);
						} else {
							res = R.drawable.wifi_off;
							node.setSelected(false);
						}
						Drawable drawable = mService.getResources().getDrawable(res);
						node.setIcon(drawable);
						break;
					}
					case KeyNodeInfo.KEY_DATANETWORK:{ // 移动数据
						int res = -1;
						boolean isMobileDataEnabled = CommonUtil.isMobileDataEnabled(mService);
						// The yellow icon is used only when the "itemiconColor" preference equals
						// "yellow"; a missing preference gives the plain icon.
						if(isMobileDataEnabled){
							String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
							if(color != null && color.equals("yellow")){
								res = R.drawable.data_enabled_yellow;
								node.setSelected(true);
							} else {
								res = R.drawable.data_enabled;
								node.setSelected(true);
							}
						} else {
							res = R.drawable.data_disabled;
							node.setSelected(false);
						}
						Drawable drawable = mService.getResources().getDrawable(res);
						node.setIcon(drawable);
						break;
					}
					case KeyNodeInfo.KEY_BLUETOOTH:{ // 蓝牙
						boolean isBluetoothEnabled = CommonUtil.isBlueToothEnable();
						int res = 0;
						if(isBluetoothEnabled){
							res = R.drawable.bluetooth_on;
							node.setSelected(true);
						} else {
							res = R.drawable.bluetooth_off;
							node.setSelected(false);
						}
						Drawable drawable = mService.getResources().getDrawable(res);
						node.setIcon(drawable);
						break;
					}
					case KeyNodeInfo.KEY_GPS:{ // gps
						boolean isGpsEnabled = CommonUtil.isGpsEnabled(mService);
						int res = 0;
						// As with mobile data, the yellow GPS icon depends on the "itemiconColor"
						// preference. The selected flag follows the GPS state whichever colour is
						// used.
						if(isGpsEnabled){
							String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
							if(color != null && color.equals("yellow")){
								res = R.drawable.gps_on_yellow;
							} else {
								res = R.drawable.gps_on;
							}
							node.setSelected(true);
						} else {
							res = R.drawable.gps_off;
							node.setSelected(false);
						}
						Drawable drawable = mService.getResources().getDrawable(res);
						node.setIcon(drawable);
						break;
					}
					case KeyNodeInfo.KEY_AUTOROTATE:{ // 自动旋转
						boolean isAutoOrientation = CommonUtil.isAutoOrientationEnable(mService);
						int res = 0;
						if(isAutoOrientation){
							res = R.drawable.autorotate_on;
							node.setSelected(true);
						} else {
							res = R.drawable.autorotate_off;
							node.setSelected(false);
						}
						Drawable drawable = mService.getResources().getDrawable(res);
						node.setIcon(drawable);
						break;
					}
					case KeyNodeInfo.KEY_FLASHLIGHT:{ // 手电筒
						boolean isFlashlightEnabled = CommonUtil.isFlashlightEnable(mService);
						int res = 0;
						if(isFlashlightEnabled){
							res = R.drawable.flashlight_on;
							node.setSelected(true);
						} else {
							res = R.drawable.flashlight_off;
							node .setSelected(false);
						}
						Drawable drawable = mService.getResources().getDrawable(res);
						node.setIcon(drawable);
						break;
					}
					case KeyNodeInfo.KEY_VOLUME: { // 情景模式
						// The ringer mode chooses both the icon and the title text. This key never
						// changes the node's selected flag, and the title stays empty for a mode
						// not listed.
						int res = -1;
						String title = "";
						switch (CommonUtil.getRingerMode(mService)) {
							case AudioManager.RINGER_MODE_NORMAL:
								// 音量
								res = R.drawable.volume_normal;
								title = mService.getString(R.string.key_volume_normal);
								break;
							case AudioManager.RINGER_MODE_VIBRATE:
								// 震动
								res = R.drawable.volume_vibration;
								title = mService.getString(R.string.key_volume_vibration);
								break;
							case AudioManager.RINGER_MODE_SILENT:
								// 静音
								res = R.drawable.volume_silent;
								title = mService.getString(R.string.key_volume_silent);
								break;
						}
						Drawable drawable = mService.getResources().getDrawable(res);
						node.setIcon(drawable);
						node.setTitle(title);
						break;
					}
					default: break;
				}
			}
		}

		@Override
		public int getCount() {
			// Grid size equals the list size, including any null entries.
			return mList.size();
		}

		@Override
		public KeyNodeInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids are not stable across list changes.
			return position;
		}

		/**
		 * Caches the cell's views so a recycled cell needs no new findViewById lookups.
		 */
		private class ViewHolder {
			TextView title;
			ImageView icon;
			View layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view is reused only if its tag holds a ViewHolder. Otherwise a fresh cell
			// is inflated without a parent.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.key_grid_item, null, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.key_item_title_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.key_item_icon_img);
				holder.layout = convertView.findViewById(R.id.key_grid_item_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			KeyNodeInfo info = getItem(position);
			// Title visibility is reset on every bind, so a recycled cell that hid its title for
			// an empty one shows it again when allowed.
			holder.title.setVisibility(isEnableItemText ? View.VISIBLE : View.GONE);
			// A null entry draws as an empty cell that is still clickable and reports null info.
			if (info == null) {
				holder.title.setText("");
				holder.icon.setImageBitmap(null);
				holder.layout.setOnClickListener(new OnKeyItemClickListener(position, null));
			} else {
				holder.layout.setOnClickListener(new OnKeyItemClickListener(position, info));
				holder.icon.setBackgroundResource(R.drawable.selector_sysbar_bg);
				if(CommonUtil.isStringNull(info.getTitle())){
					holder.title.setVisibility(View.GONE);
				}else{
					holder.title.setText(info.getTitle());
				}
				if(info.getTitleColor().equals("yellow")){
					holder.title.setTextColor(mService.getResources().getColor(R.color.item_yellow_tag));
				} else {
					holder.title.setTextColor(mService.getResources().getColor(R.color.white));
				}
				// The selected state sets the title colour the cell ends with: disable_color when
				// the node is off, white when it is on.
				if(!info.isSelected()){
					int disableColor = mService.getResources().getColor(R.color.disable_color);
					holder.title.setTextColor(disableColor);
				} else {
					int enableColor = mService.getResources().getColor(R.color.white);
					holder.title.setTextColor(enableColor);
				}
				// Shows the drawable last stored in the node by refreshList or onKeyEvent.
				holder.icon.setImageDrawable(info.getIcon());
			}
			return convertView;
		}
	}

	/**
	 * 刷新状态
	 */
	public void freshPanel(){
		mAdapter.refreshList();
	}

	/**
	 * button事件
	 */
	public int onKeyEvent(KeyNodeInfo node){
		int resultCode = 1;
		String data = node.getData();
		int keyValue = Integer.parseInt(data);
		switch(keyValue){
			case KeyNodeInfo.KEY_WIFI : { // wifi
				// Toggle pattern shared by most keys: flip the flag, choose the icon, then apply
				// the change. For example, a Wi-Fi node with selected false becomes true, gets
				// wifi_on (or wifi_on_yellow) and calls setWifiEnable(true).
				boolean isSelected = node.isSelected();
				isSelected = isSelected ? false : true;
				node.setSelected(isSelected);
				if(isSelected){
					String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
					if(color != null && color.equals("yellow")){
						node.setIcon(mService.getResources().getDrawable(R.drawable.wifi_on_yellow));
					} else {
						node.setIcon(mService.getResources().getDrawable(R.drawable.wifi_on));
					}
				} else {
					node.setIcon(mService.getResources().getDrawable(R.drawable.wifi_off));
				}
				CommonUtil.setWifiEnable(mService, isSelected);
				break;
			}
			case KeyNodeInfo.KEY_DATANETWORK : { // 移动数据
				boolean isSelected = node.isSelected();
				isSelected = isSelected ? false : true;
				node.setSelected(isSelected);
				if(isSelected){
					String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
					if(color != null && color.equals("yellow")){
						node.setIcon(mService.getResources().getDrawable(R.drawable.data_enabled_yellow));
					} else {
						node.setIcon(mService.getResources().getDrawable(R.drawable.data_enabled));
					}
				} else {
					node.setIcon(mService.getResources().getDrawable(R.drawable.data_disabled));
				}
				CommonUtil.setMobileNetworkEnable(mService, isSelected);
				break;
			}
			case KeyNodeInfo.KEY_BLUETOOTH : { // 蓝牙
				boolean isSelected = node.isSelected();
				isSelected = isSelected ? false : true;
				node.setSelected(isSelected);
				if(isSelected){
					String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
					if(color != null && color.equals("yellow")){
						node.setIcon(mService.getResources().getDrawable(R.drawable.bluetooth_on_yellow));
					} else {
						node.setIcon(mService.getResources().getDrawable(R.drawable.bluetooth_on));
					}
				} else {
					node.setIcon(mService.getResources().getDrawable(R.drawable.bluetooth_off));
				}
				CommonUtil.setBlueToothEnable(mService, isSelected);
				break;
			}
			// Cycles the ringer mode normal → vibrate → silent → normal. Each branch notifies the
			// grid and returns -1 itself, so the shared notify at the end is never reached.
			case KeyNodeInfo.KEY_VOLUME : { // 情景模式
				int ringerMode = CommonUtil.getRingerMode(mService);
				switch(ringerMode){
					case AudioManager.RINGER_MODE_NORMAL : {
						// 切换为震动
						CommonUtil.setRingerMode(mService, AudioManager.RINGER_MODE_VIBRATE);
						node.setIcon(mService.getResources().getDrawable(R.drawable.volume_vibration));
						node.setTitle(mService.getResources().getString(R.string.key_volume_vibration));
						mAdapter.notifyDataSetChanged();
						return -1;
					}
					case AudioManager.RINGER_MODE_VIBRATE : {
						// 切换为静音
						CommonUtil.setRingerMode(mService, AudioManager.RINGER_MODE_SILENT);
						node.setIcon(mService.getResources().getDrawable(R.drawable.volume_silent));
						node.setTitle(mService.getResources().getString(R.string.key_volume_silent));
						mAdapter.notifyDataSetChanged();
						return -1;
					}
					case AudioManager.RINGER_MODE_SILENT : {
						// 切换为正常音量
						CommonUtil.setRingerMode(mService, AudioManager.RINGER_MODE_NORMAL);
						node.setIcon(mService.getResources().getDrawable(R.drawable.volume_normal));
						node.setTitle(mService.getResources().getString(R.string.key_volume_normal));
						mAdapter.notifyDataSetChanged();
						return -1;
					}
					// An unrecognised ringer mode changes nothing but still redraws the grid.
					default : {
						mAdapter.notifyDataSetChanged();
						return -1;
					}
				}
			}
			case KeyNodeInfo.KEY_GPS : { // gps
				boolean isSelected = node.isSelected();
				isSelected = isSelected ? false : true;
				node.setSelected(isSelected);
				if(isSelected){
					String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
					if(color != null && color.equals("yellow")){
						node.setIcon(mService.getResources().getDrawable(R.drawable.gps_on_yellow));
					} else {
						node.setIcon(mService.getResources().getDrawable(R.drawable.gps_on));
					}
				} else {
					node.setIcon(mService.getResources().getDrawable(R.drawable.gps_off));
				}
				// If setGpsEnable returns false, the method returns 1 at once. The node's flipped
				// flag and icon stay in place, and the grid is not notified.
				if(!CommonUtil.setGpsEnable(mService, isSelected)){
					return resultCode;
				}
				break;
			}
			case KeyNodeInfo.KEY_AUTOROTATE : { // 自动旋转
				boolean isSelected = node.isSelected();
				isSelected = isSelected ? false : true;
				node.setSelected(isSelected);
				if(isSelected){
					String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
					if(color != null && color.equals("yellow")){
						node.setIcon(mService.getResources().getDrawable(R.drawable.autorotate_on_yellow));
					} else {
						node.setIcon(mService.getResources().getDrawable(R.drawable.autorotate_on));
					}
				} else {
					node.setIcon(mService.getResources().getDrawable(R.drawable.autorotate_off));
				}
				CommonUtil.setAutoOrientationEnabled(mService, isSelected);
				break;
			}
			case KeyNodeInfo.KEY_FLASHLIGHT : { // 手电筒
				boolean isSelected = node.isSelected();
				isSelected = isSelected ? false : true;
				node.setSelected(isSelected);
				if(isSelected){
					String color = PreferenceUtil.getInstance(mService).getString("itemiconColor", null);
					if(color != null && color.equals("yellow")){
						node.setIcon(mService.getResources().getDrawable(R.drawable.flashlight_on_yellow));
					} else {
						node.setIcon(mService.getResources().getDrawable(R.drawable.flashlight_on));
					}
				} else {
					node.setIcon(mService.getResources().getDrawable(R.drawable.flashlight_off));
				}
				// Unlike the other setters, the flashlight call takes no context.
				CommonUtil.setFlashlightEnable(isSelected);
				break;
			}
			// Swaps the key grid for the brightness sub-panel without touching the node. The
			// sub-panel's back button swaps them back.
			case KeyNodeInfo.KEY_LIGHT:{ // 屏幕亮度
				mDevicePanel.setVisibility(View.GONE);
				mScreenLightness.setVisibility(View.VISIBLE);
				mShowScreenLight = true;
				break;
			}
		}
		// 更新列表数据
		mAdapter.notifyDataSetChanged();
		return -1;
	}

}
