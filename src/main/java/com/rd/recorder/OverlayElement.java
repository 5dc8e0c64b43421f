/*
 * Parses one overlay description from a JSON object. Width, height and id are required, and type
 * defaults to 1. Type 2 reads a point reference from "pPoint", while type 1 reads a two-number
 * "position" array. Any JSONException ends parsing quietly, so the fields after the failing key
 * keep their defaults.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverlayElement  {
    public int width;
    public int height;
    public String id;
    public Bitmap bitmap;
    public int zOrder;
    public int type;
    public double[] position;
    public int pointId;
    public String text;

    /**
     * Recycles the bitmap only if it is not already recycled, then drops the reference, so a
     * repeated call does nothing.
     */
    public void recycle() {
        if (bitmap != null) {
            if (!bitmap.isRecycled())
                bitmap.recycle();
            bitmap = null;
        }
    }

    public OverlayElement(JSONObject jsonObject) {
        try {
            width = jsonObject.getInt("width");
            height = jsonObject.getInt("height");
            id = jsonObject.getString("id");
            type = jsonObject.optInt("type", 1);
            if (type == 2) {
                pointId = jsonObject.getInt("pPoint");
            } else if (type == 1) {
                position = new double[2];
                JSONArray array = jsonObject.getJSONArray("position");
                position[0] = array.getDouble(0);
                position[1] = array.getDouble(1);
            }
        } catch (JSONException e) {
        }
    }
}
