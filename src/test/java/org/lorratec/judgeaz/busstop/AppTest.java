package org.lorratec.judgeaz.busstop;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app as its user does, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        // Every test gets a fresh app and server. The @After stops the server even when the test
        // fails.
        main = Host.start();
    }

    @After
    public void stopTheServer() {
        Host.stop();
    }
}
