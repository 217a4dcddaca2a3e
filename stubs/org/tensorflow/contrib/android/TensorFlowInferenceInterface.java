/*
 * Stand-in for TensorFlow's TensorFlowInferenceInterface (org.tensorflow:tensorflow-android), whose
 * native inference library cannot load on a desktop JVM. The model asset it is given is a
 * placeholder whose text names the graph's nodes. run() computes, for an output the asset names, a
 * per-style colour change of the 4-dimensional image feed: the weights of the 1-dimensional style
 * feed choose a tint and a number of tone levels. Every output value is in [0, 1].
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Set<String> nodes = new HashSet<>();
    private final Map<String, float[]> feeds = new HashMap<>();
    private final Map<String, long[]> shapes = new HashMap<>();
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assets, String model) {
        String name = model.startsWith(ASSET_PREFIX) ? model.substring(ASSET_PREFIX.length()) : model;
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            nodes.addAll(Arrays.asList(new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim().split("\\s+")));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public void feed(String name, float[] src, long... dims) {
        requireNode(name);
        feeds.put(name, src.clone());
        shapes.put(name, dims);
    }

    public void run(String[] outputNames) {
        for (String name : outputNames) {
            requireNode(name);
            outputs.put(name, stylize());
        }
    }

    /** Copies the output into dst; a dst that is too small throws BufferOverflowException. */
    public void fetch(String name, float[] dst) {
        float[] out = outputs.get(name);
        if (out == null) {
            throw new IllegalArgumentException("Output '" + name + "' was not run");
        }
        FloatBuffer.wrap(dst).put(out);
    }

    private void requireNode(String name) {
        if (!nodes.contains(name)) {
            throw new IllegalArgumentException("No node named '" + name + "' in the graph");
        }
    }

    private float[] stylize() {
        float[] image = null;
        float[] style = null;
        for (Map.Entry<String, long[]> e : shapes.entrySet()) {
            if (e.getValue().length == 4) {
                image = feeds.get(e.getKey());
            } else if (e.getValue().length == 1) {
                style = feeds.get(e.getKey());
            }
        }
        if (image == null || style == null) {
            throw new IllegalStateException("The image and style inputs must be fed first");
        }
        // Mix each weighted style's tint (a hue around the colour wheel) and tone-level count.
        float total = 0;
        float[] tint = new float[3];
        float levels = 0;
        for (int s = 0; s < style.length; s++) {
            float w = style[s];
            total += w;
            for (int c = 0; c < 3; c++) {
                tint[c] += w * (float) (0.5 + 0.5 * Math.cos(2 * Math.PI * ((double) s / style.length - c / 3.0)));
            }
            levels += w * (3 + s % 5);
        }
        float[] out = image.clone();
        if (total <= 0) {
            return out;
        }
        int steps = Math.max(2, Math.round(levels / total)) - 1;
        for (int i = 0; i + 2 < out.length; i += 3) {
            float luma = 0.299f * image[i] + 0.587f * image[i + 1] + 0.114f * image[i + 2];
            float tone = Math.round(luma * steps) / (float) steps;
            for (int c = 0; c < 3; c++) {
                float v = 0.4f * image[i + c] + 0.6f * tone * (0.3f + 1.4f * tint[c] / total);
                out[i + c] = Math.max(0f, Math.min(1f, v));
            }
        }
        return out;
    }
}
