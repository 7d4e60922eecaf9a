/*
 * Binds the items list to card views; callers change items directly and must notify the adapter
 * themselves. Each card shows a gradient chosen from the title. When Api.absoluteUrl returns a
 * cover URL, Glide loads that image over the gradient. Otherwise the image view is cleared and
 * hidden, so the gradient shows.
 */
package top.aldavo.app.ui.discover

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import top.aldavo.app.core.Api
import top.aldavo.app.databinding.ItemMarketCardBinding

class MarketAdapter(private val onClick: (MarketItem) -> Unit) :
    RecyclerView.Adapter<MarketAdapter.VH>() {

    val items = mutableListOf<MarketItem>()

    class VH(val b: ItemMarketCardBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemMarketCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val b = holder.b
        b.cardTitle.text = item.title
        b.cardSummary.text = item.summary
        b.cardSeller.text = item.seller
        b.cardStats.text = item.stats
        b.coverBadge.text = item.badge
        // An empty title falls back to "房".
        b.coverInitial.text = item.title.firstOrNull()?.toString() ?: "房"

        // 占位渐变
        val palettes = arrayOf(
            intArrayOf(0xFF4F46E5.toInt(), 0xFF8B5CF6.toInt()),
            intArrayOf(0xFF2563EB.toInt(), 0xFF06B6D4.toInt()),
            intArrayOf(0xFF7C3AED.toInt(), 0xFFEC4899.toInt()),
            intArrayOf(0xFF0F766E.toInt(), 0xFF22C55E.toInt()),
            intArrayOf(0xFFB45309.toInt(), 0xFFF97316.toInt()),
            intArrayOf(0xFF334155.toInt(), 0xFF6366F1.toInt()),
        )
        // The same title always picks the same gradient. For "AB": 65*31+66 = 2081, and 2081
        // floorMod 6 = 5, which is the last palette. Int overflow can make the sum negative, and
        // floorMod still keeps the index in 0..5.
        val idx = Math.floorMod(item.title.fold(0) { acc, c -> acc * 31 + c.code }, palettes.size)
        b.coverFallback.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, palettes[idx])

        val cover = Api.absoluteUrl(item.coverUrl)
        if (cover != null) {
            b.coverImage.visibility = View.VISIBLE
            Glide.with(b.coverImage).load(cover).centerCrop().into(b.coverImage)
        } else {
            // Recycled holders may still have a load from an earlier item; clearing cancels it so
            // an old cover cannot appear.
            Glide.with(b.coverImage).clear(b.coverImage)
            b.coverImage.visibility = View.GONE
        }
        b.root.setOnClickListener { onClick(item) }
    }
}
