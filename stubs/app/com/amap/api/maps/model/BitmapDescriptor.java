/*
 * Stand-in for the map SDK's BitmapDescriptor (com.amap.api.maps.model): a marker's icon, made by
 * BitmapDescriptorFactory; the plain MapView shows markers by their titles and draws no icons.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
}
