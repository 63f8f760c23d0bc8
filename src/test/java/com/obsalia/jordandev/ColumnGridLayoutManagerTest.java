/*
 * Checks that ColumnGridLayoutManager replaces the column count given to it with one chosen from
 * the screen width qualifier. A wide screen gets 4 columns and keeps them when the view is
 * reattached, while a narrow screen keeps the 3 it was built with.
 */
package com.obsalia.jordandev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static RecyclerView laidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // At mdpi, 1600 px is 1600 dp. The narrow test gets the same view width, so its result
        // rests on the screen qualifier, not the view.
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper lets the queued layout passes run before the width is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1600, view.getWidth());
        return view;
    }

    private static int spanCount(RecyclerView view) {
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void wideScreenTakesTheColumnCountThatMatchesItsWidth() {
        RecyclerView view = laidOut();
        assertEquals(4, spanCount(view));

        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        // Reattaching runs layout again; the span count must not fall back to 3.
        parent.addView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(4, spanCount(view));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void narrowScreenKeepsTheDefault() {
        assertEquals(3, spanCount(laidOut()));
    }
}
