package com.welvorio.ops;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

/** Start, ready, back, push token and deep links. */
public class ShellTest extends AppTest {

    @Test
    public void startLoadsTheWebAppWithItsBridgesUnderTheCover() {
        start();
        assertEquals("https://oasisapp.example", shadowOf(web).getLastLoadedUrl());
        for (String b : new String[]{"RamHubFiles", "RamHubHaptic", "RamHubChrome", "RamHubReady", "RamHubCamera"})
            assertNotNull(b, shadowOf(web).getJavascriptInterface(b));
        ViewGroup content = activity.findViewById(android.R.id.content);
        ImageView cover = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.splash, shadowOf(cover.getDrawable()).getCreatedFromResId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("rah_default"));
    }
}
