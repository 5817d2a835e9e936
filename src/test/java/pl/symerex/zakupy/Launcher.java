package pl.symerex.zakupy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command, not part of the test run: opens the app from its launcher intent and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() { System.out.println(Ui.text(Ui.launch().get())); }
}
