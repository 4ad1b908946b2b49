// Stand-in for the Youmi points account: it answers unpaid. The balance starts at 0 and only a
// test's own awardPoints call credits it; spendPoints fails while the balance is short. Every
// change is told to the registered listeners.
package net.youmi.android.offers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PointsManager {

    private static PointsManager instance;

    private final Context context;
    private final List<PointsChangeNotify> notifies = new ArrayList<PointsChangeNotify>();
    private int points;

    private PointsManager(Context context) {
        this.context = context;
    }

    public static synchronized PointsManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PointsManager(app);
        }
        return instance;
    }

    public synchronized void registerNotify(PointsChangeNotify notify) {
        if (!notifies.contains(notify)) {
            notifies.add(notify);
        }
    }

    public synchronized void unRegisterNotify(PointsChangeNotify notify) {
        notifies.remove(notify);
    }

    public synchronized int queryPoints() {
        return points;
    }

    public synchronized boolean spendPoints(int amount) {
        if (amount < 0 || amount > points) {
            return false;
        }
        points -= amount;
        tell();
        return true;
    }

    /** Credits points; called only by tests. */
    public synchronized void awardPoints(int amount) {
        points += amount;
        tell();
    }

    private void tell() {
        for (PointsChangeNotify notify : new ArrayList<PointsChangeNotify>(notifies)) {
            notify.onPointBalanceChange(points);
        }
    }
}
