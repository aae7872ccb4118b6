package upload

/**
 * The transport's context is typed Any?, so users cast it to SendContext.
 */
class ReportUploader(@JvmField val transport: ReportTransport)

/** Sends reports; [context] is the transport.SendContext they go out with. */
class ReportTransport(@JvmField val context: Any?)
