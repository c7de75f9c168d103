/*
 * Maps one fence element's XML attributes onto nullable properties; every attribute except
 * car_names is required, so a missing one makes parsing fail.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute

class ApiFenceListItem {
    @get:Attribute
    @set:Attribute
    var id: Int? = null
    @get:Attribute
    @set:Attribute
    var name: String? = null
    @get:Attribute
    @set:Attribute
    var description: String? = null
    @get:Attribute
    @set:Attribute
    var sortname: String? = null
    /**
     * Marked optional so fence elements without car_names still parse, leaving it null.
     */
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var car_names: String? = null
    @get:Attribute
    @set:Attribute
    var area: Long? = null
    @get:Attribute
    @set:Attribute
    var cars_inside: Int? = null
}
