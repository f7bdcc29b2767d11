/*
 * Launches LoginActivity twice. Logged out, it must show the login button; after logIn, a fresh
 * launch must forward to MainActivity and finish itself.
 */
package com.tellenor.crossd;

import com.tellenor.crossd.views.LoginActivity;
import com.tellenor.crossd.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the launcher activity under the manifest's MyApplication. */
public class StartJobTest extends JobTestBase {

    @Test
    public void loggedOutShowsTheLoginScreenLoggedInOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.action_login));
        assertTrue(login.getApplication() instanceof com.tellenor.crossd.component.MyApplication);

        logIn("start");
        // The forward to MainActivity happens during this new launch's setup.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = follow(again, MainActivity.class);
        assertTrue(again.isFinishing());
        assertNotNull(main.findViewById(R.id.action_camera));
    }
}
