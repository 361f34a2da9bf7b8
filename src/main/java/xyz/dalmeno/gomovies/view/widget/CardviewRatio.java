/*
 * CardView that can size itself to a width-to-height ratio read from XML attributes. When both
 * ratio values are positive, onMeasure derives one side from the other and passes both as EXACTLY
 * specs; otherwise measuring is unchanged.
 */
package xyz.dalmeno.gomovies.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import xyz.dalmeno.gomovies.R;

public class CardviewRatio extends CardView {

    private float ratioWidth;
    private float ratioHeight;
    private int ratioMode;

    /**
     * No attributes are read here, so both ratios stay 0 and the ratio is never applied.
     */
    public CardviewRatio(Context context) {
        super(context);
    }

    public CardviewRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public CardviewRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CardviewRatio);
        // A default of -1 leaves the ratio off; baseSide 0 measures from the width, and any other
        // value measures from the height.
        ratioWidth = a.getFloat(R.styleable.CardviewRatio_ratioWidth, -1);
        ratioHeight = a.getFloat(R.styleable.CardviewRatio_ratioHeight, -1);
        ratioMode = a.getInt(R.styleable.CardviewRatio_baseSide, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = widthMeasureSpec, h = heightMeasureSpec;

        if (ratioWidth > 0 && ratioHeight > 0) {
            if (ratioMode == 0) {
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                // For example, a 300 px width with ratio 16:9 gives 300 / 16 * 9 = 168.75,
                // truncated to 168.
                final int height = (int) ((width / ratioWidth) * ratioHeight);
                w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                final int width = (int) ((height / ratioHeight) * ratioWidth);
                w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(w, h);
    }

}
