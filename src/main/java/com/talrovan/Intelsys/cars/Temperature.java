/*
 * Holds one temperature sensor reading: numeric sensor id, display id, time and value. CarsParser
 * builds it from a temperature element, and it travels inside the Car parcel. The Parcel
 * constructor must read fields in the same order that writeToParcel writes them.
 */
package com.talrovan.Intelsys.cars;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Temperature implements Parcelable {

    public Integer sensorId;
    public String displaySensorId;
    public Date time;
    public Float value;

    public Temperature() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(sensorId);
        dest.writeString(displaySensorId);
        // -1 marks a null time, and the Parcel constructor maps it back to null.
        dest.writeLong(time != null ? time.getTime() : -1L);
        dest.writeValue(value);
    }

    protected Temperature(Parcel in) {
        sensorId = (Integer) in.readValue(Integer.class.getClassLoader());
        displaySensorId = in.readString();
        long tmpTime = in.readLong();
        time = tmpTime == -1 ? null : new Date(tmpTime);
        value = (Float) in.readValue(Float.class.getClassLoader());
    }

    public static final Creator<Temperature> CREATOR = new Creator<Temperature>() {
        @Override
        public Temperature createFromParcel(Parcel in) {
            return new Temperature(in);
        }

        @Override
        public Temperature[] newArray(int size) {
            return new Temperature[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
