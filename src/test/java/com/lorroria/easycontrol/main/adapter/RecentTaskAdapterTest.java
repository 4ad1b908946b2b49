/*
 * Checks one row of RecentTaskAdapter as getView binds it. A task whose component resolves shows
 * its activity's label, and one whose package is not installed shows an empty title and the
 * progress2 icon. The delete button appears only in edit mode and reports its row's position to
 * the listener. The same row is passed back in as convertView, so what is tested is the rebinding
 * of a recycled row.
 */
package com.lorroria.easycontrol.main.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.easycontrol.main.DeviceAdminAddActivity;
import com.lorroria.easycontrol.main.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentTaskAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the component in baseIntent is set; it is all the adapter is given to look the task up
     * by.
     */
    private static ActivityManager.RecentTaskInfo task(ComponentName component) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent().setComponent(component);
        return info;
    }

    @Test
    public void rowShowsTheTaskAndDeletesInEditMode() {
        ArrayList<ActivityManager.RecentTaskInfo> tasks = new ArrayList<ActivityManager.RecentTaskInfo>();
        // Resolves to this app's own activity, whose label the test expects to be app_name.
        tasks.add(task(new ComponentName(app, DeviceAdminAddActivity.class)));
        tasks.add(task(new ComponentName("gone.app", "gone.app.Main")));
        RecentTaskAdapter adapter = new RecentTaskAdapter(tasks);
        FrameLayout parent = new FrameLayout(app);

        View row = adapter.getView(0, null, parent);
        assertEquals(app.getString(R.string.app_name),
                ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        View delete = row.findViewById(R.id.recent_task_activity_listitem_btn_delete);
        assertEquals(View.GONE, delete.getVisibility());

        final int[] deleted = {-1};
        adapter.setOnDeteleButtonClickListener(new RecentTaskAdapter.OnDeteleButtonClickListener() {
            @Override
            public void onDeleteButtonClicked(View view, int position) {
                deleted[0] = position;
            }
        });
        // Set before the next getView, which shows the delete button when it binds the row.
        adapter.setEditMode(true);
        row = adapter.getView(1, row, parent);
        assertEquals("", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals(R.drawable.progress2, shadowOf(((ImageView) row.findViewById(R.id.item_icon))
                .getDrawable()).getCreatedFromResId());
        delete = row.findViewById(R.id.recent_task_activity_listitem_btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The click reports position 1, the position the row was bound to last.
        delete.performClick();
        assertEquals(1, deleted[0]);
    }
}
