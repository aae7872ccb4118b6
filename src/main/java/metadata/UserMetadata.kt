package metadata

import java.util.concurrent.atomic.AtomicMarkableReference
import keys.MetadataFileWriter
import workers.BackgroundWorker

/** A session's user id and keys; a marked user id is one not yet written. */
class UserMetadata(
    @JvmField val sessionId: String?,
    @JvmField val writer: MetadataFileWriter,
    @JvmField val worker: BackgroundWorker
) {
    /**
     * Starts empty and unmarked; lock on it to read and unmark together.
     */
    @JvmField val userIdReference = AtomicMarkableReference<String?>(null, false)
}
