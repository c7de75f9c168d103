/*
 * Carries driver and car details that Simple XML reads from attributes named like each property;
 * every property is null until it is set.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute

class ExtendedCarInfo {
    @get:Attribute
    @set:Attribute
    var driverName: String? = null

    @get:Attribute
    @set:Attribute
    var driverSurname: String? = null

    @get:Attribute
    @set:Attribute
    var carModel: String? = null

    @get:Attribute
    @set:Attribute
    var carUserName: String? = null

    @get:Attribute
    @set:Attribute
    var carRegNo: String? = null
}
