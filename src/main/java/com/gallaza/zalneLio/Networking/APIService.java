package com.gallaza.zalneLio.Networking;

import com.gallaza.zalneLio.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.zalneLio.SdkResponseModels.PartnerInfoResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The gallaZa server's calls, one per request CameraViewModel makes. Every call carries the
 * partner's token as "Bearer token"; errors come back as GallazaErrorResponse JSON.
 */
public interface APIService {

    /** Tells the server which kind of device the identification runs on. */
    @FormUrlEncoded
    @POST("device")
    Call<Void> setDeviceType(@Header("Authorization") String authorization,
                             @Field("deviceType") String deviceType);

    @GET("partner")
    Call<PartnerInfoResponse> getPartnerInfo(@Header("Authorization") String authorization);

    /** ISO codes of the document issuing countries the partner accepts. */
    @GET("countries")
    Call<List<String>> getCountriesList(@Header("Authorization") String authorization);

    /** ISO code of the country the device's IP address is in. */
    @GET("country")
    Call<String> getCountryByIp(@Header("Authorization") String authorization);

    @POST("session")
    Call<Void> startSession(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("document/country")
    Call<Void> setCountryForDocument(@Header("Authorization") String authorization,
                                     @Field("country") String countryISO);

    /** documentSet is DocumentType.getDocumentSetName(): "ID_CARD" or "PASSPORT". */
    @FormUrlEncoded
    @POST("document/type")
    Call<Void> setDocumentType(@Header("Authorization") String authorization,
                               @Field("documentSet") String documentSet);

    /** type is DocumentType.getDocumnetType(): "FRONT", "BACK" or "FACE"; file a JPEG. */
    @Multipart
    @POST("document/upload")
    Call<Void> uploadDocument(@Header("Authorization") String authorization,
                              @Part("type") RequestBody type,
                              @Part MultipartBody.Part file);

    @POST("process")
    Call<Void> startProcessing(@Header("Authorization") String authorization);

    @GET("result")
    Call<AuthenticationResultResponse> getAuthenticationResult(@Header("Authorization") String authorization);
}
