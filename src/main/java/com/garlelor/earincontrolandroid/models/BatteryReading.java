/*
 * Parses a comma-separated battery report into a local flag, a raw reading and a reported
 * percentage, and turns the raw reading into a capacity percentage through a stepwise lookup
 * table. Apart from unparceling, setResultString is the only way to fill the fields.
 * getConvertedCapacityPercentage depends on the normalized reading that setResultString derives.
 * The class is Parcelable, so writeToParcel and readFromParcel must keep the same field order.
 */
package com.garlelor.earincontrolandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

public class BatteryReading implements Parcelable {


    private String resultString;

    private int rawReading;
    private int normalizedRawReading;
    private int percentage;
    private boolean isLocal;

    /**
     * Readings under 2000 are multiplied by this before the lookup. For example, 1200 becomes
     * round(3949.84) = 3950, which maps to 88.
     */
    private final static double SCALE_FACTOR = 3.29153605;

    /**
     * The map is iterated in insertion order, so the keys must stay in descending order. The first
     * key that is not above the normalized reading gives the percentage.
     */
    private final static LinkedHashMap<Integer, Integer> batteryMappings;
    static {
        batteryMappings = new LinkedHashMap<Integer, Integer>();

        batteryMappings.put(4200,100);
        batteryMappings.put(4100,100);
        batteryMappings.put(4000,95);
        batteryMappings.put(3950,88);
        batteryMappings.put(3900,80);
        batteryMappings.put(3850,75);
        batteryMappings.put(3800,70);
        batteryMappings.put(3750,60);
        batteryMappings.put(3700,50);
        batteryMappings.put(3650,33);
        batteryMappings.put(3600,15);
        batteryMappings.put(3550,11);
        batteryMappings.put(3500, 8);
        batteryMappings.put(3450,6);
        batteryMappings.put(3400,6);
        batteryMappings.put(3350,4);
        batteryMappings.put(3300,3);
        batteryMappings.put(3200,2);
        batteryMappings.put(3100,1);
        batteryMappings.put(3000,0);

    }



    public BatteryReading(){}

    public BatteryReading(Parcel in){
        readFromParcel(in);
    }

    public int getPercentage() {
        return this.percentage;
    }

    public int getRawReading() {return this.rawReading;}

    public boolean getIsLocal() { return this.isLocal; }

    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;

        String[] temp;

        // The split removes whitespace around each comma. At least three integer fields are
        // needed, or an index or number-format exception is thrown after resultString has already
        // been replaced.
        temp = resultString.split( "\\s*,\\s*" );

        isLocal = Integer.valueOf(temp[0])==1;
        rawReading = Integer.valueOf(temp[1]);
        percentage = Integer.valueOf(temp[2]);

        normalizedRawReading = rawReading;

        // Values of 2000 or more are compared against the table unchanged.
        if (normalizedRawReading < 2000) {
            normalizedRawReading = (int)Math.round(normalizedRawReading * SCALE_FACTOR);
        }

    }

    public int getConvertedCapacityPercentage() {
        int convertedCapacity = 0;

        // Example: a normalized reading of 3870 passes 4200 through 3900 and stops at 3850, giving
        // 75. Anything under 3000 matches no key and returns 0, as does a reading that was never
        // set.
        for(Map.Entry<Integer, Integer> entry : batteryMappings.entrySet()) {
            if(normalizedRawReading >= entry.getKey()) {
                convertedCapacity = entry.getValue();
                break;
            }
        }


        return convertedCapacity;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel stores values by position only, so reordering either side shifts every later
        // field.
        dest.writeInt(this.rawReading);
        dest.writeInt(this.percentage);
        dest.writeInt(this.isLocal?1:0);
        dest.writeString(this.resultString);
        dest.writeInt(this.normalizedRawReading);
    }

    private void readFromParcel(Parcel in) {
        this.rawReading = in.readInt();
        this.percentage = in.readInt();
        this.isLocal = (in.readInt()==1);
        this.resultString = in.readString();
        this.normalizedRawReading = in.readInt();
    }

    public static final Parcelable.Creator<BatteryReading> CREATOR = new Parcelable.Creator<BatteryReading>() {
        @Override
        public BatteryReading createFromParcel(Parcel source) {
            return new BatteryReading(source);
        }

        @Override
        public BatteryReading[] newArray(int size) {
            return new BatteryReading[size];
        }
    };
}
