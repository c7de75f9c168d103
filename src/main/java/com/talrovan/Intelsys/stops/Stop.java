/*
 * Holds one stop's position, times, address and travel figures, filled from string values that the
 * setters parse into numbers or calendars. The getters turn this raw data into display text. The
 * stay length comes from the end and start seconds, and the travel time from the value the caller
 * sets. The location label falls back from landmark name to address to coordinates. Both duration
 * helpers share the static getFormattedDuration.
 */
package com.talrovan.Intelsys.stops;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * A stop with its position, times, address and the distance travelled to it.
 */

public class Stop {

    /**
     * Latitude in degrees
     */
    private double lat;

    /**
     * Longitude in degrees
     */
    private double lon;

    /**
     * End time of stop, in UNIX Seconds
     */
    private long endTimeSeconds;

    /**
     * Start time of stop, in UNIX Seconds
     */
    private long startTimeSeconds;

    /**
     * Formated address
     */
    private String address;

    /**
     * Nearby object/address
     */
    private String locationName;

    /**
     * Start time of the stop, in text format
     */
    private String startTimeText;

    /**
     * End time of the stop, in text format
     */
    private String endTimeText;

    /**
     * Previous distance traveled since last point
     */
    private double travelDistance;

    /**
     * Length (duration / difference in time between previous and this stop) of stop in duration
     */
    private String lengthFormatted;

    /**
     * Time taken to travel to this stop, in seconds, set by the caller
     */
    private long mTravelTime = 0;

    /**
     * Calendars parsed from the start and end text by setSt and setEt; startDate is left null when
     * the start text has one character or fewer.
     */
    private Calendar startDate;
    private Calendar endDate;

    public double getLat() {
        return lat;
    }

    public void setLat(String lat) {
        // Double.parseDouble throws NumberFormatException for non-numeric text and
        // NullPointerException for null, so the string must already hold a plain decimal number;
        // setLon and setTravDist follow the same rule.
        this.lat = Double.parseDouble(lat);
    }

    public long getEtu() {
        return endTimeSeconds;
    }

    public void setEtu(String etu) {
        this.endTimeSeconds = Long.parseLong(etu);
    }

    public long getStu() {
        return startTimeSeconds;
    }

    public void setStu(String stu) {
        // Strings of length 0 or 1, such as "" or "0", are stored as 0, which getFormattedStopTime
        // treats as an unknown start time.
        if (stu.length() > 1) {
            this.startTimeSeconds = Long.parseLong(stu);
        } else {
            this.startTimeSeconds = 0;
        }
    }

    public void setTravelTime(long time) {
        // Kept in seconds as given; the default 0 formats as "0 min" in
        // getTimeIntervalBetweenStopsFormatted.
        mTravelTime = time;
    }

    public long getTravelTime() {
        return mTravelTime;
    }

    /**
     * Formatted time that is spent on a stop (gets computed based on etu and stu), or empty string if api doesn't tell us
     *
     * @return formatted stop time
     */
    public String getFormattedStopTime() {

        String formattedTime = "";

        // A zero in either time means the value is unknown, so the result stays empty; otherwise
        // start 1000 and end 4600 give 3600 seconds, formatted as "1 h, 0 min".
        if (getEtu() != 0 && getStu() != 0) {
            long spentInStop = getEtu() - getStu();
            formattedTime = Stop.getFormattedDuration(spentInStop);
        }

        return formattedTime;
    }

    /**
     * TravelTime - time before arriving at this stop, i.e. time taken to travel to this stop; time spent in car last from previous stop till arrival at this stop.
     *
     * @return the time taken to travel to this stop, formatted.
     */
    public String getTimeIntervalBetweenStopsFormatted() {
        return getFormattedDuration(mTravelTime);
    }

    public double getLng() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = Double.parseDouble(lon);
    }

    public double getTravDist() {
        return travelDistance;
    }

    public void setTravDist(String travDist) {
        this.travelDistance = Double.parseDouble(travDist);
    }

    public void setPt(String lengthFormatted) {
        this.lengthFormatted = lengthFormatted;
    }

    public String getLengthFormatted() {
        return lengthFormatted;
    }

    public String getAddress() {
        return address;
    }

    public String getLocationName() {
        // Prefers the landmark name with leading and trailing commas stripped, so ",Depot,"
        // becomes "Depot"; an empty name falls back to the address, and an empty address to "lat,
        // lon" built from the stored doubles.
        if (!locationName.isEmpty()) return StringUtils.strip(locationName, ",");
        else if (!address.isEmpty()) return address;
        else return lat + ", " + lon;
    }

    public void setAi(String address) {
        this.address = address;
    }

    public void setOi(String landmarkName) {
        this.locationName = landmarkName;
    }

    public void setSt(String startTime) {
        // Only text longer than one character is parsed with the pattern yyyy.MM.dd HH:mm in the
        // default time zone; shorter text clears startDate, while the raw text is always kept in
        // startTimeText.
        if (startTime.length() > 1) {
            Calendar calendar = Calendar.getInstance();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

            try {
                calendar.setTime(simpleDateFormat.parse(startTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            startDate = calendar;
        } else {
            startDate = null;
        }

        this.startTimeText = startTime;
    }

    public void setEt(String endTime) {
        // Unlike setSt there is no length check, so every end text goes through the same
        // yyyy.MM.dd HH:mm parse.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

        try {
            calendar.setTime(simpleDateFormat.parse(endTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.endDate = calendar;
        this.endTimeText = endTime;
    }

    /**
     * @return start time, as a datetime object - converted from the UNIX start time.
     */
    public DateTime getStuDateTime() {
        // Seconds are multiplied by 1000 because the DateTime constructor takes epoch
        // milliseconds; a start of 0 yields the epoch instant.
        return new DateTime(getStu() * 1000);
    }

    /**
     * @return end time, as a datetime object - converted from the UNIX end time.
     */
    public DateTime getEtuDateTime() {
        return new DateTime(getEtu() * 1000);
    }

    @Override
    public String toString() {
        return "* " + lat + ": " + lon + "\n" + lengthFormatted + "-" + address + "-" + locationName + "-" + startTimeText + "-" + endTimeText + "-" + travelDistance + "\n";
    }

    /**
     * Returns the time formatted as a string, in the units of h and min.
     *
     * @param timeDifferenceInSeconds time value in seconds
     * @return duration in h and min (hours), or just minutes if less than one hour
     */
    public static String getFormattedDuration(long timeDifferenceInSeconds) {

        // Integer division drops leftover seconds: 5400 gives 90 minutes, of which 90 % 60 = 30
        // remain, and 5400 / 3600 = 1 hour, so the result is "1 h, 30 min".
        int minutesSpentInStop = (int) ((timeDifferenceInSeconds / 60) % 60);
        int hoursSpentInStop = (int) (timeDifferenceInSeconds / 3600);

        // Hours appear only when at least one is counted, so 1799 seconds yields just "29 min".
        if (hoursSpentInStop > 0) return hoursSpentInStop + " h, " + minutesSpentInStop + " min";
        else return minutesSpentInStop + " min";
    }
}
