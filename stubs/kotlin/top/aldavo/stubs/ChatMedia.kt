/*
 * Stand-in for generated role avatars and voices (Chat.kt): an avatar is a PNG of one solid
 * circle on a plain background, a voice or a spoken message a WAV sine tone, both computed here
 * from a seed text (the prompt), so the same prompt gives the same picture or tone.
 */
package top.aldavo.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin

object ChatMedia {
    /** A [size]×[size] PNG: a circle in one colour on another, both taken from [seed]. */
    fun avatarPng(seed: String, size: Int = 96): ByteArray {
        val hash = seed.hashCode()
        val background = hash and 0xFFFFFF
        val shape = background xor 0xFFFFFF
        val raw = ByteArrayOutputStream()
        val c = size / 2.0
        val radius = size * 0.32
        for (y in 0 until size) {
            raw.write(0) // filter: none
            for (x in 0 until size) {
                val inside = (x - c) * (x - c) + (y - c) * (y - c) <= radius * radius
                val rgb = if (inside) shape else background
                raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF)
            }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val idat = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", idat.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val typed = type.toByteArray(Charsets.US_ASCII) + data
        d.write(typed)
        d.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }

    /** A mono 16-bit WAV of [seconds] of one sine tone whose pitch comes from [seed]. */
    fun toneWav(seed: String, seconds: Double, rate: Int = 8000): ByteArray {
        val hz = 220.0 + Math.floorMod(seed.hashCode(), 440)
        val samples = (rate * seconds).toInt()
        val data = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val v = (sin(2 * PI * hz * i / rate) * 8000).toInt()
            data[2 * i] = (v and 0xFF).toByte()
            data[2 * i + 1] = (v shr 8 and 0xFF).toByte()
        }
        val out = ByteArrayOutputStream()
        fun int(v: Int) = repeat(4) { out.write(v shr (8 * it) and 0xFF) }
        fun short(v: Int) = repeat(2) { out.write(v shr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); int(36 + data.size); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        out.write("data".toByteArray()); int(data.size); out.write(data)
        return out.toByteArray()
    }
}
