/*
 * Checks the settings screen from three sides: the wallpaper's metadata must name it as the
 * settings activity, its two list choices must be stored under the "color" and "text" keys that a
 * freshly started wallpaper service then displays, and a paused screen must store nothing.
 * Preferences are read back through the shared default preferences instance held in a field, and
 * the service side reuses the looper helper from the wallpaper service tests.
 */
package com.lanmera.vaultcntdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmera.vaultcntdown")
public class VaultColorPreferencesTest
{
    /**
     * Default preferences of the application; the assertions expect the activity's lists to
     * persist into this same store under the "color" and "text" keys.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * findPreference on a PreferenceActivity is deprecated, hence the suppression; the cast
     * assumes both keys name ListPreference entries.
     */
    @SuppressWarnings("deprecation")
    private static ListPreference list(VaultColorPreferences activity, String key)
    {
        return (ListPreference)activity.findPreference(key);
    }

    @Test
    public void wallpaperPickerFindsTheSettingsActivity() throws Exception
    {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
        // WallpaperInfo parses the service's wallpaper meta-data, and get(0) requires at least one
        // service answering the wallpaper interface, taking the first match.
        WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(),
                pm.queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
        assertEquals(VaultColorPreferences.class.getName(), info.getSettingsActivity());
    }

    @Test
    public void choicesReachTheWallpaper()
    {
        VaultColorPreferences activity = Robolectric.buildActivity(VaultColorPreferences.class).setup().get();
        list(activity, VaultColorPreferences.COLOR_LIST).setValue("b");
        list(activity, VaultColorPreferences.TEXT_LIST).setValue("na");
        assertEquals("b", sp.getString("color", null));
        assertEquals("na", sp.getString("text", null));
        // The summary must follow the new value at once, built from the chosen entry's label
        // rather than its code.
        assertEquals("Current color: Blue", list(activity, VaultColorPreferences.COLOR_LIST).getSummary());
        assertEquals("Current message: Nuclear apocalypse in", list(activity, VaultColorPreferences.TEXT_LIST).getSummary());

        // Aligns the emulated clock with real time so the service sees a moment past its deadline
        // and shows the end text for "na".
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        VaultWallpaperService service = Robolectric.setupService(VaultWallpaperService.class);
        service.onCreateEngine();
        // Runs two seconds of main-looper work so the engine has drawn at least one frame before
        // its private views are read.
        VaultWallpaperServiceTest.idle(2000);
        TextView seal = ReflectionHelpers.getField(service, "seal");
        assertEquals("The world has ended", seal.getText().toString());
        assertEquals(service.getResources().getColor(R.color.blue), seal.getCurrentTextColor());
    }

    @Test
    public void firstRunSelectsTheFirstItemsAndPausedCopiesNothing()
    {
        ActivityController<VaultColorPreferences> controller = Robolectric.buildActivity(VaultColorPreferences.class).setup();
        VaultColorPreferences activity = controller.get();
        // With no stored values, both summaries must show the first entry of each list.
        assertEquals("Current color: Green", list(activity, VaultColorPreferences.COLOR_LIST).getSummary());
        assertEquals("Current message: Vault 111 seals in", list(activity, VaultColorPreferences.TEXT_LIST).getSummary());
        // Once paused, changing either list must leave both keys unset, as the two assertNull
        // checks require.
        controller.pause();
        list(activity, VaultColorPreferences.COLOR_LIST).setValue("r");
        list(activity, VaultColorPreferences.TEXT_LIST).setValue("bf");
        assertNull(sp.getString("color", null));
        assertNull(sp.getString("text", null));
    }
}
