package net.norvalin.idsignvidselfie.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Turns a camera JPEG into an upright bitmap, following its EXIF orientation.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * @param mirror    flip left and right, as for a front camera shot shown as a mirror
     * @param maxWidth  largest width of the result, 0 for no limit
     * @param maxHeight largest height of the result, 0 for no limit
     */
    public static Bitmap orientedBitmapFromByteArray(Context context, byte[] data, boolean mirror, int maxWidth, int maxHeight) {
        return orientedBitmapFromByteArray(context, data, mirror, maxWidth, maxHeight, 0, 0, 1, 1);
    }

    /**
     * As above, cropped to the area given as fractions of the upright picture: left, top, width
     * and height, kept within the picture.
     */
    public static Bitmap orientedBitmapFromByteArray(Context context, byte[] data, boolean mirror, int maxWidth, int maxHeight,
                                                     double x, double y, double w, double h) {
        // Null is returned when the bytes do not decode as an image.
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (decoded == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The rotation comes before the mirror, so the flip runs left to right in the upright
        // picture.
        matrix.postRotate(exifRotation(data));
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);

        // On a picture 1000 px wide, x 0.25 and w 0.5 give left 250 and width 500. The clamps keep
        // the crop at least 1 px and inside the picture whatever fractions come in.
        int left = clamp((int) Math.round(x * upright.getWidth()), 0, upright.getWidth() - 1);
        int top = clamp((int) Math.round(y * upright.getHeight()), 0, upright.getHeight() - 1);
        int width = clamp((int) Math.round(w * upright.getWidth()), 1, upright.getWidth() - left);
        int height = clamp((int) Math.round(h * upright.getHeight()), 1, upright.getHeight() - top);
        Bitmap cropped = Bitmap.createBitmap(upright, left, top, width, height);

        // The scale never goes above 1, so smaller pictures are not enlarged. A 500x400 crop with
        // maxWidth 250 gets scale 0.5 and becomes 250x200.
        double scale = 1;
        if (maxWidth > 0) {
            scale = Math.min(scale, (double) maxWidth / width);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (double) maxHeight / height);
        }
        if (scale < 1) {
            // Math.max keeps either side from rounding down to zero.
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
        }
        return cropped;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Mirrored or transposed EXIF orientations, a missing tag and unreadable EXIF all give 0.
     */
    private static int exifRotation(byte[] data) {
        try {
            switch (new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
