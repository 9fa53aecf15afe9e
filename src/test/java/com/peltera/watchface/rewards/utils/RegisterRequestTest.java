package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.peltera.watchface.rewards.stubs.webhost.WebHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A register request sent through Volley reaches register.php with its three fields.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterRequestTest {

    @Test
    public void postsEmailNameAndPassword() {
        WebHosts.clear();
        List<String> responses = new ArrayList<>();
        // The queue Volley.newRequestQueue builds, made by hand: that method also names Apache
        // HttpClient, which Android 15 (and so Robolectric) no longer has.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();
        try {
            queue.add(new RegisterRequest("ann@mail.example", "Ann Lee", "s3cret&more", responses::add));
            WebHosts.idleUntil(() -> !responses.isEmpty());
        } finally {
            queue.stop();
        }

        Map<String, String> expected = new HashMap<>();
        expected.put("email", "ann@mail.example");
        expected.put("name", "Ann Lee");
        expected.put("password", "s3cret&more");
        assertEquals(1, WebHosts.registrations().size());
        assertEquals(expected, WebHosts.registrations().get(0));
    }
}
