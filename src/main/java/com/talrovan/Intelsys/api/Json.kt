package com.talrovan.Intelsys.api

import kotlin.annotation.AnnotationRetention

/**
 * Marker for data exchanged as JSON
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Json
