/*
 * Animates a watermark by ticking a WatermarkRenderer. setSource loads a template and starts
 * ticking once the renderer is ready. Each MSG_TICK advances the renderer by its interval and
 * posts tickRunnable after that interval, and the runnable sends the next MSG_TICK. draw forwards
 * to the renderer only while running.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

public class WatermarkDrawer {
    private WatermarkRenderer renderer;

	public WatermarkDrawer(Context context) {
		super();
		renderer = new WatermarkRenderer(context);
	}


	/**
	 * running is cleared so draw skips until a ready template calls start.
	 */
	public void setSource(String template) {
        running = false;
        renderer.setSource(template);
        if (renderer.isReady()) {
            start();
        }
    }

    public boolean isReady(){
        return renderer.isReady();
    }

	private boolean running = false;

	public boolean isRunning() {
		return running;
	}

    private final int MSG_TICK = 6000;
    /**
     * Handler() with no looper binds to the looper of the thread that creates this object, so the
     * drawer must be built on a thread that has one.
     */
    private Handler tickHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_TICK) {
                renderer.advance(renderer.getInterval());
                tickHandler.postDelayed(tickRunnable, renderer.getInterval());
            }
        }
    };

    /**
     * Pending runnables and messages are cleared first so that repeated calls don't stack parallel
     * tick chains.
     */
    public void start(){
        running = true;
        tickHandler.removeCallbacks(tickRunnable);
        tickHandler.removeMessages(MSG_TICK);
        tickHandler.sendEmptyMessage(MSG_TICK);
    }

    /**
     * Both the runnable and the message are removed because a tick can be waiting at either stage.
     */
    public void stop(){
        if(running) {
            running = false;
        }
        tickHandler.removeCallbacks(tickRunnable);
        tickHandler.removeMessages(MSG_TICK);
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Turns the delayed post into a MSG_TICK message for tickHandler.
            tickHandler.removeCallbacks(this);
            tickHandler.sendEmptyMessage(MSG_TICK);
        }
    };

    public void draw(Canvas canvas, int cx, int cy, int maxWidth, int maxHeight, int marginLeft, int[] add_offset_y, int[] add_offset_x, int[] sizeArr, RectF rectF) {
		if(running) {
            renderer.draw(canvas, cx, cy, maxWidth, maxHeight, marginLeft,add_offset_y, add_offset_x, sizeArr, rectF);
        }
    }
}
