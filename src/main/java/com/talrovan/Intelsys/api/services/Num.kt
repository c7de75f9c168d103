/*
 * Holds one tracked vehicle's state as read from an XML `num` element by the Simple XML library,
 * which fills each property through its annotated getter and setter pair. Scalar readings such as
 * position, speed and ignition come from attributes. The vehicle id, extended info and fuel data
 * come from nested child elements. The I/O and temperature lists come from child elements too.
 */
package com.talrovan.Intelsys.api.services

import java.io.Serializable

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList

class Num : Serializable {
    @get:Attribute
    @set:Attribute
    var lat: Double? = null

    @get:Attribute
    @set:Attribute
    var lon: Double? = null

    @get:Attribute
    @set:Attribute
    var udate: Long? = null

    @get:Attribute
    @set:Attribute
    var speed: Float? = null

    @get:Attribute
    @set:Attribute
    var device_removed: Boolean? = null

    @get:Attribute
    @set:Attribute
    var lasttime_anydata: Long? = null

    @get:Attribute
    @set:Attribute
    var on_cheap_op: Boolean? = null

    /**
     * Starts at 0 rather than null, so a `Num` that has been built but not yet filled from XML
     * reads 0 here and in `ignition`.
     */
    @get:Attribute
    @set:Attribute
    var hydr: Int? = 0

    @get:Attribute
    @set:Attribute
    var ignition: Int? = 0

    @get:Attribute
    @set:Attribute
    var ignition_date: Long? = null

    @get:Element
    @set:Element
    var vcar_id: VCarId? = null

    @get:Element
    @set:Element
    var extended_car_info: ExtendedCarInfo? = null

    /**
     * Marked optional, so a `num` element without this child still parses and the property stays
     * null.
     */
    @get:Element(required = false)
    @set:Element(required = false)
    var fuel_in_tank: FuelInTank? = null

    /**
     * Inline, so each `iotype` entry sits directly under the `num` element with no wrapping list
     * element.
     */
    @get:ElementList(inline = true, name = "num", entry = "iotype")
    @set:ElementList(inline = true, name = "num", entry = "iotype")
    var iotypes: List<IOType>? = null

    @get:Element(required = false)
    @set:Element(required = false)
    var temperatureSensors: List<Temperature>? = null
}
