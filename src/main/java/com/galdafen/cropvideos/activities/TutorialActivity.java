/*
 * Runs a tutorial pager in which each page plays a muted, looping raw video clip and shows a title
 * and description from string arrays. Every page change goes through onPageSelected, which
 * releases the current player, finds that page's PlayerView by its tag, builds a fresh ExoPlayer
 * in preparePlayerAt and updates the texts. The first page gets the same call through a post,
 * after the pager has laid out its pages. The previous and next buttons wrap around at either end.
 * pausePlayback and releaseVideoResources use a non-null playerView as the sign that a live player
 * exists.
 */
package com.galdafen.cropvideos.activities;

import R.AppBaseActivity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.ViewPager;

import com.galdafen.cropvideos.R;
import com.github.fajaragungpramana.dotsindicator.DotsIndicator;

import java.util.Objects;

import pager.PagePagerAdapter;

public class TutorialActivity extends AppBaseActivity {
    /**
     * loadVideoItem indexes this by pager position, so it needs one entry for each page the pager
     * shows.
     */
    private final int[] videoResIds = new int[]{
            R.raw.tutorial_page1,
            R.raw.tutorial_page2,
            R.raw.tutorial_page3,
            R.raw.tutorial_page4, R.raw.tutorial_page5, R.raw.tutorial_page6};
    private Toolbar toolbar;
    private ExoPlayer player;
    private String[] titles, descriptions;
    private ViewPager pager;
    private TextView titleText, descriptionText, prevButton, nextButton;
    private PlayerView playerView;
    /**
     * Set when a clip is loaded, and cleared by the player listener once the clip first becomes
     * ready, so the view is revealed only once per clip.
     */
    private boolean awaitingFirstFrame;
    /**
     * Written by onPageScrolled, onPageSelected and both buttons, and used by the buttons to work
     * out the next page.
     */
    private int currentPage = 0;
    private ImageView closeButton;
    private DotsIndicator dotsIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        toolbar = findViewById(R.id.toolbar);

        loadStringArrays();
        bindViews();
        setupPager();
        setupButtons();
    }

    @Override
    protected void onDestroy() {
        pausePlayback();
        releaseVideoResources();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        pausePlayback();
        super.onPause();
    }

    /**
     * View binding, pager setup and button setup happen once in onCreate; a resume only restarts
     * the clip that onPause paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);

        setupToolbar();
        applyStatusBarColor();

        // playerView is still null until the first posted page selection has run, so an early
        // resume skips resumePlayback, which would use the player.
        if (playerView != null)
            resumePlayback();
    }

    private void applyStatusBarColor() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.night_red));
    }

    private void bindViews() {
        pager = findViewById(R.id.viewpager);
        closeButton = findViewById(R.id.tutorial_close);
        prevButton = findViewById(R.id.tutorial_prev);
        nextButton = findViewById(R.id.tutorial_next);
        titleText = findViewById(R.id.tutorial_title);
        descriptionText = findViewById(R.id.tutorial_description);
        dotsIndicator = findViewById(R.id.dots_indicator);
    }

    private void setupButtons() {
        closeButton.setOnClickListener(this::onCloseClicked);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps from the first page to the last: with six titles, 0 becomes 6 and then 5.
                if (currentPage == 0)
                    currentPage = titles.length;
                currentPage--;
                setPagerItem(currentPage);
                titleText.setText(titles[currentPage]);
                descriptionText.setText(descriptions[currentPage]);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage++;
                // Wraps from the last page to the first: with six titles, 5 becomes 6 and then 0.
                if (currentPage >= titles.length)
                    currentPage = 0;
                setPagerItem(currentPage);
                titleText.setText(titles[currentPage]);
                descriptionText.setText(descriptions[currentPage]);
            }
        });
    }


    private void preparePlayerAt(int pos) {
        if (player != null)
            player.release();

        // Each page gets a new player, bound to that page's view before loadVideoItem reaches it
        // through the view.
        player = new ExoPlayer.Builder(this).build();
        // Bind the player to the view.
        playerView.setPlayer(player);
        player.stop();
        player.seekTo(0);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setUseController(false);
        // Muted, with the controller hidden, so the clips play as silent loops.
        player.setVolume(0);

        loadVideoItem(pos);
        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // On the first ready state after a load, the hidden view is shown and playback
                // starts.
                if (awaitingFirstFrame && playbackState == Player.STATE_READY) {
                    playerView.onResume();
                    playerView.setVisibility(View.VISIBLE);
                    awaitingFirstFrame = false;
                    resumePlayback();
                }
                // playWhenReady stays true, so seeking back to the start on the end state loops
                // the clip.
                if (playbackState == Player.STATE_ENDED) {
                    player.seekTo(0);
                }
            }
        });

    }

    private void loadStringArrays() {
        titles = getResources().getStringArray(R.array.tutorial_titles);
        descriptions = getResources().getStringArray(R.array.tutorial_descriptions);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
    }

    private void setupPager() {
        pager.setAdapter(new PagePagerAdapter(this));
        ViewPager.OnPageChangeListener lst = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pausePlayback();
                releaseVideoResources();

                // Each page's view carries the tag "view" + its position
                String vid = "view" + pager.getCurrentItem();
                View vi = pager.findViewWithTag(vid);
                playerView = vi.findViewById(R.id.vv);

                currentPage = position;

                preparePlayerAt(position);
                titleText.setText(titles[currentPage]);
                descriptionText.setText(descriptions[currentPage]);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Tracks the page at the left edge during a swipe, so currentPage follows the
                // scroll before a page is selected.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(lst);
        // The pager does not report its starting page as selected, so the listener is called by
        // hand once the pager has run its first layout pass.
        pager.post(() -> notifyPageSelected(lst));
        dotsIndicator.setViewPager(pager);
    }

    private void onCloseClicked(View v) {
        pausePlayback();
        releaseVideoResources();
        finish();
    }

    private void notifyPageSelected(ViewPager.OnPageChangeListener l) {
        l.onPageSelected(pager.getCurrentItem());
    }

    /**
     * Either way the layout is invalidated, so it redraws after the system bars show or hide.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        ConstraintLayout layout = findViewById(R.id.tutorial_layout);
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
            layout.invalidate();

        else
            layout.invalidate();


    }


    private void setPagerItem(int position) {
        pager.setCurrentItem(position, true);
    }

    /**
     * Clearing playerView turns later pause and release calls into no-ops until a new page is
     * prepared.
     */
    private void releaseVideoResources() {
        if (playerView != null) {
            player.release();
            playerView.onPause();
            playerView = null;
        }
    }

    private void resumePlayback() {
        player.setPlayWhenReady(true);
    }

    /**
     * Goes through playerView.getPlayer(), so setPlayer must already have run, and
     * awaitingFirstFrame is set before prepare starts loading.
     */
    private void loadVideoItem(int position) {
        MediaItem.Builder item = new MediaItem.Builder();
        item.setUri(RawResourceDataSource.buildRawResourceUri(videoResIds[position]));

        MediaItem mediaItem = item.build();
        awaitingFirstFrame = true;



        playerView.getPlayer().setMediaItem(mediaItem);
        playerView.getPlayer().prepare();
    }

    /**
     * Keeps the position, so resumePlayback continues the same clip.
     */
    protected void pausePlayback() {
        if (playerView != null)
            player.setPlayWhenReady(false);
    }
}
