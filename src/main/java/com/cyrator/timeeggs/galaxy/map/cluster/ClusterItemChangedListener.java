/*
 * Callback that receives a Cluster after the items in it have changed.
 */
package com.cyrator.timeeggs.galaxy.map.cluster;

/**
 * Cluster中的ClusterItem变化后的回调接口
 */
public interface ClusterItemChangedListener {
    void onChanged(Cluster cluster);
}
