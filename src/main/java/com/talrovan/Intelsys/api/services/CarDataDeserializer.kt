/*
 * Turns a JSON object whose every value is a car record into CarData, dropping the keys and
 * keeping the entry order.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CarDataDeserializer : JsonDeserializer<CarData> {
    override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): CarData {
        // Fails if the element is not a JSON object; an empty object gives an empty list.
        val cars = element.asJsonObject.entrySet()
                .map { context.deserialize<Car>(it.value, Car::class.java) }
        return CarData(cars)
    }
}
