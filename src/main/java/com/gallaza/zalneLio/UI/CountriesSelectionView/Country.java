package com.gallaza.zalneLio.UI.CountriesSelectionView;

/**
 * A document issuing country: its ISO code, its name to show, and its flag drawable (0 for none).
 */
public class Country {

    private String countryISO;
    private CharSequence name;
    private int resId;

    public Country(String countryISO, CharSequence name, int resId) {
        this.countryISO = countryISO;
        this.name = name;
        this.resId = resId;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public CharSequence getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }
}
