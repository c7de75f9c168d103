/*
 * An input or output reading with its state, subtype, time and type, read by Simple XML from
 * attributes and usable with Java serialization.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute
import java.io.Serializable

class IOType : Serializable{

    @get:Attribute
    @set:Attribute
    var state: Int? = null

    @get:Attribute
    @set:Attribute
    var subtype: Int? = null

    @get:Attribute
    @set:Attribute
    var time: Long? = null

    @get:Attribute
    @set:Attribute
    var type: String? = null

}
