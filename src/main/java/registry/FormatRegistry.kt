package registry

import android.graphics.Bitmap.CompressFormat
import formats.FormatHandler

/** Output format ids of the compress call; 2 has no handler. */
object FormatRegistry {
    /**
     * Id 2 gives null here, so the call logs "No support format." and replies null.
     */
    @JvmField
    val handlers = mapOf(
        0 to FormatHandler(CompressFormat.JPEG),
        1 to FormatHandler(CompressFormat.PNG),
        3 to FormatHandler(CompressFormat.WEBP)
    )
}
