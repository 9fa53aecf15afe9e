package com.peltera.watchface.rewards.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.activities.MainActivity;
import com.peltera.watchface.rewards.stubs.webhost.WebHosts;
import com.peltera.watchface.rewards.utils.NewsNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The news tab, fed by the web hosts' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    private static final String NEWS_URL = "https://apps.example/watchface/news_updates.txt";

    @Before
    public void setUp() throws Exception {
        WebHosts.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the file gone no id counts as seen, so the first flagged line in a test starts an
        // alert.
        newsFile().delete();
    }

    @Test
    public void listsSevenAndEightFieldLinesSkipsMalformedOnesAndOpensALink() {
        // Only the first two lines are expected to be kept, with seven and eight fields and
        // numeric ids; the non-numeric id and the three-field line are skipped, giving 2 rows.
        WebHosts.serve(NEWS_URL,
                "1,Summer faces,Three new faces,https://site.example/summer,See them,,false\n"
                        + "2,Winter faces,Snow everywhere,https://site.example/winter,Watch,,false,https://site.example/w.gif\n"
                        + "x,Bad id,Body,https://site.example/x,Link,,false\n"
                        + "3,Too few,fields\n");
        AppCompatActivity activity = showNews();

        ListView list = activity.findViewById(R.id.news_listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the eight-field line, and its extra last field leaves heading and body as
        // shown.
        View row = rowOf(list, 1);
        assertEquals("Winter faces", ((TextView) row.findViewById(R.id.news_heading_textView)).getText().toString());
        assertEquals("Snow everywhere", ((TextView) row.findViewById(R.id.news_body_textView)).getText().toString());

        // Clicking the link view is expected to open the line's fourth field as an ACTION_VIEW
        // intent.
        row.findViewById(R.id.news_link_textView).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://site.example/winter"), opened.getData());
    }

    @Test
    public void emptyFileShowsNoNews() {
        // An empty download has no lines, so the no-news text shows and the list is gone.
        WebHosts.serve(NEWS_URL, "");
        AppCompatActivity activity = showNews();

        TextView noNews = activity.findViewById(R.id.news_noNews_textView);
        assertEquals(View.VISIBLE, noNews.getVisibility());
        assertEquals(activity.getString(R.string.no_news), noNews.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.news_listView).getVisibility());
    }

    @Test
    public void unseenNotifyNewsOpensTheAlertOnceAndIsRemembered() throws Exception {
        // The last field true flags the line to notify; once handled, the file holds the id
        // followed by a comma, "5,".
        WebHosts.serve(NEWS_URL, "5,Sale,Half price today,https://site.example/sale,Shop now,,true\n");
        AppCompatActivity first = showNews();
        WebHosts.idleUntil(() -> readNewsFile().equals("5,"));

        // The alert goes back to MainActivity with action displayNewsAlert and the line's title,
        // body, link and link text as extras.
        Intent alert = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("displayNewsAlert", alert.getAction());
        assertEquals("Sale", alert.getStringExtra("title"));
        assertEquals("Half price today", alert.getStringExtra("body"));
        assertEquals("https://site.example/sale", alert.getStringExtra("link"));
        assertEquals("Shop now", alert.getStringExtra("linkDescription"));

        // A later download with the same news and one more: no alert again, both ids remembered.
        WebHosts.serve(NEWS_URL, "5,Sale,Half price today,https://site.example/sale,Shop now,,true\n"
                + "6,Tip,Long press to change,https://site.example/tip,Read,,false\n");
        // A fresh activity starts with an empty started-activity queue; id 5 is already in the
        // file and 6 is not flagged, so nothing is started, and the file grows to "5,6,".
        AppCompatActivity second = showNews();
        WebHosts.idleUntil(() -> readNewsFile().equals("5,6,"));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    private static AppCompatActivity showNews() {
        // A bare AppCompatActivity hosts the fragment, keeping MainActivity's own setup out of
        // these tests.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new NewsFragment()).commitNow();
        // The layout is looked up once before waiting; both the list case and the no-news case
        // make it visible, so its visibility marks the download as handled.
        View main = activity.findViewById(R.id.newsMain_linearLayout);
        WebHosts.idleUntil(() -> main.getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * The row as the list lays it out on screen.
     */
    static View rowOf(ListView list, int position) {
        // Without measure and layout the ListView has no child views; 4000 pixels is tall enough
        // for the rows these tests use, and children are indexed from the first visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * The seen-ids file NewsNotification keeps on external storage (its folder is fixed when the
     * class loads).
     */
    private static File newsFile() throws Exception {
        // The private static folder is read by reflection so the test finds the same file the
        // class chose when it loaded.
        java.lang.reflect.Field folder = NewsNotification.class.getDeclaredField("previousNewsFilePath");
        folder.setAccessible(true);
        return new File((File) folder.get(null), "peltera_watchface_news.nws");
    }

    private static String readNewsFile() {
        try {
            File file = newsFile();
            // A missing file reads as empty, so idleUntil checks keep waiting instead of failing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            // Checked exceptions are wrapped because this runs inside idleUntil's lambda, which
            // cannot throw them.
            throw new AssertionError(e);
        }
    }
}
