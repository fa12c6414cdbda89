package com.welreto.triary.ui;

import static com.welreto.triary.ui.BrowseSeed.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.*;
import android.widget.CheckBox;

import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.view.SelectLanguageDialog;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.*;
import java.time.Instant;
import java.util.*;

/** Explore latest tours and the source filter, on 11 seeded tours (6 Taipei, 5 Paris) and the 2 external ones. */
@RunWith(RobolectricTestRunner.class)
public class ExploreLatestFragmentTest {
    static boolean seeded;
    FragmentMainActivity main;

    @Before
    public void startMainScreen() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        if (!seeded) publishTours(c, 6, 5);
        seeded = true;
        SettingsPreference.getInstance(c).setTourSourceFilter("triary", false);   // as a new install has it
        main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        settle("the first page", () -> list() != null && count() == 10);
    }

    @Test
    public void latestToursPageRefreshSearchAndOpen() throws Exception {
        View newest = card(list(), 0);
        assertEquals("Taipei walk 6", text(newest, R.id.exp_latest_li_title));
        assertEquals("Browse Writer", text(newest, R.id.exp_latest_li_name));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.exp_latest_li_time).getVisibility());
        assertEquals("0", text(newest, R.id.exp_latest_li_like));
        assertEquals("0", text(newest, R.id.exp_latest_li_comment));

        // scrolling to the end fetches the next page: the oldest tour and both external ones, then nothing
        scrollToEnd();
        settle("the second page", () -> count() == 13);
        assertEquals(Arrays.asList("Taipei walk 1", EXT_TW, EXT_FR), titles(list()).subList(10, 13));
        assertEquals("travelblog", text(card(list(), 11), R.id.exp_latest_li_source));
        scrollToEnd();
        settle("the end", () -> !swipe().isRefreshing());
        assertEquals(13, count());

        // pull-to-refresh reloads from the newest
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe())).onRefresh();
        assertEquals(0, count());   // as the next layout pass asks: starts the fetch
        // the reply reaches the list only on the main thread, which the RecyclerView reads it from
        Thread.sleep(1500);
        assertEquals(0, count());
        settle("the reload", () -> count() == 10);

        // search from the action bar: Paris tours of both kinds; closing the search shows all again
        SearchView search = searchView();
        search.setQuery("paris", true);
        settle("the search", () -> titles(list()).equals(Arrays.asList(
                "Paris museum 5", "Paris museum 4", "Paris museum 3", "Paris museum 2", "Paris museum 1", EXT_FR)));
        search.setQuery("", false);
        search.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
        settle("all tours again", () -> count() == 10);

        // a tap opens the tour; an external card opens its page
        started(Object.class);   // drains what started so far
        clickCard(0);
        Intent open = started(ViewTourActivity.class);
        assertFalse(open.getBooleanExtra("is_external", true));
        assertNull(open.getStringExtra("tour_url"));
        assertTrue(Long.parseLong(open.getStringExtra("tour_id")) > 1000);
        scrollToEnd();
        settle("the second page", () -> count() == 13);
        clickCard(12);
        open = started(ViewTourActivity.class);
        assertTrue(open.getBooleanExtra("is_external", false));
        assertEquals("502", open.getStringExtra("tour_id"));
        assertEquals("http://www.sample-host.example/blog/paris-in-the-rain.html", open.getStringExtra("tour_url"));
    }

    @Test
    public void searchWithNoMatchShowsAnEmptyList() throws Exception {
        searchView().setQuery("no such tour anywhere", true);
        settle("the empty result", () -> count() == 0 && !swipe().isRefreshing());
        scrollToEnd();   // the list is at its end: nothing more is asked
        settle("idle", () -> !swipe().isRefreshing());
        assertEquals(0, count());
    }

    @Test
    public void sourceFilterDialogWritesItsPrefsAndTheListDropsExternalTours() throws Exception {
        SelectLanguageDialog dialog = new SelectLanguageDialog();
        dialog.show(main.getSupportFragmentManager(), "SelectLanguageDialog");
        settle("the dialog", () -> dialog.getView() != null);
        for (int id : new int[]{R.id.sld_zh_cn, R.id.sld_zh_tw, R.id.sld_triary})
            ((CheckBox) dialog.getView().findViewById(id)).setChecked(true);
        SettingsPreference sp = SettingsPreference.getInstance(main);
        assertTrue(sp.getLanguageSelected("zh_CN") && sp.getLanguageSelected("zh_TW") && sp.getTourSourceFilter("triary"));
        dialog.dismiss();

        // the list was reset and asks with sources ["triary"]: only the 11 Triary tours remain
        settle("the filtered first page", () -> count() == 10 && !swipe().isRefreshing());
        scrollToEnd();
        settle("the filtered second page", () -> count() == 11);
        scrollToEnd();
        settle("the end", () -> !swipe().isRefreshing());
        assertEquals(11, count());
        assertFalse(titles(list()).contains(EXT_TW) || titles(list()).contains(EXT_FR));
    }

    @Test
    public void aPageWhoseExternalToursReachFurtherBackPagesOnFromItsOldestTriaryTour() throws Exception {
        // a page whose two lists were cut each at its own length (the stand-in's never are): Triary
        // tours back to 1 March 2016, external ones back to 15 January. The next page asks from
        // 1 March, so Triary tours between the two dates still come.
        ExploreLatestFragment f = (ExploreLatestFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        Class<?> task = Class.forName(ExploreLatestFragment.class.getName() + "$ToursTask");
        Constructor<?> make = task.getDeclaredConstructor(ExploreLatestFragment.class);
        Method done = task.getDeclaredMethod("onPostExecute", JSONObject.class);
        make.setAccessible(true);
        done.setAccessible(true);
        done.invoke(make.newInstance(f), new JSONObject("{fetched: 2,"
                + " tours: [{_id: 't1', title: 'Tainan food', publish_time: '2016-03-01T00:00:00.000Z'}],"
                + " exts: [{_id: 'e1', title: 'Lyon', create_time: '2016-01-15T00:00:00.000Z'}]}"));
        assertEquals(12, count());
        assertEquals(Instant.parse("2016-03-01T00:00:00Z").toEpochMilli(), f.mPublishDate.getTime());
    }

    RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.explore_latest_rv);
    }

    int count() {
        return list().getAdapter().getItemCount();
    }

    SwipeRefreshLayout swipe() {
        return (SwipeRefreshLayout) list().getParent();
    }

    /** The action bar's SearchView, opened. */
    SearchView searchView() {
        SearchView v = find(main.getWindow().getDecorView());
        v.setIconified(false);
        return v;
    }

    static SearchView find(View v) {
        if (v instanceof SearchView) return (SearchView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i)) != null) return find(((ViewGroup) v).getChildAt(i));
        return null;
    }

    void clickCard(int position) throws Exception {
        list().scrollToPosition(position);
        settle("the layout", () -> true);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The user drags to the last card and lets go. */
    void scrollToEnd() throws Exception {
        list().scrollToPosition(count() - 1);
        settle("the layout", () -> true);
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list(), RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(list(), RecyclerView.SCROLL_STATE_IDLE);
    }
}
