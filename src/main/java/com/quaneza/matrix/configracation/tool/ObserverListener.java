/*
 * Single-method callback that receives one string value.
 */
package com.quaneza.matrix.configracation.tool;

public interface ObserverListener {

    void callBackMessage(String value);
}
