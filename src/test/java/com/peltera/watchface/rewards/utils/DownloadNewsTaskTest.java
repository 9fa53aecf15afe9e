/*
 * Seeds the file of already-seen news ids with "7,", serves a news list, and runs DownloadNewsTask
 * to check that only news that is unseen, flagged true and has seven fields becomes a
 * notification. The wait ends when the seen file reads "7,8,9,", showing that 8 and 9 were
 * recorded and the eight-field item 10 was not. Exactly one notification, id 9, is then expected.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.peltera.watchface.rewards.stubs.webhost.WebHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The news task turns unseen notify news into notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadNewsTaskTest {

    @Test
    public void notifiesOnlyUnseenNotifyNewsOfSevenFields() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before the seen file is written to external storage.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Seen ids are kept comma-terminated in this file under
        // NewsNotification.previousNewsFilePath.
        File newsFile = new File(NewsNotification.previousNewsFilePath, "peltera_watchface_news.nws");
        // The folder may not exist yet in a fresh test environment.
        newsFile.getParentFile().mkdirs();
        Files.write(newsFile.toPath(), "7,".getBytes(StandardCharsets.UTF_8));
        WebHosts.clear();
        // Fields: id, title, text, link, button label, an empty field, notify flag; item 10
        // carries an eighth field.
        WebHosts.serve("https://rewards-app.example/watchface/news_updates_tab.txt",
                "7,Seen,Already shown,https://site.example/7,Open,,true\n"
                        + "8,Quiet,No notice,https://site.example/8,Open,,false\n"
                        + "9,New face,Out now,https://site.example/9,Open,,true\n"
                        + "10,Eight fields,Dropped here,https://site.example/10,Open,,true,https://site.example/10.gif\n");

        // The constructor alone starts the task; nothing else is called.
        new DownloadNewsTask(application, true);
        // Item 8 is recorded as seen even though it is never notified.
        WebHosts.idleUntil(() -> read(newsFile).equals("7,8,9,"));

        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only 9 qualifies: 7 was already seen, 8 is flagged false, and 10 has eight fields.
        assertEquals(1, notifications.size());
        // The notification id equals the news id.
        Notification notification = notifications.getNotification(9);
        assertEquals("New face", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Out now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static String read(File file) {
        try {
            // A missing file reads as an empty string, so the wait simply continues until the file
            // is written.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
