/*
 * Drives the main screen's classify view in Robolectric on one seeded Taipei tour and one seeded
 * Paris tour, which BrowseSeed publishes once per class run. Each test that uses the main screen
 * builds its own FragmentMainActivity, then clicks menu items, buttons and back keys, and calls
 * settle until the list count or the classify buttons reach the expected numbers, because the
 * app's requests finish on other threads. The failure test swaps ClassifyManager's private service
 * addresses by reflection and restores them in finally. The verify test reads VerifyActivity's log
 * lines, and the AreaAdapter test binds the adapter on a plain activity.
 */
package com.welreto.triary.ui;

import static com.welreto.triary.ui.BrowseSeed.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.welreto.triary.R;
import com.welreto.triary.util.ClassifyUtil;
import com.welreto.triary.viewdefine.AreaAdapter;
import com.welreto.triary.verify.VerifyActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

/** Classify by continent and country, and the verify screen, on a Taipei and a Paris tour plus the external ones. */
@RunWith(RobolectricTestRunner.class)
public class ClassifyFragmentTest {
    static boolean seeded;
    /**
     * Set by each test that uses the main screen; back, backKey, title, list, count and buttons
     * all read it, so they can only be called after it is built.
     */
    FragmentMainActivity main;

    @Before
    public void seed() throws Exception {
        if (!seeded) publishTours(RuntimeEnvironment.getApplication(), 1, 1);
        seeded = true;
    }

    @Test
    public void continentsCountriesFilteredListAndBack() throws Exception {
        main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        // 4 is the seeded Taipei and Paris tours plus the two external ones, EXT_TW and EXT_FR.
        settle("the explore list", () -> count() == 4);
        shadowOf(main).clickMenuItem(R.id.mm_select_language);
        // Three area buttons: "All tours" plus the two continents that have tours.
        settle("the continents", () -> buttons(R.id.classify_tv_area).size() == 3);
        assertEquals("Select country", title());
        List<String> areas = new ArrayList<>();
        for (View v : buttons(R.id.classify_tv_area)) areas.add(text(v, R.id.classify_tv_area));
        assertEquals(Arrays.asList("All tours", "Asia", "Europe"), areas);

        back();   // from classify to the whole list
        settle("explore again", () -> count() == 4);
        assertEquals("", title());

        // left before the continents arrive (back closes the wait dialog, then the screen)
        shadowOf(main).clickMenuItem(R.id.mm_select_language);
        // Runs the switch to classify now, so its wait dialog is in place before it is cancelled.
        main.getSupportFragmentManager().executePendingTransactions();
        ShadowDialog.getLatestDialog().cancel();
        // backKey without idling the looper, so this back arrives before any posted continent
        // answer has run.
        backKey();
        main.getSupportFragmentManager().executePendingTransactions();
        // The !isFinishing check shows that the early back returned to explore instead of closing
        // the activity.
        settle("explore again", () -> count() == 4 && !main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.mm_select_language);
        settle("the continents", () -> buttons(R.id.classify_tv_area).size() == 3);
        buttons(R.id.classify_tv_area).get(1).performClick();   // Asia: only Taiwan has tours
        settle("Asia's countries", () -> buttons(R.id.classify_bt_country).size() == 1);
        View taiwan = buttons(R.id.classify_bt_country).get(0);
        assertEquals("Taiwan", text(taiwan, R.id.classify_bt_country));
        // The count label is "( n )" with n tours in that country: 2 here, Taipei walk 1 and
        // EXT_TW.
        assertEquals("( 2 )", text(taiwan, R.id.classify_bt_country_count));
        assertNotNull(((ImageView) taiwan.findViewById(R.id.classify_country_flag)).getDrawable());
        buttons(R.id.classify_tv_area).get(2).performClick();   // Europe's countries replace Asia's
        settle("Europe's countries", () -> buttons(R.id.classify_bt_country).size() == 1
                && "France".equals(text(buttons(R.id.classify_bt_country).get(0), R.id.classify_bt_country)));

        buttons(R.id.classify_bt_country).get(0).performClick();   // the list filtered by country_id
        settle("France's tours", () -> count() == 2);
        // Only tours whose country is France remain: the seeded Paris tour, then the external one.
        assertEquals(Arrays.asList("Paris museum 1", EXT_FR), titles(list()));
        assertEquals("", title());

        back();   // from a country's list back to classify
        settle("classify again", () -> buttons(R.id.classify_tv_area).size() == 3);
        assertEquals("Select country", title());
        buttons(R.id.classify_tv_area).get(0).performClick();   // "All tours": unfiltered
        settle("all tours", () -> count() == 4);
        // Seeded tours come newest first (Paris was published after Taipei), followed by the
        // external ones.
        assertEquals(Arrays.asList("Paris museum 1", "Taipei walk 1", EXT_TW, EXT_FR), titles(list()));
        back();   // not from a country: the app closes
        assertTrue(main.isFinishing());
    }

    @Test
    public void verifyScreenListsContinentsThenTheFirstContinentsCountries() throws Exception {
        // The first row of VerifyActivity's list starts the continent and country request, and the
        // results go to the log under the tag that logs() reads.
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        ListView lv = (ListView) verify.findViewById(R.id.verifyList);
        assertEquals("Get Continents and Countries", lv.getAdapter().getItem(0));
        shadowOf(lv).performItemClick(0);
        // Waits for the last expected line so the whole sequence can be compared at once: the
        // continents first, then only the countries of the first continent, Asia.
        settle("the country list", () -> logs().contains("[0] name: Taiwan, id: 11"));
        assertEquals(Arrays.asList("Continent list: ", "[0] name: Asia, id: 1", "[1] name: Europe, id: 2",
                "Country list: ", "[0] name: Taiwan, id: 11"), logs());
    }

    /** A failed continent or country request still answers: the wait dialog closes, and a later try asks again. */
    @Test
    public void failedContinentAndCountryRequestsStillCloseTheWaitDialog() throws Exception {
        // The addresses are read once so that the finally block can put them back for later tests.
        com.welreto.triary.webctl.ClassifyManager cm = com.welreto.triary.webctl.ClassifyManager.getInstance(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field continent = cm.getClass().getDeclaredField("serverContinent"), country = cm.getClass().getDeclaredField("serverCountry");
        continent.setAccessible(true);
        country.setAccessible(true);
        String continents = (String) continent.get(cm), countries = (String) country.get(cm);
        for (String cache : new String[]{"sContinentCache", "sCountryCache"}) {   // nothing kept from another test
            java.lang.reflect.Field f = com.welreto.triary.webctl.ClassifyManagerCtl.class.getDeclaredField(cache);
            f.setAccessible(true);
            Object c = f.get(null);
            // Each cache is either a List or a Map, and anything else would throw
            // ClassCastException here. Clearing them forces real requests, so the failing
            // addresses below are actually used.
            if (c instanceof List) ((List<?>) c).clear(); else ((Map<?, ?>) c).clear();
        }
        main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        settle("the explore list", () -> count() == 4);
        try {
            continent.set(cm, continents.replace("continent.svc", "none.svc"));   // the stand-in answers 404
            shadowOf(main).clickMenuItem(R.id.mm_select_language);
            // With no continents, only the "All tours" button remains, and the wait dialog has to
            // be closed.
            settle("\"All tours\" alone", () -> buttons(R.id.classify_tv_area).size() == 1);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            continent.set(cm, continents);
            // The continents are restored and only the countries are broken, so only the second
            // request fails.
            country.set(cm, countries.replace("country.svc", "none.svc"));
            // Leaves classify so that the next menu tap builds it again with the working continent
            // address.
            back();
            settle("explore again", () -> count() == 4);
            shadowOf(main).clickMenuItem(R.id.mm_select_language);
            settle("the continents", () -> buttons(R.id.classify_tv_area).size() == 3);
            buttons(R.id.classify_tv_area).get(1).performClick();   // Asia
            // Waits on the dialog rather than on a button count, because a failed country request
            // adds no buttons to wait for.
            settle("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, buttons(R.id.classify_bt_country).size());

            country.set(cm, countries);
            buttons(R.id.classify_tv_area).get(1).performClick();   // closes Asia
            buttons(R.id.classify_tv_area).get(1).performClick();   // and asks again
            settle("Asia's countries", () -> buttons(R.id.classify_bt_country).size() == 1);
        } finally {
            // Restores the addresses even when an assertion above fails.
            continent.set(cm, continents);
            country.set(cm, countries);
        }
    }

    List<String> logs() {
        List<String> out = new ArrayList<>();
        // Keeps only the message text, in logging order.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("VerifyActivity")) out.add(i.msg);
        return out;
    }

    /**
     * idle runs the work posted by the key press; backKey alone leaves that work pending for
     * callers that must act before it runs.
     */
    void back() {
        backKey();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void backKey() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.explore_latest_rv);
    }

    int count() {
        // -1 while the explore list is absent (classify showing), so settle conditions such as
        // count() == 4 stay false instead of throwing.
        return list() == null ? -1 : list().getAdapter().getItemCount();
    }

    /** The buttons on the classify screen that hold a view of this id, in screen order. */
    List<View> buttons(int id) {
        List<View> out = new ArrayList<>();
        // A null layout (classify not shown) gives an empty list, because collect ignores null.
        collect(main.findViewById(R.id.classify_layout), id, out);
        return out;
    }

    static void collect(View v, int id, List<View> out) {
        // Adds the parent of each match, so each entry is a whole row, and does not search below a
        // match. The walk is depth-first in child order, which gives screen order.
        if (v != null && v.getId() == id) out.add((View) v.getParent());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** AreaAdapter: a tapped area is selected (md_green_700) and the one before loses its colour and country rows; a holder reused for another area starts unselected. */
    @Test
    public void areaAdapterMovesTheSelection() throws Exception {
        // A bare Activity hosts the adapter, so it is tested without the classify fragment or any
        // request.
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ArrayList<ClassifyUtil.AreaItem> areas = new ArrayList<>();
        for (String n : new String[]{"Asia", "Europe", "Africa"}) areas.add(new ClassifyUtil.AreaItem(n, n));
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        rv.setAdapter(new AreaAdapter(a, areas));
        a.setContentView(rv);
        // idle runs the layout so that the first rows exist as children 0 and 1.
        shadowOf(Looper.getMainLooper()).idle();
        View asia = rv.getChildAt(0), europe = rv.getChildAt(1);
        asia.findViewById(R.id.classify_tv_area).performClick();
        ((ViewGroup) asia.findViewById(R.id.classify_countries_layout)).addView(new TextView(a));   // Asia's countries
        europe.findViewById(R.id.classify_tv_area).performClick();
        // Selecting Europe emptied the country rows that Asia held.
        assertEquals(0, ((ViewGroup) asia.findViewById(R.id.classify_countries_layout)).getChildCount());
        int unselected = a.getResources().getColor(R.color.md_green_500), selected = a.getResources().getColor(R.color.md_green_700);
        assertEquals(unselected, ((TextView) asia.findViewById(R.id.classify_tv_area)).getCurrentTextColor());
        TextView area = (TextView) europe.findViewById(R.id.classify_tv_area);
        assertEquals(selected, area.getCurrentTextColor());

        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(europe), 2);   // reused for Africa, as on scrolling
        assertEquals(unselected, area.getCurrentTextColor());
        // After the rebind, tapping the holder selects the area it now shows.
        area.performClick();
        assertEquals(selected, area.getCurrentTextColor());
    }
}
