/*
 * Runs UserWatchfaceFragment in a minimal host activity that records the size of each list it
 * receives on download completion, and checks the fragment against a served faces list and the
 * installed packages. The first test installs two of three served faces and marks one premium
 * through SecurePreferences. It expects the two installed rows sorted by title, with premium or
 * basic labels. The second test starts a load, pauses and resumes the activity, and loads again,
 * then waits for every AsyncTask pool task to finish, expecting one completion of one face and one
 * row. Both tests start loading by calling loadWatchFaces themselves after commitNow.
 */
package com.peltera.watchface.rewards.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.WatchFace;
import com.peltera.watchface.rewards.stubs.webhost.WebHosts;
import com.peltera.watchface.rewards.utils.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * "My watch faces": the installed faces of the list, sorted, labelled premium or basic.
 */
@RunWith(RobolectricTestRunner.class)
public class UserWatchfaceFragmentTest {

    /**
     * The smallest host the fragment accepts.
     */
    public static class Host extends AppCompatActivity implements UserWatchfaceFragment.OnUserWatchFaceInteraction {
        /**
         * One entry per completion callback, holding the list size; a repeated or doubled delivery
         * shows up as extra entries or a larger size.
         */
        final List<Integer> downloads = new ArrayList<>();

        @Override
        public void onUserWatchFaceDownloadComplete(ArrayList<WatchFace> remoteUserWatchFaceArrayList) {
            downloads.add(remoteUserWatchFaceArrayList.size());
        }
    }

    @Test
    public void listsInstalledFacesSortedAndLabelled() {
        WebHosts.clear();
        // Zeta is served first and Delta last, so Delta appearing before Zeta in the list shows a
        // sort by title rather than file order.
        WebHosts.serve("https://appmaker.example/WatchFaces.txt",
                "Zeta,https://appmaker.example/zeta.png,market://details?id=com.example.zeta,true\n"
                        + "Omega,https://appmaker.example/omega.png,market://details?id=com.example.omega,true\n"
                        + "Delta,https://appmaker.example/delta.png,market://details?id=com.example.delta,true,https://appmaker.example/delta.gif\n");
        install("com.example.zeta");
        // Omega stays uninstalled and must be left out.
        install("com.example.delta");
        // Zeta's package is the only premium entry, so Zeta should read premium and Delta basic.
        new SecurePreferences(RuntimeEnvironment.getApplication(), "preferences", "SECURE_PREFS_KEY_PLACEHOLDER", true)
                .put("PremiumWatchFaceList", "com.example.zeta");

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        UserWatchfaceFragment fragment = new UserWatchfaceFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Loading is not left to the fragment's own lifecycle here; the test starts it explicitly.
        fragment.loadWatchFaces();
        View main = host.findViewById(R.id.userWatchFacesMain_linearLayout);
        WebHosts.idleUntil(() -> main.getVisibility() == View.VISIBLE);

        ListView list = host.findViewById(R.id.userWatchFaces_listView);
        // 3 served faces minus uninstalled Omega gives 2 rows.
        assertEquals(2, list.getAdapter().getCount());
        // A 4000-pixel-tall exact layout creates both rows as children, so child index equals
        // adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Delta comes first although it was served last, and has no premium entry, so it gets the
        // basic label.
        assertRow(list.getChildAt(0), "Delta", host.getString(R.string.basic_version));
        assertRow(list.getChildAt(1), "Zeta", host.getString(R.string.premium_version));
    }

    @Test
    public void aReloadAfterAPauseMidDownloadListsEachFaceOnce() {
        WebHosts.clear();
        WebHosts.serve("https://appmaker.example/WatchFaces.txt",
                "Zeta,https://appmaker.example/zeta.png,market://details?id=com.example.zeta,true\n");
        install("com.example.zeta");
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        UserWatchfaceFragment fragment = new UserWatchfaceFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.loadWatchFaces();
        // Pausing and resuming while the first download may still be running.
        controller.pause().resume();
        // The second load overlaps the first; the expectation is still one completion holding one
        // face.
        fragment.loadWatchFaces();
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, and the cast exposes its task
        // counts.
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both parts are needed: a non-empty downloads list alone could end the wait while the
        // second load is still running.
        WebHosts.idleUntil(() -> downloads.getCompletedTaskCount() == downloads.getTaskCount() && !host.downloads.isEmpty());
        // A final idle delivers any callback the last task posted after the condition held.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly [1]: a second completion would give [1, 1], and a doubled list [2].
        assertEquals(Arrays.asList(1), host.downloads);
        assertEquals(1, ((ListView) host.findViewById(R.id.userWatchFaces_listView)).getAdapter().getCount());
    }

    private static void assertRow(View row, String title, String label) {
        assertEquals(title, ((TextView) row.findViewById(R.id.watchFaceTitle_textView)).getText().toString());
        assertEquals(label, ((TextView) row.findViewById(R.id.premiumVersion_textView)).getText().toString());
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
