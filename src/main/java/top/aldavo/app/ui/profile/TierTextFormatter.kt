/*
 * Formats a tier key with its weekly points from cards, using zero points when the key is absent.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject

internal class TierTextFormatter(private val cards: JSONObject) : (String) -> CharSequence {
    override fun invoke(t: String): CharSequence = t + "元档 每周 " + cards.optInt(t) + " 积分"
}
