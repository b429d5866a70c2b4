/*
 * Drives the launcher list and one of its screens under Robolectric: the list shows nine titles,
 * tapping one asks to start that screen, and Up from a screen asks to start the launcher and
 * finishes the screen.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheNineScreensAndStartsTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(9, list.getAdapter().getCount());
        // The row is found by its title text rather than by a fixed position; -1 remains if no row
        // carries that title, which fails the next assert.
        int website = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.getString(R.string.Website743430_activity_title).equals(list.getAdapter().getItem(i))) {
                website = i;
            }
        }
        assertTrue(website >= 0);

        shadowOf(list).performItemClick(website);

        // Robolectric records the start request instead of launching anything, so the intent's
        // component names the screen that was chosen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website743430.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        Website743430 screen = Robolectric.setupActivity(Website743430.class);

        // android.R.id.home is the action bar's Up item.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
