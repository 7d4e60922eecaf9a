/*
 * Formats one byte as two lowercase hex digits; for example, -1 gives ff.
 */
package top.aldavo.app.core

internal object AttachmentClientSha256Hex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return "%02x".format(byte)
    }
}
