/*
 * Seeds the backend with one user and one article and starts the app as a first run. It pages to
 * the end of the four-page guide, taps it, and follows the started Main screen until a feed row
 * shows the article's title where it can be seen.
 */
package com.zalmevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.mAdapter.MainPagerListAdapter;
import com.zalmevik.ui.activity.guide.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartGoesThroughTheGuideToMainWithTheCommunityFeed() {
        String key = Backend.newUser("13900000001", "行者");
        Backend.call("POST", "app/article", key,
                "{\"title\":\"洱海骑行\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}");

        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Advances the looper clock three seconds so Welcome's delayed posts run before the guide
        // is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        ViewPager guide = welcome.findViewById(R.id.welcome_viewPager);
        assertEquals(4, guide.getAdapter().getCount());
        // Index 3 is the last of the four guide pages.
        guide.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (guide.getChildAt(i).hasOnClickListeners()) {
                guide.getChildAt(i).performClick();
            }
        }

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        ListView feed = main.findViewById(R.id.MainList);
        // The wrapping adapter's count includes its header and footer views, and the wait lasts
        // until that total is above two.
        Backend.await(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 2);
        MainPagerListAdapter rows = (MainPagerListAdapter) ((android.widget.HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter();
        boolean listed = false;
        for (int i = 0; i < rows.getCount(); i++) {
            // Builds each row fresh with no recycled view, so the check sees what getView gives
            // for that position.
            View row = rows.getView(i, null, feed);
            View title = row.findViewById(R.id.mP_Muser_name);
            boolean visible = true;
            // Walks from the title up to the row, so a hidden container anywhere in between counts
            // as hiding the title.
            for (View v = title; v != row; v = (View) v.getParent()) {
                visible &= v.getVisibility() == View.VISIBLE;
            }
            listed |= visible && "洱海骑行".contentEquals(((TextView) title).getText());
        }
        assertTrue(listed);
    }
}
