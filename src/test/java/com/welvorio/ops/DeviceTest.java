/*
 * Checks two bridges: RamHubHaptic turns a kind name into a vibration, and RamHubChrome colours
 * the window and sets light or dark bar icons from the page's colours. Every message goes through
 * send, so the bridge's work on the main looper has run before each assertion.
 */
package com.welvorio.ops;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.VibratorManager;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Haptics and system bars. */
public class DeviceTest extends AppTest {

    @Test
    public void hapticsVibratePerKind() throws Exception {
        start();
        ShadowVibrator v = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        // Each pair is the kind sent and the predefined effect name it should produce.
        String[][] predefined = {{"light", "CLICK"}, {"selection", "TICK"}, {"heavy", "HEAVY_CLICK"}};
        for (String[] p : predefined) {
            send("RamHubHaptic", p[0]);
            // Robolectric keeps predefined effects as segments alone
            assertEquals(p[0], "[Prebaked{effect=" + p[1] + ", strength=MEDIUM, fallback=true}]",
                    ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments").toString());
        }
        send("RamHubHaptic", "success");
        // Patterns alternate wait and vibrate times in milliseconds from a zero start; success is
        // two 12 ms pulses 70 ms apart.
        assertArrayEquals(new long[]{0, 12, 70, 12}, v.getPattern());
        send("RamHubHaptic", "warning");
        assertArrayEquals(new long[]{0, 28, 90, 28}, v.getPattern());
        send("RamHubHaptic", "error");
        // Error is three 30 ms pulses, each gap 60 ms.
        assertArrayEquals(new long[]{0, 30, 60, 30, 60, 30}, v.getPattern());
        send("RamHubHaptic", "medium");
        // Medium has no predefined effect here and comes out as a single 22 ms vibration.
        assertEquals(22, v.getMilliseconds());
    }

    private int barColor() {
        // The bar colour is read off the decor view's background, so the bridge is expected to set
        // a ColorDrawable there.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void systemBarsTakeThePageColoursAndIconAppearance() throws Exception {
        start();
        var bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        send("RamHubChrome", "{\"top\":\"rgb(10, 20, 30)\",\"dark\":true}");
        assertEquals(Color.rgb(10, 20, 30), barColor());
        // "dark":true turns both status and navigation icons light-off, for light icons on a dark
        // page.
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        send("RamHubChrome", "{\"top\":\"#abc\"}");
        // Three-digit hex expands per digit, #abc to #aabbcc; with no "dark" key the icons are
        // light.
        assertEquals(Color.parseColor("#aabbcc"), barColor());
        assertTrue(bars.isAppearanceLightStatusBars());

        send("RamHubChrome", "{\"top\":\"no colour\",\"dark\":true}");
        // An unreadable colour falls back by theme: #0C0C0F when dark is set, #F7F5F0 otherwise,
        // as the next case shows.
        assertEquals(Color.parseColor("#0C0C0F"), barColor());
        send("RamHubChrome", "{\"top\":\"teal(\"}");
        assertEquals(Color.parseColor("#F7F5F0"), barColor());
    }
}
