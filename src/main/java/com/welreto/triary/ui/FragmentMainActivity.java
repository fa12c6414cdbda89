/*
 * Hosts the app's main screen. It sets up the shared image loader and starts a background thread
 * that initialises Factory; for a logged-in user that thread also loads user data and starts
 * TourParagraphUpdateService. It then shows ExploreLatestFragment in R.id.main_frame. Fragments
 * are swapped with replace and no back stack, so onKeyUp and the language menu item choose the
 * next fragment themselves from sCurrentFragmentIndex and ExploreLatestFragment.sFromClassify.
 * Search text typed in the action bar goes to whichever OnSearchListener registered through
 * setOnSearchListener. Adding a tour and opening the profile both need StatusCtl.IsLoggedIn, or
 * else a LoginDialog tagged "LoginDialog" is shown.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.welreto.triary.App;
import com.welreto.triary.R;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.service.TourParagraphUpdateService;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.viewdefine.OnSearchListener;
import com.welreto.triary.viewdefine.Searchable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Searchable lets a fragment register the listener that receives search text, and the two
 * OnFragmentInteractionListener callbacks let each fragment set the action bar title for itself.
 */
public class FragmentMainActivity extends AppCompatActivity implements Searchable,
        ClassifyFragment.OnFragmentInteractionListener, ExploreLatestFragment.OnFragmentInteractionListener {
    private static final String LOG_TAG = "FragmentMainActivity";

    /**
     * Values compared with sCurrentFragmentIndex in onKeyUp and switchMenu.
     */
    public static final int CLASSIFY_FRAGMENT_INDEX = 0;
    public static final int EXPLORE_LATEST_FRAGMENT_INDEX = 1;
    /**
     * Starts at -1, which matches neither index, so the back key gets its default handling and
     * switchMenu does nothing until it is set to one of the two constants.
     */
    public static int sCurrentFragmentIndex = -1;

    /**
     * Default analytics tracker taken from the App instance in onCreate.
     */
    private Tracker mTracker;
    /**
     * Filled by setOptionItem with the action views of the search, language and profile items, and
     * read by switchMenu, so setOptionItem must run before switchMenu.
     */
    private OptionItem mOptionItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the enter and exit animations for the transition into this activity.
        overridePendingTransition(R.anim.down_slide_in, R.anim.center);

        setContentView(R.layout.mainfragment);

        // Default display options: cache both in memory and on disk, clear the target view before
        // each load, and decode images downsampled by powers of two.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        // Six loader threads; denyCacheImageMultipleSizesInMemory keeps only one decoded size of
        // each image in the memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(FragmentMainActivity.this)
                .threadPoolSize(6)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton that is initialised once, so a recreated
        // activity skips init and keeps the first configuration.
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        // Factory setup runs off the main thread alongside the rest of onCreate, and nothing here
        // waits for it before the first fragment is added.
        new FactoryInitThread(this, this).start();

        // The first screen is always ExploreLatestFragment; because replace is used without
        // addToBackStack, the system cannot undo it on back, which is why onKeyUp handles the back
        // key.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame,
                new ExploreLatestFragment()).commit();

        findViewById(R.id.main_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // Logged-in users go straight to AddTourActivityNew; others get a LoginDialog told
                // to continue to adding a tour, shown under the tag that onActivityResult looks up
                // later.
                if (StatusCtl.IsLoggedIn) {
                    intent.setClass(FragmentMainActivity.this, AddTourActivityNew.class);
                    startActivity(intent);
                } else {
                    LoginDialog l = new LoginDialog();
                    l.setNext(LoginDialog.NEXT_ACTION_ADD_TOUR);
                    l.show(getSupportFragmentManager(), "LoginDialog");
                }
            }
        });

        App application = (App) getApplication();
        mTracker = application.getDefaultTracker();

        // A new banner ad request is made each time the activity is created.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Makes onCreateOptionsMenu run again, so the menu is rebuilt each time the activity
        // returns to the foreground.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // From explore, back returns to classify if explore was opened from there, and otherwise
        // finishes. From classify, back returns to explore. Any other key, or back with neither
        // fragment current, gets the default key-up handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sCurrentFragmentIndex == EXPLORE_LATEST_FRAGMENT_INDEX) {
                if (ExploreLatestFragment.sFromClassify) {
                    // ExploreLatestFragment.sFromClassify alone decides between going back to
                    // classify and leaving; returning true consumes the key so super.onKeyUp does
                    // not also act on back.
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_frame,
                            new ClassifyFragment()).commit();
                } else {
                    finish();
                }
                return true;
            } else if (sCurrentFragmentIndex == CLASSIFY_FRAGMENT_INDEX) {
                getSupportFragmentManager().beginTransaction().replace(R.id.main_frame,
                        new ExploreLatestFragment()).commit();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means a rebuild after supportInvalidateOptionsMenu never ends up with two
        // copies of the inflated items.
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.mm_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A listener must already be registered through setOnSearchListener before a query
                // is submitted or the view is closed; returning false keeps the SearchView's
                // default submit handling.
                mSearch.search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView clear its text and collapse as usual after
                // the listener is told.
                mSearch.close();
                return false;
            }
        });

        return true;
    }

    /**
     * Caches the action views of three menu items for switchMenu; R.menu.main must define each
     * item with an action view of the type it is cast to.
     */
    private void setOptionItem(Menu menu) {
        mOptionItem = new OptionItem();

        MenuItem searchItem = menu.findItem(R.id.mm_search);
        mOptionItem.searchView = (SearchView) searchItem.getActionView();

        MenuItem languageItem = menu.findItem(R.id.mm_select_language);
        mOptionItem.language = (ImageView) languageItem.getActionView();

        MenuItem profileItem = menu.findItem(R.id.mm_profile);
        mOptionItem.profile = (ImageView) profileItem.getActionView();
    }

    /**
     * Hides the language and search views on the classify screen and shows them on the explore
     * screen; any other index leaves them unchanged.
     */
    private void switchMenu() {
        if (sCurrentFragmentIndex == CLASSIFY_FRAGMENT_INDEX) {
            mOptionItem.language.setVisibility(View.INVISIBLE);
            mOptionItem.searchView.setVisibility(View.INVISIBLE);
        } else if (sCurrentFragmentIndex == EXPLORE_LATEST_FRAGMENT_INDEX) {
            mOptionItem.language.setVisibility(View.VISIBLE);
            mOptionItem.searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plain holder for the three action views, written by setOptionItem.
     */
    public static class OptionItem {
        ImageView language;
        ImageView profile;
        SearchView searchView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here and false for any other, so unhandled items
        // can still reach other handlers such as fragments.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.mm_profile:
                Intent intent = new Intent();
                if (StatusCtl.IsLoggedIn) {
                    intent.setClass(this, ProfileActivity.class);
                    startActivity(intent);
                } else {
                    LoginDialog l = new LoginDialog();
                    l.setNext(LoginDialog.NEXT_ACTION_PROFILE);
                    l.show(getSupportFragmentManager(), "LoginDialog");
                }

                break;
            case R.id.mm_select_language:
                // Puts ClassifyFragment in place of the current screen, again without a back stack
                // entry.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_frame,
                        new ClassifyFragment()).commit();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f;

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The sign-in result comes back to the activity, so it is passed on to the dialog
            // found by the tag it was shown with; if no such dialog is attached, the result is
            // dropped.
            case LoginDialog.RC_GOOGLE_PLUS_SIGN_IN:
                // Hand the login result on to the login dialog
                f = getSupportFragmentManager().findFragmentByTag("LoginDialog");
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Set by setOnSearchListener, where a later call replaces any earlier listener; it stays null
     * until something registers.
     */
    OnSearchListener mSearch;

    @Override
    public void setOnSearchListener(OnSearchListener osl) {
        mSearch = osl;
    }

    @Override
    public void onUsingClassifyFragment() {
        setActionBarTitle();
    }

    private void setActionBarTitle() {
        getSupportActionBar().setTitle(getResources().getString(R.string.select_country));
    }

    private void setActionBarTitleToEmpty() {
        getSupportActionBar().setTitle("");
    }

    @Override
    public void onUsingExploreLatestFragment() {
        setActionBarTitleToEmpty();
    }

    /**
     * Non-static inner thread, so it can use the enclosing activity to start the service; onCreate
     * passes the activity as both the context and the activity.
     */
    class FactoryInitThread extends Thread {
        private Context mContext = null;
        private Activity mActivity = null;

        public FactoryInitThread(Context context, Activity activity) {
            mContext = context;
            mActivity = activity;
            this.setName("FactoryInitThread");
        }

        @Override
        public void run() {
            // init runs on every activity creation; loadingUserData and the update service follow
            // only if StatusCtl already records a login at that moment.
            Factory.getInstance(mContext, mActivity).init();

            if (StatusCtl.IsLoggedIn) {
                Factory.getInstance(mContext, mActivity)
                        .loadingUserData(null);

                Intent intent = new Intent(FragmentMainActivity.this, TourParagraphUpdateService.class);
                Bundle bundle = new Bundle();
                // Starts TourParagraphUpdateService with check_no_update set to true in its
                // extras.
                bundle.putBoolean("check_no_update", true);
                intent.putExtras(bundle);
                startService(intent);
            }
        }
    }
}
