/*
 * Checks the login gate of a screen that keeps the default of needing a user, using
 * AboutUsActivity. With no user the screen starts LoginActivity and finishes itself. With a user
 * it stays open and starts nothing.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyveren.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * A screen that needs a user (the default) sends a logged-out one to the login screen and
     * closes; a logged-in user stays.
     */
    @Test
    public void loginGate() {
        UserInfo user = UserInfo.getInstance(RuntimeEnvironment.getApplication());
        // logout clears the shared UserInfo, so the first launch finds no user.
        user.logout();
        AboutUsActivity gated = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        Intent next = shadowOf(gated).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gated.isFinishing());

        // Setting userid on the shared instance is enough for the gate to count a user; no server
        // login is made.
        user.userid = "7";
        AboutUsActivity open = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertNull(shadowOf(open).getNextStartedActivity());
        assertFalse(open.isFinishing());
    }
}
