/*
 * Checks the app's entry points without a server. The launcher starts MainActivity, whose first
 * screen is the login form, and a browsable VIEW of the redirect URI resolves to the same
 * activity.
 */
package pl.symerex.zakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensLoginAndRedirectFilterResolvesToMainActivity() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        String screen = Ui.text(Ui.launch().get());
        assertTrue(screen, screen.contains("Wszystko na\njednej liście.") && screen.contains("Adres serwera zakupów") && screen.contains("Zaloguj przez Home Assistant"));
        // The redirect URI with a code and a state must reach MainActivity through its intent
        // filter.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(Account.REDIRECT_URI + "?code=c&state=s")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
    }
}
