/*
 * Holds a fuel report as a list of rows and works out report totals from them. It also lets the
 * report, its rows and the row builder move between Android components as Parcels. A row is made
 * by filling a FuelReportRowDataBuilder through chained setters, which parse numbers from strings
 * and coordinates from location text. The builder is then passed to the FuelReportRowData
 * constructor, and the row is appended with addRow. Each total walks all rows on every call and
 * skips null values, so a value that failed to parse drops out of the sums. In each of the three
 * Parcelable types, the write order must match the read order field for field.
 */
package com.talrovan.Intelsys.fuel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this is the older format of the fuel report *
 */
public class FuelReportDataLegacy implements FuelTableActivity.FuelReport, Parcelable {

	/**
	 * Rows in insertion order; getRows and every total read this list directly, and the Parcel
	 * constructor replaces it with a fresh list.
	 */
	ArrayList<FuelReportRowData> rows = new ArrayList<FuelReportRowData>();

    public FuelReportDataLegacy() {
    }

    protected FuelReportDataLegacy(Parcel in) {
        // Rebuilds each element through FuelReportRowData.CREATOR from the list that writeToParcel
        // wrote, replacing the empty list from the field initializer.
        rows = in.createTypedArrayList(FuelReportRowData.CREATOR);
    }

    public void addRow(FuelReportRowData row) {
		rows.add(row);
	}
	
	@Override
	public ArrayList<FuelTableActivity.FuelRow> getRows() {
		// A new list is built because an ArrayList of the concrete row type cannot be returned as
		// an ArrayList of FuelRow; the loop adds the same row instances, so only the list is new.
		ArrayList<FuelTableActivity.FuelRow> rowsCopy = new ArrayList<FuelTableActivity.FuelRow>();
		for (FuelReportRowData rowData : rows) {
			rowsCopy.add(rowData);
		}
		return rowsCopy;
	}

    @Override
    public float getTotalFuelUsed() {
        // Rows with a null fuelUsed are skipped; with no rows, or all values null, the result is
        // 0.
        float totalFuelUsed = 0;
        for (FuelReportRowData row : rows) {
            if (row.getFuelUsed() != null) {
                totalFuelUsed += row.getFuelUsed();
            }
        }

        return totalFuelUsed;
    }
    @Override
    public float getTotalFuelFill() {
        float totalFuelFill = 0;
        for (FuelReportRowData row : rows) {
            // Only rows whose tank level rose, as isFill decides, are counted, and their
            // fuelChange is added as stored; for example, a row going from 20 to 55 with
            // fuelChange 35 adds 35.
            if (row.isFill() && row.getFuelChange() != null) {
                totalFuelFill += row.getFuelChange();
            }
        }

        return totalFuelFill;
    }
    @Override
    public float getTotalFuelDrain() {
        float totalFuelDrain = 0;
        for (FuelReportRowData row : rows) {
            // Only rows whose tank level fell are counted, and fuelChange is added exactly as
            // stored with no change of sign, so the total carries whatever sign the rows hold.
            if (row.isDrain() && row.getFuelChange() != null) {
                totalFuelDrain += row.getFuelChange();
            }
        }
        return totalFuelDrain;
    }

    @Override
    public float getTotalDistance() {
        float totalDistance = 0;
        for (FuelReportRowData row : rows) {
            // A row with no parsed distance adds nothing.
            if (row.getDistance() != null) {
                totalDistance += row.getDistance();
            }
        }
        return totalDistance;
    }

    @Override
    public float getTotalAvgConsumption() {
        // Averages the per-row averages over only the rows that have one, unweighted by distance;
        // rows with 6.0, null and 8.0 give 14.0 / 2 = 7.0, not 14.0 / 3.
        float totalAvgConsumption = 0;
        int rowsWithData = 0;
        for (FuelReportRowData row : rows) {
            if (row.getAvgConsumption() != null) {
                totalAvgConsumption += row.getAvgConsumption();
                rowsWithData += 1;
            }
        }
        // Without this check, no row with a consumption value would mean 0f / 0, which is NaN; 0
        // is returned instead.
        if (rowsWithData > 0) {
            return totalAvgConsumption/rowsWithData;
        } else {
            return 0;
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the rows are written; the Parcel constructor reads them back with the matching
        // typed-list call.
        dest.writeTypedList(rows);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to recreate the report from a Parcel; it hands off to the protected Parcel
     * constructor.
     */
    public static final Creator<FuelReportDataLegacy> CREATOR = new Creator<FuelReportDataLegacy>() {
        @Override
        public FuelReportDataLegacy createFromParcel(Parcel in) {
            return new FuelReportDataLegacy(in);
        }

        @Override
        public FuelReportDataLegacy[] newArray(int size) {
            return new FuelReportDataLegacy[size];
        }
    };

    /**
     * One report line with no setters, so its values are fixed once it is built from a builder or
     * read from a Parcel.
     */
    public static class FuelReportRowData implements FuelTableActivity.FuelRow, Parcelable {

        private Calendar time;
        private String formattedDriveTime;
        private String eventType;
        private String location;

        /**
         * Boxed so that null can mean unknown or unparsed; isFill, isDrain and the report totals
         * all test for null before using these.
         */
        private Float fuelUsed;
        private Float tankSurplusBefore;
        private Float fuelChange;
        private Float tankSurplus;
        private Float distance;
        private Float consumption;

        /**
         * A primitive, so it is false whenever the builder's receipt setter was never called.
         */
        private boolean receipt;

        /**
         * Parsed by the builder from the location text; either may be null, and lng can be null
         * while lat is set.
         */
        private Double lat;
        private Double lng;
		
		/**
		 * Copies every builder field; time refers to the same Calendar object the builder holds.
		 */
		public FuelReportRowData(FuelReportRowDataBuilder builder) {
			this.time = builder.time;
			this.formattedDriveTime = builder.formattedDriveTime;
			this.eventType = builder.eventType;
			this.location = builder.location;

			this.fuelUsed = builder.fuelUsed;
			this.tankSurplusBefore = builder.tankSurplusBefore;
			this.fuelChange = builder.fuelChange;
			this.tankSurplus = builder.tankSurplus;
			this.distance = builder.distance;
			this.consumption = builder.consumption;

			this.receipt = builder.receipt;

            this.lat = builder.lat;
            this.lng = builder.lng;
		}

        /**
         * A fill needs both tank levels and a rise between them; for example, 12.0 before and 50.0
         * after is a fill, while equal levels are neither a fill nor a drain.
         */
        public boolean isFill() {
            return getTankSurplusBefore() != null && getTankSurplus() != null
                    && getTankSurplus() > getTankSurplusBefore();
        }

		/**
		 * The mirror of isFill: both levels must be known and the level after must be lower, so
		 * 40.0 before and 25.0 after is a drain.
		 */
		public boolean isDrain() {
			return getTankSurplusBefore() != null && getTankSurplus() != null 
					&& getTankSurplus() < getTankSurplusBefore();
		}

        @Override
        public Calendar getTime() {
            return time;
        }

        @Override
        public String getDriveTimeFormatted() {
            // Gives callers an empty string instead of null when no drive time was set.
            return formattedDriveTime != null ? formattedDriveTime : "";
        }

        @Override
        public Float getFuelUsed() {
            return fuelUsed;
        }

        @Override
        public Float getTankSurplusBefore() {
            return tankSurplusBefore;
        }

        @Override
        public Float getFuelChange() {
            return fuelChange;
        }

        @Override
        public Float getTankSurplus() {
            return tankSurplus;
        }

        @Override
        public Boolean getFuelingByReceipt() {
            // The primitive field is autoboxed, so this never returns null even though the Boolean
            // return type would allow it.
            return receipt;
        }

        @Override
        public Float getDistance() {
            return distance;
        }

        @Override
        public Float getAvgConsumption() {
            return consumption;
        }

        @Override
        public String getEventType() {
            return eventType;
        }

        @Override
        public String getLocation() {
            return location;
        }

        @Override
        public Double getLat() {
            return lat;
        }

        @Override
        public Double getLng() {
            return lng;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The order here must match the Parcel constructor below; writeValue tags each value
            // with its type and can write null, which the boxed fields need.
            parcel.writeSerializable(time);
            parcel.writeString(formattedDriveTime);
            parcel.writeString(eventType);
            parcel.writeString(location);
            parcel.writeValue(fuelUsed);
            parcel.writeValue(tankSurplusBefore);
            parcel.writeValue(fuelChange);
            parcel.writeValue(tankSurplus);
            parcel.writeValue(distance);
            parcel.writeValue(consumption);
            // Written as a single byte, 1 or 0, and read back as true for any nonzero byte.
            parcel.writeByte((byte) (receipt ? 1 : 0));
            parcel.writeValue(lat);
            parcel.writeValue(lng);
        }

        protected FuelReportRowData(Parcel in) {
            // Reads in exactly the order writeToParcel wrote; readValue gives back null wherever
            // null was written, so unknown values stay unknown.
            time = (Calendar) in.readSerializable();
            formattedDriveTime = in.readString();
            eventType = in.readString();
            location = in.readString();
            fuelUsed = (Float) in.readValue(Float.class.getClassLoader());
            tankSurplusBefore = (Float) in.readValue(Float.class.getClassLoader());
            fuelChange = (Float) in.readValue(Float.class.getClassLoader());
            tankSurplus = (Float) in.readValue(Float.class.getClassLoader());
            distance = (Float) in.readValue(Float.class.getClassLoader());
            consumption = (Float) in.readValue(Float.class.getClassLoader());
            receipt = in.readByte() != 0;
            lat = (Double) in.readValue(Double.class.getClassLoader());
            lng = (Double) in.readValue(Double.class.getClassLoader());
        }

        /**
         * Used by the report's createTypedArrayList to rebuild each row.
         */
        public static final Creator<FuelReportRowData> CREATOR = new Creator<FuelReportRowData>() {
            @Override
            public FuelReportRowData createFromParcel(Parcel in) {
                return new FuelReportRowData(in);
            }

            @Override
            public FuelReportRowData[] newArray(int size) {
                return new FuelReportRowData[size];
            }
        };

        /**
         * Collects raw values, mostly as strings, and parses them into the typed fields that the
         * row constructor copies. Each setter returns this so that calls can be chained. It is
         * also Parcelable, with the same field order as the row.
         */
        public static class FuelReportRowDataBuilder implements Parcelable{
            private static final String TAG = FuelReportRowDataBuilder.class.getName();

            private Calendar time;
            private String formattedDriveTime;
            private String eventType;
            private String location;

            private Float fuelUsed;
            private Float tankSurplusBefore;
            private Float fuelChange;
            private Float tankSurplus;
            private Float distance;
            private Float consumption;

            private boolean receipt;

            private Double lat;
            private Double lng;

            public FuelReportRowDataBuilder() {
            }

            public FuelReportRowDataBuilder time(Date time) {
                // Each call makes a new Calendar in the default time zone and locale and sets it
                // to the given instant.
                this.time = Calendar.getInstance();
                this.time.setTime(time);
                return this;
            }
            public FuelReportRowDataBuilder driveTime(String formattedDriveTime) {
                this.formattedDriveTime = formattedDriveTime;
                return this;
            }

            public FuelReportRowDataBuilder eventType(String eventType) {
                this.eventType = eventType;
                return this;
            }

            public FuelReportRowDataBuilder location(String location) {
                // The raw text is kept whether or not any coordinates are found in it.
                this.location = location;

                // first decimal number in the location text is the latitude, the second the longitude
                Pattern p = Pattern.compile("(-?[0-9]+\\.[0-9]+)");
                // The second find() resumes after the first match. For "52.5200, 13.4050", lat
                // becomes 52.52 and lng becomes 13.405; a leading minus sign is kept. With only one
                // decimal number, lng stays unset. Whole numbers without a dot are not matched.
                Matcher m = p.matcher(location);
                // A failed parse is logged and reported to Crashlytics, and lat keeps its earlier
                // value, which is null unless it was set before.
                if (m.find()) {
                    try {
                        this.lat = Double.parseDouble(m.group(1));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "could not parse lat", e);
                        Crashlytics.logException(e);
                    }
                }

                // Uses the matcher's second match, if there is one, for the longitude.
                if (m.find()) {
                    try {
                        this.lng = Double.parseDouble(m.group(1));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "could not parse lng", e);
                        Crashlytics.logException(e);
                    }
                }
                return this;
            }

            public FuelReportRowDataBuilder receipt(Boolean receipt) {
                // Stored in a primitive field, so the value is unboxed here.
                this.receipt = receipt;
                return this;
            }

            public FuelReportRowDataBuilder fuelUsed(String fuelUsedString) {
                try {
                    // A numeric string such as "12.5" becomes 12.5f; a string that does not parse,
                    // such as "n/a", is only logged as a warning and leaves fuelUsed as it was;
                    // unlike location parsing, it is not sent to Crashlytics.
                    fuelUsed = Float.parseFloat(fuelUsedString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "could not parse fuelUsed:" + fuelUsedString);
                }

                return this;
            }

            public FuelReportRowDataBuilder tankSurplusBefore(String tankSurplusBeforeString) {
                try {
                    // Same parse-or-keep rule; if this stays null, isFill and isDrain are both
                    // false for the row.
                    tankSurplusBefore = Float.parseFloat(tankSurplusBeforeString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "could not parse tankSurplusBefore:" + tankSurplusBeforeString);
                }

                return this;
            }

            public FuelReportRowDataBuilder fuelChange(String fuelChangeString) {
                try {
                    // Same parse-or-keep rule; a null fuelChange keeps the row out of the fill and
                    // drain totals even when the tank level changed.
                    fuelChange = Float.parseFloat(fuelChangeString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "could not parse fuelChange:" + fuelChangeString);
                }

                return this;
            }

            public FuelReportRowDataBuilder tankSurplus(String tankSurplusString) {
                try {
                    // Same parse-or-keep rule; together with tankSurplusBefore, this decides
                    // whether the row is a fill or a drain.
                    tankSurplus = Float.parseFloat(tankSurplusString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "could not parse tankSurplus:" + tankSurplusString);
                }

                return this;
            }

            public FuelReportRowDataBuilder distance(String distanceString) {
                try {
                    // Same parse-or-keep rule; an unparsed distance adds nothing to the report's
                    // total distance.
                    distance = Float.parseFloat(distanceString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "could not parse distance:" + distanceString);
                }

                return this;
            }

            public FuelReportRowDataBuilder consumption(String consumptionString) {
                try {
                    // Same parse-or-keep rule; an unparsed consumption leaves the row out of both
                    // the sum and the count of the report average.
                    consumption = Float.parseFloat(consumptionString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "could not parse consumption:" + consumptionString);
                }

                return this;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                // Same field order as FuelReportRowData.writeToParcel and the constructor below;
                // when a field is added, all of them must change together.
                parcel.writeSerializable(time);
                parcel.writeString(formattedDriveTime);
                parcel.writeString(eventType);
                parcel.writeString(location);
                parcel.writeValue(fuelUsed);
                parcel.writeValue(tankSurplusBefore);
                parcel.writeValue(fuelChange);
                parcel.writeValue(tankSurplus);
                parcel.writeValue(distance);
                parcel.writeValue(consumption);
                parcel.writeByte((byte) (receipt ? 1 : 0));
                parcel.writeValue(lat);
                parcel.writeValue(lng);
            }

            protected FuelReportRowDataBuilder(Parcel in) {
                // Reads in exactly the order writeToParcel wrote, so a builder can be restored
                // with its parsed values and coordinates.
                time = (Calendar) in.readSerializable();
                formattedDriveTime = in.readString();
                eventType = in.readString();
                location = in.readString();
                fuelUsed = (Float) in.readValue(Float.class.getClassLoader());
                tankSurplusBefore = (Float) in.readValue(Float.class.getClassLoader());
                fuelChange = (Float) in.readValue(Float.class.getClassLoader());
                tankSurplus = (Float) in.readValue(Float.class.getClassLoader());
                distance = (Float) in.readValue(Float.class.getClassLoader());
                consumption = (Float) in.readValue(Float.class.getClassLoader());
                receipt = in.readByte() != 0;
                lat = (Double) in.readValue(Double.class.getClassLoader());
                lng = (Double) in.readValue(Double.class.getClassLoader());
            }

            /**
             * Android uses this to restore a builder from a Parcel, through the protected Parcel
             * constructor.
             */
            public static final Creator<FuelReportRowDataBuilder> CREATOR = new Creator<FuelReportRowDataBuilder>() {
                @Override
                public FuelReportRowDataBuilder createFromParcel(Parcel in) {
                    return new FuelReportRowDataBuilder(in);
                }

                @Override
                public FuelReportRowDataBuilder[] newArray(int size) {
                    return new FuelReportRowDataBuilder[size];
                }
            };
        }
    }
}
