/*
 * Splits the height left after the toolbar and composer padding among the input field, a quick
 * slot capped at messageReserve, an optional chrome area and a metadata row, which moves inline
 * when space is tight. It is a pure calculation. Each step subtracts from what remains, and the
 * floor rowMinimum keeps the input from shrinking below one row.
 */
package top.aldavo.app.core

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object ComposerBudget {
    data class Result(val inputMax: Int, val chromeMax: Int, val inlineMetadata: Boolean)

    fun calculate(
        height: Int,
        toolbar: Int,
        rowMinimum: Int,
        preferredInput: Int,
        composerPadding: Int,
        metadata: Int,
        messageReserve: Int,
        ime: Boolean,
        chromePresent: Boolean = false
    ): Result {
        val available = (height - toolbar - composerPadding).coerceAtLeast(0)
        val contentFloor = rowMinimum
        val reserve = if (chromePresent && !ime) messageReserve else 0
        /**
         * Metadata moves inline when its row does not fit beside the floor and the reserves. For
         * example, available 680 with floor 48, metadata 40 and reserve 60 counted twice needs
         * only 208, so it keeps its own row.
         */
        val inline = metadata > 0 && available < contentFloor + metadata + messageReserve + reserve
        val meta = if (inline) 0 else metadata
        val keepReserve = available >= meta + contentFloor + reserve
        val effectiveReserve = if (keepReserve) reserve else 0
        val assembly = available - meta
        val quickMax = messageReserve.coerceAtMost((assembly - contentFloor - effectiveReserve).coerceAtLeast(0))
        val input = (assembly - quickMax - effectiveReserve)
            .coerceAtMost(preferredInput.coerceAtLeast(contentFloor))
            .coerceAtLeast(contentFloor)
        /**
         * Chrome gets what is left, capped at a third of the height. For example, assembly 640,
         * input 200 and quickMax 60 leave 380, which is cut to 266 for a height of 800.
         */
        val chrome = if (ime || !chromePresent) 0 else {
            (assembly - input - quickMax).coerceIn(0, height.coerceAtLeast(0) / 3)
        }
        return Result(
            input,
            // Chrome space smaller than the message reserve is not worth showing.
            if (chrome in 1 until messageReserve) 0 else chrome,
            inline
        )
    }
}
