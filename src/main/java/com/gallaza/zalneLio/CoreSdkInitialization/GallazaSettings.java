/*
 * Holds the options for one authentication run and lets Android pass them between components as a
 * Parcelable. The options are a token plus display and flow switches such as locale, issuing
 * country, fonts, background, spinner, action bar and layout. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order and width, so a field added
 * to one needs the matching slot in the other. Typefaces are not parceled, so a copy rebuilt from
 * a Parcel falls back to FontEnum typefaces.
 */
package com.gallaza.zalneLio.CoreSdkInitialization;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallaza.zalneLio.helpers.enums.FontEnum;

public class GallazaSettings implements Parcelable {
    private String token;

    /**
     * Boxed so it can be null; writeToParcel stores it as a three-state byte.
     */
    private Boolean handleResultsChecking = false;

    private boolean setupAgreementFragment = true;

    public boolean optionalResultsChecking = false;

    private String selectedSdkCustomLocale = null;

    /**
     * Per-instance flag; GallazaController sets it true in startAuthentication and false in
     * startAutentification.
     */
    private boolean isNewWayOfIdentification = true;

    public boolean isNewWayOfIdentification() {
        return isNewWayOfIdentification;
    }

    public void setNewWayOfIdentification(boolean newWayOfIdentification) {
        isNewWayOfIdentification = newWayOfIdentification;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray returns an array of nulls for
     * the caller to fill.
     */
    public static final Creator<GallazaSettings> CREATOR = new Creator<GallazaSettings>() {
        @Override
        public GallazaSettings createFromParcel(Parcel in) {
            return new GallazaSettings(in);
        }

        @Override
        public GallazaSettings[] newArray(int size) {
            return new GallazaSettings[size];
        }
    };

    private String predefinedIssuingCountry = null;

    public String getCustomFontPath() {
        return customFontPath;
    }

    private String customFontPath;

    /**
     * Only records the path. getGallazaFont reads the font field instead, so this call does not
     * change the typeface it returns.
     */
    public void setFont(String fontPath) {
        this.customFontPath = fontPath;
    }

    public void setIssuingCountry(String issuingCountry) {
        this.predefinedIssuingCountry = issuingCountry;
    }

    public String getIssuingCountry() {
        return predefinedIssuingCountry;
    }

    /**
     * With no custom typeface set, getGallazaFont(e) returns e.getTypeface().
     */
    public Typeface getGallazaFont(FontEnum fontEnum) {
        if (font != null) {
            return font;
        } else {
            return fontEnum.getTypeface();
        }
    }


    public Boolean getHandleResultsChecking() {
        return handleResultsChecking;
    }

    /**
     * Field initializers run before this body, so each read overwrites a default; the reads mirror
     * writeToParcel step for step.
     */
    protected GallazaSettings(Parcel in) {
        optionalResultsChecking = in.readByte() != 0;
        setupAgreementFragment = in.readByte() != 0;
        token = in.readString();
        byte tmpHandleResultsChecking = in.readByte();
        // Decodes the three-state byte: 0 gives null, 1 gives true, and 2 (or any other nonzero
        // value) gives false.
        handleResultsChecking = tmpHandleResultsChecking == 0 ? null : tmpHandleResultsChecking == 1;
        selectedSdkCustomLocale = in.readString();
        isNewWayOfIdentification = in.readByte() != 0;
        customFontPath = in.readString();
        predefinedIssuingCountry = in.readString();
        // A zero presence byte means null and that no int follows; otherwise the next int is the
        // value.
        if (in.readByte() == 0) {
            customBackgroundPath = null;
        } else {
            customBackgroundPath = in.readInt();
        }
        if (in.readByte() == 0) {
            customResultsViewSpinner = null;
        } else {
            customResultsViewSpinner = in.readInt();
        }
        isActionBarEnabled = in.readByte() != 0;
        customIdentificationLayout = in.readByte() != 0;
    }

    public String getToken() {
        return token;
    }

    /**
     * Only the token is stored. The other fields keep their defaults: setup agreement fragment,
     * action bar and new identification on, handle-results checking false, background -1, spinner
     * null.
     */
    public GallazaSettings(String token, Context context) {
        this.token = token;
    }


    public void setCustomLocale(String selectedSdkCustomLocale) {
        this.selectedSdkCustomLocale = selectedSdkCustomLocale;
    }

    public String getCustomLocale() {
        return selectedSdkCustomLocale;
    }

    public boolean getSetupAgreementFragment() {
        return setupAgreementFragment;
    }

    public void setSetupAgreementFragment(boolean setupAgreementFragment) {
        this.setupAgreementFragment = setupAgreementFragment;
    }

    /**
     * Package-private; GallazaController.startAuthentication sets it to false before launching.
     */
    void setHandleResultsChecking(boolean handleResultsChecking) {
        this.handleResultsChecking = handleResultsChecking;
    }

    private Typeface font;

    private Typeface fontBold;

    /**
     * Defaults to -1, and parceling preserves -1 because only null is written as absent.
     */
    private Integer customBackgroundPath = -1;

    private Integer customResultsViewSpinner = null;

    private boolean isActionBarEnabled = true;

    private boolean customIdentificationLayout = false;

    private void setCustomBackgroundPath(Integer bitmap) {
        this.customBackgroundPath = bitmap;
    }

    @Override
    public String toString() {
        return "GallazaSettings{" +
                ", setupAgreementFragment='" + setupAgreementFragment + '\'' +
                ", font=" + font +
                ", token='" + token + '\'' +
                ", handleResultsChecking=" + handleResultsChecking +
                '}';
    }


    /**
     * Null is ignored, so once set, a custom typeface cannot be reset to the FontEnum default
     * through this method.
     */
    public void setCustomTypeface(Typeface typeface) {
        if (typeface != null) {
            this.font = typeface;
        }
    }

    public void setCustomTypefaceBold(Typeface typeface) {
        if (typeface != null) {
            this.fontBold = typeface;
        }
    }

    public Typeface getGallazaBold(FontEnum fontEnum) {
        if (fontBold != null) {
            return fontBold;
        } else {
            return fontEnum.getTypeface();
        }
    }

    public Integer getCustomBackgroundPath() {
        return customBackgroundPath;
    }


    public Integer getCustomResultsViewSpinner() {
        return customResultsViewSpinner;
    }

    /**
     * Stored boxed, so getCustomResultsViewSpinner returns null until this is called.
     */
    public void setCustomResultsSpinner(int color) {
        this.customResultsViewSpinner = color;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes twelve values, four of them possibly null strings. font and fontBold are skipped, so
     * parceled copies rebuild with both typefaces null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (optionalResultsChecking ? 1 : 0));
        parcel.writeByte((byte) (setupAgreementFragment ? 1 : 0));
        parcel.writeString(token);
        // 0 = null, 1 = true, 2 = false
        parcel.writeByte((byte) (handleResultsChecking == null ? 0 : handleResultsChecking ? 1 : 2));
        parcel.writeString(selectedSdkCustomLocale);
        parcel.writeByte((byte) (isNewWayOfIdentification ? 1 : 0));
        parcel.writeString(customFontPath);
        parcel.writeString(predefinedIssuingCountry);
        if (customBackgroundPath == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(customBackgroundPath);
        }
        if (customResultsViewSpinner == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(customResultsViewSpinner);
        }
        parcel.writeByte((byte) (isActionBarEnabled ? 1 : 0));
        parcel.writeByte((byte) (customIdentificationLayout ? 1 : 0));
    }

    public void setIsActionBarEnabled(boolean isActionBarEnabled) {
        this.isActionBarEnabled = isActionBarEnabled;
    }

    public boolean getActionBarEnabled() {
        return isActionBarEnabled;
    }

    public boolean isCustomIdentificationLayout() {
        return customIdentificationLayout;
    }

    public void setCustomIdentificationLayout(boolean customIdentificationLayout) {
        this.customIdentificationLayout = customIdentificationLayout;
    }
}
