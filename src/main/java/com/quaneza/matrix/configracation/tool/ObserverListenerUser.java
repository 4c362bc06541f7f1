/*
 * Holds one listener and forwards a string to its callBackMessage; setObserverListener must run
 * before baginObserverListener, which calls the stored listener directly.
 */
package com.quaneza.matrix.configracation.tool;

public class ObserverListenerUser {

    ObserverListener observerListener;

    public void setObserverListener(ObserverListener observerListener) {
        this.observerListener = observerListener;
    }

    public void baginObserverListener(String value) {
        observerListener.callBackMessage(value);
    }
}
