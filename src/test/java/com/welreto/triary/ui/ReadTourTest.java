/*
 * Robolectric tests that drive the tour reading screen end to end. Helpers create an account, seed
 * a published tour of three paragraphs over two days through the webctl managers, then open the
 * main screen and tap the matching explore card, which starts ViewTourActivity. Each test then
 * checks the cards, the drawer, the share intent, likes, the full-screen photo viewer or the
 * comment screens, against both the views and what the managers read back. The static counters
 * users and hour are shared by all helper calls. frames() advances the main looper, and
 * Jobs.waitFor polls a condition while background AsyncTask work finishes.
 */
package com.welreto.triary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.couchbase.lite.Document;
import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.GooglePOIData;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.webctl.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

/** Reading a tour opened from a card of the explore list. */
@RunWith(RobolectricTestRunner.class)
public class ReadTourTest {
    /**
     * Base prefixed to the cover and photo URLs of every seeded tour.
     */
    static final String STATIC = "http://node.webservice.example/static/";
    /**
     * users grows with each login so every account gets a new e-mail and nickname within a run.
     * seedTour resets hour to 8, and paragraph increments it first, so the paragraphs of one tour
     * get 9:00, 10:00 and 11:00 in creation order.
     */
    static int users, hour;

    /** A new e-mail account, logged in by AccountManager; the user id stored as the mended login does. */
    static String login() throws Exception {
        // Creates the account, then logs it in with the same object.
        AccountManager am = AccountManager.getInstance(app());
        AccountObj acc = new AccountObj();
        acc.email = "reader" + (++users) + "@read.example";
        acc.password = "secret";
        acc.nickname = "Reader " + users;
        am.createAccount(acc);
        // The user_id from the login reply is kept as userId2; the likers checks in the viewer
        // tests compare against it.
        SettingsPreference.getInstance(app()).setUserId2(am.loginAccount(acc).getString("user_id"));
        // The login call itself must have set the global logged-in flag.
        assertTrue(StatusCtl.IsLoggedIn);
        return acc.nickname;
    }

    /**
     * Creates the place record first and returns the new paragraph's id; the paragraph points at
     * the place through the place_id that creation returned.
     */
    static String paragraph(String tourId, int day, String comment, String googleId, String place, String... photos)
            throws Exception {
        ParagraphsObj p = new ParagraphsObj();
        p.tourId = tourId;
        // The day of May 2016 comes from the argument and the hour from the shared counter, so day
        // 1 shows in the drawer as 2016.05.01.
        p.timestampspan = new GregorianCalendar(2016, Calendar.MAY, day, ++hour, 0).getTimeInMillis();
        p.comment = comment;
        // Several photo URLs become one string separated by semicolons; no photos gives an empty
        // string.
        p.photoUrl = String.join(";", photos);
        p.place = new GooglePOIData();
        p.place.place_id = googleId;
        p.place.name = place;
        // The place must exist before the paragraph that refers to it by db_placd_id.
        p.place.db_placd_id = GooglePlaceManager.getInstance(app()).create(p.place).getString("place_id");
        return ParagraphManager.getInstance(app()).createParagraph(p).getString("paragraph_id");
    }

    /** A published tour: day 1 holds two paragraphs (two photos, one photo), day 2 one; each with a place. */
    static String[] seedTour(String title) throws Exception {
        TourManager tm = TourManager.getInstance(app());
        TourObj t = new TourObj();
        // Restart the hour count so each seeded tour's paragraphs begin at 9:00.
        hour = 8;
        t.title = title;
        t.id = tm.createTour(t).getString("tour_id");
        t.cover_photo = new PhotoObj();
        // The cover file name is the title with spaces turned to dashes, e.g. "Taipei days" gives
        // Taipei-days.png.
        t.cover_photo.url = STATIC + title.replace(' ', '-') + ".png";
        StoreObject.mTourObj = t;
        // Status 0 is read as success throughout these tests.
        assertEquals(0, tm.publishTour(t).getInt("status"));
        // Index 0 is the tour id; indexes 1 to 3 are the paragraph ids in card order, two on day 1
        // and one on day 2.
        return new String[]{t.id,
                paragraph(t.id, 1, "Tower in the morning", "tw-taipei-101", "Taipei 101", STATIC + "a.png", STATIC + "b.png"),
                paragraph(t.id, 1, "Night market", "tw-shilin-market", "Shilin Night Market", STATIC + "c.png"),
                paragraph(t.id, 2, "Old street", "tw-jiufen", "Jiufen Old Street", STATIC + "d.png")};
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main-looper tasks due within 50 ms of fake time, standing in for a few drawn
     * frames.
     */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens the main screen and taps the explore card with this title. */
    static ViewTourActivity openFromExplore(String title) throws Exception {
        // setup() runs create, start, resume and the first layout of the main screen.
        Activity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        View[] card = new View[1];
        // Each round runs frames, looks for the card among the laid-out rows, and otherwise
        // scrolls 200 px so later rows get bound.
        Jobs.waitFor("the card of " + title, () -> {
            frames();
            RecyclerView rv = (RecyclerView) main.findViewById(R.id.explore_latest_rv);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.exp_latest_li_title);
                if (title.equals(t.getText().toString())) card[0] = rv.getChildAt(i).findViewById(R.id.exp_latest_card);
            }
            if (card[0] == null && rv != null) rv.scrollBy(0, 200);   // the user scrolls down to it
            return card[0] != null;
        });
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        card[0].performClick();
        // On the phone the first frame (which builds the menu the tour read sets its heart on) comes
        // before the tour's reply: hold the read until that frame has run here too.
        CountDownLatch firstFrame = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocked task holds back every AsyncTask
        // queued after it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { firstFrame.await(); } catch (InterruptedException e) { } });
        ViewTourActivity a = Jobs.startNext(ViewTourActivity.class);
        frames();
        // Releases the held tasks only after frames() has let the first frame run.
        firstFrame.countDown();
        return a;
    }

    /** The first card, once the three cards are there. */
    static View cards(ViewTourActivity a) throws Exception {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.tp_scrollable_view);
        // Three items, one per seeded paragraph, and at least one child laid out; otherwise
        // card(a, 0) would be null.
        Jobs.waitFor("the cards", () -> { frames(); return rv.getAdapter().getItemCount() == 3 && rv.getChildCount() > 0; });
        return card(a, 0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int icon(View root, int id) {
        // The resource id of the left compound drawable, used to tell the filled heart from the
        // outlined one.
        return shadowOf(((TextView) root.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    static void logout() {
        // Clears the global flag and sets the session key to "DEFAULT", the value the settings
        // test reads as logged out.
        StatusCtl.IsLoggedIn = false;
        SettingsPreference.getInstance(app()).setSessionKey("DEFAULT");
    }

    static void assertLoginDialog(AppCompatActivity a) {
        // Lets the dialog's fragment transaction run. If no fragment has the tag, the cast yields
        // null and dismiss fails the test.
        frames();
        ((LoginDialog) a.getSupportFragmentManager().findFragmentByTag("LoginDialog")).dismiss();
        frames();
    }

    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        frames();
    }

    /** The drawer's day and place nodes, in order. */
    static void collect(View v, List<TextView> out) {
        // Depth-first pre-order, so each day node is collected before the place nodes laid out
        // under it.
        if (v.getId() == R.id.tpdi_day || v.getId() == R.id.tpdi_place) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static View card(ViewTourActivity a, int position) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.tp_scrollable_view);
        frames();
        // Null when the position is not laid out.
        return rv.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void viewTour() throws Exception {
        login();
        seedTour("Taipei days");
        ViewTourActivity a = openFromExplore("Taipei days");
        View first = cards(a);
        // The toolbar title comes from the tour's title.
        assertEquals("Taipei days", ((CollapsingToolbarLayout) a.findViewById(R.id.tp_collapsing_toolbar)).getTitle());
        ImageView header = (ImageView) a.findViewById(R.id.tp_header);
        // The header starts as the temp_bg placeholder; the wait ends when the cover image has
        // replaced it.
        Jobs.waitFor("the cover in the header", () -> shadowOf(header.getDrawable()).getCreatedFromResId() != R.drawable.temp_bg);
        assertEquals("Tower in the morning", text(first, R.id.tpi_text));
        assertEquals("Taipei 101", text(first, R.id.tpi_place));
        // The first paragraph was seeded with two photos.
        assertEquals(2, ((GridView) first.findViewById(R.id.tpi_photos)).getAdapter().getCount());
        // New paragraphs start with no likes and no comments.
        assertEquals("0", text(first, R.id.tpi_like));
        assertEquals("0", text(first, R.id.tpi_comment));

        // the FAB opens the drawer (its slide played as drawing would): days in order with their places
        DrawerLayout root = (DrawerLayout) ((ViewGroup) a.findViewById(R.id.vt_tp)).getChildAt(0);
        a.findViewById(R.id.tp_fab).performClick();
        // computeScroll advances the drawer's slide, which only moves when something drives it the
        // way drawing would.
        Jobs.waitFor("the open drawer", () -> { frames(); root.computeScroll(); return root.isDrawerOpen(Gravity.START); });
        List<TextView> rows = new ArrayList<>();
        collect(a.findViewById(R.id.tp_left_drawer), rows);
        StringBuilder names = new StringBuilder();
        for (TextView t : rows) names.append(t.getText()).append(';');
        // Days in date order, each followed by its places in paragraph order.
        assertEquals("2016.05.01;Taipei 101;Shilin Night Market;2016.05.02;Jiufen Old Street;", names.toString());
        // Row 3 is the day-2 place, so its card is at position 2; row 1 is the first place, card
        // 0.
        click(rows.get(3));
        assertEquals("Old street", text(card(a, 2), R.id.tpi_text));
        click(rows.get(1));
        assertEquals("Tower in the morning", text(card(a, 0), R.id.tpi_text));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.tpm_share));
        // The share menu item starts an ACTION_SEND chooser that the shadow records.
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String id = a.getIntent().getStringExtra("tour_id");
        // The shared text is the title, a newline, then the tour's link built from its id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Taipei days\nhttp://node.webservice.example/tour/" + id + "\n"));
        // The tour read is stored in the local database with its paragraphs.
        Document doc = DatabaseManager.getInstance(a).getDatabase().getDocument(id);   // Tour.svc/Read, stored
        assertEquals(3, ((List) doc.getProperty("paragraphs")).size());
    }

    @Test
    public void externalTour() throws Exception {
        // An external tour is opened from the explore list like a native one.
        ViewTourActivity a = openFromExplore(externalTitle());
        Jobs.waitFor("the title", () -> externalTitle().equals(
                ((CollapsingToolbarLayout) a.findViewById(R.id.tp_collapsing_toolbar)).getTitle()));
        // External tours are shown in the web view, loading the tour_url the card passed in.
        assertEquals(a.getIntent().getStringExtra("tour_url"), shadowOf((WebView) a.findViewById(R.id.tp_web)).getLastLoadedUrl());
        DrawerLayout root = (DrawerLayout) ((ViewGroup) a.findViewById(R.id.vt_tp)).getChildAt(0);
        // External tours get no drawer, no FAB and no card list.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, root.getDrawerLockMode(Gravity.START));
        assertEquals(View.GONE, a.findViewById(R.id.tp_fab).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tp_scrollable_view).getVisibility());
    }

    static String externalTitle() throws Exception {
        // Reads the latest tours before a far-off time so every listed one is returned; the first
        // entry of exts is used.
        JSONObject res = TourManager.getInstance(app()).readLatestTours("2100-01-01T00:00:00.000Z", null, null);
        return res.getJSONArray("exts").getJSONObject(0).getString("title");
    }

    @Test
    public void likes() throws Exception {
        login();
        String[] ids = seedTour("Liked days");
        // The tour is read logged out, so the first taps must each ask for a login.
        logout();
        ViewTourActivity a = openFromExplore("Liked days");
        View first = cards(a);
        // The favorite menu item while logged out shows the login dialog.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.tpm_favorite));
        assertLoginDialog(a);
        // The like on a card while logged out shows the login dialog as well.
        first.findViewById(R.id.tpi_like).performClick();
        assertLoginDialog(a);

        login();
        TourLikeManager tlm = TourLikeManager.getInstance(a);
        ParagraphLikeManager plm = ParagraphLikeManager.getInstance(a);
        long tourId = Long.parseLong(ids[0]);
        // The first round likes the tour and the paragraph and the second unlikes them, so counts
        // go to 1 and then back to 0.
        for (int likes : new int[]{1, 0}) {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.tpm_favorite));
            // The server count is polled because the like is sent in the background.
            Jobs.waitFor("the tour's likes at " + likes, () -> tlm.read(tourId).getInt("likes_count") == likes);
            first.findViewById(R.id.tpi_like).performClick();
            Jobs.waitFor("the paragraph's likes at " + likes, () -> plm.readEx(ids[1]).getInt("likes_count") == likes
                    && text(card(a, 0), R.id.tpi_like).equals("" + likes));
            // Filled heart when liked, outlined when not.
            assertEquals(likes == 1 ? R.drawable.ic_favorite_black_18dp : R.drawable.ic_favorite_border_black_18dp,
                    icon(card(a, 0), R.id.tpi_like));
        }
    }

    @Test
    public void fullScreenViewer() throws Exception {
        login();
        String[] ids = seedTour("Photo days");
        // The current user already likes the first paragraph, so its page opens at 1 with a filled
        // heart.
        ParagraphLikeManager.getInstance(app()).create(ids[1]);
        ViewTourActivity a = openFromExplore("Photo days");
        ((GridView) cards(a).findViewById(R.id.tpi_photos)).getChildAt(1).performClick();
        ViewTourFullScreenActivity v = Jobs.startNext(ViewTourFullScreenActivity.class);
        frames();
        ViewPager pager = (ViewPager) v.findViewById(R.id.vtfs_pager);
        ProgressBar progress = (ProgressBar) v.findViewById(R.id.vtfs_progress);
        // One page per photo across the tour: 2 + 1 + 1 = 4.
        assertEquals(4, pager.getAdapter().getCount());
        // Progress is the page index plus one, so page 1 shows 2.
        assertEquals(2, progress.getProgress());
        View page = page(v, 1);
        assertEquals("Tower in the morning", text(page, R.id.vtfsp_text));
        assertEquals("1", text(page, R.id.vtfsp_like));
        assertEquals(R.drawable.ic_favorite_black_18dp, icon(page, R.id.vtfsp_like));

        // setCurrentItem without smooth scroll stands for a finished swipe.
        pager.setCurrentItem(2, false);   // a swipe, without the scroll animation no frame would play
        frames();
        // Page 2 shows progress 3.
        assertEquals(3, progress.getProgress());
        page = page(v, 2);
        assertEquals("Night market", text(page, R.id.vtfsp_text));
        assertEquals("0", text(page, R.id.vtfsp_like));
        assertEquals("0", text(page, R.id.vtfsp_comment));
        // Likes the second paragraph, whose page is at index 2.
        page.findViewById(R.id.vtfsp_like).performClick();
        View liked = page;
        // A JSON array holding only the current user's id.
        String me = "[\"" + SettingsPreference.getInstance(v).getUserId2() + "\"]";
        Jobs.waitFor("the like", () -> ParagraphLikeManager.getInstance(v).readEx(ids[2]).getJSONArray("likers").toString()
                .equals(me) && text(liked, R.id.vtfsp_like).equals("1") && icon(liked, R.id.vtfsp_like) == R.drawable.ic_favorite_black_18dp);
    }

    /** The viewer turned (its pages restored), then a like tapped and the next page swiped to before the reply. */
    @Test
    public void fullScreenLikeAfterTurningAndSwipingOn() throws Exception {
        login();
        String[] ids = seedTour("Turned days");
        ViewTourActivity a = openFromExplore("Turned days");
        ((GridView) cards(a).findViewById(R.id.tpi_photos)).getChildAt(1).performClick();
        // Built from the recorded intent by hand so the controller can recreate the activity
        // later.
        org.robolectric.android.controller.ActivityController<ViewTourFullScreenActivity> vc =
                Robolectric.buildActivity(ViewTourFullScreenActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        frames();
        ((ViewPager) vc.get().findViewById(R.id.vtfs_pager)).setCurrentItem(2, false);
        frames();
        // recreate() saves state, destroys and rebuilds the activity, as a rotation does.
        ViewTourFullScreenActivity v = vc.recreate().get();   // the screen turned
        frames();
        ViewPager pager = (ViewPager) v.findViewById(R.id.vtfs_pager);
        // The restored viewer keeps the page that was showing.
        assertEquals(2, pager.getCurrentItem());
        // The AsyncTask pool is cast to ThreadPoolExecutor so its finished tasks can be counted.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long before = pool.getCompletedTaskCount();
        shown(pager, 2).findViewById(R.id.vtfsp_like).performClick();
        pager.setCurrentItem(3, false);   // swiped on before the like's reply
        // Done when at least one more task has finished and none is running.
        Jobs.waitFor("the like's reply", () -> pool.getCompletedTaskCount() > before && pool.getActiveCount() == 0);
        frames();
        assertEquals("[\"" + SettingsPreference.getInstance(v).getUserId2() + "\"]",
                ParagraphLikeManager.getInstance(v).readEx(ids[2]).getJSONArray("likers").toString());
        // The reply updates the liked page even though the pager had moved on.
        assertEquals("1", text(shown(pager, 2), R.id.vtfsp_like));
        assertEquals(R.drawable.ic_favorite_black_18dp, icon(shown(pager, 2), R.id.vtfsp_like));
        // The next page keeps its own count and outlined heart.
        assertEquals("0", text(shown(pager, 3), R.id.vtfsp_like));
        assertEquals(R.drawable.ic_favorite_border_black_18dp, icon(shown(pager, 3), R.id.vtfsp_like));
    }

    /** The page the pager shows at this position. */
    static View shown(ViewPager pager, int position) {
        // instantiateItem on a FragmentStatePagerAdapter returns the fragment already held for
        // that position when there is one, so this is the page on screen.
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static View page(ViewTourFullScreenActivity v, int position) {
        return ((FragmentStatePagerAdapter) ((ViewPager) v.findViewById(R.id.vtfs_pager)).getAdapter()).getItem(position).getView();
    }

    @Test
    public void tourComments() throws Exception {
        // The author's nickname is what the comment list should show.
        String author = login();
        String[] ids = seedTour("Talked days");
        TourCommentManager tcm = TourCommentManager.getInstance(app());
        // Posted while logged in; the screen below is then read logged out.
        tcm.create(ids[0], "Lovely trip");
        logout();
        ViewTourActivity a = openFromExplore("Talked days");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.tpm_comment));
        TourCommentActivity c = Jobs.startNext(TourCommentActivity.class);
        RecyclerView list = (RecyclerView) c.findViewById(R.id.tour_comment_list);
        Jobs.waitFor("the comment", () -> { frames(); return list.getChildCount() == 1; });
        assertEquals(author, text(list.getChildAt(0), R.id.tour_comment_item_username));
        assertEquals("Lovely trip", text(list.getChildAt(0), R.id.tour_comment_item_comment));
        // A comment just posted is shown with the relative time "moments ago".
        assertEquals("moments ago", text(list.getChildAt(0), R.id.tour_comment_item_timestamp));

        EditText box = (EditText) c.findViewById(R.id.tour_comment_new_comment);
        box.setText("Me too");
        c.findViewById(R.id.tour_comment_submit).performClick();
        // A logged-out submit asks for a login and keeps the typed text.
        assertLoginDialog(c);
        assertEquals("Me too", box.getText().toString());

        login();
        // An empty submit sends nothing, so the tour keeps one comment.
        box.setText("");
        c.findViewById(R.id.tour_comment_submit).performClick();
        assertEquals(1, tcm.read(ids[0]).getJSONArray("comments").length());
        box.setText("Me too");
        c.findViewById(R.id.tour_comment_submit).performClick();
        // The new comment is appended after the first.
        Jobs.waitFor("the new comment", () -> { frames(); return list.getChildCount() == 2; });
        assertEquals("Me too", text(list.getChildAt(1), R.id.tour_comment_item_comment));
        assertEquals("Me too", tcm.read(ids[0]).getJSONArray("comments").getJSONObject(1).getString("comment"));
    }

    @Test
    public void paragraphComments() throws Exception {
        login();
        String[] ids = seedTour("Noted days");
        ViewTourActivity a = openFromExplore("Noted days");
        cards(a).findViewById(R.id.tpi_comment).performClick();
        // peek leaves the intent queued so startNext can still start it; it is kept to deliver the
        // result back.
        Intent opened = shadowOf(app()).peekNextStartedActivity();
        ParagraphCommentActivity c = Jobs.startNext(ParagraphCommentActivity.class);
        post(c, "From the card");
        // Hands the comment screen's result to the tour screen, which raises the card's count to
        // 1.
        shadowOf(a).receiveResult(opened, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        Jobs.waitFor("the card's count", () -> text(card(a, 0), R.id.tpi_comment).equals("1"));

        // Tapping the card's text opens the viewer at that paragraph.
        card(a, 0).findViewById(R.id.tpi_text).performClick();
        ViewTourFullScreenActivity v = Jobs.startNext(ViewTourFullScreenActivity.class);
        frames();
        View page = page(v, 0);
        assertEquals("1", text(page, R.id.vtfsp_comment));
        page.findViewById(R.id.vtfsp_comment).performClick();
        opened = shadowOf(app()).peekNextStartedActivity();
        c = Jobs.startNext(ParagraphCommentActivity.class);
        post(c, "From the viewer");
        // The same return path in the viewer brings the count to 2.
        shadowOf(v).receiveResult(opened, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        Jobs.waitFor("the viewer's count", () -> text(page, R.id.vtfsp_comment).equals("2"));
        // Both comments are on the first paragraph on the server.
        assertEquals(2, ParagraphCommentManager.getInstance(v).read(ids[1]).getJSONArray("comments").length());
    }

    static void post(ParagraphCommentActivity c, String comment) throws Exception {
        RecyclerView list = (RecyclerView) c.findViewById(R.id.paragraph_comment_list);
        // the user types once the list has loaded
        Jobs.waitFor("the comments", () -> c.mAdapter.mCommentArray != null);
        int before = list.getAdapter().getItemCount();
        ((EditText) c.findViewById(R.id.paragraph_comment_new_comment)).setText(comment);
        c.findViewById(R.id.paragraph_comment_submit).performClick();
        // Waits for exactly one more row; the new comment is appended at index before.
        Jobs.waitFor("the posted comment", () -> { frames(); return list.getChildCount() == before + 1; });
        assertEquals(comment, text(list.getChildAt(before), R.id.paragraph_comment_item_comment));
    }

    /** A tour gone from the stand-in (deleted after it was listed) opens with no cards and no days. */
    @Test
    public void deletedTourOpensEmpty() throws Exception {
        login();
        TourObj t = new TourObj();
        t.title = "Gone days";
        TourManager tm = TourManager.getInstance(app());
        String id = tm.createTour(t).getString("tour_id");
        // Deleted before any screen lists it.
        assertEquals(0, tm.deleteTour(id).getInt("status"));
        // read is released by a task queued after the tour's read, which shows that the read has
        // finished.
        CountDownLatch firstFrame = new CountDownLatch(1), read = new CountDownLatch(1);   // as in openFromExplore
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { firstFrame.await(); } catch (InterruptedException e) { } });
        // Opened directly by id, since a deleted tour is not on the explore list.
        ViewTourActivity a = Robolectric.buildActivity(ViewTourActivity.class,
                new Intent(app(), ViewTourActivity.class).putExtra("tour_id", id)).setup().get();
        frames();
        firstFrame.countDown();
        // The serial executor runs this countdown only after every task queued before it,
        // including the tour's read.
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        read.await();
        frames();
        // With nothing read, neither the cards nor the drawer get any rows.
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.tp_scrollable_view)).getAdapter().getItemCount());
        assertEquals(0, ((ListView) a.findViewById(R.id.tp_left_drawer)).getAdapter().getCount());
    }
}
