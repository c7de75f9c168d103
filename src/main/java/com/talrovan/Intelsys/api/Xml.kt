package com.talrovan.Intelsys.api

import kotlin.annotation.AnnotationRetention

/**
 * Marker for data exchanged as XML
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Xml
