/*
 * Holds a fuel report and passes it between Android components as a Parcelable. The report covers
 * a time span with start and end locations and fuel levels, the drives and fuelings inside it, and
 * totals for the span. Each class is filled through a nested fluent Builder, and its constructor
 * copies the Builder's fields one by one; FuelReport keeps the Builder's own list objects rather
 * than copies. Each writeToParcel writes fields in a fixed order that the matching Parcel
 * constructor reads back in the same order. Nested Location, Drive and Fueling objects are written
 * through their own writeToParcel and rebuilt through their CREATORs, and dates travel as epoch
 * milliseconds with -1 standing for null.
 */
package com.talrovan.Intelsys.fuel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FuelReport implements Parcelable {

	/**
	 * Assigned by reference from the Builder, so anything later added through that same Builder
	 * also shows up in these lists.
	 */
	public ArrayList<Drive> drives;
	public ArrayList<Fueling> fuelings;

	public Date start;
	public Date end;
	public Location startLocation;
	public Location endLocation;
	public float fuelStart;
	public float fuelEnd;

	public float totalFuelUsed;
	public float totalFuelGain;
	public float totalFuelDrain;
	/**
	 * Boxed here while the Builder and the Parcel constructor supply a primitive float, so
	 * autoboxing leaves it non-null after either constructor.
	 */
	public Float avgConsumption;
	/**
	 * Traveled path in meters
	 */
	public int totalDistance;

	public FuelReport(Builder builder) {
		this.start = builder.start;
		this.end = builder.end;
		this.startLocation = builder.startLocation;
		this.endLocation = builder.endLocation;
		this.drives = builder.drives;
		this.fuelings = builder.fuelChanges;

		this.totalFuelUsed = builder.totalFuelUsed;
		this.totalFuelGain = builder.totalFuelGain;
		this.totalFuelDrain = builder.totalFuelDrain;
		this.avgConsumption = builder.avgConsumption;
		this.totalDistance = builder.totalDistance;

		this.fuelStart = builder.fuelStart;
		this.fuelEnd = builder.fuelEnd;
	}

	/**
	 * Computes nothing itself: the caller supplies every total. The lists start empty so addDrive
	 * and addFueling can append straight away. Unset totals stay 0, and unset dates and locations
	 * stay null.
	 */
	static class Builder {

		ArrayList<Drive> drives;
		ArrayList<Fueling> fuelChanges;

		Date start;
		Date end;
		Location startLocation;
		Location endLocation;
		public float fuelStart;

		public float fuelEnd;

		private float totalFuelUsed;
		private float totalFuelGain;
		private float totalFuelDrain;
		private float avgConsumption;
		/**
		 * Traveled path in meters
		 */
		private int totalDistance;

		public Builder() {
			drives = new ArrayList<Drive>();
			fuelChanges = new ArrayList<Fueling>();
		}

		public Builder start(Date date) {
			start = date;
			return this;
		}

		public Builder end(Date date) {
			end = date;
			return this;
		}

		public Builder startLocation(Location loc) {
			startLocation = loc;
			return this;
		}

		public Builder endLocation(Location loc) {
			endLocation = loc;
			return this;
		}

		public Builder fuelStart(float fuel) {
			fuelStart = fuel;
			return this;
		}

		public Builder fuelEnd(float fuel) {
			fuelEnd = fuel;
			return this;
		}

		public Builder addDrive(Drive drive) {
			drives.add(drive);
			return this;
		}

		public Builder addFueling(Fueling fueling) {
			fuelChanges.add(fueling);
			return this;
		}

		public Builder totalFuelUsed(float fuel) {
			totalFuelUsed = fuel;
			return this;
		}

		public Builder totalFuelGain(float fuel) {
			totalFuelGain = fuel;
			return this;
		}

		public Builder totalFuelDrain(float fuel) {
			totalFuelDrain = fuel;
			return this;
		}

		public Builder avgConsumption(float consum) {
			avgConsumption = consum;
			return this;
		}

		public Builder totalDistance(int dist) {
			totalDistance = dist;
			return this;
		}

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null dates are written as -1, and the Parcel constructor turns -1 back into null; a date
		// whose epoch time is exactly -1 ms also comes back as null.
		dest.writeLong(start != null ? start.getTime() : -1);
		dest.writeLong(end != null ? end.getTime() : -1);
		// writeParcelable records the class name before the data and handles null, so
		// readParcelable with Location's class loader can rebuild the object or return null.
		dest.writeParcelable(this.startLocation, flags);
		dest.writeParcelable(this.endLocation, flags);
		dest.writeFloat(this.fuelStart);
		dest.writeFloat(this.fuelEnd);
		// Each element is written by its own writeToParcel; the Parcel constructor rebuilds the
		// list with createTypedArrayList and the element's CREATOR.
		dest.writeTypedList(this.drives);
		dest.writeTypedList(this.fuelings);
		dest.writeFloat(this.totalFuelUsed);
		dest.writeFloat(this.totalFuelGain);
		dest.writeFloat(this.totalFuelDrain);
		dest.writeFloat(this.avgConsumption);
		dest.writeInt(this.totalDistance);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads must follow writeToParcel exactly: start, end, the two locations, fuelStart, fuelEnd,
	 * drives, fuelings, the three totals, avgConsumption, totalDistance. A change of order on
	 * either side shifts every later value.
	 */
	protected FuelReport(Parcel in) {
		long tmpStart = in.readLong();
		this.start = tmpStart == -1 ? null : new Date(tmpStart);
		long tmpEnd = in.readLong();
		this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
		this.startLocation = in.readParcelable(Location.class.getClassLoader());
		this.endLocation = in.readParcelable(Location.class.getClassLoader());
		this.fuelStart = in.readFloat();
		this.fuelEnd = in.readFloat();
		this.drives = in.createTypedArrayList(Drive.CREATOR);
		this.fuelings = in.createTypedArrayList(Fueling.CREATOR);
		this.totalFuelUsed = in.readFloat();
		this.totalFuelGain = in.readFloat();
		this.totalFuelDrain = in.readFloat();
		this.avgConsumption = in.readFloat();
		this.totalDistance = in.readInt();
	}

	public static final Parcelable.Creator<FuelReport> CREATOR = new Parcelable.Creator<FuelReport>() {
		@Override
		public FuelReport createFromParcel(Parcel source) {
			return new FuelReport(source);
		}

		@Override
		public FuelReport[] newArray(int size) {
			return new FuelReport[size];
		}
	};

	/**
	 * Place with street address, city, house number and coordinates, used for report endpoints and
	 * fuelings.
	 */
	static class Location implements Parcelable {
		private String city;
		private String address;
		private String houseNumber;
		private LatLng coords;

		public Location(Builder builder) {
			this.houseNumber = builder.houseNumber;
			this.address = builder.address;
			this.city = builder.city;
			this.coords = builder.coords;
		}

		/**
		 * Example with both address and city empty and coords 48.1, 17.1: the result is
		 * "48.100000, 17.100000". Locale.US keeps the decimal separator a dot. Otherwise the
		 * non-empty address and city are joined by one space, so "Main St" with an empty city
		 * gives "Main St". houseNumber is not used here.
		 */
		public String getLocationName() {
			if (this.address.isEmpty() && this.city.isEmpty()) {
				return String.format(Locale.US, "%1$.6f, %2$.6f",
						this.coords.latitude, this.coords.longitude);
			}
			final ArrayList<String> fields = new ArrayList<String>();
			if (!this.address.isEmpty()) {
				fields.add(this.address);
			}
			if (!this.city.isEmpty()) {
				fields.add(this.city);
			}
			return TextUtils.join(" ", fields);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Order is houseNumber, address, city, coords, matched by the Parcel constructor
			// below.
			dest.writeString(this.houseNumber);
			dest.writeString(this.address);
			dest.writeString(this.city);
			dest.writeParcelable(this.coords, flags);
		}

		protected Location(Parcel in) {
			this.houseNumber = in.readString();
			this.address = in.readString();
			this.city = in.readString();
			this.coords = in.readParcelable(LatLng.class.getClassLoader());
		}

		public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
			@Override
			public Location createFromParcel(Parcel source) {
				return new Location(source);
			}

			@Override
			public Location[] newArray(int size) {
				return new Location[size];
			}
		};

		/**
		 * The strings default to "" so that getLocationName's isEmpty checks find an unset field
		 * empty rather than null; coords stays null until coords() is called.
		 */
		static class Builder {
			String address = "";
			String houseNumber = "";
			String city = "";
			LatLng coords;

			public Builder address(String address) {
				this.address = address;
				return this;
			}

			public Builder city(String city) {
				this.city = city;
				return this;
			}

			public Builder houseNumber(String number) {
				this.houseNumber = number;
				return this;
			}

			/**
			 * The boxed arguments are unboxed when the LatLng is built, so a null latitude or
			 * longitude throws NullPointerException here.
			 */
			public Builder coords(Double lat, Double lon) {
				coords = new LatLng(lat, lon);
				return this;
			}
		}
	}

	/**
	 * One fuel-level event with its kind, time span, place and fuel amounts.
	 */
	static class Fueling implements Parcelable {
		/**
		 * The parcel stores ordinal(), so the order of these constants is part of the parcel
		 * format; reordering or inserting a constant changes how parcels are decoded.
		 */
		public enum Type {
			FILL, DRAIN, UNKNONW
		}

		public Type type;
		public Date start;
		public Date end;
		public Location location;
		public float fuelAdded;
		public float fuelBeginning;
		public float fuelEnd;

		public Fueling(Builder builder) {
			this.type = builder.type;
			this.start = builder.start;
			this.end = builder.end;
			this.location = builder.location;
			this.fuelAdded = builder.fuelAdded;
			this.fuelBeginning = builder.fuelBeginning;
			this.fuelEnd = builder.fuelEnd;
		}

		static class Builder {
			Type type;
			Date start;
			Date end;
			Location location;
			float fuelAdded;
			float fuelBeginning;
			float fuelEnd;

			public Builder type(Type type) {
				this.type = type;
				return this;
			}
			
			public Builder start(Date date) {
				this.start = date;
				return this;
			}
			
			public Builder end(Date date) {
				this.end = date;
				return this;
			}
			
			public Builder location(Location loc) {
				this.location = loc;
				return this;
			}
			
			public Builder fuelAdded(float added) {
				this.fuelAdded = added;
				return this;
			}
			
			public Builder fuelBeginning(float fuel) {
				this.fuelBeginning = fuel;
				return this;
			}
			
			public Builder fuelEnd(float fuel) {
				this.fuelEnd = fuel;
				return this;
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// A null type is written as -1; every other type is written as its ordinal, read back
			// through values() in the constructor below.
			dest.writeInt(this.type == null ? -1 : this.type.ordinal());
			dest.writeLong(this.start != null ? this.start.getTime() : -1);
			dest.writeLong(this.end != null ? this.end.getTime() : -1);
			dest.writeParcelable(this.location, flags);
			dest.writeFloat(this.fuelAdded);
			dest.writeFloat(this.fuelBeginning);
			dest.writeFloat(this.fuelEnd);
		}

		/**
		 * Reads type, start, end, location, fuelAdded, fuelBeginning, fuelEnd in the same order
		 * that writeToParcel writes them.
		 */
		protected Fueling(Parcel in) {
			int tmpType = in.readInt();
			this.type = tmpType == -1 ? null : Fueling.Type.values()[tmpType];
			long tmpStart = in.readLong();
			this.start = tmpStart == -1 ? null : new Date(tmpStart);
			long tmpEnd = in.readLong();
			this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
			this.location = in.readParcelable(Location.class.getClassLoader());
			this.fuelAdded = in.readFloat();
			this.fuelBeginning = in.readFloat();
			this.fuelEnd = in.readFloat();
		}

		public static final Parcelable.Creator<Fueling> CREATOR = new Parcelable.Creator<Fueling>() {
			@Override
			public Fueling createFromParcel(Parcel source) {
				return new Fueling(source);
			}

			@Override
			public Fueling[] newArray(int size) {
				return new Fueling[size];
			}
		};
	}

	/**
	 * One drive segment with its time span, duration, distance and fuel figures.
	 */
	static class Drive implements Parcelable {
		public float fuelUsed;
		public long driveTime;
		/**
		 * distance in meters
		 */
		public int distance;
		public float avgConsumption;
		public Date start;
		public Date end;

		public Drive(Builder builder) {
			this.start = builder.start;
			this.end = builder.end;
			this.driveTime = builder.driveTime;
			this.distance = builder.distance;
			this.fuelUsed = builder.fuelUsed;
			this.avgConsumption = builder.avgConsumption;
		}

		static class Builder {
			private float fuelUsed;
			private long driveTime;
			private int distance;
			private float avgConsumption;
			private Date start;
			private Date end;

			public Builder driveTime(long time) {
				driveTime = time;
				return this;
			}

			public Builder distance(int dist) {
				distance = dist;
				return this;
			}

			public Builder fuelUsed(float fuel) {
				fuelUsed = fuel;
				return this;
			}

			public Builder avgConsumption(float consum) {
				avgConsumption = consum;
				return this;
			}

			public Builder start(Date date) {
				start = date;
				return this;
			}

			public Builder end(Date date) {
				end = date;
				return this;
			}
		}

		public String getHumanDriveTime() {
			// driveTime is in seconds; split into days, remaining hours and remaining minutes
			final long days = this.driveTime / 86400;
			final long hours = (this.driveTime - days * 86400) / 3600;
			final long min = (this.driveTime - days * 86400 - hours * 3600) / 60;
			String humanTime = "";
			if (days > 0) {
				humanTime = days + " d ";
			}
			if (hours > 0) {
				humanTime = humanTime + hours + " h ";
			}
			if (min > 0) {
				humanTime = humanTime + min + " min ";
			}
			return humanTime;
		}

		public String getHumanDistance() {
			// Integer division splits the meters. 12345 gives "12 km 345 m", 5000 gives "5 km",
			// and 800 gives "0 km 800 m"; the meter part appears only when the remainder is
			// positive.
			final int km = this.distance / 1000;
			final String meterPart = this.distance - km*1000 > 0? " " + (this.distance - km*1000) + " m":"";
			return km + " km" + meterPart;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Order is start, end, driveTime, distance, fuelUsed, avgConsumption, and the Parcel
			// constructor below reads it in the same order.
			dest.writeLong(this.start != null ? this.start.getTime() : -1);
			dest.writeLong(this.end != null ? this.end.getTime() : -1);
			dest.writeLong(this.driveTime);
			dest.writeInt(this.distance);
			dest.writeFloat(this.fuelUsed);
			dest.writeFloat(this.avgConsumption);
		}

		protected Drive(Parcel in) {
			long tmpStart = in.readLong();
			this.start = tmpStart == -1 ? null : new Date(tmpStart);
			long tmpEnd = in.readLong();
			this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
			this.driveTime = in.readLong();
			this.distance = in.readInt();
			this.fuelUsed = in.readFloat();
			this.avgConsumption = in.readFloat();
		}

		public static final Parcelable.Creator<Drive> CREATOR = new Parcelable.Creator<Drive>() {
			@Override
			public Drive createFromParcel(Parcel source) {
				return new Drive(source);
			}

			@Override
			public Drive[] newArray(int size) {
				return new Drive[size];
			}
		};
	}
}
