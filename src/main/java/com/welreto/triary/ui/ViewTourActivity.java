/*
 * Shows one tour in a TourPage, either by its id or as an external tour with an id and URL from
 * the intent, and loads a banner ad. The menu shares the tour's title and URL as plain text,
 * toggles the tour like for logged-in users and opens TourCommentActivity. Paragraph clicks come
 * through onClick, which reads the paragraph id from the view's tag to open the full-screen view,
 * toggle a like or open paragraph comments. Any result that comes back first passes a sign-in
 * result to the login dialog and then reloads the TourPage.
 */
package com.welreto.triary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welreto.triary.R;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.view.TourPage;
import com.welreto.triary.webctl.ParagraphLikeManager;

public class ViewTourActivity extends AppCompatActivity {
    String mTourId;
    /**
     * Defaults to false when the extra is missing, so such a tour is loaded by id only.
     */
    boolean mIsExternalTour;
    String mTourUrl;
    Ui mUi;
    ParagraphLikeManager mPlm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_tour);

        mUi = new Ui();
        mUi.root = (RelativeLayout) findViewById(R.id.root);
        mUi.tp = (TourPage) findViewById(R.id.vt_tp);

        // The toolbar is inside the TourPage layout, so it must be set as the action bar before
        // getSupportActionBar can return it.
        setSupportActionBar((Toolbar)mUi.tp.findViewById(R.id.tp_anim_toolbar));

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Intent it = getIntent();
        mIsExternalTour = it.getBooleanExtra("is_external", false);
        mTourId = it.getStringExtra("tour_id");
        mTourUrl = it.getStringExtra("tour_url");
        if (mIsExternalTour) {
            mUi.tp.setExternalTour(mTourId, mTourUrl);
        } else {
            mUi.tp.setTourId(mTourId);
        }

        mPlm = ParagraphLikeManager.getInstance(this);

        AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_tour, menu);
        // Hands the inflated menu to the TourPage after the view_tour items are added.
        mUi.tp.enumMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.tpm_share:
                Intent sendIntent = new Intent();
                String title = mUi.tp.getTourDoc().getProperty("title").toString();
                String url = mUi.tp.getTourDoc().getProperty("url").toString();
                // Builds the title, a newline, the URL, a blank line and a fixed tagline as one
                // plain-text message.
                String text = title + "\n" + url + "\n\nTriary - Your Trip Diary";
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.tpm_favorite:
                if (!StatusCtl.IsLoggedIn) {
                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                } else {
                    mUi.tp.flipTourLike();
                }
                break;
            case R.id.tpm_comment: {
                Intent it = new Intent(this, TourCommentActivity.class);
                it.putExtra("tour_id", mTourId);
                // Started for a result so that onActivityResult reloads the page when the comment
                // screen closes.
                startActivityForResult(it, TourCommentActivity.REQUEST_TOUR_COMMENT);
            }
            break;
            default:
                ret = false;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // login request, forwarded to the login dialog
            case LoginDialog.RC_GOOGLE_PLUS_SIGN_IN:
                // Uses the same tag as the LoginDialog shown from the favorite and like actions.
                Fragment f = getSupportFragmentManager().findFragmentByTag("LoginDialog");
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }

        // Runs for every request code and result code, including sign-in and returns from the
        // comment and full-screen screens, so the page always shows current data.
        mUi.tp.reload();
    }

    public void onClick(View v) {
        // Read before the switch, so every view routed here must carry the tag_tpi_para_id tag,
        // even one that falls to the default case.
        String para_id = v.getTag(R.id.tag_tpi_para_id).toString();
        switch (v.getId()) {
            // Photos and text both open the full-screen view at the same paragraph.
            case R.id.tpi_photos:
            case R.id.tpi_text:
                Intent it = new Intent(this, ViewTourFullScreenActivity.class);
                it.putExtra("tour_id", mTourId);
                it.putExtra("paragraph_id", para_id);
                startActivityForResult(it, ViewTourFullScreenActivity.REQUEST_FULL_SCREEN);
                break;
            case R.id.tpi_like:
                if (!StatusCtl.IsLoggedIn) {
                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                } else {
                    // The clicked view is passed so TourPage can update that paragraph's like
                    // control.
                    mUi.tp.flipParagraphLike(para_id, v);
                }
                break;
            case R.id.tpi_comment: {
                Intent it2 = new Intent(this, ParagraphCommentActivity.class);
                it2.putExtra("paragraph_id", para_id);
                startActivityForResult(it2, ParagraphCommentActivity.REQUEST_PARAGRAPH_COMMENT);
            }
            break;

            default:
                break;
        }
    }

    class Ui {
        RelativeLayout root;
        TourPage tp;
    }
}
