package com.gallaza.zalneLio.SdkResponseModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The partner the token belongs to. country is the ISO code of the partner's own issuing country,
 * or null when the user chooses one.
 */
public class PartnerInfoResponse {

    @SerializedName("country")
    @Expose
    private String country;

    public String getCountry() {
        return country;
    }
}
