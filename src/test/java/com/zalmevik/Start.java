/*
 * Drives the app's start under Robolectric for about ten seconds. Each second it runs the main
 * looper, pages through the guide if it is showing, and swaps in any activity the current one
 * started. Only the last screen reached is printed and drawn.
 */
package com.zalmevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmevik.ui.activity.guide.Welcome;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, Android's host here (see README): launches Welcome, lets it go on
 * to the screens it starts, prints the screen shown with its visible texts, and writes target/start.png.
 * Not a test of the suite: run it with -Dtest=Start and the backend's address in -Dzalmevik.baseUrl.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(Welcome.class).setup().get();
        // Ten rounds of ten 100 ms steps. The real sleep lets work on other threads progress while
        // the looper clock advances by the same amount.
        for (int second = 0; second < 10; second++) {
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            ViewPager guide = shown.findViewById(R.id.welcome_viewPager);
            // Checked every round, so the guide is handled whenever it is visible and has an
            // adapter.
            if (guide != null && guide.getVisibility() == View.VISIBLE && guide.getAdapter() != null) {
                tapLastGuidePage(guide);
            }
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // followed once, at most one per round.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("started " + next.getComponent().getClassName());
            }
        }
        System.out.println("screen shown: " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the class's native graphics mode
        // gives the drawing real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Throws if the target folder does not exist, and overwrites the file on each run.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /** The first-run guide waits for the user: show each page, then tap the last one. */
    private static void tapLastGuidePage(ViewPager guide) {
        int last = guide.getAdapter().getCount() - 1;
        for (int page = 0; page <= last; page++) {
            // Idles after each page so the page change is handled before the next one.
            guide.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            System.out.println("guide page " + (page + 1) + " of " + (last + 1));
        }
        // Clicks every child that has a listener, not just the last page's view.
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (guide.getChildAt(i).hasOnClickListeners()) {
                guide.getChildAt(i).performClick();
            }
        }
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped whole, so texts under a GONE or INVISIBLE parent are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
