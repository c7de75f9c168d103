/*
 * Root of a Simple XML fence list; inline=true reads repeated fence elements with no wrapping
 * element.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.ElementList

class ApiFenceList {

    @get:ElementList(entry = "fence", inline = true, name = "fences")
    @set:ElementList(entry = "fence", inline = true, name = "fences")
    var fences: List<ApiFenceListItem>? = null
}
