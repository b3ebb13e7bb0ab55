/*
 * Checks the tutorial pager: six pages that wrap around under next and prev, a row of dots that
 * marks the current page, and a resume that keeps the same adapter and page. It also checks that
 * the close button finishes the screen. The opening and every click are followed by an 800 ms idle
 * so page changes and posted updates finish before titles and positions are read.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdafen.cropvideos.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.billing.TestBilling;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private ActivityController<TutorialActivity> controller;
    private TutorialActivity activity;
    private ViewPager pager;
    /**
     * Expected page titles from resources, indexed by page.
     */
    private String[] titles;

    @Before
    public void open() throws Exception {
        TestBilling.reset();
        controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.viewpager);
        titles = activity.getResources().getStringArray(R.array.tutorial_titles);
        settle();
    }

    @Test
    public void nextAndPrevWrapAroundSixPagesAndTheDotsFollow() {
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(titles[0], title());
        // Prev from page 0 wraps to the last page, 5, whose dot becomes selected; next from 5
        // wraps back to 0.
        click(R.id.tutorial_prev);
        assertEquals(5, pager.getCurrentItem());
        assertEquals(titles[5], title());
        assertTrue(((ViewGroup) activity.findViewById(R.id.dots_indicator)).getChildAt(5).isSelected());
        click(R.id.tutorial_next);
        assertEquals(0, pager.getCurrentItem());
        click(R.id.tutorial_next);
        assertEquals(titles[1], title());
    }

    @Test
    public void aResumeKeepsThePagerAsItIs() {
        click(R.id.tutorial_next);
        PagerAdapter adapter = pager.getAdapter();
        // After pause and resume the adapter must be the same object and the page unchanged, so
        // next still moves from 1 to 2.
        controller.pause().resume();
        settle();
        assertSame(adapter, pager.getAdapter());
        assertEquals(1, pager.getCurrentItem());
        click(R.id.tutorial_next);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void closeFinishes() {
        click(R.id.tutorial_close);
        assertTrue(activity.isFinishing());
    }

    private String title() {
        // Reads the title shown for the current page.
        return ((TextView) activity.findViewById(R.id.tutorial_title)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }
}
