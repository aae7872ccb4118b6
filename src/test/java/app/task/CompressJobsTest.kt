/*
 * Robolectric tests, with native graphics so that bitmaps really decode, that run compress kind 4
 * on a turned landscape JPEG and read kind 5's reply once the main looper runs.
 */
package app.task

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Looper
import compress.CompressTask
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A 400 x 200 JPEG whose EXIF says to turn it 90 degrees. */
    private fun landscapeJpeg(): ByteArray {
        val file = File(context.cacheDir, "in.jpg")
        file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // saveAttributes rewrites the file, so the bytes read next carry the orientation tag.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        return file.readBytes()
    }

    /** Runs kind 4 with min size 100 x 100 and returns what kind 5 replied. */
    private fun compress(bytes: ByteArray, format: Int, keepExif: Boolean = false): Any? {
        var reply: Any? = "none"
        // The arguments are read by position; only the bytes, the format id and keepExif change
        // between tests.
        val call = CompressTask.Call(listOf(bytes, 100, 100, 90, 0, true, format, keepExif, 1))
        TaskRunnable(4, CompressTask(call) { reply = it }, context).run()
        // CompressTask.reply posts to the main looper, so reply stays "none" until idle runs that
        // post.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun rotatesAndScalesJpeg() {
        // 400 x 200 scales by max(100/400, 100/200) = 0.5 to 200 x 100, and the EXIF turn of 90
        // degrees makes it 100 x 200.
        val out = compress(landscapeJpeg(), 0) as ByteArray
        val image = BitmapFactory.decodeByteArray(out, 0, out.size)
        assertEquals(100, image.width)
        assertEquals(200, image.height)
        assertArrayEquals(byteArrayOf(-1, -40), out.copyOf(2))
    }

    @Test
    fun keepsExifOnlyWhenAsked() {
        val kept = File(context.cacheDir, "kept.jpg").apply { writeBytes(compress(landscapeJpeg(), 0, true) as ByteArray) }
        // With keepExif the source's segment, tag 6 included, is copied into the output.
        assertEquals("6", ExifInterface(kept.path).getAttribute(ExifInterface.TAG_ORIENTATION))
        val dropped = File(context.cacheDir, "dropped.jpg").apply { writeBytes(compress(landscapeJpeg(), 0) as ByteArray) }
        assertNotEquals("6", ExifInterface(dropped.path).getAttribute(ExifInterface.TAG_ORIENTATION))
    }

    @Test
    fun pngFormat() {
        val out = compress(landscapeJpeg(), 1) as ByteArray
        // Format id 1 maps to the PNG handler in FormatRegistry.
        assertArrayEquals(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), out.copyOf(4))
    }

    @Test
    fun unsupportedFormatAndNoImageReplyNull() {
        // Id 2 has no handler, so the reply is null and the log records the message.
        assertNull(compress(landscapeJpeg(), 2))
        assertTrue(ShadowLog.getLogs().any { it.msg == "No support format." })
        // Three bytes do not decode, so the !! in FormatHandler throws and the reply is still
        // null.
        assertNull(compress(byteArrayOf(1, 2, 3), 0))
    }
}
