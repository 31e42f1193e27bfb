package com.altero.pugpigbolt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void providerBootsAppToReady() throws Exception {
        ShadowLog.stream = System.out;
        AppHost.startProcess();
        AppHost.awaitReady();
        assertTrue(App.isReady());
    }
}
