/*
 * Serves a 12 by 7 PNG under one URL and nothing under another, asks one ImageLoader to display
 * both into fresh ImageViews, and waits until the served view holds a 12-pixel-wide bitmap and the
 * other view again has any drawable. The final checks compare the shown height with 7, and the
 * missing view's drawable with watchface_default by constant state.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.stubs.webhost.WebHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * ImageLoader shows a served picture, and watchface_default when there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void showsAServedPictureAndTheDefaultForAMissingOne() {
        Application application = RuntimeEnvironment.getApplication();
        WebHosts.clear();
        // Width and height differ, so the checks confirm both dimensions rather than a square
        // image.
        Bitmap picture = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded bitmap keeps its 12 by 7 size.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        WebHosts.serve("https://apps.example/shots/face.png", png.toByteArray());

        ImageLoader loader = new ImageLoader(application);
        ImageView served = new ImageView(application);
        ImageView missing = new ImageView(application);
        loader.displayImage("https://apps.example/shots/face.png", served);
        // Nothing is served at none.png, so this download fails.
        loader.displayImage("https://apps.example/shots/none.png", missing);
        // Cleared, so the wait ends only when the failed download has put the default back.
        missing.setImageDrawable(null);
        // A width of 12 singles out the served picture from any other BitmapDrawable in the view.
        WebHosts.idleUntil(() -> served.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) served.getDrawable()).getBitmap().getWidth() == 12
                && missing.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) served.getDrawable()).getBitmap();
        assertEquals(7, shown.getHeight());
        // Drawables loaded from the same resource share a ConstantState, so equal states show the
        // default resource is on display.
        assertTrue(missing.getDrawable().getConstantState()
                .equals(application.getDrawable(R.drawable.watchface_default).getConstantState()));
    }
}
