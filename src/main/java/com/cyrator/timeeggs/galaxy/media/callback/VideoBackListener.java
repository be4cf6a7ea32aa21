/*
 * Callback contract: implementers react to a single, argumentless back() event.
 */
package com.cyrator.timeeggs.galaxy.media.callback;

public interface VideoBackListener {

    void back();

}
