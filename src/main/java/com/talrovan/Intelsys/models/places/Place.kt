/*
 * Room entity for one row of the "places" table. A Place can be built empty, built from a
 * PlaceResult API response by the secondary constructor, or refreshed in place with updateWith.
 * getType turns the stored group into a PlaceType.
 */
package com.talrovan.Intelsys.models.places

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import com.talrovan.Intelsys.api.services.PlaceResult

@Entity(tableName = "places")
class Place(
        var name: String? = null,
        var lat: Double? = null,
        var lng: Double? = null,
        var group: Int?= null,
        var description: String? = null,
        var picturePath: String? = null
) {
    /**
     * Primary key. It defaults to 0 and is assigned only by the PlaceResult constructor.
     */
    @PrimaryKey
    var id: Int = 0

    /**
     * Copies every API field, including id, so the row keeps the server's key. The API's groupId
     * is stored in group.
     */
    constructor(placeApiResult: PlaceResult) : this() {
        id = placeApiResult.id
        name = placeApiResult.name
        lat = placeApiResult.lat
        lng = placeApiResult.lng
        group = placeApiResult.groupId
        description = placeApiResult.description
        picturePath = placeApiResult.picturePath
    }

    /**
     * Copies every field except id, so this object keeps its own primary key.
     */
    fun updateWith(place: Place) {
        name = place.name
        lat = place.lat
        lng = place.lng
        group = place.group
        description = place.description
        picturePath = place.picturePath
    }

    // Maps the group id to the kind of place; unknown or missing groups are OTHER
    fun getType(): PlaceType {
        return when (group) {
            550070, 550073, 573430 -> PlaceType.STATION
            550071, 573436 -> PlaceType.CHARGER
            550072, 573431, 573433, 573434, 573435 -> PlaceType.POI
            else -> PlaceType.OTHER
        }
    }
}
