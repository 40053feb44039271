/*
 * Holds the server's answer to the result request and lets it travel between Android components as
 * a Parcelable. Gson fills the four fields from the JSON keys named in the annotations, and the
 * getters only read them back. writeToParcel and the Parcel constructor form a pair: each handles
 * the two strings and then the two nested objects, in the same order. The nested objects go
 * through writeParcelable, so their own classes have to be Parcelable as well.
 */
package com.gallaza.zalneLio.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Outcome of an identification. processingStatus is "FINISHED" once the server is done, and
 * identificationStatus is then "APPROVED" or a failure with errorMessage. retakeSteps tells which
 * photos were accepted.
 */
public class AuthenticationResultResponse implements Parcelable {

    protected AuthenticationResultResponse(Parcel in) {
        identificationStatus = in.readString();
        processingStatus = in.readString();
        // The nested class's loader lets readParcelable find that class's CREATOR. A null that
        // writeParcelable wrote reads back as null.
        errorMessage = in.readParcelable(ErrorMessage.class.getClassLoader());
        retakeSteps = in.readParcelable(RetakeSteps.class.getClassLoader());
    }

    /**
     * Android looks up this public static field by name to rebuild instances from a Parcel.
     * newArray only sizes an empty array.
     */
    public static final Creator<AuthenticationResultResponse> CREATOR = new Creator<AuthenticationResultResponse>() {
        @Override
        public AuthenticationResultResponse createFromParcel(Parcel in) {
            return new AuthenticationResultResponse(in);
        }

        @Override
        public AuthenticationResultResponse[] newArray(int size) {
            return new AuthenticationResultResponse[size];
        }
    };

    @SerializedName("identificationStatus")
    @Expose
    private String identificationStatus;
    @SerializedName("processingStatus")
    @Expose
    private String processingStatus;
    @SerializedName("errorMessage")
    @Expose
    private ErrorMessage errorMessage;
    @SerializedName("retakeSteps")
    @Expose
    private RetakeSteps retakeSteps;

    public String getIdentificationStatus() {
        return identificationStatus;
    }

    public String getProcessingStatus() {
        return processingStatus;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public RetakeSteps getRetakeSteps() {
        return retakeSteps;
    }

    @Override
    public int describeContents() {
        // None of the fields holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(identificationStatus);
        dest.writeString(processingStatus);
        dest.writeParcelable(errorMessage, flags);
        dest.writeParcelable(retakeSteps, flags);
    }
}
