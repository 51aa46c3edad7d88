/*
 * Paints a scrim drawable over the system-window insets of a LinearLayout, above its children.
 * fitSystemWindows records the insets and enables drawing when a drawable was configured, and draw
 * then covers the top, bottom, left and right inset bands.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;

    /**
     * Null until the first fitSystemWindows call; draw skips the scrim while it is null.
     */
    private Rect insets;
    /**
     * One Rect reused for all four bands, so draw allocates nothing per frame.
     */
    private Rect drawBounds =    new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the same styleable as ScrimInsetsFrameLayout; index 0 is the scrim drawable, which
        // stays null when the attribute is absent.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(0);
        array.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first so the scrim lands over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // (It doesn't really matter exactly where in bounds we draw so long as we draw
            // within the correct range of the appropriate inset edge.)

            // Top
            drawBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            drawBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);
            // Left
            drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);
            // Right
            drawBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);

            // Undoes the scroll translation so later drawing uses unshifted coordinates.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new insets show.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable invalidate this view; the callback is cleared again on detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }
}
