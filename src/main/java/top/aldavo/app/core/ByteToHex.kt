/*
 * Formats one byte as two lowercase hex digits; -1 becomes ff.
 */
package top.aldavo.app.core

internal fun interface ByteToHex : (Byte) -> CharSequence {
        companion object {
            val INSTANCE = ByteToHex {
                "%02x".format(it)
            }
        }
    }
