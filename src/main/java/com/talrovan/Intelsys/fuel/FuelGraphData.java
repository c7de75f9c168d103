/*
 * Parses a JSON chart description into axes, lines, filled areas and markings, and hands them to
 * the chart screen through the FuelChartActivity interfaces. The JSON constructor reads the x axes
 * first, because the first x axis supplies the time offset that every Graph, Area and Point
 * subtracts from its timestamps. That offset is non-zero only when the axis is in time mode. The
 * other sections are read next and the y axes last; an item that fails to parse is logged and
 * skipped, while a failure at the root stops parsing and keeps whatever was already stored. Every
 * type is Parcelable, and each writeToParcel writes its fields in the exact order its Parcel
 * constructor reads them.
 */
package com.talrovan.Intelsys.fuel;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.components.YAxis;
import com.talrovan.Intelsys.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelGraphData implements FuelChartActivity.ChartDataObject, Parcelable {

    private final static String TAG = FuelGraphData.class.getName();
    /**
     * The lists start empty, so a parse that fails at the root still leaves usable, possibly empty
     * collections; the Parcel constructor replaces all five with the lists it reads.
     */
    private ArrayList<Graph> graphs = new ArrayList<>();
    private ArrayList<Area> areas = new ArrayList<>();
    private ArrayList<Graph> markings = new ArrayList<>();
    private ArrayList<Axis> xAxis = new ArrayList<>();
    private ArrayList<Axis> yAxis = new ArrayList<>();

    public FuelGraphData(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            Log.d(TAG, "parsing graph data");
            JSONArray jsonXaxes = jsonObject.getJSONArray("xaxes");
            for (int i = 0; i < jsonXaxes.length(); i++) {

                try {
                    xAxis.add(new Axis(jsonXaxes.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "could not parse xaxis", e);
                    Crashlytics.logException(e);
                }
            }
            // Only the first x axis is the time reference: with min 1500000000 in time mode, a
            // point stamped 1500000060 later plots at 60.
            Axis timeAxis = xAxis.get(0);

            // The graphs, markings and areas sections are optional, and a missing or null key just
            // skips them; a missing xaxes or yaxes key instead throws to the root catch below.
            if (!jsonObject.isNull("graphs")) {
                JSONArray jsonGraphs = jsonObject.getJSONArray("graphs");
                for (int i = 0; i < jsonGraphs.length(); i++) {
                    try {
                        graphs.add(new Graph(jsonGraphs.getJSONObject(i), timeAxis.getOffset()));
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse graph", e);
                        Crashlytics.logException(e);
                    }
                }
            }

            if (!jsonObject.isNull("markings")) {
                JSONArray jsonMarkings = jsonObject.getJSONArray("markings");
                for (int i = 0; i < jsonMarkings.length(); i++) {
                    try {
                        // Markings go through the Graph constructor, so they need the same keys as
                        // lines: name, data, xaxis, yaxis and class_name.
                        markings.add(new Graph(jsonMarkings.getJSONObject(i), timeAxis.getOffset()));
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse marking", e);
                        Crashlytics.logException(e);
                    }
                }
            }

            if (!jsonObject.isNull("areas")) {
                JSONArray jsonAreas = jsonObject.getJSONArray("areas");
                for (int i = 0; i < jsonAreas.length(); i++) {
                    try {
                        areas.add(new Area(jsonAreas.getJSONObject(i), timeAxis.getOffset()));
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse area", e);
                        Crashlytics.logException(e);
                    }
                }
            }

            // The y axes are read last, so if this key is missing the lines, markings and areas
            // are already stored and both y getters return null.
            JSONArray jsonYaxes = jsonObject.getJSONArray("yaxes");
            for (int i = 0; i < jsonYaxes.length(); i++) {
                try {
                    yAxis.add(new Axis(jsonYaxes.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "could not parse yaxis", e);
                    Crashlytics.logException(e);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse root object", e);

            // The raw input is attached before the exception is logged, so the crash report
            // carries the text that failed to parse.
            Crashlytics.setString("json_string", json);
            Crashlytics.logException(e);
        }
    }

    @Override
    public FuelChartActivity.ChartAxisConfig getYLeftConfig() {
        // Returns the first y axis whose position is LEFT, or null if none is; an axis with an
        // unrecognised position has a null position and never matches.
        for (Axis axis : yAxis) {
            if (axis.getPosition() == Axis.Position.LEFT) {
                return axis;
            }
        }
        return null;
    }

    @Override
    public FuelChartActivity.ChartAxisConfig getYRightConfig() {
        for (Axis axis : yAxis) {
            if (axis.getPosition() == Axis.Position.RIGHT) {
                return axis;
            }
        }
        return null;
    }

    @Override
    public FuelChartActivity.ChartAxisConfig getXConfig() {
        // This is the same first x axis whose offset was applied to every point during parsing.
        return xAxis.get(0);
    }

    @Override
    public ArrayList<FuelChartActivity.ChartLine> getLines() {
        // The list is copied because an ArrayList<Graph> cannot be returned as an
        // ArrayList<ChartLine> under Java generics; adding to or removing from the result leaves
        // the stored list unchanged.
        ArrayList<FuelChartActivity.ChartLine> ret = new ArrayList<>();
        for (Graph graph : graphs) {
            ret.add(graph);
        }
        return ret;
    }

    @Override
    public ArrayList<FuelChartActivity.ChartLine> getAreas() {
        ArrayList<FuelChartActivity.ChartLine> ret = new ArrayList<>();
        // Area extends Graph, so areas reach the chart through the same ChartLine interface as
        // lines and markings.
        for (Area area : areas) {
            ret.add(area);
        }
        return ret;
    }

    @Override
    public ArrayList<FuelChartActivity.ChartLine> getMarkings() {
        ArrayList<FuelChartActivity.ChartLine> ret = new ArrayList<>();
        for (Graph graph : markings) {
            ret.add(graph);
        }
        return ret;
    }

    /**
     * Android unmarshals FuelGraphData through this static CREATOR, which delegates to the Parcel
     * constructor.
     */
    public static final Creator<FuelGraphData> CREATOR = new Creator<FuelGraphData>() {
        @Override
        public FuelGraphData createFromParcel(Parcel source) {
            return new FuelGraphData(source);
        }

        @Override
        public FuelGraphData[] newArray(int size) {
            return new FuelGraphData[size];
        }
    };

    /**
     * The lists are read in the order writeToParcel writes them: graphs, areas, markings, x axes,
     * y axes. Each list uses its element type's CREATOR, so the areas come back as Area with their
     * fill colour.
     */
    protected FuelGraphData(Parcel in) {
        this.graphs = in.createTypedArrayList(Graph.CREATOR);
        this.areas = in.createTypedArrayList(Area.CREATOR);
        this.markings = in.createTypedArrayList(Graph.CREATOR);
        this.xAxis = in.createTypedArrayList(Axis.CREATOR);
        this.yAxis = in.createTypedArrayList(Axis.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.graphs);
        dest.writeTypedList(this.areas);
        dest.writeTypedList(this.markings);
        dest.writeTypedList(this.xAxis);
        dest.writeTypedList(this.yAxis);
    }

    /**
     * A single plotted series built from a JSON object, used both for lines and for markings, and
     * the base of Area.
     */
    public static class Graph implements FuelChartActivity.ChartLine, Parcelable {
        public static final Creator<Graph> CREATOR = new Creator<Graph>() {
            @Override
            public Graph createFromParcel(Parcel source) {
                return new Graph(source);
            }

            @Override
            public Graph[] newArray(int size) {
                return new Graph[size];
            }
        };
        /**
         * Protected, so Area inherits the parsed points.
         */
        protected ArrayList<Point> points = new ArrayList<>();
        private String name;
        private String className;
        private int color;
        private boolean x;
        private boolean y;
        private boolean tooltipEnabled;
        private String tooltipLabel;
        private float width;

        /**
         * name, data, xaxis, yaxis and class_name are required. A missing one throws JSONException
         * to the caller, which then skips this whole graph.
         */
        public Graph(JSONObject data, long offset) throws JSONException {
            this.name = data.getString("name");

            JSONArray points = data.getJSONArray("data");
            for (int i = 0; i < points.length(); i++) {
                try {
                    // Null entries in data are skipped, so a gap leaves no point; a malformed
                    // entry is logged and dropped without failing the series.
                    if (points.isNull(i)) {
                        continue;
                    }
                    this.points.add(new Point(points.getJSONArray(i), offset));
                } catch (JSONException e) {
                    Log.e(TAG, "could not parse Point", e);
                    Crashlytics.logException(e);
                }
            }

            // Without a colour the field stays at its default of 0.
            if (data.has("color") && !data.isNull("color")) {
                String color = data.getString("color");
                this.color = Color.parseColor(color);
            }
            // Both axis indexes must be present, because getInt throws when a key is missing.
            x = data.getInt("xaxis") == 1;
            y = data.getInt("yaxis") == 1;
            if (data.has("width")) {
                this.width = (float) data.getDouble("width");
            } else {
                this.width = 0;
            }
            this.className = data.getString("class_name");
            // A missing tooltip flag disables tooltips, and a missing tooltip_label leaves the
            // label null.
            if (data.has("tooltip")) {
                tooltipEnabled = data.getBoolean("tooltip");
            } else {
                tooltipEnabled = false;
            }

            if (data.has("tooltip_label")) {
                tooltipLabel = data.getString("tooltip_label");
            }
        }

        @Override
        public ArrayList<FuelChartActivity.ChartDataPoint> getValues() {
            ArrayList<FuelChartActivity.ChartDataPoint> ret = new ArrayList<>();
            for (Point point : points) {
                ret.add(point);
            }
            return ret;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public YAxis.AxisDependency getAxisDependency() {
            // A yaxis value of 1 sets y and puts the line on the RIGHT axis; any other value puts
            // it on the LEFT.
            return !y ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public int getFillColor() {
            // 0 is a fully transparent Android colour int; Area overrides this with its parsed
            // fill.
            return 0;
        }

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public Integer getButtonStyle() {
            // Matching is on the exact class_name text; any unlisted name falls back to the
            // generic ChartButton style.
            switch (className) {
                case "speed_170292-180":
                    return R.style.ChartSpeedButton;
                case "speeding_170292-180":
                    return R.style.ChartViolationsButton;
                case "fuel_170292-180":
                    return R.style.ChartFuelButton;
                case "ignition_170292-180":
                    return R.style.ChartIgnitionButton;
                default:
                    return R.style.ChartButton;
            }
        }

        @Override
        public String getLineId() {
            return className;
        }

        @Override
        public boolean hasTooltip() {
            return tooltipEnabled;
        }

        @Override
        public String getTooltipLabel() {
            return tooltipLabel;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must match the reads in Graph(Parcel), and Area appends its fill
            // after it.
            dest.writeString(this.name);
            dest.writeString(this.className);
            dest.writeString(this.tooltipLabel);
            dest.writeTypedList(this.points);
            dest.writeInt(this.color);
            dest.writeByte((byte) (this.x ? 1 : 0));
            dest.writeByte((byte) (this.y ? 1 : 0));
            dest.writeByte((byte) (this.tooltipEnabled ? 1 : 0));
            dest.writeFloat(this.width);
        }

        protected Graph(Parcel in) {
            this.name = in.readString();
            this.className = in.readString();
            this.tooltipLabel = in.readString();
            this.points = in.createTypedArrayList(Point.CREATOR);
            this.color = in.readInt();
            this.x = in.readByte() != 0;
            this.y = in.readByte() != 0;
            this.tooltipEnabled = in.readByte() != 0;
            this.width = in.readFloat();
        }

        /**
         * One sample of a series, holding the timestamp in seconds, the value and the offset of
         * its series.
         */
        public static class Point implements FuelChartActivity.ChartDataPoint, Parcelable {
            public static final Creator<Point> CREATOR = new Creator<Point>() {
                @Override
                public Point createFromParcel(Parcel source) {
                    return new Point(source);
                }

                @Override
                public Point[] newArray(int size) {
                    return new Point[size];
                }
            };
            /**
             * Each point keeps its own copy of the offset, so getTime still works after the point
             * has been rebuilt from a Parcel.
             */
            private long offset;
            private Date time;
            private float value;


            public Point(JSONArray point, long offset) throws JSONException {
                this.offset = offset;
                // The JSON gives seconds, and they are multiplied by 1000 because Date takes
                // milliseconds.
                time = new Date(point.getLong(0) * 1000);
                value = (float) point.getDouble(1);
            }

            @Override
            public float getTime() {
                // The offset is subtracted in long arithmetic before the result becomes a float.
                // This keeps the number small: 1500000060000 ms gives 1500000060 s, minus an
                // offset of 1500000000 gives 60. A raw epoch second is too large for a float to
                // hold exactly.
                return time.getTime() / 1000 - offset;
            }

            @Override
            public float getValue() {
                return value;
            }


            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeFloat(this.value);
                // A null time is written as -1, and the Parcel constructor turns -1 back into
                // null.
                dest.writeLong(this.time != null ? this.time.getTime() : -1);
                dest.writeLong(this.offset);
            }

            protected Point(Parcel in) {
                this.value = in.readFloat();
                long tmpTime = in.readLong();
                this.time = tmpTime == -1 ? null : new Date(tmpTime);
                this.offset = in.readLong();
            }
        }
    }

    /**
     * A series drawn as a filled region; it adds one fill colour, parsed from the required fill
     * key.
     */
    public static class Area extends Graph {
        public static final Creator<Area> CREATOR = new Creator<Area>() {
            @Override
            public Area createFromParcel(Parcel source) {
                return new Area(source);
            }

            @Override
            public Area[] newArray(int size) {
                return new Area[size];
            }
        };
        private int fill;

        public Area(JSONObject data, long offset) throws JSONException {
            super(data, offset);
            String fill = data.getString("fill");
            this.fill = parseFillColor(fill);
        }

        /**
         * The match is on exact text, spaces included, so "rgba(255, 0, 0, 0.2)" with spaces does
         * not match the first case and gets the default colour.
         */
        public static int parseFillColor(String rgbString) {
            switch (rgbString) {
                case "rgba(255,0,0,0.2)":
                    return Color.RED;
                case "rgba(213, 255, 94, 0.3)":
                    return Color.parseColor("#D5FF5E");
                default:
                    return Color.parseColor("#3285C6");
            }
        }

        @Override
        public int getFillColor() {
            return fill;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fill is written after every Graph field, mirroring Area(Parcel), which calls
            // super(in) before reading it.
            super.writeToParcel(dest, flags);
            dest.writeInt(this.fill);
        }

        protected Area(Parcel in) {
            super(in);
            this.fill = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * An axis parsed from JSON. In time mode it shifts its range so that it starts at 0, matching
     * the offset subtracted from every point.
     */
    public static class Axis implements FuelChartActivity.ChartAxisConfig, Parcelable {
        public static final Creator<Axis> CREATOR = new Creator<Axis>() {
            @Override
            public Axis createFromParcel(Parcel source) {
                return new Axis(source);
            }

            @Override
            public Axis[] newArray(int size) {
                return new Axis[size];
            }
        };
        private final static String MODE_TIME = "time";
        private long min;
        private long max;
        /**
         * The offset stays 0 unless the mode is time, so points on a non-time first x axis keep
         * their absolute seconds.
         */
        private long offset = 0;
        private int timeStep;
        private Position position;
        private String mode;
        private String label;

        /**
         * mode, min, max, position and axisLabel are always required, and time_step only in time
         * mode; a missing key throws to the caller, which skips this axis.
         */
        public Axis(JSONObject data) throws JSONException {
            this.mode = data.getString("mode");
            this.min = data.getLong("min");
            if (mode.equals(MODE_TIME)) {
                this.offset = this.min;
                this.timeStep = data.getInt("time_step");
            }
            this.max = data.getLong("max");
            // No default case, so a position other than the four listed leaves the position null.
            switch (data.getString("position")) {
                case "bottom":
                    position = Position.BOTTOM;
                    break;
                case "left":
                    position = Position.LEFT;
                    break;
                case "right":
                    position = Position.RIGHT;
                    break;
                case "top":
                    position = Position.TOP;
                    break;
            }
            label = data.getString("axisLabel");
        }



        public Position getPosition() {
            return position;
        }

        @Override
        public float getMin() {
            // In time mode the range is shifted by the offset: min 1500000000 and max 1500003600
            // become 0 and 3600. Other modes return min and max unchanged.
            return mode.equals(MODE_TIME) ? 0 : min;
        }

        @Override
        public float getMax() {
            return mode.equals(MODE_TIME) ? max - offset : max;
        }

        @Override
        public long getOffset() {
            return offset;
        }

        @Override
        public int getStep() {
            return timeStep;
        }

        @Override
        public String getLabel() {
            return label;
        }

        private enum Position {
            LEFT, RIGHT, TOP, BOTTOM
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.min);
            dest.writeLong(this.max);
            dest.writeLong(this.offset);
            dest.writeInt(this.timeStep);
            // The position is written as its enum ordinal, or -1 when null; the ordinal depends on
            // the declaration order of Position.
            dest.writeInt(this.position == null ? -1 : this.position.ordinal());
            dest.writeString(this.mode);
            dest.writeString(this.label);
        }

        protected Axis(Parcel in) {
            this.min = in.readLong();
            this.max = in.readLong();
            this.offset = in.readLong();
            this.timeStep = in.readInt();
            int tmpPosition = in.readInt();
            // Maps the ordinal back through values(), and -1 restores a null position.
            this.position = tmpPosition == -1 ? null : Position.values()[tmpPosition];
            this.mode = in.readString();
            this.label = in.readString();
        }
    }
}
