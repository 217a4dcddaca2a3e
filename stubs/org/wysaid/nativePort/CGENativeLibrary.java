/*
 * Stand-in for the wysaid CGE image filter library (a native GL renderer, not served by Maven
 * Central and not runnable on a JVM), written from the app's callers. It runs in plain Java over
 * the pixels; a config is a list of "@effect args" steps ("#unpack" is ignored):
 * - "@blur lerp <level>" blurs (level 0 none .. 1 strong);
 * - "@adjust lut <name>" asks the LoadImageCallback for the named image and maps every colour
 *   through it as a colour cube (a 512x512 image of 8x8 tiles of 64x64, or any n^3 cube laid out
 *   so);
 * - any other step turns the hues and changes the saturation by amounts computed from the
 *   step's text, so each filter gives its own, repeatable change.
 * The intensity mixes the result with the input (0 input .. 1 full effect).
 */
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGENativeLibrary {

    public interface LoadImageCallback {
        Bitmap loadImage(String name, Object arg);

        /** The library is done with bmp (the callback may recycle it). */
        void loadImageOK(Bitmap bmp, Object arg);
    }

    private static LoadImageCallback loadImageCallback;
    private static Object loadImageArg;

    public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
        loadImageCallback = callback;
        loadImageArg = arg;
    }

    /** A new bitmap: bitmap through the config's effects, at the given intensity. */
    public static Bitmap filterImage_MultipleEffects(Bitmap bitmap, String config, float intensity) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] source = new int[width * height];
        bitmap.getPixels(source, 0, width, 0, 0, width, height);
        int[] pixels = source.clone();
        for (String step : (config == null ? "" : config).split("@")) {
            apply(step.trim(), pixels, width, height);
        }
        if (intensity < 1f) {
            float keep = 1f - Math.max(0f, intensity);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = mix(pixels[i], source[i], keep);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static void apply(String step, int[] pixels, int width, int height) {
        if (step.isEmpty() || step.startsWith("#")) {
            return;
        }
        String[] words = step.split("\\s+");
        if (words[0].equals("blur")) {
            float level = words.length > 2 ? Float.parseFloat(words[words.length - 1]) : 1f;
            blur(pixels, width, height, Math.round(level * Math.max(width, height) / 40f));
        } else if (step.startsWith("adjust lut ")) {
            lookUp(pixels, step.substring("adjust lut ".length()).trim());
        } else {
            shiftColours(pixels, step.hashCode());
        }
    }

    private static int mix(int color, int other, float otherPart) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (color >>> shift) & 255, b = (other >>> shift) & 255;
            result |= Math.round(a + (b - a) * otherPart) << shift;
        }
        return result;
    }

    /** Three box blurs of the given radius, each over the rows and then the columns. */
    private static void blur(int[] pixels, int width, int height, int radius) {
        if (radius < 1) {
            return;
        }
        int[] turned = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            blurRowsTurned(pixels, turned, width, height, radius);
            blurRowsTurned(turned, pixels, height, width, radius);
        }
    }

    /** Blurs each row of in (width x height) and writes it as a column of out (height x width). */
    private static void blurRowsTurned(int[] in, int[] out, int width, int height, int radius) {
        int span = 2 * radius + 1;
        int[] sums = new int[4];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            java.util.Arrays.fill(sums, 0);
            for (int i = -radius; i <= radius; i++) {
                add(sums, in[row + Math.max(0, Math.min(width - 1, i))], 1);
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (sums[0] / span) << 24 | (sums[1] / span) << 16 | (sums[2] / span) << 8 | sums[3] / span;
                add(sums, in[row + Math.min(width - 1, x + radius + 1)], 1);
                add(sums, in[row + Math.max(0, x - radius)], -1);
            }
        }
    }

    private static void add(int[] sums, int color, int sign) {
        sums[0] += sign * (color >>> 24);
        sums[1] += sign * ((color >> 16) & 255);
        sums[2] += sign * ((color >> 8) & 255);
        sums[3] += sign * (color & 255);
    }

    private static void lookUp(int[] pixels, String name) {
        LoadImageCallback callback = loadImageCallback;
        Bitmap lut = callback == null ? null : callback.loadImage(name, loadImageArg);
        if (lut == null) {
            return;
        }
        int width = lut.getWidth(), height = lut.getHeight();
        int[] table = new int[width * height];
        lut.getPixels(table, 0, width, 0, 0, width, height);
        callback.loadImageOK(lut, loadImageArg);
        int levels = Math.max(2, (int) Math.round(Math.cbrt((double) width * height)));
        int tilesPerRow = Math.max(1, width / levels);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (((c >> 16) & 255) * (levels - 1) + 127) / 255;
            int g = (((c >> 8) & 255) * (levels - 1) + 127) / 255;
            int b = ((c & 255) * (levels - 1) + 127) / 255;
            int x = Math.min(width - 1, (b % tilesPerRow) * levels + r);
            int y = Math.min(height - 1, (b / tilesPerRow) * levels + g);
            pixels[i] = (c & 0xFF000000) | (table[y * width + x] & 0xFFFFFF);
        }
    }

    /** Turns the hues and changes the saturation, both by amounts chosen by seed. */
    private static void shiftColours(int[] pixels, int seed) {
        double turn = Math.toRadians(25 + Math.floorMod(seed, 12) * 25), cos = Math.cos(turn), sin = Math.sin(turn);
        float saturation = 0.6f + Math.floorMod(seed >> 4, 7) * 0.15f;
        // The usual luminance-keeping hue rotation.
        double[] m = {0.213 + cos * 0.787 - sin * 0.213, 0.715 - cos * 0.715 - sin * 0.715, 0.072 - cos * 0.072 + sin * 0.928,
                0.213 - cos * 0.213 + sin * 0.143, 0.715 + cos * 0.285 + sin * 0.140, 0.072 - cos * 0.072 - sin * 0.283,
                0.213 - cos * 0.213 - sin * 0.787, 0.715 - cos * 0.715 + sin * 0.715, 0.072 + cos * 0.928 + sin * 0.072};
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            int result = c & 0xFF000000;
            for (int k = 0; k < 3; k++) {
                double turned = m[3 * k] * r + m[3 * k + 1] * g + m[3 * k + 2] * b;
                long value = Math.round(grey + (turned - grey) * saturation);
                result |= (int) Math.max(0, Math.min(255, value)) << (16 - 8 * k);
            }
            pixels[i] = result;
        }
    }
}
