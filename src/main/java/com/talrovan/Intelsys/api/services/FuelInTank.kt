/*
 * A fuel reading in liters with its time, read by Simple XML from attributes and usable with Java
 * serialization.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute
import java.io.Serializable

class FuelInTank : Serializable{

    @get:Attribute
    @set:Attribute
    var liters: Float? = null

    @get:Attribute
    @set:Attribute
    var time: Long? = null

}
