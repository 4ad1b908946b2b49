/*
 * Shows the downloaded themes as a grid and lets the user pick one. onCreateView builds the
 * adapter and then loads the themes. getAllDownloadedThemes reads a comma-separated id list from
 * the preferences and deserializes the theme stored under each id. The adapter draws each cell and
 * marks the one whose id matches the saved themeId. Tapping a cell that is not in use calls
 * useTheme, which writes the theme's fields to the preferences, asks the bound touch service to
 * reread its icon name, and redraws the grid so the mark moves. mThemes is the one list that both
 * paths share.
 */
package com.lorroria.easycontrol.main.fragment;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.easycontrol.main.AssistiveTouchApplication;
import com.lorroria.easycontrol.main.FragmentTabs;
import com.lorroria.easycontrol.main.IAssistiveTouchService;
import com.lorroria.easycontrol.main.R;
import com.lorroria.easycontrol.main.bean.Theme;
import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.util.PreferenceUtil;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The my-skins tab: the themes the skin store has downloaded (preference myskinIDs, each theme
 * saved under its id). Choosing one makes it the theme in use and tells the touch service.
 */
public class MySkinFragment extends Fragment {

    /**
     * The adapter reads this list directly, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<Theme> mThemes = new ArrayList<Theme>();
    private SkinAdapter mAdapter;
    private FragmentTabs mActivity;
    private LayoutInflater mInflater;

    public MySkinFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // The cast requires the host to be FragmentTabs, or it throws; its sliding view and image
        // fetcher are used below.
        mActivity = (FragmentTabs) getActivity();
        View v = inflater.inflate(R.layout.myskin_view, container, false);
        mAdapter = new SkinAdapter();
        ((GridView) v.findViewById(R.id.gridView)).setAdapter(mAdapter);
        v.findViewById(R.id.navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the navigation click to the activity's sliding view.
                mActivity.mSlidingView.showLeftOrMain();
            }
        });
        // Runs after mAdapter is set, so the notify at the end of the load reaches the grid.
        getAllDownloadedThemes();
        return v;
    }

    /** Reloads the downloaded themes from the preferences. */
    public void getAllDownloadedThemes() {
        // Clearing first keeps a repeated reload from listing themes twice.
        mThemes.clear();
        PreferenceUtil preference = PreferenceUtil.getInstance(getActivity());
        String ids = preference.getString("myskinIDs", null);
        // A null or empty id list means nothing is downloaded, and the grid stays empty; "12,34"
        // splits into the keys "12" and "34".
        if (!StringUtil.isEmpty(ids)) {
            for (String id : ids.split(",")) {
                try {
                    // An entry whose deserialization or cast throws is printed and skipped, so the
                    // other themes still load.
                    mThemes.add((Theme) StringUtil.fromString(preference.getString(id, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // mAdapter is null when this is called before onCreateView has run; the list is still
        // filled.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Makes the theme the one in use: the preferences the touch service reads, then a refresh. */
    private void useTheme(Theme theme) {
        PreferenceUtil preference = PreferenceUtil.getInstance(getActivity());
        preference.save("skinBg", theme.getBackgroundPicName());
        preference.save("touchiconName", theme.getTouchIconName());
        preference.save("touchiconTransName", theme.getTouchIconTransparentName());
        preference.save("itemiconColor", theme.getItemIconColor());
        // themeId is also what getView compares against to mark the theme in use, so it is saved
        // before the refresh at the end.
        preference.save("themeId", theme.getId());
        IAssistiveTouchService service = AssistiveTouchApplication.getInstance().getService();
        // While no service is bound the preferences are still saved, and only the live icon
        // refresh is skipped.
        if (service != null) {
            try {
                service.freshTouchIconName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Redraws every cell, so the old theme's button goes back to "use" and the new one reads
        // "using".
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Cells for mThemes, in list order; an item's id is simply its position.
     */
    private class SkinAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mThemes.size();
        }

        @Override
        public Object getItem(int position) {
            return mThemes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell keeps its old contents, so every text, colour, listener and image
            // below is set again for the new theme.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.myskin_item, null);
            }
            final Theme theme = mThemes.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.imageName);
            if (!StringUtil.isEmpty(theme.getThemeChineseName())) {
                name.setText(theme.getThemeChineseName());
            } else {
                name.setText(R.string.no_theme_name);
            }
            // When no themeId is saved the saved value is null, equals returns false and no cell
            // is marked in use.
            final boolean inUse = theme.getId().equals(
                    PreferenceUtil.getInstance(getActivity()).getString("themeId", null));
            Button use = (Button) convertView.findViewById(R.id.use_theme);
            use.setText(inUse ? R.string.using_theme : R.string.use_theme);
            use.setBackgroundColor(getResources().getColor(
                    inUse ? R.color.buybutton_brown : R.color.buybutton_blue));
            // One listener serves both the cell and its button; on the theme already in use it
            // does nothing.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!inUse) {
                        useTheme(theme);
                    }
                }
            };
            convertView.setOnClickListener(listener);
            use.setOnClickListener(listener);
            // The thumbnail is the theme's background image, requested as DataProcessor.get_image
            // plus its name through the activity's shared fetcher.
            mActivity.getImageFetcher().loadImage(DataProcessor.get_image + theme.getBackgroundPicName(),
                    (ImageView) convertView.findViewById(R.id.thumbImage));
            return convertView;
        }
    }
}
