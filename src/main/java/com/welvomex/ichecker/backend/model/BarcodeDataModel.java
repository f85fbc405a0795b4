/*
 * Carries a barcode's format code and data string, with @Expose-marked fields for Gson, and moves
 * between Android components as a Parcelable through CREATOR and writeToParcel.
 */
package com.welvomex.ichecker.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class BarcodeDataModel implements Parcelable {

    @Expose
    public Integer barcode_format = -1;
    @Expose
    public String barcode_data = null;

    public static final Creator<BarcodeDataModel> CREATOR = new Creator<BarcodeDataModel>() {
        @Override
        public BarcodeDataModel createFromParcel(Parcel in) {
            return new BarcodeDataModel(in);
        }

        @Override
        public BarcodeDataModel[] newArray(int size) {
            return new BarcodeDataModel[size];
        }
    };

    /**
     * Reads the int and then the string, the same order writeToParcel writes them; changing either
     * order corrupts the restored object.
     */
    protected BarcodeDataModel(Parcel in) {
        barcode_format = in.readInt();
        barcode_data = in.readString();
    }

    public BarcodeDataModel(Integer barcode_format,String barcode_data) {
        this.barcode_format = barcode_format;
        this.barcode_data = barcode_data;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(barcode_format);
        dest.writeString(barcode_data);
    }
}
