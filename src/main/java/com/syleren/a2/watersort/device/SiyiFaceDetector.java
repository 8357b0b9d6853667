/*
 * Turns a JSON request holding a width, a height and base64 8-bit grayscale pixels into JSON face
 * bounding boxes. detect validates the sizes and pixel count, expands each gray byte into an
 * opaque pixel in an RGB_565 bitmap, and runs a FaceDetector. The detector is kept between calls
 * and rebuilt only when the frame size changes. Each face becomes a box derived from its eye
 * midpoint and eye distance.
 */
package com.syleren.a2.watersort.device;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Detects faces in a grayscale frame with Android's FaceDetector, validating the input before creating a Bitmap. */
public final class SiyiFaceDetector {
    private static final int MAX_DIMENSION = 640;
    private static final int MAX_FACES = 16;
    private FaceDetector detector;
    private int detectorWidth;
    private int detectorHeight;

    public JSONObject detect(String requestJson) throws JSONException {
        // Oversized request strings are rejected before any JSON parsing.
        if (requestJson == null || requestJson.length() > 547_157) throw new IllegalArgumentException();
        JSONObject request = new JSONObject(requestJson);
        int width = dimension(request, "width");
        int height = dimension(request, "height");
        // Android's FaceDetector needs an even width, so an odd last column is dropped; a width of
        // 321 gives 320.
        int evenWidth = width & ~1;
        Object encoded = request.get("pixels_base64");
        if (!(encoded instanceof String)) throw new IllegalArgumentException();
        byte[] gray = Base64.decode((String) encoded, Base64.DEFAULT);
        // The pixel count must equal width times height exactly, which is at most 640 × 640.
        if (gray.length != width * height) throw new IllegalArgumentException();

        int[] rows = new int[evenWidth * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < evenWidth; x++) {
            // Source rows still use the full width as the stride, so the dropped column is skipped
            // without shifting later rows.
            int value = gray[y * width + x] & 0xFF;
            // A gray value of 0x80 becomes the opaque pixel 0xFF808080.
            rows[y * evenWidth + x] = 0xFF000000 | (value << 16) | (value << 8) | value;
        }
        Bitmap bitmap = Bitmap.createBitmap(evenWidth, height, Bitmap.Config.RGB_565);
        try {
            bitmap.setPixels(rows, 0, evenWidth, 0, 0, evenWidth, height);
            // The cached detector is reused for frames of the same size.
            if (detector == null || detectorWidth != evenWidth || detectorHeight != height) {
                detector = new FaceDetector(evenWidth, height, MAX_FACES);
                detectorWidth = evenWidth; detectorHeight = height;
            }
            FaceDetector.Face[] detected = new FaceDetector.Face[MAX_FACES];
            int found = detector.findFaces(bitmap, detected);
            JSONArray faces = new JSONArray();
            for (int i = 0; i < found; i++) {
                if (detected[i] == null) throw new IllegalStateException();
                PointF center = new PointF(); detected[i].getMidPoint(center);
                float intereye = detected[i].eyesDistance();
                if (!Float.isFinite(center.x) || !Float.isFinite(center.y)
                        || !Float.isFinite(intereye) || intereye <= 0) throw new IllegalStateException();
                // With a midpoint of (100, 80) and an eye distance of 20, the box is at (80, 60)
                // with width 40 and height 60.
                faces.put(new JSONObject().put("boundingBox", new JSONObject()
                        .put("x", center.x - intereye).put("y", center.y - intereye)
                        .put("width", intereye * 2).put("height", intereye * 3)));
            }
            return new JSONObject().put("faces", faces);
        } finally { bitmap.recycle(); }
    }

    /**
     * A value is accepted only if it is a JSON number with an integer value from 2 to 640, so 2.5,
     * 641 and the string "3" all throw.
     */
    private static int dimension(JSONObject request, String name) throws JSONException {
        Object raw = request.get(name);
        if (!(raw instanceof Number)) throw new IllegalArgumentException();
        double value = ((Number) raw).doubleValue();
        if (!Double.isFinite(value) || value != Math.rint(value)
                || value < 2 || value > MAX_DIMENSION) throw new IllegalArgumentException();
        return (int) value;
    }
}
