package keys

import java.io.File
import org.json.JSONArray

/**
 * Null stays null; trimming comes before the cut, so blanks at the ends are not counted.
 */
object StringSanitizer {
    /** Trims [value] and cuts it to at most [max] characters. */
    @JvmStatic
    fun sanitize(max: Int, value: String?): String? = value?.trim()?.take(max)
}

/** Writes each session's metadata into files under [root]/sessionId. */
class MetadataFileWriter(private val root: File) {
    /**
     * A null session id yields a directory named "null"; mkdirs runs on every call.
     */
    private fun fileFor(sessionId: String?, name: String): File = File(File(root, sessionId.toString()).apply { mkdirs() }, name)

    fun writeUserId(sessionId: String?, userId: String?) = fileFor(sessionId, "user").writeText(userId.orEmpty())

    fun writeKeys(sessionId: String?, keys: List<*>?) = fileFor(sessionId, "keys").writeText(JSONArray(keys).toString())
}
