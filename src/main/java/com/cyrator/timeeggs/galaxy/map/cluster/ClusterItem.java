/*
 * Contract for any object placed on the map by its coordinates.
 */
package com.cyrator.timeeggs.galaxy.map.cluster;

import com.amap.api.maps.model.LatLng;

public interface ClusterItem  {
    public LatLng getPosition();
}
