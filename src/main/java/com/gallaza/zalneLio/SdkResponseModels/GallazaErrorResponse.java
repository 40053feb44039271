/*
 * Holds a server error as a message and an identifier that Gson maps from the JSON keys of those
 * names. It travels inside GallazaError as a Parcelable, and Resource.error(data, errorResponse)
 * copies out only its message.
 */
package com.gallaza.zalneLio.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GallazaErrorResponse implements Parcelable {

    /**
     * Reads message, then identifier, in the order writeToParcel writes them.
     */
    protected GallazaErrorResponse(Parcel in) {
        message = in.readString();
        identifier = in.readString();
    }

    public static final Creator<GallazaErrorResponse> CREATOR = new Creator<GallazaErrorResponse>() {
        @Override
        public GallazaErrorResponse createFromParcel(Parcel in) {
            return new GallazaErrorResponse(in);
        }

        @Override
        public GallazaErrorResponse[] newArray(int size) {
            return new GallazaErrorResponse[size];
        }
    };

    @Override
    public String toString() {
        // A null field prints as the text null inside the quotes.
        return "GallazaErrorResponse{" +
                "message='" + message + '\'' +
                ", identifier='" + identifier + '\'' +
                '}';
    }

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("identifier")
    @Expose
    private String identifier;

    /**
     * Takes identifier first, the reverse of the parcel order, so callers must pass the arguments
     * in this order.
     */
    public GallazaErrorResponse(String identifier, String message) {
        this.identifier = identifier;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(identifier);
    }
}
