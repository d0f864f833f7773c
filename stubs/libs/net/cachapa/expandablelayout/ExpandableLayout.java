// Stand-in for ExpandableLayout (net.cachapa, no registry serves it): a FrameLayout that shows its
// content when expanded and hides it when collapsed (animating its height, gone when closed), and
// reports each step to the update listener. It starts collapsed.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    public static final class State {
        public static final int COLLAPSED = 0;
        public static final int COLLAPSING = 1;
        public static final int EXPANDING = 2;
        public static final int EXPANDED = 3;
    }

    private float expansion;
    private int state = State.COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        // Only FrameLayout reads attrs in this stub, so it always starts collapsed; the library
        // also reads el_expanded, el_duration and orientation.
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return state == State.EXPANDING || state == State.EXPANDED;
    }

    public void expand() {
        expand(true);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse() {
        collapse(true);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    private void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded()) return;
        if (animator != null) animator.cancel();
        int end = expand ? State.EXPANDED : State.COLLAPSED;
        if (!animate) {
            setExpansion(expand ? 1f : 0f, end);
            return;
        }
        int moving = expand ? State.EXPANDING : State.COLLAPSING;
        state = moving;
        // This stub uses ValueAnimator's default accelerate-decelerate interpolator; the library
        // uses FastOutSlowInInterpolator.
        animator = ValueAnimator.ofFloat(expansion, expand ? 1f : 0f);
        animator.setDuration(300);
        animator.addUpdateListener(a ->
                setExpansion((float) a.getAnimatedValue(), a.getAnimatedFraction() >= 1f ? end : moving));
        animator.start();
    }

    /**
     * This method is private in this stub; the library's setExpansion is public and works out the
     * state from the direction of the change.
     */
    private void setExpansion(float value, int newState) {
        expansion = value;
        state = newState;
        setVisibility(value == 0f ? GONE : VISIBLE);
        requestLayout();
        if (listener != null) listener.onExpansionUpdate(value, newState);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the content keeps its full size; this layout shows the expanded share of it
        if (expansion < 1f) setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}
