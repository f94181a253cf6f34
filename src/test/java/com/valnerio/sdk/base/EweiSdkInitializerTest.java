/*
 * Checks that initialization loads the channel config and its ticket form from the test server. It
 * also checks two kinds of failure: argument checks that throw before any request is made, and a
 * wrong secret that only logs and leaves the SDK uninitialized.
 */
package com.valnerio.sdk.base;

import com.valnerio.sdk.StandInTestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EweiSdkInitializerTest extends StandInTestSupport {

    @Test
    public void initializeFetchesTheChannelConfigAndItsTicketForm() {
        initialize();

        assertTrue(EweiConfig.isInitializer());
        assertEquals("channel-android-1", EweiDeskInfo.getSdkConfig().getChannelUid());
        assertEquals("form-app-1", EweiDeskInfo.getTicketFormUid());
        // 14 is the number of fields in the server's ticket form data.
        assertEquals(14, EweiDeskInfo.getTicketFormResult().formFields.size());
    }

    @Test
    public void emptyHostOrNoContextIsRefused() {
        try {
            EweiSdkInitializer.initialize(app, "");
            fail("empty host accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("baseUrl can not be null", expected.getMessage());
        }
        try {
            EweiSdkInitializer.initialize(null, server.url());
            fail("null context accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("context can not be null", expected.getMessage());
        }
        // Neither rejected call leaves the SDK marked as initialized.
        assertFalse(EweiConfig.isInitializer());
    }

    @Test
    public void missingAppKeyThrowsAndAWrongSecretLeavesTheSdkUninitialized() {
        // No key has been set, because the base class clears the SDK's static fields before each
        // test.
        try {
            EweiSdkInitializer.initialize(app, server.url());
            fail("initialized without an app key");
        } catch (IllegalArgumentException expected) {
            assertEquals("not find EWEI_APPKEY", expected.getMessage());
        }

        EweiConfig.setEweiKey(APP_KEY, "not-the-secret");
        // The failure is reported only through the "EweiConfig" log tag, so the test waits for
        // that log instead of a callback.
        EweiSdkInitializer.initEweiConfig();
        await(() -> !ShadowLog.getLogsForTag("EweiConfig").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("EweiConfig").get(0).msg.contains("authorize_error"));
        assertFalse(EweiConfig.isInitializer());
        assertNull(EweiDeskInfo.getSdkConfig());
    }
}
