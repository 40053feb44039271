package com.gallaza.zalneLio.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds three nullable flags that Gson fills from the JSON keys FRONT, BACK and FACE, and parcels
 * each one as a single byte. The byte code separates null from false so that a missing value
 * survives the round trip.
 */
public class RetakeSteps implements Parcelable {

    /**
     * Decodes each byte: 0 gives null, 1 gives true, 2 gives false; for example, front = false is
     * written as 2, and 2 is non-zero but not 1, so it reads back as false.
     */
    protected RetakeSteps(Parcel in) {
        byte tmpFRONT = in.readByte();
        front = tmpFRONT == 0 ? null : tmpFRONT == 1;
        byte tmpBACK = in.readByte();
        back = tmpBACK == 0 ? null : tmpBACK == 1;
        byte tmpFACE = in.readByte();
        face = tmpFACE == 0 ? null : tmpFACE == 1;
    }

    public static final Creator<RetakeSteps> CREATOR = new Creator<RetakeSteps>() {
        @Override
        public RetakeSteps createFromParcel(Parcel in) {
            return new RetakeSteps(in);
        }

        @Override
        public RetakeSteps[] newArray(int size) {
            return new RetakeSteps[size];
        }
    };

    @SerializedName("FRONT")
    @Expose
    private Boolean front;
    @SerializedName("BACK")
    @Expose
    private Boolean back;
    @SerializedName("FACE")
    @Expose
    private Boolean face;

    public Boolean getFRONT() {
        return front;
    }

    public void setFRONT(Boolean front) {
        this.front = front;
    }

    public Boolean getBACK() {
        return back;
    }

    public void setBACK(Boolean back) {
        this.back = back;
    }

    public Boolean getFACE() {
        return face;
    }

    public void setFACE(Boolean face) {
        this.face = face;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Bytes are written in the order front, back, face, which the Parcel constructor reads
        // back in the same order.
        dest.writeByte((byte) (front == null ? 0 : front ? 1 : 2));
        dest.writeByte((byte) (back == null ? 0 : back ? 1 : 2));
        dest.writeByte((byte) (face == null ? 0 : face ? 1 : 2));
    }
}
