/*
 * Holds one error text in three string fields that Gson fills from the JSON keys en, lt and ru,
 * and moves between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * handle the fields in the same order.
 */
package com.gallaza.zalneLio.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorMessage implements Parcelable {

    /**
     * Reads en, lt, ru in exactly the order writeToParcel writes them; changing either side alone
     * would shift values into the wrong fields.
     */
    protected ErrorMessage(Parcel in) {
        en = in.readString();
        lt = in.readString();
        ru = in.readString();
    }

    /**
     * Android calls this to rebuild instances from a Parcel; newArray returns an array whose slots
     * are all null.
     */
    public static final Creator<ErrorMessage> CREATOR = new Creator<ErrorMessage>() {
        @Override
        public ErrorMessage createFromParcel(Parcel in) {
            return new ErrorMessage(in);
        }

        @Override
        public ErrorMessage[] newArray(int size) {
            return new ErrorMessage[size];
        }
    };

    @SerializedName("en")
    @Expose
    private String en;
    @SerializedName("lt")
    @Expose
    private String lt;
    @SerializedName("ru")
    @Expose
    private String ru;

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getLt() {
        return lt;
    }

    public void setLt(String lt) {
        this.lt = lt;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(en);
        dest.writeString(lt);
        dest.writeString(ru);
    }
}
