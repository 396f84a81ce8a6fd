/*
 * Starts the app as Android does and checks that a note sent over the bridge comes back in the
 * DemoPlayer log.
 */
package com.zenvinix.studio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithDemoPlayerAnsweringThroughTheBridge() throws Exception {
        final App app = new App();
        app.call("addNote", "{\"line\":\"hello from js\"}");
        assertTrue(app.log().contains("js hello from js"));
    }
}
