package app.task

import metadata.UserMetadata

/** The crash reporter's public entry; its controller owns the session's metadata. */
class ReportingFacade(@JvmField val controller: ReportController)

/**
 * Owns the UserMetadata of the session it reports for.
 */
class ReportController(@JvmField val metadata: UserMetadata)
