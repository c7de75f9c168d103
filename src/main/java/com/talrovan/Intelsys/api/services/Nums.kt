/*
 * Holds the top-level list of `Num` vehicle records parsed from XML.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.ElementList

class Nums {
    /**
     * Inline, so each `num` child is read as one list entry.
     */
    @get:ElementList(inline = true, name = "nums", entry = "num")
    @set:ElementList(inline = true, name = "nums", entry = "num")
    var nums: List<Num>? = null
}
