/*
 * Builds the floating control panel: a two-page ViewPager whose pages are grids of key buttons,
 * each grid fed by a list of KeyNodeInfo items. Callers should set both key lists before the pager
 * lays out its pages, because a page copies the adapter field only when it is first inflated. A
 * click on a grid item goes to OnKeyItemClickListener, which runs some actions itself (lock
 * screen, alarm, back, screenshot, memory clear) and passes the rest to the outer
 * OnKeyClickListener. onKeyEvent then maps key codes to panel switches through the RootView
 * singleton or to a jump to the home screen.
 */
package com.lorroria.easycontrol.main.ui;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.easycontrol.main.AssistiveTouchService;
import com.lorroria.easycontrol.main.DeviceAdminAddActivity;
import com.lorroria.easycontrol.main.R;
import com.lorroria.easycontrol.main.event.KeyNodeInfo;
import com.lorroria.easycontrol.main.event.LockScreenAdmin;
import com.lorroria.easycontrol.main.event.OnKeyClickListener;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.lorroria.easycontrol.main.util.AndroidUtils;
import com.lorroria.easycontrol.main.util.CommonUtil;
import com.lorroria.easycontrol.main.util.DJGlobalSetting;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Hosts the inflated main_panel_3d layout and owns both grid adapters, so that item-text
 * visibility and data refreshes reach both pages at once.
 */
public class MainPanelView extends LinearLayout {

    private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    /**
     * The owning service is the Context for inflation, system services and startActivity calls,
     * and its handler receives key messages.
     */
    private AssistiveTouchService mService;
    private OnKeyClickListener mOnKeyClickListener;

    private KeyGridAdapter mFirstItemAdapter;
    private KeyGridAdapter mSecondItemAdapter;

    /**
     * Read by getView on every bind, so changing it only takes effect after the adapters are
     * notified.
     */
    private boolean isEnableItemText;

    public MainPanelView(AssistiveTouchService service) {
        super(service.getApplicationContext());
        mService = service;
        init3D();
    }

    private void init3D() {
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // the touch listener below is set on the whole panel.
        View fly3dView = this.inflate(mService.getApplicationContext(),R.layout.main_panel_3d,this);
        // Runs on every touch event that reaches the panel, including down, move and up, so the
        // outer listener may get several (-1, null) calls for one gesture.
        fly3dView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mOnKeyClickListener != null) {
                    mOnKeyClickListener.onClick(-1, null);
                }
                // Returning false leaves the event unconsumed, so the pager and grid still get it
                // for swiping and clicks.
                return false;
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.awesomepager);
        AwesomePagerAdapter adapter = new AwesomePagerAdapter();
        pager.setAdapter(adapter);
    }

    /**
     * Replaces the adapter field only; a first page that is already inflated keeps the adapter it
     * got in instantiateItem.
     */
    public void setFirstItemKeyList(List<KeyNodeInfo> list) {
        mFirstItemAdapter = new KeyGridAdapter(mService, list);
    }

    public void setSecondItemKeyList(List<KeyNodeInfo> list) {
        mSecondItemAdapter = new KeyGridAdapter(mService, list);
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        mOnKeyClickListener = listener;
    }

    /**
     * Not attached to any pager; the panel uses AwesomePagerAdapter.
     */
    private class MainPanelPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return false;
        }

    }

    /**
     * Binds one list of KeyNodeInfo to a grid, reusing item views through a ViewHolder kept in the
     * view tag.
     */
    private class KeyGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<KeyNodeInfo> mList;

        /**
         * The list is held by reference, so getCount and getItem follow later changes to it once
         * notifyDataSetChanged is called; a null list makes getCount throw.
         */
        public KeyGridAdapter(Context context, List<KeyNodeInfo> list) {
            mList = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public KeyNodeInfo getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View conView, ViewGroup viewGroup) {
            // A null tag also marks the clock view returned below, so that view is never reused as
            // a normal item and a fresh key_grid_item is inflated instead.
            if (conView == null || conView.getTag() == null) {
                conView = inflater.inflate(R.layout.key_grid_item, null, false);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) conView.findViewById(R.id.key_item_title_text);
                holder.icon = (ImageView) conView.findViewById(R.id.key_item_icon_img);
                holder.layout = conView.findViewById(R.id.key_grid_item_view);
                conView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) conView.getTag();
            KeyNodeInfo info = getItem(pos);
            // Set first so that the per-type branches below can still hide the title, as the
            // empty-title key case does.
            holder.title.setVisibility(isEnableItemText ? View.VISIBLE : View.GONE);//菜单文字
            // A null entry shows a blank slot; its click still reaches the outer listener with the
            // position and a null info.
            if (info == null) {
                holder.title.setText("");
                holder.icon.setImageBitmap(null);
                holder.layout.setOnClickListener(new OnKeyItemClickListener(pos, null));
            } else {
                int type = info.getType();
                if (type == KeyNodeInfo.TYPE_KEY) {
                    holder.layout.setOnClickListener(new OnKeyItemClickListener(pos, info));
                    // Only TYPE_KEY items get this background; other types keep whatever
                    // background the recycled view had.
                    holder.icon.setBackgroundResource(R.drawable.selector_sysbar_bg);
                    if(CommonUtil.isStringNull(info.getTitle())){
                        holder.title.setVisibility(View.GONE);
                    }else{
                        holder.title.setText(info.getTitle());
                    }
                } else if (type == KeyNodeInfo.TYPE_TOOL) {
                    String data = info.getData();
                    // Tool data must be a decimal integer string; Integer.parseInt throws
                    // NumberFormatException otherwise.
                    int key = Integer.parseInt(data);
                    switch (key) {
                        case KeyNodeInfo.KEY_ANALOGCLOCK:
                            // The clock key uses its own layout and is not recycled as a grid item
                            holder.title.setText(null);
                            conView = inflater.inflate(R.layout.clock, null, false);
                            conView.setOnClickListener(new OnKeyItemClickListener(pos, info));
                            conView.setTag(null);
                            return conView;
                        default:
                            break;
                    }
                    holder.layout.setOnClickListener(new OnKeyItemClickListener(pos, info));
                }
                // Type 2 items other than key 3, and all other types, fall through to here. Types
                // other than 2 and 3 get no click listener set in this pass.
                holder.title.setText(info.getTitle());
                // Selected state on the title lets a state-list text colour show which key is
                // active.
                holder.title.setSelected(info.isSelected());
                holder.icon.setImageDrawable(info.getIcon());
            }
            return conView;
        }

        private class ViewHolder {
            TextView title;
            ImageView icon;
            View layout;
        }
    }

    /**
     * Refreshes both grids after the caller changes items in the lists it passed in.
     */
    public void notifyDataSetChanged() {
        if (mFirstItemAdapter != null) {
            mFirstItemAdapter.notifyDataSetChanged();
        }
        if (mSecondItemAdapter != null) {
            mSecondItemAdapter.notifyDataSetChanged();
        }
    }

    public void setEnableItemText(boolean enable) {
        isEnableItemText = enable;
        if (mFirstItemAdapter != null) {
            mFirstItemAdapter.notifyDataSetChanged();
        }
        if (mSecondItemAdapter != null) {
            mSecondItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each bind creates a new listener that captures the position and item, so a recycled view
     * always acts on its current item.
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
            // With a null item the switch is skipped and the click goes straight to the outer
            // listener.
            if (mInfo != null) {
                String data = mInfo.getData();
                // Same rule as in getView: the item data must parse as an integer.
                int key = Integer.parseInt(data);

                switch (key) {
                    case KeyNodeInfo.KEY_LOCKSCREEN:
                        lockScreen();
                        break;
                    case KeyNodeInfo.KEY_ANALOGCLOCK:
                        // Opens the system alarm setter with a preset time of 10:30 and a label;
                        // NEW_TASK is required because the Context is a Service, not an Activity.
                        Intent mainIntent = new Intent("android.intent.action.SET_ALARM");
                        mainIntent.putExtra("android.intent.extra.alarm.MESSAGE", "新闹钟");
                        mainIntent.putExtra("android.intent.extra.alarm.HOUR", 10);
                        mainIntent.putExtra("android.intent.extra.alarm.MINUTES", 30);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mService.startActivity(mainIntent);
                        break;
                    case KeyNodeInfo.KEY_RETURN:
                        // Only posts a message to the service handler, which performs the back
                        // action; the early return means the outer listener never hears about this
                        // key.
                        Toast.makeText(mService, "“返回”操作需要Root权限", Toast.LENGTH_SHORT).show();
                        mService.handler.sendEmptyMessage(DJGlobalSetting.MESSAGE_KEY_BACK);
                        return;
                    case KeyNodeInfo.KEY_SCREENCAPTURE:
                        Toast.makeText(mService, "“截屏”操作需要Root权限", Toast.LENGTH_SHORT).show();
                        // Uses break rather than return, so after the message is posted the outer
                        // listener is still notified.
                        mService.handler.sendEmptyMessage(DJGlobalSetting.MESSAGE_KEY_SCREENCAPTURE);
                        break;
                    case KeyNodeInfo.KEY_MEMORY_CLEAR:
                        ActivityManager activitymanager = (ActivityManager) mService.getSystemService(Context.ACTIVITY_SERVICE);
                        PackageManager packageManager = mService.getPackageManager();//获取包管理器
                        String mCurPkgName = mService.getPackageName();
                        long memBefore = AndroidUtils.getAvailableMemory(mService);
                        List<ActivityManager.RunningAppProcessInfo> list = activitymanager.getRunningAppProcesses();
                        // Stops background processes of non-system apps other than this one;
                        // processName is looked up as a package name, so processes whose name
                        // differs from a package throw NameNotFoundException, are logged and
                        // skipped.
                        Iterator<ActivityManager.RunningAppProcessInfo> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                            try {
                                ApplicationInfo appinfo = packageManager.getApplicationInfo(processInfo.processName, 0);
                                if (appinfo != null) {
                                    if (!AndroidUtils.isSystemApp(appinfo) &&
                                            !appinfo.packageName.equals(mCurPkgName)) {
                                        activitymanager.killBackgroundProcesses(appinfo.processName);
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        //获取可用内存
                        long memAfter = AndroidUtils.getAvailableMemory(mService);
                        // The gap can be negative if memory drops meanwhile. Each value is divided
                        // by 1024 twice for display, so a gap of 52,428,800 shows as 50; partial
                        // units are truncated.
                        long gap = (memAfter - memBefore);
                        Toast.makeText(mService, "成功释放了" + (gap / 1024 / 1024) + "M内存，" + (memAfter / 1024 / 1024) + "M可用", Toast.LENGTH_LONG).show();
                        // Returns without notifying the outer listener, like the back key.
                        return;
                    default:
                        break;
                }
            }

            // Reached after the lock, clock and screenshot actions, for any key not matched above,
            // and for null items.
            if (mOnKeyClickListener != null) {
                mOnKeyClickListener.onClick(mPosition, mInfo);
            }
        }
    }

    /**
     * Expects a keyCode that is one of the KeyNodeInfo key constants; any other value is ignored.
     * Panel changes go through the RootView singleton tied to the service.
     */
    public void onKeyEvent(int keyCode) {
        switch (keyCode) {
            case KeyNodeInfo.KEY_FAVORITE://收藏
                RootView.getInstance(mService).showFavoritePanelView();
                break;
            case KeyNodeInfo.KEY_CONTACTS://联系人
                RootView.getInstance(mService).showContactsPanelView();
                break;
            case KeyNodeInfo.KEY_DEVICE://设备
                RootView.getInstance(mService).showDevicePanelView();
                break;
            case KeyNodeInfo.KEY_HOME://主界面
                Intent backHome = new Intent(Intent.ACTION_MAIN);
                backHome.addCategory(Intent.CATEGORY_HOME);
                backHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mService.startActivity(backHome);
                // After the home screen is launched, the panel collapses back to the floating
                // touch dot.
                RootView.getInstance(mService).showTouchDotView();
                break;
            default:
                break;
        }
    }

    /**
     * The first press with the LockScreenAdmin receiver inactive only opens the activation screen;
     * the screen locks only on a later press once the admin is active.
     */
    public void lockScreen() {
        //1.获取设备管理服务
        DevicePolicyManager dpm = (DevicePolicyManager) mService.getSystemService(Context.DEVICE_POLICY_SERVICE);
        //2.申请权限：获取Adminstrator权限
            boolean isAdminActive = dpm.isAdminActive(new ComponentName(mService.getPackageName(), LockScreenAdmin.class.getName()));
            // isAdminActive checks the receiver by component name built from this package, so
            // LockScreenAdmin must be declared as a device admin receiver in this package.
            if (!isAdminActive) {
                try {
                    Intent intent = new Intent(mService, DeviceAdminAddActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mService.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // lockNow throws SecurityException if the admin was removed in the meantime;
                    // any exception is caught and printed.
                    dpm.lockNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Two fixed pages, page 0 bound to the first key list and page 1 to the second, with removed
     * page views kept in a stack for reuse.
     */
    private class AwesomePagerAdapter extends PagerAdapter {
        /**
         * Weak references let the garbage collector reclaim parked page views, so the stack can
         * hold cleared references.
         */
        private Stack<WeakReference<View>> mViews = new Stack<WeakReference<View>>();

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own root view, so identity comparison is enough.
            return view == (View) object;
        }

        @Override
        public void startUpdate(ViewGroup view) {
        }

        @Override
        public Object instantiateItem(ViewGroup view, int page) {
            View v = null;
            WeakReference<View> ref = null;
            // Pops until a live view is found or the stack is empty, dropping any references the
            // collector has already cleared.
            while ((v == null) && (mViews.size() > 0)) {
                ref = mViews.pop();
                v = ref.get();
            }

            if (v != null) {
                // The reused view is now held by the pager, so its reference is cleared rather
                // than pushed back.
                ref.clear();
            } else {
                // The grid gets whichever adapter the field holds now; if the matching setter has
                // not run yet, the grid gets a null adapter and shows nothing.
                v = MainPanelView.this.inflate(mService.getApplicationContext(), R.layout.page_item, null);
                if (page == 0) {
                    GridView grid = (GridView) v.findViewById(R.id.key_grid_view);
                    grid.setAdapter(mFirstItemAdapter);
                }else if(page==1){
                    GridView grid = (GridView) v.findViewById(R.id.key_grid_view);
                    grid.setAdapter(mSecondItemAdapter);
                }
            }

            view.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup view, int page, Object object) {
            view.removeView((View) object);
            // Parked for reuse by the next instantiateItem call, for either page.
            mViews.push(new WeakReference<View>((View) object));
        }

        @Override
        public void finishUpdate(ViewGroup view) {
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no pager state survives a restore, which matches the empty
            // restoreState.
            return null;
        }
    }

}
