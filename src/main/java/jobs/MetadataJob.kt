package jobs

import metadata.UserMetadata

/** Writes the user id of [metadata] when it is marked as changed (the worker's job [kind] 13). */
class MetadataJob(@JvmField val kind: Int, private val metadata: UserMetadata) : Runnable {
    override fun run() {
        val reference = metadata.userIdReference
        val userId: String?
        synchronized(reference) {
            // Unmarked means already written.
            if (!reference.isMarked) return
            userId = reference.reference
            reference.set(userId, false)
        }
        // Written outside the lock; a null id becomes an empty file.
        metadata.writer.writeUserId(metadata.sessionId, userId)
    }
}
