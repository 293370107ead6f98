/*
 * Checks IntroActivity's four-slide pager: moving to the last slide updates the indicator image
 * and shows that slide's header text and color, and back steps to the previous page, with the
 * indicator following.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest extends AppTestSupport {

    @Test
    public void fourSlidesWithAnIndicatorThatFollowsThePageAndBackStepsOnePageBack() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());

        pager.setCurrentItem(3);
        // Runs the page-change work posted to the main looper before the indicator is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_slide_4, indicator(intro));
        TextView header = pager.findViewWithTag(3).findViewById(R.id.header);
        assertEquals(intro.getString(R.string.slide_4_header), header.getText().toString());
        assertEquals(intro.getColor(R.color.slide_4_color), header.getCurrentTextColor());

        intro.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back moves from page 3 to page 2 instead of leaving the activity.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.ic_slide_3, indicator(intro));
    }

    private static int indicator(IntroActivity intro) {
        ImageView indication = intro.findViewById(R.id.indication);
        // Compares the resource id the drawable was created from, since the drawable objects
        // themselves are not compared by value.
        return shadowOf(indication.getDrawable()).getCreatedFromResId();
    }
}
