/*
 * Drives the wallpaper service on Robolectric's paused main looper: each test fixes the emulated
 * clock and stored preferences, starts an engine, then advances the looper and reads the engine's
 * private views by field name. The assertions cover the countdown digits before and after the
 * deadline, how the deadline follows the default time zone, how colour and message codes change
 * the views on later frames, how visibility and surface loss stop updates, and that a
 * native-graphics rendering keeps every part inside its bounds in the chosen colour. The default
 * zone is changed by some tests and restored after each one.
 */
package com.lanmera.vaultcntdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmera.vaultcntdown")
public class VaultWallpaperServiceTest
{
    /** 10 Nov 2015 00:00 local time, as the service computes it. */
    private static long deadline()
    {
        // getRawOffset ignores daylight saving, so in GMT+02:00 the offset of 7200000 ms moves the
        // deadline two hours earlier and in GMT-05:00 five hours later.
        return 1447113600000L - TimeZone.getDefault().getRawOffset();
    }

    /**
     * Captured when JUnit builds the instance for each test, so restoreZone undoes any setDefault
     * made by that test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private VaultWallpaperService service;
    private WallpaperService.Engine engine;

    @After
    public void restoreZone()
    {
        TimeZone.setDefault(zone);
    }

    /** Sets the app's clock and preferences, then starts an engine as the wallpaper picker does. */
    private void start(long now, String color, String text)
    {
        // The clock must be set before the service starts so its first computed frame already uses
        // this time.
        SystemClock.setCurrentTimeMillis(now);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("color", color).putString("text", text).commit();
        service = Robolectric.setupService(VaultWallpaperService.class);
        engine = service.onCreateEngine();
        // Runs the frame posted at creation so the views hold text before the caller asserts.
        idle(0);
    }

    private void setPreference(String key, String value)
    {
        // Uses the service as context; default preferences resolve to the same file the service
        // reads, so the change shows up on its next frame.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString(key, value).commit();
    }

    static void idle(long millis)
    {
        // idleFor advances the paused looper's clock and runs every task that comes due, which is
        // how the service's delayed frames are triggered here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TextView view(String field)
    {
        // Reads a private field by name, so renaming a view field in the service breaks these
        // tests.
        return ReflectionHelpers.getField(service, field);
    }

    private String digits()
    {
        return view("months").getText() + " " + view("days").getText() + " " + view("hours").getText()
                + " " + view("minutes").getText() + " " + view("seconds").getText();
    }

    private int color(int id)
    {
        return service.getResources().getColor(id);
    }

    @Test
    public void afterTheDeadlineShowsTheEndTextAndZeroes()
    {
        // Relies on the real current time being past the deadline.
        start(System.currentTimeMillis(), null, "na");
        idle(2000);
        assertEquals("The world has ended", view("seal").getText().toString());
        assertEquals("00 00 00 00 00", digits());
    }

    @Test
    public void beforeTheDeadlineCountsDownUnderTheLeadText()
    {
        // 26 h 3 min 4 s is 93784000 ms, shown as 00 months, 01 day, 02 hours, 03 minutes, 04
        // seconds.
        long left = ((26 * 60 + 3) * 60 + 4) * 1000L;
        start(deadline() - left, null, null);
        assertEquals("Vault 111 seals in", view("seal").getText().toString());
        assertEquals("00 01 02 03 04", digits());
        idle(1000);
        assertEquals("00 01 02 03 03", digits());
        for (String id : new String[] {"GMT+02:00", "GMT-05:00"})
        {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            // Exactly 23 h left must read 00 00 23 00 00 in each zone, so the countdown uses the
            // same zone-shifted deadline.
            start(deadline() - 23 * 60 * 60 * 1000L, null, null);
            assertEquals(id, "00 00 23 00 00", digits());
        }
    }

    @Test
    public void clockMovedBackBeforeTheDeadlineRestoresTheLeadText()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        start(deadline() + 30 * 60 * 1000L, null, "bf");
        assertEquals("The bombs fell", view("seal").getText().toString());
        // Switching to GMT-05:00 moves the deadline five hours later; after one more second the
        // clock is 30 min 1 s past the old deadline, leaving 4 h 29 min 59 s, and the lead text
        // returns.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        idle(1000);
        assertEquals("Bombs fall in", view("seal").getText().toString());
        assertEquals("00 00 04 29 59", digits());
    }

    @Test
    public void colourCodesTintEveryTextAndTheLogo()
    {
        start(deadline(), null, null);
        assertEquals(color(R.color.green), view("seconds").getCurrentTextColor());
        setPreference("color", "r");
        // The test expects a preference change to show up on a frame within 125 ms.
        idle(125);
        ImageView logo = ((View)ReflectionHelpers.getField(service, "v")).findViewById(R.id.logo);
        // PorterDuffColorFilter compares equal on colour and mode, so the logo must be tinted red
        // with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(color(R.color.red), PorterDuff.Mode.SRC_ATOP), logo.getColorFilter());
        assertEquals(color(R.color.red), view("seal").getCurrentTextColor());
        assertEquals(color(R.color.red), view("months").getCurrentTextColor());
        // An unrecognised colour code must fall back to amber rather than keep red.
        setPreference("color", "zz");
        idle(125);
        assertEquals(color(R.color.amber), view("seal").getCurrentTextColor());
    }

    @Test
    public void messageCodesPickTheTextOnTheNextFrame()
    {
        start(deadline() - 60 * 60 * 1000L, null, null);
        setPreference("text", "vo");
        idle(125);
        assertEquals("Vault 111 opens in", view("seal").getText().toString());
        // An unrecognised message code leaves the previous text, while "bl" below clears it.
        setPreference("text", "unknown");
        idle(125);
        assertEquals("Vault 111 opens in", view("seal").getText().toString());
        setPreference("text", "bl");
        idle(125);
        assertEquals("", view("seal").getText().toString());
    }

    @Test
    public void hiddenOrDestroyedStopsTheFramesAndShownResumesThem()
    {
        start(deadline(), "g", null);
        // While hidden no frame runs, so the colour change is not applied even after a second.
        engine.onVisibilityChanged(false);
        setPreference("color", "b");
        idle(1000);
        assertEquals(color(R.color.green), view("hours").getCurrentTextColor());
        engine.onVisibilityChanged(true);
        // Showing again must redraw at once, without waiting for a delay.
        idle(0);
        assertEquals(color(R.color.blue), view("hours").getCurrentTextColor());
        // Losing the surface stops the frames the same way hiding does.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        setPreference("color", "w");
        idle(1000);
        assertEquals(color(R.color.blue), view("hours").getCurrentTextColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsEveryPartUnclippedInTheChosenColour()
    {
        start(System.currentTimeMillis(), "ot", "vo");
        idle(2000);
        assertDrawn(color(R.color.orange_tint));
        // The second start runs under a different screen configuration, so the layout checks below
        // hold for both sizes.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xhdpi");
        start(System.currentTimeMillis(), "b", "f4");
        assertDrawn(color(R.color.blue));
    }

    /** Draws the engine's view to a bitmap, as draw() does to the wallpaper's canvas. */
    private void assertDrawn(int color)
    {
        View root = ReflectionHelpers.getField(service, "v");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        View logo = root.findViewById(R.id.logo);
        // The logo's centre pixel must match the colour exactly, which requires the tint to cover
        // the image's own colours.
        assertEquals(color, bitmap.getPixel((logo.getLeft() + logo.getRight()) / 2, (logo.getTop() + logo.getBottom()) / 2));
        for (String field : new String[] {"seal", "months", "days", "hours", "minutes", "seconds"})
        {
            TextView view = view(field);
            Layout layout = view.getLayout();
            int width = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
            // The text layout must fit inside the view's content height and each line within its
            // content width, so nothing is clipped.
            assertTrue(field, layout.getHeight() <= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom());
            for (int line = 0; line < layout.getLineCount(); line++)
            {
                assertTrue(field, layout.getLineWidth(line) <= width);
            }
            Rect box = new Rect();
            view.getHitRect(box);
            // Every view's hit rectangle must lie inside the root, keeping it on screen.
            assertTrue(field, new Rect(0, 0, root.getWidth(), root.getHeight()).contains(box));
            int lit = 0;
            for (int x = box.left; x < box.right; x++)
            {
                for (int y = box.top; y < box.bottom; y++)
                {
                    // Counts only pixels exactly equal to the chosen colour; more than 20 shows
                    // the view really drew text in that colour.
                    lit += bitmap.getPixel(x, y) == color ? 1 : 0;
                }
            }
            assertTrue(field + " draws " + lit, lit > 20);
        }
    }
}
