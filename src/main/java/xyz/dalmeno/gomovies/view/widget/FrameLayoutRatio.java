/*
 * FrameLayout that keeps a width-to-height ratio set in XML. When ratioWidth and ratioHeight are
 * both positive, onMeasure computes one side from the other, as chosen by baseSide, and measures
 * with both as EXACTLY specs, so the parent's AT_MOST or UNSPECIFIED modes are replaced.
 */
package xyz.dalmeno.gomovies.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import xyz.dalmeno.gomovies.R;

public class FrameLayoutRatio extends FrameLayout {

    private float ratioWidth;
    private float ratioHeight;
    private int ratioMode;

    /**
     * Ratios stay 0 with this constructor, so sizing is never adjusted.
     */
    public FrameLayoutRatio(Context context) {
        super(context);
    }

    public FrameLayoutRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FrameLayoutRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FrameLayoutRatio);
        // The -1 defaults mark an unset ratio, which the positive check in onMeasure skips.
        ratioWidth = a.getFloat(R.styleable.FrameLayoutRatio_ratioWidth, -1);
        ratioHeight = a.getFloat(R.styleable.FrameLayoutRatio_ratioHeight, -1);
        ratioMode = a.getInt(R.styleable.FrameLayoutRatio_baseSide, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = widthMeasureSpec, h = heightMeasureSpec;

        if (ratioWidth > 0 && ratioHeight > 0) {
            if (ratioMode == 0) {
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = (int) ((width / ratioWidth) * ratioHeight);
                w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                // Height drives width here: a height of 200 px with ratio 3:2 gives 200 / 2 * 3 =
                // 300.
                final int width = (int) ((height / ratioHeight) * ratioWidth);
                w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(w, h);
    }

}
