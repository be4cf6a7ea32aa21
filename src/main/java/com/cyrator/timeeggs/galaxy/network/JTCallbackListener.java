/*
 * Callback pair that receives a JTResponse when a request finishes or is cancelled.
 */
package com.cyrator.timeeggs.galaxy.network;

public interface JTCallbackListener {
    void onFinish(JTResponse response);
    void onCancelled(JTResponse response);
}
