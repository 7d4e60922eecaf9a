/*
 * Holds one card's display data; MarketAdapter reads every field except id, isPublicRoom and
 * productType.
 */
package top.aldavo.app.ui.discover

data class MarketItem(
    val id: String,
    val title: String,
    val summary: String,
    val coverUrl: String?,
    val badge: String,
    val seller: String,
    val stats: String,
    val isPublicRoom: Boolean,
    /** 商品品类，默认 room。 */
    val productType: String = "room",
)
