/*
 * Builds a two-coloured JPEG tagged with an EXIF orientation and checks what
 * BitmapUtil.orientedBitmapFromByteArray returns: its size once turned upright, which half lands
 * where, the size of a fractional crop, and the size when a limit is given. Native graphics mode
 * makes bitmaps really hold the pixels drawn and decoded.
 */
package net.norvalin.idsignvidselfie;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import net.norvalin.idsignvidselfie.utility.BitmapUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The camera JPEG turned upright, cropped and mirrored as IVSCameraManager asks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 40x20 JPEG, left half red and right half blue, tagged with the EXIF orientation. */
    static byte[] jpeg(int width, int height, int orientation, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // With width 40, columns 0 to 19 are red and 20 to 39 blue.
                bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is written into the saved file afterwards, so the pixels keep their stored
        // layout and only the metadata asks for turning.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void exifOrientationTurnsThePictureUpright() throws Exception {
        byte[] data = jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90, folder.newFile("shot.jpg"));
        // A 90-degree tag swaps the sides: the stored 40x20 comes back as 20x40.
        Bitmap upright = BitmapUtil.orientedBitmapFromByteArray(RuntimeEnvironment.getApplication(), data, false, 0, 0);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // Turned clockwise: the red left half is now on top.
        assertEquals(Color.RED, nearest(upright.getPixel(10, 5)));
        assertEquals(Color.BLUE, nearest(upright.getPixel(10, 35)));

        // The fractions 0, 0.5, 1, 0.5 keep the lower half of the upright 20x40, giving 20x20, all
        // of it from the blue side.
        Bitmap bottomMirrored = BitmapUtil.orientedBitmapFromByteArray(RuntimeEnvironment.getApplication(), data, true, 0, 0,
                0, 0.5, 1, 0.5);
        assertEquals(20, bottomMirrored.getWidth());
        assertEquals(20, bottomMirrored.getHeight());
        assertEquals(Color.BLUE, nearest(bottomMirrored.getPixel(10, 10)));

        // A 10 as the first limit halves the upright 20x40 to 10x20, keeping its proportions.
        Bitmap capped = BitmapUtil.orientedBitmapFromByteArray(RuntimeEnvironment.getApplication(), data, false, 10, 0);
        assertEquals(10, capped.getWidth());
        assertEquals(20, capped.getHeight());
    }

    private static int nearest(int pixel) {
        // JPEG compression shifts colours, so each pixel is judged by whichever channel dominates,
        // not compared exactly.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }
}
