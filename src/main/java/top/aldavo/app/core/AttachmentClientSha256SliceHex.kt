/*
 * Turns one byte into two lowercase hex digits; for example, 10 gives 0a.
 */
package top.aldavo.app.core

internal object AttachmentClientSha256SliceHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return "%02x".format(byte)
    }
}
