/*
 * Runs OtherWatchFacesFragment inside a plain AppCompatActivity against a served faces list, and
 * checks that only faces whose package the package manager lacks reach the grid. Each listed face
 * gets a download or a coming-soon button, chosen by its fourth field. setUp empties the served
 * files, grants external storage write and installs the gamma package, so every test starts with
 * one face already installed. showMoreFaces adds the fragment and idles the main looper until the
 * main layout is visible; buttonOf then lays the grid out so its cells exist to be read.
 */
package com.peltera.watchface.rewards.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.stubs.webhost.WebHosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The more-watch-faces tab lists what is not installed yet.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherWatchFacesFragmentTest {

    /**
     * Both tests serve this file; WebHosts stores a file under the URL's host and path, so this
     * must be the exact URL the fragment downloads.
     */
    private static final String FACES_URL = "https://apps.example/WatchFaces.txt";

    @Before
    public void setUp() {
        // Deletes files served by an earlier test, so a stale faces list cannot answer this one.
        WebHosts.clear();
        // Granted before showMoreFaces adds the fragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gamma is installed in every test, so a served Gamma row must never reach the grid.
        install("com.example.gamma");
    }

    @Test
    public void listsFacesNotInstalledWithDownloadOrComingSoon() {
        // Rows are comma-separated: title, picture URL, store link, then a true or false flag;
        // Beta adds a fifth field. Three rows minus installed Gamma leave Alpha (true) and Beta
        // (false).
        WebHosts.serve(FACES_URL,
                "Alpha,https://apps.example/alpha.png,market://details?id=com.example.alpha,true\n"
                        + "Beta,https://apps.example/beta.png,market://details?id=com.example.beta,false,https://apps.example/beta.gif\n"
                        + "Gamma,https://apps.example/gamma.png,market://details?id=com.example.gamma,true\n");
        AppCompatActivity activity = showMoreFaces();

        GridView grid = activity.findViewById(R.id.watchFaces_listView);
        // 3 served rows minus 1 installed package gives 2 cells, in served order.
        assertEquals(2, grid.getAdapter().getCount());
        Button alpha = buttonOf(grid, 0, "Alpha");
        assertEquals(activity.getString(R.string.download_button), alpha.getText().toString());
        assertTrue(alpha.isEnabled());
        Button beta = buttonOf(grid, 1, "Beta");
        assertEquals(activity.getString(R.string.coming_soon), beta.getText().toString());
        // A false flag yields the coming-soon text on a disabled button; Beta's extra fifth field
        // does not keep it out of the grid.
        assertFalse(beta.isEnabled());
    }

    @Test
    public void showsNoConnectionWhenEveryFaceIsInstalled() {
        // The only served face is the installed one, so nothing remains to list.
        WebHosts.serve(FACES_URL, "Gamma,https://apps.example/gamma.png,market://details?id=com.example.gamma,true\n");
        AppCompatActivity activity = showMoreFaces();

        // With zero faces left the fragment shows the no-connection text and hides the grid
        // entirely, instead of showing an empty grid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noConnection_textView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.watchFaces_listView).getVisibility());
    }

    private static AppCompatActivity showMoreFaces() {
        // setup() takes the activity through create, start and resume, so a fragment transaction
        // can be committed at once.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new OtherWatchFacesFragment()).commitNow();
        View main = activity.findViewById(R.id.moreWatchfacesMain_linearLayout);
        // The download runs on another thread; idleUntil keeps idling the main looper until the
        // layout shows, and fails after ten seconds.
        WebHosts.idleUntil(() -> main.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Button buttonOf(GridView grid, int position, String title) {
        // An unmeasured GridView has no child views; a 1080 by 4000 exact layout creates them,
        // tall enough that every row fits from the top, so child index equals adapter position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        View cell = grid.getChildAt(position);
        // Checking the title first makes a wrong order fail here, not later on the button text.
        assertEquals(title, ((TextView) cell.findViewById(R.id.watchFaceTitle_textView)).getText().toString());
        return cell.findViewById(R.id.watchFaceDownload_button);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The shadow package manager now reports this package as installed to the app's lookups.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
