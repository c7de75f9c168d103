/*
 * Holds a vehicle id read from an element's text content.
 */
package com.talrovan.Intelsys.api.services

import java.io.Serializable

import org.simpleframework.xml.Text

class VCarId : Serializable {
    /**
     * With text binding, `<vcar_id>42</vcar_id>` sets `id` to 42.
     */
    @get:Text
    @set:Text
    var id: Int? = null
}
