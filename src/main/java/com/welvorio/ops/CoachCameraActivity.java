/*
 * Steps through the shots the page asks for, one camera capture per entry, and returns what was
 * captured as JSON. onCreate reads the "shots" array from the "json" extra. takeNext shows the
 * entry's hint, makes a new cache file and launches the TakePicture contract with a FileProvider
 * uri for it. The callback records the id and path, advances next and calls takeNext again. When
 * the list runs out or a capture is not confirmed, finishWithDone returns {"done":[...]} with
 * RESULT_OK.
 */
package com.welvorio.ops;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

// بيمشي المستخدم على اللقطات اللي الصفحة طالباها واحدة واحدة: يعرض التلميح ويصوّر بتطبيق الكاميرا.
public class CoachCameraActivity extends ComponentActivity {

    /**
     * One {id, path} per confirmed capture, in order, so a run cut short still returns the shots
     * taken before it.
     */
    private final JSONArray done = new JSONArray();
    private JSONArray shots = new JSONArray();
    /**
     * Index into shots of the capture in progress; it is also part of the file name.
     */
    private int next;
    /**
     * Set before each launch and read in the callback, which gets only a boolean from the
     * contract.
     */
    private File shot;

    private final ActivityResultLauncher<Uri> camera =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
                // A false or null answer, such as backing out of the camera, ends the whole run
                // rather than asking again.
                if (!Boolean.TRUE.equals(ok)) { finishWithDone(); return; }
                try {
                    done.put(new JSONObject().put("id", shots.getJSONObject(next).optString("id"))
                            .put("path", shot.getAbsolutePath()));
                } catch (Exception ignored) {}
                next++;
                takeNext();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extra, invalid JSON or no "shots" key leaves the empty array, so takeNext
            // finishes at once with an empty done list.
            shots = new JSONObject(getIntent().getStringExtra("json")).getJSONArray("shots");
        } catch (Exception ignored) {}
        takeNext();
    }

    private void takeNext() {
        // Null past the end of the array or for a non-object entry, and either ends the run; with
        // two shots it ends once next reaches 2.
        JSONObject s = shots.optJSONObject(next);
        if (s == null) { finishWithDone(); return; }
        Toast.makeText(this, s.optString("hint"), Toast.LENGTH_LONG).show();
        File dir = new File(getCacheDir(), "ramhub");
        dir.mkdirs();
        // Millis plus index gives names like shot-<millis>-0.jpg, so one run's files do not
        // overwrite each other.
        shot = new File(dir, "shot-" + System.currentTimeMillis() + "-" + next + ".jpg");
        camera.launch(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", shot));
    }

    private void finishWithDone() {
        // The array's toString is spliced in, giving e.g.
        // {"done":[{"id":"front","path":".../shot-<millis>-0.jpg"}]}.
        setResult(RESULT_OK, new Intent().putExtra("result", "{\"done\":" + done + "}"));
        finish();
    }
}
