/*
 * Contract for a region source: storing data for a world, then finding regions between two
 * locations, within a radius, or within separate per-axis distances.
 */
package com.welvinia.editablesign.protection;

import org.bukkit.Location;
import org.bukkit.World;

public interface RegionProvider {
    
    void setData(final World world, final Object data);
    
    Object getRegion(final Location from, final Location to);
    
    Object getRegionAt(final Location location, final int radius);
    
    Object getRegionsNear(final Location location, final int dx, final int dy, final int dz);
}
