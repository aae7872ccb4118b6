/*
 * Reads an image stream's EXIF orientation tag and maps it to a clockwise rotation in degrees.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

class ImageHeaderParser(private val stream: InputStream) {
    /** The EXIF orientation as a clockwise turn of 0, 90, 180 or 270 degrees. */
    fun rotationDegrees(): Int =
        when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            // A missing tag reads as normal, and it and the flipped orientations all give 0.
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
