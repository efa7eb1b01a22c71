// Stand-in for com.sothree.slidinguppanel.SlidingUpPanelLayout (sliding-up panel library).
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The first child is the main content and fills the layout; the second is the panel, laid at the
 * bottom over the content. Slide offset 0 is collapsed (only the panel height shows), 1 is
 * expanded (the whole panel shows), the anchor point lies between. The panel moves only when told
 * to: there is no dragging.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private int panelHeight;
    private float anchorPoint = 1f;
    private float slideOffset;
    private PanelSlideListener panelSlideListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public void setAnchorPoint(float anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    /** Without dragging, touches on the panel always reach its children, which is what enabling asks. */
    public void setEnableDragViewTouchEvents(boolean enabled) {
    }

    /** Without dragging, no scrolling child has to be told apart from a drag. Callers pass 0 as the number. */
    public void setScrollableView(View scrollableView, int number) {
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public boolean isExpanded() {
        return slideOffset == 1f;
    }

    public boolean isAnchored() {
        return slideOffset == anchorPoint;
    }

    public void collapsePane() {
        slideTo(0f);
    }

    public void expandPane() {
        slideTo(1f);
    }

    public void expandPane(float slideOffset) {
        slideTo(slideOffset);
    }

    private void slideTo(float offset) {
        slideOffset = offset;
        requestLayout();
        if (panelSlideListener == null) return;
        View panel = getChildAt(1);
        panelSlideListener.onPanelSlide(panel, offset);
        if (offset == 1f) panelSlideListener.onPanelExpanded(panel);
        else if (offset == anchorPoint) panelSlideListener.onPanelAnchored(panel);
        else if (offset == 0f) panelSlideListener.onPanelCollapsed(panel);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getChildAt(1);
        int panelTop = getHeight() - panelHeight
                - Math.round(slideOffset * (panel.getMeasuredHeight() - panelHeight));
        panel.layout(panel.getLeft(), panelTop, panel.getRight(), panelTop + panel.getMeasuredHeight());
    }
}
