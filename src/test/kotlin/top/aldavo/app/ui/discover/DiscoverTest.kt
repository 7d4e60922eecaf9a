/*
 * Drives DiscoverFragment hosted in TabHostActivity against the stubs server, reading results from
 * the MarketAdapter's items rather than from the views. Listings, purchases and rooms are made
 * through helpers, and the test signs in as the seller before adding a listing and as the reader
 * afterwards, so the order of sign-ins matters. Tags and names carry a nanoTime suffix so that
 * rows left by other tests can be filtered out.
 */
package top.aldavo.app.ui.discover

import android.widget.TextView
import androidx.core.view.children
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signIn
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.StubTestSupport.started
import top.aldavo.app.core.Api
import top.aldavo.app.databinding.FragmentDiscoverBinding
import top.aldavo.app.databinding.ItemMarketCardBinding
import top.aldavo.app.ui.chat.ChatActivity
import top.aldavo.stubs.Store

/** The discover tab: listings by sort, tag and search, refreshing, and public rooms. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DiscoverTest {
    private fun open(): Pair<TabHostActivity, FragmentDiscoverBinding> {
        val host = host(DiscoverFragment())
        // The fragment is found under the tag "tab" and bound from its own view, so the test reads
        // the views the fragment inflated.
        return host to FragmentDiscoverBinding.bind(host.supportFragmentManager.findFragmentByTag("tab")!!.requireView())
    }

    /**
     * The adapter's current list, which each settle polls.
     */
    private val FragmentDiscoverBinding.items get() = (marketGrid.adapter as MarketAdapter).items

    @Test
    fun listingsAreSortedFilteredSearchedAndRefreshed() {
        // A tag of this test's own, so other tests' listings stay out of the filtered lists.
        val tag = "t" + System.nanoTime() % 100_000_000
        val seller = signUp("seller")
        val older = listing("旧书$tag", 10, listOf(tag))
        listing("新茶$tag", 0, listOf(tag))
        val reader = signUp("reader")
        // The reader gets a balance of 10 and buys the 10-point older listing, which gives it one
        // sale.
        points(reader, balance = 10)
        buy(older, "k-$tag", 10)
        val (_, b) = open()
        // Only titles ending in the tag, kept in the adapter's order.
        fun mine() = b.items.map { it.title }.filter { it.endsWith(tag) }

        // Recommended counts a sale above views and age; latest is by publishing time.
        settle("the listings") { mine().size == 2 }
        assertEquals(listOf("旧书$tag", "新茶$tag"), mine())
        b.sortLatest.performClick()
        settle("latest first") { mine() == listOf("新茶$tag", "旧书$tag") }
        b.sortHottest.performClick()
        settle("most sold first") { mine() == listOf("旧书$tag", "新茶$tag") }
        assertTrue(b.sortHottest.isSelected)

        settle("the tag chip") { b.tagRow.children.any { (it as TextView).text == tag } }
        b.tagRow.children.first { (it as TextView).text == tag }.performClick()
        // After the chip is picked, every listed item is one of this test's two.
        settle("only the tag's listings") { b.items.size == 2 && mine().size == 2 }

        signIn(seller)
        // A third listing is added after the list loaded; the reader then signs back in so the
        // refresh is fetched as the reader.
        listing("晚来$tag", 5, listOf(tag))
        signIn(reader)
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull would; the wait also needs the spinner
        // to stop.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(b.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle("the refreshed list") { b.items.size == 3 && !b.swipeRefresh.isRefreshing }

        b.searchInput.setText("新茶")
        b.searchButton.performClick()
        settle("the search") { b.items.map { it.title } == listOf("新茶$tag") }
        // The search leaves only the 0-point listing, whose badge is the free label.
        assertEquals("免费", b.items.single().badge)
    }

    @Test
    fun publicRoomIsListedAndEntered() {
        signUp("opener")
        val name = "公开茶话" + System.nanoTime() % 100_000
        val id = room(name, "主持")
        // The opener makes the room public through its visibility endpoint before the guest signs
        // up.
        runBlocking { Api.post("/api/rooms/$id/visibility", JSONObject().put("visibility", "public")) }
        val guest = signUp("guest")
        val (host, b) = open()
        b.sortPublic.performClick()
        b.searchInput.setText(name)
        b.searchButton.performClick()
        // The public sort with a search for the unique name must list exactly this room.
        settle("the public room") { b.items.map { it.id } == listOf(id) }
        assertTrue(b.items.single().isPublicRoom)

        // Measuring and laying out the grid makes RecyclerView create its child views, so the
        // first card exists to be clicked.
        b.marketGrid.measure(0, 0)
        b.marketGrid.layout(0, 0, 1080, 2000)
        ItemMarketCardBinding.bind(b.marketGrid.getChildAt(0)).root.performClick()
        // The click must start ChatActivity with the room id extra.
        val chat = started(host)
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(id, chat.getStringExtra(ChatActivity.EXTRA_ROOM))
        // Entered as a member through the room's join.
        assertTrue(guest in synchronized(Store) { Store.rooms.getValue(id).members })
    }
}
