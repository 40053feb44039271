package com.gallaza.zalneLio.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Per-step Boolean flags read from the JSON keys FRONT, BACK and FACE; a missing key leaves that
 * flag null.
 */
public class RetakeSteps implements Parcelable {

    protected RetakeSteps(Parcel in) {
        // Any byte other than 0 or 1 restores false.
        byte tmpFRONT = in.readByte();
        fRONT = tmpFRONT == 0 ? null : tmpFRONT == 1;
        byte tmpBACK = in.readByte();
        bACK = tmpBACK == 0 ? null : tmpBACK == 1;
        byte tmpFACE = in.readByte();
        fACE = tmpFACE == 0 ? null : tmpFACE == 1;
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
    private Boolean fRONT;
    @SerializedName("BACK")
    @Expose
    private Boolean bACK;
    @SerializedName("FACE")
    @Expose
    private Boolean fACE;

    public Boolean getFRONT() {
        return fRONT;
    }

    public void setFRONT(Boolean fRONT) {
        this.fRONT = fRONT;
    }

    public Boolean getBACK() {
        return bACK;
    }

    public void setBACK(Boolean bACK) {
        this.bACK = bACK;
    }

    public Boolean getFACE() {
        return fACE;
    }

    public void setFACE(Boolean fACE) {
        this.fACE = fACE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Each flag takes one byte: null 0, true 1, false 2, written FRONT, BACK, FACE. The Parcel
        // constructor must read in the same order.
        dest.writeByte((byte) (fRONT == null ? 0 : fRONT ? 1 : 2));
        dest.writeByte((byte) (bACK == null ? 0 : bACK ? 1 : 2));
        dest.writeByte((byte) (fACE == null ? 0 : fACE ? 1 : 2));
    }
}
