/*
 * Holds one car input/output reading: its type text, subtype number, time and on/off state.
 * CarsParser fills it from an iotype element, and Car scans the type for hydraulics. Parcelable
 * lets it travel inside the Car parcel, with fields read back in the order they were written.
 */
package com.talrovan.Intelsys.cars;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class IOType implements Parcelable {
    String type;
    Integer subtype;
    Date time;
    Boolean state;

    public IOType() {

    }

    protected IOType(Parcel in) {
        type = in.readString();
        subtype = (Integer) in.readValue(Integer.class.getClassLoader());
        long tmpTime = in.readLong();
        time = tmpTime == -1 ? null : new Date(tmpTime);
        state = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeValue(subtype);
        // A null time is written as -1 and read back as null, because writeLong cannot hold null.
        dest.writeLong(time != null ? time.getTime() : -1L);
        dest.writeValue(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IOType> CREATOR = new Creator<IOType>() {
        @Override
        public IOType createFromParcel(Parcel in) {
            return new IOType(in);
        }

        @Override
        public IOType[] newArray(int size) {
            return new IOType[size];
        }
    };}
