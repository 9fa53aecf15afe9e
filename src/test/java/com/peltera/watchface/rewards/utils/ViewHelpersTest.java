/*
 * Exercises three view helpers under Robolectric. ItemOffsetDecoration is checked through a real
 * RecyclerView laid out by hand, and Fab through its visibility. Shimmer is a thread that posts
 * colour steps to the main looper, so it is checked by running those posted tasks one at a time
 * and inspecting the spans left on a TextView.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltera.watchface.rewards.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The spacing, the animated button and the shimmering text do what their callers ask.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {

    @Test
    public void itemOffsetIsSetOnEverySide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new ItemOffsetDecoration(8));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Measuring and laying out by hand attaches the single item. getChildAt(0) then returns
        // it, and the decoration's insets can be read per side from the layout manager.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);

        View item = list.getChildAt(0);
        assertEquals(8, layoutManager.getLeftDecorationWidth(item));
        assertEquals(8, layoutManager.getTopDecorationHeight(item));
        assertEquals(8, layoutManager.getRightDecorationWidth(item));
        assertEquals(8, layoutManager.getBottomDecorationHeight(item));
    }

    @Test
    public void fabHideAndShowChangeItsVisibility() {
        Fab fab = new Fab(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

        // hide leaves the button INVISIBLE rather than GONE.
        fab.hide();
        assertEquals(View.INVISIBLE, fab.getVisibility());
        fab.show();
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void shimmerHighlightsCharGapsFromTheFirstStepAndGivesTheColourBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView textView = new TextView(activity);
        textView.setText("Rewards");
        textView.setTextColor(Color.BLACK);

        // Here charGaps is 3. Building the Shimmer already sets the text to white_25 before start
        // is called, while the earlier black is the colour the highlight uses.
        Shimmer shimmer = new Shimmer(activity, activity, 3, 5, textView);
        assertEquals(activity.getResources().getColor(R.color.white_25), textView.getCurrentTextColor());
        shimmer.start();
        // Waits up to about two seconds (200 steps of 10 ms) for the Shimmer thread to post its
        // first step to the main looper.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The first step alone: it highlights the first charGaps characters.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Spanned text = (Spanned) textView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // There is only one span, and it is in black, the colour set before the Shimmer replaced
        // it.
        assertEquals(1, spans.length);
        assertEquals(Color.BLACK, spans[0].getForegroundColor());
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));

        // After stopShimmer and a join of at most one second, the text colour is back to black.
        shimmer.stopShimmer();
        shimmer.join(1000);
        assertEquals(Color.BLACK, textView.getCurrentTextColor());
    }

    @Test
    public void shimmerOnTextThatWasEmptyAtTheStartLeavesTheLaterTextAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView textView = new TextView(activity);
        // The Shimmer is built while the TextView is still empty, and the text is set only
        // afterwards.
        Shimmer shimmer = new Shimmer(activity, activity, 1, 5, textView);
        textView.setText("3/$2.99");
        shimmer.start();
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Running exactly one posted step leaves "3/$2.99" as plain text, with no spans applied.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(textView.getText() instanceof Spanned);

        shimmer.stopShimmer();
        shimmer.join(1000);
    }
}
