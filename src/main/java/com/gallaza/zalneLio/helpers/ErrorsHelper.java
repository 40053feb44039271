/*
 * Turns a server error identifier into a user-facing message by comparing it, ignoring case, with
 * identifier strings from resources and returning the matching message resource.
 */
package com.gallaza.zalneLio.helpers;

import android.content.Context;

import com.zalneLio.R;

public class ErrorsHelper {
    public static String TOKEN_NOT_VALID_IDENTIFIER = "TOKEN_NOT_VALID";
    public static String TOKEN_NOT_VALID_MESSAGE = "Token is not valid";


    public static String getErrrorMessageFromIdentifier(Context context, String errorIdentifier) {

        // Checks run in order; an identifier matching none gets the generic server error message,
        // while a null identifier throws NullPointerException on this first comparison.
        if (errorIdentifier.equalsIgnoreCase(context.getResources().getString(R.string.TOKEN_NOT_VALID_IDENTIFIER))) {
            return context.getResources().getString(R.string.TOKEN_NOT_VALID_MESSAGE);
        } else if (errorIdentifier.equalsIgnoreCase(context.getResources().getString(R.string.MALFORMED_JSON_IDENTIFIER))) {
            return context.getResources().getString(R.string.MALFORMED_JSON_MESSAGE);
        } else if (errorIdentifier.equalsIgnoreCase(context.getResources().getString(R.string.TOO_MANY_REATTEMPTS_IDENTIFIER))) {
            return context.getResources().getString(R.string.TOO_MANY_REATTEMPTS_MESSAGE);
        } else {
            return context.getResources().getString(R.string.GALLAZA_SERVER_ERROR_MESSAGE);
        }
    }
}
