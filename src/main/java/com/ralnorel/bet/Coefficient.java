/*
 * Converts a decimal odds string into one of three display formats. Each Coefficient pairs a
 * lookup id and a string resource id with a private Algorithm, and getValue hands the work to that
 * algorithm. The three instances are built as constants and registered in the coefficients map,
 * which getCoef reads. The map is filled in a static block placed after the constants, so the
 * constants already exist when it runs.
 */
package com.ralnorel.bet;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.Fraction;

public class Coefficient {
    private final String id;

    private final int textId;

    private final Algorithm algorithm;

    private Coefficient(String id, int textId, Algorithm algorithm) {
        this.id = id;
        this.textId = textId;
        this.algorithm = algorithm;
    }

    public String getId() {
        return id;
    }

    public int getTextId() {
        return textId;
    }

    /**
     * Returns null for an id that is not in the map.
     */
    public static Coefficient getCoef(String cid) {
        Coefficient coef = coefficients.get(cid);
        return coef;
    }

    public static final Coefficient EU = new Coefficient("eu", R.string.decimal_coef, new AlgorithmEU());
    public static final Coefficient UK = new Coefficient("uk", R.string.fractional_coef, new AlgorithmUK());
    public static final Coefficient US = new Coefficient("us", R.string.american_coef, new AlgorithmUS());

    /**
     * Keys are the ids "eu", "uk" and "us". The map is a plain HashMap, so callers can still
     * change it.
     */
    public static final Map<String, Coefficient> coefficients;

    static {
        Map<String, Coefficient> _coefficients = new HashMap<String, Coefficient>();
        _coefficients.put(EU.id, EU);
        _coefficients.put(UK.id, UK);
        _coefficients.put(US.id, US);
        coefficients = _coefficients;
    }

    String getValue(String value) {
        return algorithm.getValue(value);
    }

    private static interface Algorithm {
        String getValue(String value);
    }
    
    private static final class AlgorithmEU implements Algorithm {
        @Override
        public String getValue(String value) {
            // Input in exponent form such as "1.0E-4" is rewritten by the default-locale formatter
            // with two to 200 fractional digits, truncating. The separators therefore follow the
            // device locale.
            if (value.contains("e") || value.contains("E")) {
                // scientific notation: expand to plain decimal digits
                double coef = Double.parseDouble(value);
                NumberFormat df = DecimalFormat.getInstance();
                df.setMinimumFractionDigits(2);
                df.setMaximumFractionDigits(200);
                df.setRoundingMode(RoundingMode.DOWN);
                value = df.format(coef);
            } else {
                // Pads plain input to at least two fractional digits: "2." becomes "2.00", "2.5"
                // becomes "2.50", "3" becomes "3.00", and "1.234" is returned unchanged.
                if (value.contains(".")) {
                    int i = value.indexOf(".");
                    int rem = value.length() - i - 1;
                    if (rem == 0) {
                        value = value + "00";
                    } else if (rem == 1) {
                        value = value + "0";
                    }
                } else {
                    value = value + ".00";
                }
            }
            return value;
        }
    }

    private static final class AlgorithmUK implements Algorithm {
        @Override
        public String getValue(String value) {
            // The string may be a decimal or a fraction. For "2.5" the fraction is 5/2, which
            // after subtracting 1 prints as "3/2"; "3" gives "2/1".
            Fraction fraction = Fraction.getFraction(value);
            fraction = fraction.reduce();
            Fraction base = Fraction.getFraction(1, 1);
            fraction = fraction.subtract(base);

            value = fraction.toString();
            return value;
        }
    }

    private static final class AlgorithmUS implements Algorithm {
        @Override
        public String getValue(String value) {
            double coef = Double.parseDouble(value);
            // 1 or below gives "0". For 1 < x <= 2 the result is negative: 1.5 gives -(100/0.5) =
            // "-200", and 2.0 gives "-100". Above 2 it is positive: 3.0 gives "+200".
            if (coef <= 1) {
                value = "0";
            } else if (coef <= 2) {
                coef -= 1;
                coef = 100 / coef;
                value = String.format("%d", -Math.round(coef));
            } else {
                coef = (coef - 1) * 100;
                value = String.format("+%d", Math.round(coef));
            }
            return value;
        }
    }
}
