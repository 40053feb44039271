/*
 * Carries the outcome of an API call as one object: success() wraps a payload, loading() may carry
 * interim data, and the error() overloads fill different mixes of data, message and gallazaError.
 * Callers should branch on status first, then read whichever nullable fields that overload set.
 */
package com.gallaza.zalneLio.Networking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallaza.zalneLio.SdkResponseModels.GallazaError;
import com.gallaza.zalneLio.SdkResponseModels.GallazaErrorResponse;

/**
 * Result wrapper pairing a Status with an optional payload, text message and GallazaError. Every
 * field is final, so each change of state needs a new instance.
 */
public class Resource<T> {

    /**
     * Every factory sets this, but the public constructor does not check it, so a direct caller
     * could pass null.
     */
    public final Status status;

    @Nullable
    public final T data;

    @Nullable
    public final String message;

    @Nullable
    public final GallazaError gallazaError;

    public Resource(Status status, @Nullable T data, @Nullable String message, @Nullable GallazaError gallazaError) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.gallazaError = gallazaError;
    }

    public static <T> Resource<T> success(@NonNull T data) {
        return new Resource<>(Status.SUCCESS, data, null, null);
    }

    /**
     * Keeps the payload on failure, so a caller can still show data alongside the ERROR status;
     * message stays null.
     */
    public static <T> Resource<T> error(@NonNull T data) {
        return new Resource<>(Status.ERROR, data, null, null);
    }

    public static <T> Resource<T> error(@NonNull String message, @NonNull T data) {
        return new Resource<>(Status.ERROR, data, message, null);
    }

    public static <T> Resource<T> error(@NonNull Throwable t) {
        return new Resource<>(Status.ERROR, null, "throwable", null);
    }

    public static <T> Resource<T> error(@NonNull String msg) {
        return new Resource<>(Status.ERROR, null, msg, null);
    }

    /**
     * This is the only factory that sets gallazaError; data and message stay null.
     */
    public static <T> Resource<T> error(@NonNull GallazaError msg) {
        return new Resource<>(Status.ERROR, null, null, msg);
    }

    public static <T> Resource<T> error(@NonNull String msg, Throwable t) {
        return new Resource<>(Status.ERROR, null, msg, null);
    }

    /**
     * Copies only the message text of errorResponse, not its identifier, and leaves gallazaError
     * null; a null errorResponse throws NullPointerException here.
     */
    public static <T> Resource<T> error(T data, GallazaErrorResponse errorResponse) {
        return new Resource<>(Status.ERROR, data, errorResponse.getMessage(), null);
    }

    /**
     * Data may be null; the LOADING status alone marks the state.
     */
    public static <T> Resource<T> loading(@Nullable T data) {
        return new Resource<>(Status.LOADING, data, null, null);
    }

}
