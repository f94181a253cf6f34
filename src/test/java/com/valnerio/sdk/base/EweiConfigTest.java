/*
 * Logs accounts into the SDK against the test server and checks what EweiDeskInfo holds
 * afterwards; the expected names and ids come from the server's account data.
 */
package com.valnerio.sdk.base;

import com.valnerio.sdk.StandInTestSupport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class EweiConfigTest extends StandInTestSupport {

    @Test
    public void loginStoresTokenUserAndProvider() {
        login("demo-user");

        assertFalse(EweiDeskInfo.getmToken().isEmpty());
        assertEquals("Dana Reed", EweiDeskInfo.getUser().name);
        assertEquals("dana.reed@example.com", EweiDeskInfo.getUser().contactEmail);
        assertEquals("3001", EweiDeskInfo.getProviderId());
    }

    @Test
    public void emailAndMobileNumberAreSentAsSuch() {
        login("sam.lee@example.com");
        assertEquals("Sam Lee", EweiDeskInfo.getUser().name);

        // A second login in the same test replaces the stored user; login() waits until the user
        // object is a different one.
        login("13900000003");
        assertEquals("Kim Park", EweiDeskInfo.getUser().name);

        // A "+" reaches the server as itself, not as a space.
        login("pat+rides@example.com");
        assertEquals("pat+rides@example.com", EweiDeskInfo.getUser().contactEmail);
    }

    @Test
    public void refusedAccountTellsTheListenerFalse() {
        initialize();
        Result<Boolean> result = new Result<>();
        // A refused account reaches the listener as success false, not as a failure callback.
        EweiConfig.initUserAccount("blocked-user", success -> result.onSuccess(success, true));

        assertFalse(result.get());
        // After a refusal the token is an empty string, not null.
        assertEquals("", EweiDeskInfo.getmToken());
    }
}
