/*
 * Pairs a raw response string with an AuthentificationResult value in a plain holder. The
 * constructor sets both fields and the setters can replace them; no parsing or serialization
 * happens here.
 */
package com.gallaza.zalneLio.SdkResponseModels;

import com.gallaza.zalneLio.helpers.enums.AuthentificationResult;

public class AuthenticationResultClass {

    private String response;
    private AuthentificationResult authentificationResult;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public AuthentificationResult getAuthentificationResult() {
        return authentificationResult;
    }

    public void setAuthentificationResult(AuthentificationResult authentificationResult) {
        this.authentificationResult = authentificationResult;
    }

    /**
     * Both arguments are stored as given, null included.
     */
    public AuthenticationResultClass(String response, AuthentificationResult authentificationResult) {
        this.response = response;
        this.authentificationResult = authentificationResult;
    }
}
