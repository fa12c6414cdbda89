/*
 * Logs a new user in through the main screen's profile item, creates three public tours with
 * covers and two likes, then opens ProfileActivity and checks its Achievement tab (the user's
 * tours) and its Collection tab (liked tours). Tab lists are read by scrolling each position into
 * view and settling the main looper. Started activities are awaited with
 * ProfileActivityTest.nextStarted and list changes with Jobs.waitFor. The steps form one test
 * because each check depends on the deletions made before it.
 */
package com.welreto.triary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.webctl.TourLikeManager;
import com.welreto.triary.webctl.TourManager;
import com.welreto.triary.webctl.TourObj;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Achievement and Collection list the user's tours and liked tours; open, edit and delete them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTourListFragmentTest {
    /**
     * Set once the tours exist; tab needs it to find the tabs, and titles, card and option use it
     * to settle the looper.
     */
    private ProfileActivity profile;

    @Test
    public void achievementAndCollectionOpenEditAndDeleteTours() throws Exception {
        FragmentMainActivity main = ProfileActivityTest.mainScreen();
        Intent open = ProfileActivityTest.logIn(main, "di@example.test", "Di");
        TourManager tours = TourManager.getInstance(main);
        // Created in this order with distinct times, so newest-first lists show Lisbon, then
        // Kyoto, then Alps.
        String alps = tour(tours, "Alps on foot"), kyoto = tour(tours, "Kyoto in autumn"), lisbon = tour(tours, "Lisbon trams");
        TourLikeManager.getInstance(main).create(alps);
        // "501" is the external tour that the collection later shows first, with is_external true.
        TourLikeManager.getInstance(main).create("501");
        // Built from the intent the login dialog started, so it carries that dialog's extras.
        profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();

        // Tab 1 is Achievement and tab 2 is Collection, following the tab titles
        // ProfileActivityTest checks.
        RecyclerView achievement = tab(1);
        assertEquals(Arrays.asList("Lisbon trams", "Kyoto in autumn", "Alps on foot"), titles(achievement));

        // a card opens the tour
        card(achievement, 0).findViewById(R.id.single_tour_cover_photo).performClick();
        Intent view = ProfileActivityTest.nextStarted(ViewTourActivity.class);
        assertEquals(lisbon, view.getStringExtra("tour_id"));
        // Edit opens the tour editor with the tour
        option(achievement, 0, 0);
        assertEquals(lisbon, ProfileActivityTest.nextStarted(AddTourActivityNew.class).getStringExtra("tour_id"));

        // Delete removes it on the stand-in and from the list
        option(achievement, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the list without the tour", () -> achievement.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Kyoto in autumn", "Alps on foot"), titles(achievement));
        // Asks the service directly, so the check covers the server's state and not only the list.
        // Kyoto, the newer remaining tour, comes first.
        JSONArray left = tours.GetUserTours("").getJSONArray("tours");
        assertEquals(2, left.length());
        assertEquals(kyoto, left.getJSONObject(0).getString("_id"));

        // a delete the stand-in refuses (the tour went meanwhile) shows its code
        assertEquals(0, tours.deleteTour(kyoto).getInt("status"));
        // The card at position 0 still shows Kyoto, so this delete targets a tour the service no
        // longer has.
        option(achievement, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the error dialog", () -> (profile.getString(R.string.connectfailed) + "Error Code: -20")
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // a reload refills the list only on the main thread, which the RecyclerView reads it from
        ((ProfileTourListFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.profile_pager + ":1")).refreshTour();
        // While the main looper is not run, the adapter still holds 2 after the background reload;
        // only afterwards does it drop to 1, Alps alone.
        Thread.sleep(1500);
        assertEquals(2, achievement.getAdapter().getItemCount());
        Jobs.waitFor("the reloaded list", () -> achievement.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Alps on foot"), titles(achievement));

        RecyclerView collection = tab(2);
        // Only Alps and "501" were liked, and Kyoto and Lisbon are gone, so the collection holds
        // these two.
        assertEquals(Arrays.asList("Three days of night markets in Taipei", "Alps on foot"), titles(collection));
        // Collection cards hide the option icon, so liked tours offer no Edit or Delete.
        assertFalse(card(collection, 0).findViewById(R.id.single_tour_option).isShown());
        card(collection, 0).findViewById(R.id.single_tour_cover_photo).performClick();
        view = ProfileActivityTest.nextStarted(ViewTourActivity.class);
        assertEquals("501", view.getStringExtra("tour_id"));
        assertTrue(view.getBooleanExtra("is_external", false));
        assertEquals("http://www.sample-host.example/blog/taipei-night-markets.html", view.getStringExtra("tour_url"));

        // the external tour's card, reused for Alps (as on scrolling), no longer shows a source
        View external = card(collection, 0), source = external.findViewById(R.id.single_tour_li_source_container);
        assertTrue(source.isShown());
        // Binding position 1 into the same holder mimics recycling; the source row has to be
        // hidden again for a non-external tour.
        collection.getAdapter().bindViewHolder(collection.getChildViewHolder(external), 1);
        assertEquals("Alps on foot", ((TextView) external.findViewById(R.id.single_tour_title)).getText().toString());
        assertEquals(View.GONE, source.getVisibility());
    }

    /** A public tour with a cover, made the way the editor does (create, then update with the cover). */
    private static String tour(TourManager tours, String title) throws Exception {
        TourObj t = new TourObj();
        t.title = title;
        t.accessLevel = 3;
        // The id comes from the create reply, and updateTour needs it to attach the cover.
        t.id = tours.createTour(t).getString("tour_id");
        t.cover_photo = new PhotoObj();
        t.cover_photo.url = "http://node.webservice.example/static/ext-502.png";
        // Set only for the update, as the editor holds it, then cleared so the shared static does
        // not carry this tour into later steps.
        StoreObject.mTourObj = t;
        assertEquals(0, tours.updateTour(t).getInt("status"));
        StoreObject.mTourObj = null;
        Thread.sleep(5);   // distinct creation times: the lists are newest first
        return t.id;
    }

    /** Taps the tab and waits for its list. */
    private RecyclerView tab(int tab) throws Exception {
        ((TabLayout) profile.findViewById(R.id.profile_sliddingtabs)).getTabAt(tab).select();
        // idle lets the pager attach the tab's fragment, which is then found under the pager
        // adapter's "android:switcher:<pager id>:<position>" tag.
        shadowOf(Looper.getMainLooper()).idle();
        final ProfileTourListFragment f = (ProfileTourListFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.profile_pager + ":" + tab);
        // isSyncFinish turns true once the fragment's tour request has answered.
        Jobs.waitFor("tab " + tab, () -> f.isSyncFinish);
        return (RecyclerView) f.getView().findViewById(R.id.profile_tour_recyclerview);
    }

    private List<String> titles(RecyclerView list) {
        // Settles first so the list is laid out before its items are counted and bound.
        ProfileActivityTest.settle(profile);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            out.add(((TextView) card(list, i).findViewById(R.id.single_tour_title)).getText().toString());
        return out;
    }

    private View card(RecyclerView list, int position) {
        // Scrolls first because findViewHolderForAdapterPosition returns null for a position that
        // is not laid out.
        list.scrollToPosition(position);
        ProfileActivityTest.settle(profile);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The card's option icon, then item 0 (Edit) or 1 (Delete). */
    private void option(RecyclerView list, int position, int item) {
        View icon = card(list, position).findViewById(R.id.single_tour_option);
        assertTrue(icon.isShown());
        icon.performClick();
        // Lets the icon's dialog show before one of its items is clicked; the second idle lets the
        // chosen action's posted work run.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
