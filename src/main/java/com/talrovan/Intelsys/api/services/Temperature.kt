/*
 * Holds one temperature sensor reading parsed from XML attributes, listed under a `Num` as one of
 * its sensors.
 */
package com.talrovan.Intelsys.api.services

import java.io.Serializable

import org.simpleframework.xml.Attribute

class Temperature : Serializable {
    @get:Attribute
    @set:Attribute
    var sensor_id: Int? = null

    @get:Attribute
    @set:Attribute
    var time: Long? = null

    @get:Attribute
    @set:Attribute
    var value: Float? = null

    @get:Attribute
    @set:Attribute
    var display_sensor_id: String? = null
}
