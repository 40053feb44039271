/*
 * Possible outcomes of an authentication attempt; each constant also carries a mutable message and
 * error code.
 */
package com.gallaza.zalneLio.helpers.enums;

public enum AuthentificationResult
{
    SUCCESS,
    ERROR,
    LOADING,
    CANCEL;

    /**
     * Enum constants are single shared instances, so setting message or errorCode on one constant
     * changes it for every holder of that constant until it is overwritten.
     */
    public String message = null;
    public int errorCode;
}
