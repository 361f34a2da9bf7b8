/*
 * DrawerLayout that also stores a child view id through a getter and setter; its touch
 * interception is the stock DrawerLayout behaviour.
 */
package xyz.dalmeno.gomovies.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class AllowChildInterceptTouchEventDrawerLayout extends DrawerLayout {

    /**
     * Holds whatever id the setter last received; 0 until set.
     */
    private int interceptTouchEventChildId;

    public AllowChildInterceptTouchEventDrawerLayout(Context context) {
        super(context);
    }

    public AllowChildInterceptTouchEventDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public int getInterceptTouchEventChildId() {
        return interceptTouchEventChildId;
    }

    public void setInterceptTouchEventChildId(int interceptTouchEventChildId) {
        this.interceptTouchEventChildId = interceptTouchEventChildId;
    }
}
