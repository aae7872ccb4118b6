/*
 * Re-encodes an image: it decodes, scales and turns it in one matrix pass, and encodes it in the
 * handler's format; for JPEG it can splice the source's EXIF segment back in after the first two
 * bytes.
 */
package formats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** Decodes an image, scales it down toward a size, rotates it and writes it in [format]. */
class FormatHandler(private val format: Bitmap.CompressFormat) {
    fun compress(
        context: Context,
        bytes: ByteArray,
        out: OutputStream,
        width: Int,
        height: Int,
        quality: Int,
        rotate: Int,
        keepExif: Boolean,
        inSampleSize: Int
    ) {
        val options = BitmapFactory.Options().also { it.inSampleSize = inSampleSize }
        // Bytes that BitmapFactory cannot decode give null, and the !! then throws
        // NullPointerException to the caller.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)!!
        // The larger ratio keeps both sides at or above the requested size, and the cap at 1 stops
        // any enlarging; 400 x 200 toward 100 x 100 gives max(0.25, 0.5) = 0.5, so 200 x 100.
        val scale = minOf(1f, maxOf(width.toFloat() / source.width, height.toFloat() / source.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotate.toFloat())
        }
        val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val encoded = ByteArrayOutputStream()
        bitmap.compress(format, quality, encoded)
        val image = encoded.toByteArray()
        val exif = if (keepExif && format == Bitmap.CompressFormat.JPEG) exifSegment(bytes) else null
        if (exif == null) {
            out.write(image)
        } else {
            out.write(image, 0, 2)
            out.write(exif)
            out.write(image, 2, image.size - 2)
        }
    }

    /** The APP1 (EXIF) segment of a JPEG, marker included, or null. */
    private fun exifSegment(jpeg: ByteArray): ByteArray? {
        var at = 2
        // Walks the segments from offset 2: each is 0xFF, a marker and a big-endian length that
        // counts its own two bytes, so FF E0 00 10 at offset 2 ends at 2 + 2 + 16 = 20.
        while (at + 3 < jpeg.size && jpeg[at] == 0xFF.toByte() && jpeg[at + 1] != 0xDA.toByte()) {
            val end = at + 2 + ((jpeg[at + 2].toInt() and 0xFF) shl 8 or (jpeg[at + 3].toInt() and 0xFF))
            if (jpeg[at + 1] == 0xE1.toByte()) return jpeg.copyOfRange(at, minOf(end, jpeg.size))
            at = end
        }
        return null
    }
}
