/*
 * Inflates left_view and registers itself as the click listener of five menu entries, then routes
 * the clicks by view id. The two skin entries switch the activity's tab and slide back to the main
 * view; the others open the offers wall, the activity's share, or the uninstall help. The coin
 * count is read from PointsManager once, at construction, and is changed only through
 * setCurrentGoldCoins. setSlidingView must be called before a skin entry is clicked, since onClick
 * uses mSlidingView without checking it.
 */
package com.lorroria.easycontrol.main.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorroria.easycontrol.main.FragmentTabs;
import com.lorroria.easycontrol.main.HowToUninstallActivity;
import com.lorroria.easycontrol.main.R;

import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsManager;

/**
 * The main screen's left panel (layout left_view), not a View itself: it switches the tabs, shows
 * the coin balance, and opens the offers wall, sharing and the uninstall help.
 */
public class LeftView implements View.OnClickListener {

    private final FragmentTabs mActivity;
    private final View mView;
    private final TextView mCurrentCoins;
    private SlidingView mSlidingView;

    public LeftView(FragmentTabs activity) {
        mActivity = activity;
        mView = LayoutInflater.from(activity).inflate(R.layout.left_view, null);
        mCurrentCoins = (TextView) mView.findViewById(R.id.current_coins);
        int[] entries = {R.id.menu_skin_store, R.id.menu_my_skin, R.id.get_coins, R.id.socialize,
                R.id.uninstall};
        for (int id : entries) {
            mView.findViewById(id).setOnClickListener(this);
        }
        // Concatenating with "" turns the queried balance into text for the TextView.
        setCurrentGoldCoins("" + PointsManager.getInstance(activity).queryPoints());
    }

    public void setSlidingView(SlidingView slidingView) {
        mSlidingView = slidingView;
    }

    public View getView() {
        return mView;
    }

    public void setCurrentGoldCoins(String coins) {
        mCurrentCoins.setText(coins);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the five registered entries fall through and do nothing.
        switch (v.getId()) {
            case R.id.menu_skin_store:
                // Relies on the order of FragmentTabs.TABS: index 0 for the store entry, 1 for my
                // skins.
                mActivity.setCurrentTab(FragmentTabs.TABS[0]);
                mSlidingView.showMain();
                break;
            case R.id.menu_my_skin:
                mActivity.setCurrentTab(FragmentTabs.TABS[1]);
                mSlidingView.showMain();
                break;
            case R.id.get_coins:
                OffersManager.getInstance(mActivity).showOffersWall();
                break;
            case R.id.socialize:
                mActivity.share();
                break;
            case R.id.uninstall:
                mActivity.startActivity(new Intent(mActivity, HowToUninstallActivity.class)
                        .putExtra("from_setting", true));
                break;
        }
    }
}
