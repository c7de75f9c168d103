/*
 * Turns an XML response into Car objects using one XmlPullParser, whose position every method
 * shares. The constructor advances to the root nums element and fails if the root has any other
 * name. readAll then walks the root's children, handing each num element to readCar and skipping
 * the rest. Each child reader expects the parser on its own start tag and leaves it on the
 * matching end tag, which lets the enclosing loops stop at their own end tag. skip passes over
 * unknown elements whole.
 */
package com.talrovan.Intelsys.cars;

import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CarsParser {
    private static final String TAG = CarsParser.class.getName();

    XmlPullParser parser;

    public CarsParser(String xmlResponse) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlResponse));
        // nextTag passes the prolog and whitespace to reach the first tag; require throws
        // XmlPullParserException unless that tag is a nums start tag.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "nums");
    }

    /**
     * Meant to run once after construction. The loop ends at the nums end tag because every child
     * is consumed up to its own end tag. Text events between elements are ignored, and an empty
     * nums element gives an empty list.
     */
    public ArrayList<Car> readAll() throws XmlPullParserException, IOException
    {
        ArrayList<Car> cars = new ArrayList<Car>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("num")) {
                cars.add(readCar());
            } else {
                skip();
            }
        }
        return cars;
    }

    /**
     * Reads the attributes first because they are only available while the parser sits on the num
     * start tag. A NumberFormatException from an iotype, external_voltage or vcar_id child
     * propagates out and ends the whole readAll call. A bad temperature sensor is only logged and
     * dropped.
     */
    public Car readCar() throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG,null,"num");
        Car car = new Car();

        car.setLat(parser.getAttributeValue(null, "lat"));
        car.setLon(parser.getAttributeValue(null, "lon"));
        car.setCarRegNo(parser.getAttributeValue(null, "car"));
        car.setHydr(parser.getAttributeValue(null, "hydr"));
        String ignition = parser.getAttributeValue(null, "ignition");
        car.setIgnition(ignition != null && ignition.equals("1"));
        car.setIgnitionDate(parser.getAttributeValue(null, "ignition_date"));
        String onCheapOp = parser.getAttributeValue(null, "on_cheap_op");
        car.setOnCheapOp(onCheapOp != null && onCheapOp.equals("1"));
        car.setSpeed(parser.getAttributeValue(null,"speed"));
        car.setUdate(parser.getAttributeValue(null, "udate"));
        car.setLasttimeAnydata(parser.getAttributeValue(null, "lasttime_anydata"));
        car.setDeviceRemoved(parser.getAttributeValue(null,"device_removed"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals("vcar_id")) {
                car.setVCarId(readVCarId());
            } else if(name.equals("fuel_in_tank")) {
                Pair<String, String> fuel = readFuelInTank();
                car.setFuelInTank(fuel.first);
                car.setFuelTime(fuel.second);
            } else if(name.equals("extended_car_info")) {
                car.setDriverName(readDriverName());
                car.setDriverSurname(readDriverSurname());
                car.setCarModel(readCarModel());
                car.setCarUserName(readCarUserName());
                // The four readers above only read attributes and do not move the parser, so this
                // call moves on to the end tag; that works only when the element has no child
                // elements.
                parser.nextTag();
            } else if(name.equals("iotype")) {
                car.addIOType(readIoType());
            } else if (name.equals("temperature")){
                try {
                    car.addTemperatureSensor(readTemperature());
                } catch (NumberFormatException e) {
                    Crashlytics.logException(e);
                    Log.e(TAG, "invalid temperature sensor data");
                }
                // readTemperature leaves the parser on the start tag, so this call advances to the
                // end tag whether or not parsing succeeded, keeping the loop aligned.
                parser.nextTag();
            } else if(name.equals("external_voltage")) {
                Pair<Float, Long> voltage = readExternalVoltage();
                car.setVoltage(voltage.first);
                car.setVoltageTime(voltage.second);
            }else{
                skip();
            }
        }

        return car;
    }

    private Pair<Float, Long> readExternalVoltage() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG,null, "external_voltage");
        Float voltage = Float.parseFloat(parser.getAttributeValue(null, "voltage"));
        // Converts seconds to milliseconds here rather than in Car; for example, 60 becomes 60000.
        Long time = Long.parseLong(parser.getAttributeValue(null, "time")) * 1000;
        parser.nextTag();
        return new Pair<>(voltage, time);
    }

    private IOType readIoType() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "iotype");
        IOType ioType = new IOType();

        ioType.type = parser.getAttributeValue(null, "type");
        ioType.subtype = Integer.parseInt(parser.getAttributeValue(null, "subtype"));
        long time = Long.parseLong(parser.getAttributeValue(null, "time"));
        ioType.time = new Date(time * 1000);
        // Only the text "1" counts as on.
        ioType.state = (parser.getAttributeValue(null, "state").equals("1"));

        parser.nextTag();

        return ioType;
    }

    private Temperature readTemperature() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "temperature");
        Temperature temperature = new Temperature();

        temperature.sensorId = Integer.parseInt(parser.getAttributeValue(null, "sensor_id"));
        long time = Long.parseLong(parser.getAttributeValue(null, "time"));
        temperature.time = new Date(time*1000);
        temperature.value = Float.parseFloat(parser.getAttributeValue(null, "value"));
        temperature.displaySensorId = parser.getAttributeValue(null, "display_sensor_id");

        return temperature;
    }

    public int readVCarId() throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, "vcar_id");
        // An empty element yields an empty string, which Integer.parseInt rejects with
        // NumberFormatException.
        String text = readText();
        parser.require(XmlPullParser.END_TAG, null, "vcar_id");
        return Integer.parseInt(text);
    }

    /**
     * Returns the liters and time attributes as raw text for Car to parse; either one is null when
     * its attribute is absent.
     */
    public Pair<String, String> readFuelInTank() throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, "fuel_in_tank");
        String fuel = parser.getAttributeValue(null, "liters");
        String time = parser.getAttributeValue(null, "time");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "fuel_in_tank");
        return new Pair<>(fuel, time);
    }

    /**
     * Reads an attribute of the current extended_car_info start tag without advancing, so readCar
     * can call these four readers in a row.
     */
    public String readDriverName() throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, "extended_car_info");
        return parser.getAttributeValue(null, "driverName");
    }

    public String readDriverSurname() throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, "extended_car_info");
        return parser.getAttributeValue(null, "driverSurname");
    }

    public String readCarModel() throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, "extended_car_info");
        return parser.getAttributeValue(null, "carModel");
    }

    public String readCarUserName() throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG,null,"extended_car_info");
        return parser.getAttributeValue(null, "carUserName");
    }

    /**
     * Counts nesting so the whole subtree is consumed: for <a><b/></a>, starting at a, depth goes
     * 1, 2, 1, 0 and stops on the end tag of a. Throws IllegalStateException unless called on a
     * start tag.
     */
    private void skip() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * If the element has text, that text is returned and the parser moves to the end tag. For an
     * empty element, next already lands on the end tag and an empty string is returned.
     */
    private String readText() throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
