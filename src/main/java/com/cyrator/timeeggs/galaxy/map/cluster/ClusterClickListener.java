/*
 * Callback for a tap on a map cluster marker, receiving the items grouped under it.
 */
package com.cyrator.timeeggs.galaxy.map.cluster;

import com.amap.api.maps.model.Marker;

import java.util.List;

public interface ClusterClickListener {
    public void onClick(Marker marker, List<ClusterItem> clusterItems);
}
