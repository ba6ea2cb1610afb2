/*
 * Plays the guided camera end to end, with the test acting as the camera app. A RamHubCamera
 * message makes MainActivity start CoachCameraActivity for a result. The test builds that activity
 * from the captured intent, writes three bytes into each output uri and answers RESULT_OK. The
 * coach's result is then handed back to MainActivity, which must dispatch a ramhub:camera event
 * whose detail the tests read.
 */
package com.welvorio.ops;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The guided camera, with the test answering for the camera app. */
public class CameraTest extends AppTest {

    /** The page asks for shots; the coach screen runs; its answer goes back to MainActivity. */
    private JSONObject shoot(String json, int photos) throws Exception {
        start();
        send("RamHubCamera", json);
        // Robolectric records the launch but runs nothing, so the coach activity is built by hand
        // from this intent.
        ShadowActivity.IntentForResult coach = shadowOf(activity).getNextStartedActivityForResult();
        Activity cam = Robolectric.buildActivity(CoachCameraActivity.class, coach.intent).setup().get();
        for (int i = 0; i < photos; i++) {
            ShadowActivity.IntentForResult camera = shadowOf(cam).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Writing through the content resolver makes the file at the recorded path really hold
            // 3 bytes, which the first test checks.
            try (OutputStream o = cam.getContentResolver().openOutputStream(out)) { o.write(new byte[]{1, 2, 3}); }
            shadowOf(cam).receiveResult(camera.intent, Activity.RESULT_OK, null);
        }
        // After the last answer, takeNext finds no entry and finishes the coach activity.
        assertTrue(cam.isFinishing());
        shadowOf(activity).receiveResult(coach.intent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        // MainActivity handles the result on the main looper, so it must idle before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js(), js().startsWith("window.dispatchEvent(new CustomEvent('ramhub:camera',{detail:"));
        return detail();
    }

    @Test
    public void shotsComeBackToThePage() throws Exception {
        JSONArray done = shoot("{\"shots\":[{\"id\":\"front\",\"hint\":\"Front\"},{\"id\":\"back\",\"hint\":\"Back\"}]}", 2)
                .getJSONArray("done");
        assertEquals(2, done.length());
        assertEquals("front", done.getJSONObject(0).getString("id"));
        assertEquals("back", done.getJSONObject(1).getString("id"));
        for (int i = 0; i < 2; i++) assertEquals(3, new File(done.getJSONObject(i).getString("path")).length());
    }

    @Test
    public void malformedJsonComesBackEmpty() throws Exception {
        // "{shots" does not parse, so the coach finishes inside onCreate with no camera launch and
        // the page gets an empty done list.
        assertEquals(0, shoot("{shots", 0).getJSONArray("done").length());
    }
}
