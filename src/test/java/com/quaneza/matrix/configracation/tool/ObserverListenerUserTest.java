/*
 * Checks that ObserverListenerUser passes the string given to baginObserverListener on to its
 * registered listener.
 */
package com.quaneza.matrix.configracation.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObserverListenerUserTest {

    @Test
    public void handsTheValueToItsListener() {
        final StringBuilder received = new StringBuilder();
        ObserverListenerUser user = new ObserverListenerUser();
        user.setObserverListener(new ObserverListener() {
            @Override
            public void callBackMessage(String value) {
                received.append(value);
            }
        });
        // The listener runs before this call returns, so the value is already appended when
        // checked.
        user.baginObserverListener("connected");
        assertEquals("connected", received.toString());
    }
}
