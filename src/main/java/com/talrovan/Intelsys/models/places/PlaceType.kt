/*
 * Kinds of place that Place.getType assigns by group; OTHER covers unmatched or null groups.
 */
package com.talrovan.Intelsys.models.places

enum class PlaceType{
    STATION,
    CHARGER,
    POI,
    OTHER
}
