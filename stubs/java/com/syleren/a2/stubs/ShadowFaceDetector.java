package com.syleren.a2.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's native face finder, which does nothing under Robolectric: it reports one
 * face where the frame has dark pixels (luminance under 96), centred on their bounding box, with
 * an eye distance of half the box's width. A frame without dark pixels has no face.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    @RealObject private FaceDetector real;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        // This reports at most one face whatever the detector's maximum, and it lacks Android's
        // IllegalArgumentException for a bitmap that is not RGB_565 or is sized unlike the
        // constructor's.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 >= 96) continue;
                left = Math.min(left, x); right = Math.max(right, x);
                top = Math.min(top, y); bottom = Math.max(bottom, y);
            }
        if (right < 0) return 0;
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, real));
        ReflectionHelpers.setField(face, "mConfidence", 1f);
        ReflectionHelpers.setField(face, "mMidPointX", (left + right + 1) / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", (top + bottom + 1) / 2f);
        ReflectionHelpers.setField(face, "mEyesDist", (right - left + 1) / 2f);
        faces[0] = face;
        return 1;
    }
}
