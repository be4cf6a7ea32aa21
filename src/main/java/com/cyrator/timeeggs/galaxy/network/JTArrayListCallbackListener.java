/*
 * Callback pair for a task that ends, or is cancelled, with a list result and a holder tag.
 */
package com.cyrator.timeeggs.galaxy.network;

import java.util.ArrayList;

public interface JTArrayListCallbackListener {
    void onFinish(ArrayList<Object> response, String requestHolder);
    void onCancelled(ArrayList<Object> response, String requestHolder);
}
