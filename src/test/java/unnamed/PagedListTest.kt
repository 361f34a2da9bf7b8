package unnamed

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.paperdb.Paper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.dalmeno.gomovies.idle
import xyz.dalmeno.gomovies.waitFor
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class PagedListTest {

    /** A paged list of the film database's kind whose replies are [TOTAL] pages of 20 titles, made here. */
    class Pages : PagedMovieFragment() {
        val asked = ArrayList<Int>()

        override fun createObservable(): Observable<JSONObject> {
            val page = getCurrentPage()
            asked += page
            // Page p's ids run from p*100+1 to p*100+20 and its titles from "P{p}-1" to "P{p}-20".
            // No two pages share a title, so a page added twice would show in distinct().
            val results = JSONArray((1..20).map { i ->
                JSONObject().put("id", page * 100 + i).put("title", "P$page-$i").put("original_title", "P$page-$i")
                    .put("poster_path", "/p.jpg").put("release_date", "2001-01-01").put("vote_average", 6.5)
                    .put("original_language", "en").put("overview", "")
            })
            // total_pages is what stops paging: with TOTAL = 2, a pull after page 2 must not ask
            // for page 3.
            return Observable.just(JSONObject().put("page", page).put("total_pages", TOTAL).put("results", results))
        }

        companion object {
            const val TOTAL = 2
        }
    }

    @Before
    fun nothingKept() {
        // The kept lists live in the Paper store, which outlives a test. Destroying it makes each
        // test start with nothing kept.
        Paper.book().destroy()
    }

    @Test
    fun pagingGoesOnToTheLastPageOnlyAndARefreshStartsAgain() {
        val list = show(Pages())
        waitFor("page 1") { titles(list).size == 20 }
        list.loadMore()
        waitFor("page 2") { titles(list).size == 40 }
        // the last page reached, further pulls bring nothing and ask for no page beyond it
        repeat(3) {
            list.loadMore()
            settle()
        }
        assertEquals(40, titles(list).size)
        assertEquals(40, titles(list).distinct().size)
        // No page beyond the last was asked for.
        assertEquals(2, list.asked.maxOrNull())
        // Comparing the count of asks before and after one more pull shows it made no request at
        // all.
        val asked = list.asked.size
        list.loadMore()
        settle()
        assertEquals(asked, list.asked.size)

        // a pull-to-refresh shows the first page again, and paging goes on from there
        list.refresh()
        waitFor("page 1 again") { titles(list) == (1..20).map { "P1-$it" } }
        list.loadMore()
        waitFor("page 2 again") { titles(list).size == 40 }
        // The refresh starts again at page 1 instead of going on after page 2.
        assertEquals(listOf(1, 2), list.asked.takeLast(2))
    }

    @Test
    fun aKeptListShowsAgainUntilItIsAnHourOldAndContinuesWhereItStopped() {
        val first = show(Pages())
        waitFor("page 1") { titles(first).size == 20 }

        // a new screen of the same list shows the kept titles without asking, and pages on from page 2
        val again = show(Pages())
        assertEquals((1..20).map { "P1-$it" }, titles(again))
        // Nothing was asked, so the 20 titles came from the kept list.
        assertEquals(emptyList<Int>(), again.asked)
        again.loadMore()
        waitFor("page 2") { titles(again).size == 40 }
        assertEquals(listOf(2), again.asked)

        // once the kept list is over an hour old, a new screen loads it afresh from page 1
        PreferenceStore.set("cache_time_${Pages::class.java.name}", System.currentTimeMillis() - 61 * 60 * 1000L)
        val stale = show(Pages())
        waitFor("a fresh page 1") { stale.asked == listOf(1) && titles(stale).size == 20 }
    }

    private fun show(list: Pages): Pages {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so requireView() works as soon as this returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()
        idle()
        return list
    }

    private fun titles(list: Pages): List<String> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.requireView().findViewById<RecyclerView>(R.id.list).adapter as ListAdapter<Anime, *>
        return adapter.currentList.map { it.title }
    }

    /** Lets a running load end. */
    private fun settle() {
        // Fifteen rounds of 20 ms give background work about 300 ms to post its result to the main
        // looper.
        repeat(15) {
            idle()
            Thread.sleep(20)
        }
    }
}
