// Stand-in for the Youmi points SDK's balance listener.
package net.youmi.android.offers;

public interface PointsChangeNotify {

    void onPointBalanceChange(int pointsBalance);
}
