/*
 * Loads a sticker template folder into frames, each a z-sorted list of elements with decoded
 * bitmaps, and draws the current frame onto a canvas. Time moves only through advance.
 * getFrameIndex maps elapsed time to a frame by interval and loops. setSource releases first and
 * installs new frames only after the whole template has parsed, so any failure leaves the renderer
 * empty.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 贴纸模板的加载与绘制。模板是一个文件夹：一个 JSON 文件
 * {"interval": 毫秒, "frames": [[元素, ...], ...]}，每个元素见 {@link OverlayElement}（可带 "zOrder"），
 * 以及每个元素 id 一张图片 id.png。
 */
class WatermarkRenderer {
    private List<List<OverlayElement>> frames = new ArrayList<List<OverlayElement>>();
    /**
     * Milliseconds per frame. setSource keeps it at 1 or more, so getFrameIndex never divides by
     * zero.
     */
    private long interval = 100;
    private long elapsed = 0;

    /**
     * Templates are plain folders on storage, so the context is not needed to read them.
     */
    WatermarkRenderer(Context context) {
    }

    /**
     * A missing or broken template leaves the renderer empty, and so not ready.
     */
    void setSource(String template) {
        release();
        try {
            File dir = new File(template);
            // listFiles gives null when the path is not a directory. Zero or several JSON files
            // both count as failure.
            File[] jsonFiles = dir.listFiles((d, name) -> name.endsWith(".json"));
            if (jsonFiles == null || jsonFiles.length != 1) {
                throw new IOException("no template json in " + template);
            }
            JSONObject json = new JSONObject(readText(jsonFiles[0]));
            interval = Math.max(1, json.optLong("interval", 100));
            JSONArray jsonFrames = json.getJSONArray("frames");
            List<List<OverlayElement>> loaded = new ArrayList<List<OverlayElement>>();
            for (int i = 0; i < jsonFrames.length(); i++) {
                JSONArray jsonElements = jsonFrames.getJSONArray(i);
                List<OverlayElement> elements = new ArrayList<OverlayElement>();
                for (int j = 0; j < jsonElements.length(); j++) {
                    JSONObject jsonElement = jsonElements.getJSONObject(j);
                    OverlayElement element = new OverlayElement(jsonElement);
                    // Without a zOrder, an element takes its index in the frame, so elements draw
                    // in file order.
                    element.zOrder = jsonElement.optInt("zOrder", j);
                    // Each element's image is the file named after its id in the same folder. One
                    // missing image fails the whole template.
                    element.bitmap = BitmapFactory.decodeFile(new File(dir, element.id + ".png").getPath());
                    if (element.bitmap == null) {
                        throw new IOException("no image for element " + element.id);
                    }
                    elements.add(element);
                }
                // Lower zOrder sorts first and is drawn first, under higher ones. The sort is
                // stable, so equal values keep file order.
                Collections.sort(elements, new Comparator<OverlayElement>() {
                    @Override
                    public int compare(OverlayElement a, OverlayElement b) {
                        return a.zOrder - b.zOrder;
                    }
                });
                loaded.add(elements);
            }
            // Installed only after every frame has loaded, so a failure never leaves a partial
            // template.
            frames = loaded;
        } catch (Exception e) {
            Log.e("WatermarkRenderer", "setSource->" + template + ":" + e.getMessage());
        }
    }

    private static String readText(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file length. The loop is needed because read may return
            // fewer bytes, and it stops early at end of file.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }

    boolean isReady() {
        return !frames.isEmpty();
    }

    long getInterval() {
        return interval;
    }

    void advance(long time) {
        elapsed += time;
    }

    int getFrameIndex() {
        // For example, with interval 100 and 3 frames, elapsed 250 gives frame 2 and elapsed 350
        // wraps to frame 0.
        return frames.isEmpty() ? 0 : (int) ((elapsed / interval) % frames.size());
    }

    /**
     * Draws the current frame's elements in z-order. Type 1 at its position, a fraction of
     * maxWidth/maxHeight right of marginLeft; type 2 centred on face point pointId, which is
     * add_offset_x/add_offset_y[pointId] away from the face centre (cx, cy), its size scaled by
     * the face width rectF against the face width sizeArr[0] that the sizes are given for.
     */
    void draw(Canvas canvas, int cx, int cy, int maxWidth, int maxHeight, int marginLeft,
              int[] add_offset_y, int[] add_offset_x, int[] sizeArr, RectF rectF) {
        if (frames.isEmpty()) {
            return;
        }
        float scale = 1f;
        // For example, a face rect 480 wide against sizeArr[0] of 240 gives scale 2, so a 200-wide
        // element is drawn 400 wide. Without both inputs the scale stays 1.
        if (sizeArr != null && sizeArr.length > 0 && sizeArr[0] > 0 && rectF != null) {
            scale = rectF.width() / sizeArr[0];
        }
        RectF dst = new RectF();
        for (OverlayElement element : frames.get(getFrameIndex())) {
            if (element.type == 2) {
                float x = cx + offset(add_offset_x, element.pointId);
                float y = cy + offset(add_offset_y, element.pointId);
                // Half sizes, so the element is centred on the face point.
                float w = element.width * scale / 2;
                float h = element.height * scale / 2;
                dst.set(x - w, y - h, x + w, y + h);
            } else if (element.position != null) {
                // Position values are fractions. With maxWidth 80, marginLeft 10 and x = 0.5, left
                // is 50. Type 1 sizes are not scaled.
                float left = marginLeft + (float) (element.position[0] * maxWidth);
                float top = (float) (element.position[1] * maxHeight);
                dst.set(left, top, left + element.width, top + element.height);
            } else {
                // Elements that are neither type 2 nor have a position are skipped.
                continue;
            }
            canvas.drawBitmap(element.bitmap, null, dst, null);
        }
    }

    private static int offset(int[] offsets, int index) {
        // A missing array or an out-of-range point id gives 0, which places the element on the
        // face centre itself.
        return offsets != null && index >= 0 && index < offsets.length ? offsets[index] : 0;
    }

    void release() {
        for (List<OverlayElement> elements : frames) {
            for (OverlayElement element : elements) {
                element.recycle();
            }
        }
        frames = new ArrayList<List<OverlayElement>>();
        // Elapsed is reset so that a new template starts at frame 0.
        elapsed = 0;
    }
}
