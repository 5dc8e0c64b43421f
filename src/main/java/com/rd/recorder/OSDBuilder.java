/*
 * Turns an app-built view into a bitmap that can be laid over video. addView builds the view and
 * can also show it over the preview. refreshOSD renders it into one reused ARGB bitmap, but only
 * while recording. cleanUp frees that bitmap. The post helpers queue work on the main looper.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * 录制叠加层(OSD)：应用继承它并实现 {@link #onCreateView(Context)}，通过
 * RecorderManager.registerOSDBuilder 注册；录制中它的视图被绘制成位图叠加到视频上。
 */
public abstract class OSDBuilder {
    private final Context context;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;

    public OSDBuilder(Context context) {
        this.context = context;
    }

    /**
     * @return the overlay view shown over the preview and recorded
     */
    protected abstract View onCreateView(Context context);

    /**
     * @param show also add the view to parent, over the preview
     */
    View addView(ViewGroup parent, boolean show) {
        // onCreateView runs on every call, even when show is false, so each call yields a new
        // view.
        View view = onCreateView(context);
        if (show && view != null) {
            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    /**
     * Renders the view at the size of rect; the recorder puts the bitmap at rect's top left.
     * Nothing is rendered while not recording.
     */
    protected Bitmap refreshOSD(View view, boolean recording, Rect rect) {
        if (!recording || view == null || rect.width() <= 0 || rect.height() <= 0) {
            return null;
        }
        // The bitmap is reused and replaced only when the rect size changes. Every call returns
        // the same object, so a caller must be done with it before the next call.
        if (bitmap == null || bitmap.getWidth() != rect.width() || bitmap.getHeight() != rect.height()) {
            bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(0);
        // A view that has never been laid out is measured and laid out at the rect size. One that
        // already has a size keeps it, and the scale below maps it onto the rect.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, rect.width(), rect.height());
        }
        Canvas canvas = new Canvas(bitmap);
        // For example, a 1080x1920 view drawn into a 540x960 rect is scaled by 0.5 on both axes.
        canvas.scale(rect.width() / (float) view.getWidth(), rect.height() / (float) view.getHeight());
        view.draw(canvas);
        return bitmap;
    }

    void post(View view, Runnable runnable) {
        handler.post(runnable);
    }

    void postDelayed(View view, Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    void removeCallbacks(View view, Runnable runnable) {
        // Only runnables posted through this builder's handler can be removed here.
        handler.removeCallbacks(runnable);
    }

    protected void cleanUp() {
        if (bitmap != null) {
            // Clearing the field makes the next refreshOSD allocate a fresh bitmap.
            bitmap.recycle();
            bitmap = null;
        }
    }
}
