/*
 * Supplies the marker image to draw for a cluster of the given size.
 */
package com.cyrator.timeeggs.galaxy.map.cluster;

import android.graphics.drawable.Drawable;

public interface ClusterRender  {
    public Drawable getDrawAble(int clusterNum);
}
