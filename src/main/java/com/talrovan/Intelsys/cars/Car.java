/*
 * Models one tracked vehicle as CarsParser fills it, carries it between Android components through
 * Parcelable, and works out its display state. Most setters take raw attribute text and parse it,
 * storing 0 or null when the text is missing or malformed. getStatus combines the device-removed
 * flag, the age of lasttime_anydata, a hydraulics I/O reading and the start of the current
 * standing period from startTimeOfLastStanding into one of the CAR_STATE constants.
 * getIconImageResource and getMarkerImageResource map that state to drawables. The timestamps
 * udate, ignition_date, lasttime_anydata and fuel_time hold seconds and are multiplied by 1000
 * wherever they become Date or DateTime values.
 */
package com.talrovan.Intelsys.cars;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.talrovan.Intelsys.Identifiable;
import com.talrovan.Intelsys.R;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;

/**
 * Holds car information used for display.
 */
public class Car implements Parcelable, Identifiable {
    private static final String TAG = Car.class.getName();

    /**
     * Status codes returned by getStatus and switched on by the two drawable lookups.
     */
    public static final int CAR_STATE_DRIVE = 0;
    public static final int CAR_STATE_STOP = 1;
    public static final int CAR_STATE_IDLE = 2;
    public static final int CAR_STATE_IDLE24 = 3;
    public static final int CAR_STATE_HYDR = 4;
    public static final int CAR_STATE_REMOVED = 5;

    private int id;
    private String reg_no;
    private String car_model;
    private String car_user_name;
    private String driver_name;
    private String driver_surname;

    private int speed;
    /**
     * getStatus treats only the exact text "1" as active, and only when a hydraulics I/O type is
     * present.
     */
    private String hydr;
    /**
     * Boxed so a missing coordinate can stay null, which hasValidPosition detects.
     */
    private Double lat;
    private Double lon;
    private Boolean ignition;
    /**
     * Seconds; startTimeOfLastStanding treats 0 as unknown.
     */
    private long ignition_date;

    private String fuel_in_tank;
    private Long fuel_time;
    private Float voltage;
    /**
     * Already in milliseconds, because CarsParser multiplies the time attribute by 1000 before
     * setting it.
     */
    private Long voltageTime;
    private long udate;
    private String iotype_ignition;
    /**
     * Selects which branch startTimeOfLastStanding takes; null until setOnCheapOp runs.
     */
    private Boolean onCheapOp;
    /**
     * Seconds; getStatus compares it with the current time to detect 24 hours without data.
     */
    private long lasttime_anydata;
    /**
     * A value of 1 forces CAR_STATE_REMOVED in getStatus, ahead of every other check.
     */
    private int device_removed;

    /**
     * Start empty so the add methods work on a Car built by the no-argument constructor; the
     * Parcel constructor replaces them with freshly read lists.
     */
    private List<IOType> ioTypes = new ArrayList<>();
    private List<Temperature> temperatureSensors = new ArrayList<>();

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change on one side must be
     * mirrored on the other or later values come from the wrong positions. Boxed fields use
     * readValue, so a null written by writeValue comes back as null.
     */
    protected Car(Parcel in) {
        lat = (Double) in.readValue(Double.class.getClassLoader());
        lon = (Double) in.readValue(Double.class.getClassLoader());
        reg_no = in.readString();
        car_model = in.readString();
        driver_name = in.readString();
        driver_surname = in.readString();
        car_user_name = in.readString();
        hydr = in.readString();
        fuel_in_tank = in.readString();
        iotype_ignition = in.readString();
        id = in.readInt();
        speed = in.readInt();
        device_removed = in.readInt();
        udate = in.readLong();
        ignition_date = in.readLong();
        lasttime_anydata = in.readLong();
        onCheapOp = (Boolean) in.readValue(Boolean.class.getClassLoader());
        ignition = (Boolean) in.readValue(Boolean.class.getClassLoader());
        ioTypes = in.createTypedArrayList(IOType.CREATOR);
        temperatureSensors = in.createTypedArrayList(Temperature.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(lat);
        dest.writeValue(lon);
        dest.writeString(reg_no);
        dest.writeString(car_model);
        dest.writeString(driver_name);
        dest.writeString(driver_surname);
        dest.writeString(car_user_name);
        dest.writeString(hydr);
        dest.writeString(fuel_in_tank);
        dest.writeString(iotype_ignition);
        dest.writeInt(id);
        dest.writeInt(speed);
        dest.writeInt(device_removed);
        dest.writeLong(udate);
        dest.writeLong(ignition_date);
        dest.writeLong(lasttime_anydata);
        dest.writeValue(onCheapOp);
        dest.writeValue(ignition);
        // Each element is written by its own writeToParcel and rebuilt through IOType.CREATOR and
        // Temperature.CREATOR.
        dest.writeTypedList(ioTypes);
        dest.writeTypedList(temperatureSensors);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild Car objects from a Parcel.
     */
    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    /**
     * Used by CarsParser; numeric fields start at 0 and boxed ones at null until the setters run.
     */
    public Car(){

    }

    public void setVCarId(int id){
        this.id = id;
    }

    @Override
    public Integer getId(){
        return id;
    }


    public double getLat(){
        return lat;
    }

    /**
     * A missing attribute arrives as null, which Double.parseDouble rejects with
     * NullPointerException; the coordinate is then cleared, so hasValidPosition returns false.
     */
    public void setLat(String lat){
        try {
            this.lat = Double.parseDouble(lat);
        } catch (NullPointerException e) {
            this.lat = null;
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
    }

    public double getLng(){
        return lon;
    }

    /**
     * Same null handling as setLat.
     */
    public void setLon(String lon){
        try {
            this.lon = Double.parseDouble(lon);
        } catch (NullPointerException e) {
            this.lon = null;
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
    }

    public boolean hasValidPosition() {
        return lat != null && lon != null;
    }

    public long getUdate(){
        return udate;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
     * either case stores 0.
     */
    public void setUdate(String udate){
        try {
            this.udate = Long.parseLong(udate);
        } catch (NumberFormatException e) {
            this.udate = 0;
            Log.e(TAG,e.toString());
        }
    }

    public long getIgnitionDate() {
        return ignition_date;
    }

    /**
     * On bad input the previous value is kept, which for a freshly built Car is 0.
     */
    public void setIgnitionDate(String ignitionDate) {
        try {
            this.ignition_date = Long.parseLong(ignitionDate);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
    }

    public void setLasttimeAnydata(String lasttimeMonitor){
        try {
            this.lasttime_anydata = Long.parseLong(lasttimeMonitor);
        } catch (NumberFormatException e) {
            this.lasttime_anydata = 0;
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Converts seconds to milliseconds; for example, 90 becomes a Date 90,000 ms after the epoch.
     */
    public Date getLastUpdateAnyData(){
        return new Date(lasttime_anydata * 1000);
    }

    public Integer getSpeed(){
        return speed;
    }

    /**
     * A missing or non-numeric speed is stored as 0, which isSpeedOfADrivingCar treats as not
     * driving.
     */
    public void setSpeed(String spd){
        try {
            this.speed = Integer.parseInt(spd);
        } catch (NumberFormatException e) {
            this.speed = 0;
            Log.e(TAG,e.toString());
        }
    }

    public void addIOType(@NonNull IOType ioType) {
        ioTypes.add(ioType);
    }

    public void addTemperatureSensor(@NonNull Temperature sensor) {
        temperatureSensors.add(sensor);
    }

    public List<Temperature> getTemperatureSensors() {
        return temperatureSensors;
    }

    public int getDeviceRemoved() {
        return device_removed;
    }

    /**
     * Null or empty text means not removed; any other non-numeric text throws
     * NumberFormatException to the caller.
     */
    public void setDeviceRemoved(String device_removed) {
        if(device_removed == null || device_removed.equals("")) {
            this.device_removed = 0;
        } else {
            this.device_removed = Integer.parseInt(device_removed);
        }
    }
    public String getCarRegNo(){
        return reg_no;
    }

    public void setCarRegNo(String regNo){
        this.reg_no = regNo;
    }

    public String getFuelInTank(){
        return fuel_in_tank;
    }

    public void setFuelInTank(String fuel){
        this.fuel_in_tank = fuel;
    }

    /**
     * Null or non-numeric input leaves the time null, so getFuelTime returns null.
     */
    public void setFuelTime(String time) {
        try {
            this.fuel_time = Long.parseLong(time);
        } catch (NumberFormatException e) {
            this.fuel_time = null;
            Log.e(TAG,e.toString());
        }
    }

    @Nullable
    public Date getFuelTime() {
        // Zero or negative times are also reported as no time; for example, 1500 becomes a Date
        // 1,500,000 ms after the epoch.
        if (fuel_time != null && fuel_time > 0) {
            return new Date(fuel_time * 1000);
        }
        return null;
    }

    public String getCarModel(){
        return car_model;
    }

    public void setCarModel(String car_model){
        this.car_model = car_model;
    }

    public String getDriverName(){
        return driver_name == null ? "" : this.driver_name;
    }

    public void setDriverName(String driver_name){
        this.driver_name = driver_name;
    }

    public String getDriverSurname(){
        return driver_surname == null ? "" : this.driver_surname;
    }

    public void setDriverSurname(String driver_surname){
        this.driver_surname = driver_surname;
    }

    public void setHydr(String hydr){
        this.hydr = hydr;
    }

    /**
     * A null ignition, as on a Car that was never given one, counts as off.
     */
    public boolean getIgnition(){
        return ignition != null && ignition;
    }

    public void setIgnition(boolean ignition){
        this.ignition = ignition;
    }

    public void setOnCheapOp(boolean onCheapOp){
        this.onCheapOp = onCheapOp;
    }

    public void setVoltage(Float voltage) {
        this.voltage = voltage;
    }

    @Nullable
    public Float getVoltage() {
        return voltage;
    }

    public void setVoltageTime(Long voltageTime) {
        this.voltageTime = voltageTime;
    }

    @Nullable
    public Long getVoltageTime() {
        return voltageTime;
    }

    /**
     * Checks run in priority order and the first match wins: a removed device, then more than
     * 86,400 s (24 h) since any data, then an active hydraulics input, then the standing period. A
     * car standing for over 900 s (15 min) is IDLE; otherwise ignition decides between DRIVE and
     * STOP. Example: data 2 h old, no hydraulics and a standing start 20 min ago give 1,200 s >
     * 900, so CAR_STATE_IDLE. A standing start 5 min ago with ignition on gives DRIVE.
     */
    public Integer getStatus() {
        Calendar last_update_calendar = Calendar.getInstance();
        Calendar current_date = Calendar.getInstance();
        last_update_calendar.setTimeInMillis(lasttime_anydata * 1000);
        long diffSeconds = (current_date.getTimeInMillis() - last_update_calendar.getTimeInMillis())/1000;
        if(getDeviceRemoved() == 1) {
            return Car.CAR_STATE_REMOVED;
        } else if(diffSeconds > 86400) {
            return Car.CAR_STATE_IDLE24;
        } else if(hasHydraulics() && hydr != null && hydr.equals("1")) {
            return Car.CAR_STATE_HYDR;
        } else {
            DateTime startTime = startTimeOfLastStanding();
            Long last_stop_diff = (current_date.getTimeInMillis() - startTime.getMillis()) / 1000;
            if ((last_stop_diff > 900)) {
                return Car.CAR_STATE_IDLE;
            } else {
                if(getIgnition()) {
                    return Car.CAR_STATE_DRIVE;
                } else {
                    return Car.CAR_STATE_STOP;
                }
            }
        }
    }

    /**
     * Returns true as soon as any I/O type has the type text "hydraulics"; an empty list gives
     * false.
     */
    private Boolean hasHydraulics() {
        for(IOType iotype : ioTypes) {
            if(iotype.type.equals("hydraulics")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the time since startTimeOfLastStanding into whole days, the hours left within the day
     * and the minutes left within the hour. Zero parts are dropped and the rest are joined with
     * single spaces. Example: 1 day, 0 hours and 5 minutes give "Standing: 1d 5min". Under one
     * minute leaves every part at zero and returns an empty string.
     */
    public String getTimeRelatedStatus() {
        ArrayList<String> timeParts = new ArrayList<>();
        DateTime now = new DateTime();
        DateTime startTime = startTimeOfLastStanding();
        int day = Days.daysBetween(startTime, now).getDays();
        if(day > 0) {
            timeParts.add(day + "d");
        }
        int hours = Hours.hoursBetween(startTime, now).getHours() % 24;
        if(hours > 0) {
            timeParts.add(hours + "h");
        }
        int minutes = Minutes.minutesBetween(startTime, now).getMinutes() % 60;
        if(minutes > 0) {
            timeParts.add(minutes + "min");
        }
        String result = "";
        if(timeParts.size() > 1) {
            result = "Standing: ";
            for(String part:timeParts) {
                // Only the last part gets no trailing space; no two parts are equal because each
                // has a different unit suffix, so this test matches only the final entry.
                if(part.equals(timeParts.get(timeParts.size()-1)))
                    result += part;
                else
                    result += part + " ";
            }
        }
        if(timeParts.size() == 1) {
            result = "Standing: " + timeParts.get(0);
        }
        return result;
    }

    /**
     * Returns when the current standing period began, as seconds turned into a DateTime. With
     * onCheapOp set, a car at speed uses udate. A stopped car with ignition off and a known
     * ignition_date uses the earlier of udate and ignition_date. Without onCheapOp and with a
     * positive ignition_date, ignition on uses udate and ignition off uses ignition_date. With no
     * ignition_date the result stays 0, the epoch, which getStatus then sees as idle. Example:
     * cheap op, speed 0, ignition off, udate 5000 and ignition_date 3000 give 3000 s, that is
     * 3,000,000 ms.
     */
    private DateTime startTimeOfLastStanding() {
        long timeInSecondsToPass = 0;
        // onCheapOp and ignition are unboxed here and in the branches below, so both setters must
        // have run first; CarsParser.readCar calls both for every car.
        if (onCheapOp) {
            if (isSpeedOfADrivingCar()) {
                timeInSecondsToPass = udate;
            } else {
                // Here we know that car is in idle mode and onCheapOp.
                // Track the idle mode starting time
                if (!ignition && ignition_date != 0) {
                    timeInSecondsToPass = Math.min(udate, ignition_date);
                } else {
                    timeInSecondsToPass = udate;
                }

            }
        } else {
            // here we know that car is not on cheap operation
            if (ignition_date > 0) {
                if (ignition) {
                    timeInSecondsToPass = udate;
                } else {
                    // we do not know if car continue to be turned off from
                    // here
                    timeInSecondsToPass = ignition_date;
                }
            }
        }
        return new DateTime(timeInSecondsToPass*1000);
    }

    /**
     * A car is considered to be driving if its speed is at least 1.
     *
     * @return true if car is considered to be driving and false otherwise.
     */
    boolean isSpeedOfADrivingCar() {
        return getSpeed() >= 1;
    }

    /**
     * getStatus only ever returns the six listed states, each with its own case, so the final gray
     * return covers codes outside them.
     */
    public static Integer getIconImageResource(Car car) {
        switch(car.getStatus()) {
            case CAR_STATE_DRIVE:
                return R.drawable.ic_car_green;
            case CAR_STATE_STOP:
                return R.drawable.ic_car_red;
            case CAR_STATE_IDLE:
                return R.drawable.ic_car_gray;
            case CAR_STATE_IDLE24:
                return R.drawable.ic_car_strikeout;
            case CAR_STATE_HYDR:
                return R.drawable.ic_car_blue;
            case CAR_STATE_REMOVED:
                return R.drawable.ic_car_clear;
        }
        return R.drawable.ic_car_gray;
    }

    /**
     * CAR_STATE_REMOVED has no case here and falls through to the final clear marker, as does any
     * other unlisted code.
     */
    public static Integer getMarkerImageResource(Car car) {
        switch(car.getStatus()) {
            case CAR_STATE_DRIVE:
                return R.drawable.marker_car_green;
            case CAR_STATE_STOP:
                return R.drawable.marker_car_red;
            case CAR_STATE_IDLE:
                return R.drawable.marker_car_gray;
            case CAR_STATE_IDLE24:
                return R.drawable.marker_car_strikeout;
            case CAR_STATE_HYDR:
                return R.drawable.marker_car_blue;
        }
        return R.drawable.marker_car_clear;
    }

    /*
    ** @return String with space separated reg_no, car_model, driver name and surname.
    */
    public String searchBait() {
        return reg_no + " " + car_model + " " + driver_name + " " + driver_surname;
    }

    /**
     * Empty text is turned into null so that getName falls back to the car model.
     */
    public void setCarUserName(String carUserName) {
        if(carUserName == null || carUserName.equals("")) {
            this.car_user_name = null;
        } else {
            this.car_user_name = carUserName;
        }
    }

    public String getCarUserName() {
        return car_user_name;
    }

    public String getName() {
        return (car_user_name != null) ? getCarUserName() : getCarModel();
    }
}
