/*
 * Wraps the list of cars that CarDataDeserializer builds from one JSON object.
 */
package com.talrovan.Intelsys.api.services

data class CarData(
        val cars: List<Car>
)
