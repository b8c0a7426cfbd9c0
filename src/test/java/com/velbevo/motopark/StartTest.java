/*
 * Launches the app as the launcher does and checks where the loading screen leads: with an empty
 * saved language it first shows the language choice, and with a language saved it goes straight to
 * the home screen.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.velbevo.motopark.activity.IndexActivity;
import com.velbevo.motopark.activity.LoadingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

public class StartTest extends AppCase {
    @Test
    public void firstRunAsksLanguageThenOpensHome() {
        // Saved before Host.launch so the first screen already sees an empty language.
        com.velbevo.motopark.core.LocaleManager.getInstance().saveLanguage("");
        assertTrue(RuntimeEnvironment.getApplication() instanceof com.velbevo.motopark.activity.Application);
        Activity loading = Host.launch();
        assertTrue(loading instanceof LoadingActivity);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.langView).getVisibility());

        loading.findViewById(R.id.btnEnglish).performClick();
        Activity home = Host.follow();
        assertTrue(home instanceof IndexActivity);
        // Nine menu items; the button at position 3 shows the English parking label, so the
        // English choice took effect.
        assertEquals(9, ((GridView) home.findViewById(R.id.gridMenu)).getAdapter().getCount());
        assertEquals("Parking list", ((android.widget.Button) ((GridView) home.findViewById(R.id.gridMenu))
                .getAdapter().getView(3, null, null).findViewById(R.id.btnMenuItem)).getText().toString());
    }

    @Test
    public void laterRunGoesStraightHome() {
        // A saved language skips the choice: langView is gone, and Host.follow leads to the home
        // screen.
        com.velbevo.motopark.core.LocaleManager.getInstance().saveLanguage("zh");
        Activity loading = Host.launch();
        assertEquals(View.GONE, loading.findViewById(R.id.langView).getVisibility());
        Activity home = Host.follow();
        assertTrue(home instanceof IndexActivity);
        // Saving "zh" yields the name "c", the same key as the second option set in
        // OptionsManager.
        assertEquals("c", com.velbevo.motopark.core.LocaleManager.getInstance().getLangName());
    }
}
