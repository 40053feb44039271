/*
 * Wraps a GallazaErrorResponse together with a nullable terminateWithoutWaitingResult flag, and
 * this is the type Resource.error(GallazaError) stores. As a Parcelable it writes the nested
 * response first, then the flag as one byte, and the Parcel constructor reads them back in that
 * order.
 */
package com.gallaza.zalneLio.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class GallazaError implements Parcelable {
    protected GallazaError(Parcel in) {
        // The class loader of GallazaErrorResponse lets the Parcel find that type's CREATOR; a
        // null written response reads back as null.
        gallazaErrorResponse = in.readParcelable(GallazaErrorResponse.class.getClassLoader());
        byte tmpTerminateWithoutWaitingResult = in.readByte();
        // Byte 0 restores null, 1 restores true and 2 restores false, matching writeToParcel.
        terminateWithoutWaitingResult = tmpTerminateWithoutWaitingResult == 0 ? null : tmpTerminateWithoutWaitingResult == 1;
    }

    public static final Creator<GallazaError> CREATOR = new Creator<GallazaError>() {
        @Override
        public GallazaError createFromParcel(Parcel in) {
            return new GallazaError(in);
        }

        @Override
        public GallazaError[] newArray(int size) {
            return new GallazaError[size];
        }
    };

    public Boolean getTerminateWithoutWaitingResult() {
        return terminateWithoutWaitingResult;
    }

    public void setTerminateWithoutWaitingResult(Boolean terminateWithoutWaitingResult) {
        this.terminateWithoutWaitingResult = terminateWithoutWaitingResult;
    }

    public GallazaErrorResponse getGallazaErrorResponse() {
        return gallazaErrorResponse;
    }

    public void setGallazaErrorResponse(GallazaErrorResponse gallazaErrorResponse) {
        this.gallazaErrorResponse = gallazaErrorResponse;
    }

    /**
     * Both fields are package-private, so code in this package can read them without the getters.
     */
    GallazaErrorResponse gallazaErrorResponse;
    Boolean terminateWithoutWaitingResult;


    /**
     * Leaves the flag null, which parcels as byte 0 and reads back as null.
     */
    public GallazaError(GallazaErrorResponse gallazaErrorResponse){
        this.gallazaErrorResponse=gallazaErrorResponse;
    }

    public GallazaError(GallazaErrorResponse gallazaErrorResponse, Boolean terminateWithoutWaitingResult) {
        this.gallazaErrorResponse = gallazaErrorResponse;
        this.terminateWithoutWaitingResult = terminateWithoutWaitingResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(gallazaErrorResponse, flags);
        dest.writeByte((byte) (terminateWithoutWaitingResult == null ? 0 : terminateWithoutWaitingResult ? 1 : 2));
    }
}
