/*
 * Formats one byte as two lowercase hex digits, so 10 gives "0a".
 */
package top.aldavo.app.core

private val accountKeyHexFormatter = { byte: Byte -> "%02x".format(byte) }
