// Stand-in for eu.erikw.PullToRefreshListView (PullToRefresh-ListView library).
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list scrolled to its top and pulled down farther than the touch slop starts a refresh when
 * released; onRefreshComplete() ends it. No header is shown.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float pullStartY = Float.NaN;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean atTop = getFirstVisiblePosition() == 0
                        && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
                pullStartY = atTop ? event.getY() : Float.NaN;
                break;
            case MotionEvent.ACTION_UP:
                if (event.getY() - pullStartY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && !refreshing && onRefreshListener != null) {
                    refreshing = true;
                    onRefreshListener.onRefresh();
                }
                pullStartY = Float.NaN;
                break;
        }
        return super.onTouchEvent(event);
    }
}
