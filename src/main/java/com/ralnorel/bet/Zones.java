/*
 * Builds the list of selectable time zones from a fixed table of place names and GMT offsets.
 * getZones walks the table one name–offset pair at a time and looks through the platform's
 * available time zone IDs for one that contains the name and has a raw offset within half a day of
 * the table offset. If no ID qualifies, it uses a fixed GMT offset zone. Each pair yields one
 * TimeZoneWrapper, and the results stay in table order. The table is only read, so repeated calls
 * give the same pairs.
 */
package com.ralnorel.bet;

import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

public class Zones
{
    /**
     * A flat array of alternating entries: even indexes hold display names and odd indexes hold
     * the "+HH:MM" or "-HH:MM" text that is appended to "GMT". The length must stay even, because
     * getZones reads zones[a+1] for every even a.
     */
    static final String[] zones = {
            "American Samoa", "-11:00",
            "International Date Line West", "-11:00",
            "Midway Island", "-11:00",
            "Hawaii", "-10:00",
            "Alaska", "-09:00",
            "Pacific Time (US & Canada)", "-08:00",
            "Tijuana", "-08:00",
            "Arizona", "-07:00",
            "Chihuahua", "-07:00",
            "Mazatlan", "-07:00",
            "Mountain Time (US & Canada)", "-07:00",
            "Central America", "-06:00",
            "Central Time (US & Canada)", "-06:00",
            "Guadalajara", "-06:00",
            "Mexico City", "-06:00",
            "Monterrey", "-06:00",
            "Saskatchewan", "-06:00",
            "Bogota", "-05:00",
            "Eastern Time (US & Canada)", "-05:00",
            "Indiana (East)", "-05:00",
            "Lima", "-05:00",
            "Quito", "-05:00",
            "Caracas", "-04:30",
            "Atlantic Time (Canada)", "-04:00",
            "Georgetown", "-04:00",
            "La Paz", "-04:00",
            "Santiago", "-04:00",
            "Newfoundland", "-03:30",
            "Brasilia", "-03:00",
            "Buenos Aires", "-03:00",
            "Greenland", "-03:00",
            "Mid-Atlantic", "-02:00",
            "Azores", "-01:00",
            "Cape Verde Is.", "-01:00",
            "Casablanca", "+00:00",
            "Dublin", "+00:00",
            "Edinburgh", "+00:00",
            "Lisbon", "+00:00",
            "London", "+00:00",
            "Monrovia", "+00:00",
            "UTC", "+00:00",
            "Amsterdam", "+01:00",
            "Belgrade", "+01:00",
            "Berlin", "+01:00",
            "Bern", "+01:00",
            "Bratislava", "+01:00",
            "Brussels", "+01:00",
            "Budapest", "+01:00",
            "Copenhagen", "+01:00",
            "Ljubljana", "+01:00",
            "Madrid", "+01:00",
            "Paris", "+01:00",
            "Prague", "+01:00",
            "Rome", "+01:00",
            "Sarajevo", "+01:00",
            "Skopje", "+01:00",
            "Stockholm", "+01:00",
            "Vienna", "+01:00",
            "Warsaw", "+01:00",
            "West Central Africa", "+01:00",
            "Zagreb", "+01:00",
            "Athens", "+02:00",
            "Bucharest", "+02:00",
            "Cairo", "+02:00",
            "Harare", "+02:00",
            "Helsinki", "+02:00",
            "Istanbul", "+02:00",
            "Jerusalem", "+02:00",
            "Kyiv", "+02:00",
            "Pretoria", "+02:00",
            "Riga", "+02:00",
            "Sofia", "+02:00",
            "Tallinn", "+02:00",
            "Vilnius", "+02:00",
            "Baghdad", "+03:00",
            "Kuwait", "+03:00",
            "Minsk", "+03:00",
            "Nairobi", "+03:00",
            "Riyadh", "+03:00",
            "Tehran", "+03:30",
            "Abu Dhabi", "+04:00",
            "Baku", "+04:00",
            "Moscow", "+04:00",
            "Muscat", "+04:00",
            "St. Petersburg", "+04:00",
            "Tbilisi", "+04:00",
            "Volgograd", "+04:00",
            "Yerevan", "+04:00",
            "Kabul", "+04:30",
            "Islamabad", "+05:00",
            "Karachi", "+05:00",
            "Tashkent", "+05:00",
            "Chennai", "+05:30",
            "Kolkata", "+05:30",
            "Mumbai", "+05:30",
            "New Delhi", "+05:30",
            "Sri Jayawardenepura", "+05:30",
            "Kathmandu", "+05:45",
            "Almaty", "+06:00",
            "Astana", "+06:00",
            "Dhaka", "+06:00",
            "Ekaterinburg", "+06:00",
            "Rangoon", "+06:30",
            "Bangkok", "+07:00",
            "Hanoi", "+07:00",
            "Jakarta", "+07:00",
            "Novosibirsk", "+07:00",
            "Beijing", "+08:00",
            "Chongqing", "+08:00",
            "Hong Kong", "+08:00",
            "Krasnoyarsk", "+08:00",
            "Kuala Lumpur", "+08:00",
            "Perth", "+08:00",
            "Singapore", "+08:00",
            "Taipei", "+08:00",
            "Ulaan Bataar", "+08:00",
            "Urumqi", "+08:00",
            "Irkutsk", "+09:00",
            "Osaka", "+09:00",
            "Sapporo", "+09:00",
            "Seoul", "+09:00",
            "Tokyo", "+09:00",
            "Adelaide", "+09:30",
            "Darwin", "+09:30",
            "Brisbane", "+10:00",
            "Canberra", "+10:00",
            "Guam", "+10:00",
            "Hobart", "+10:00",
            "Melbourne", "+10:00",
            "Port Moresby", "+10:00",
            "Sydney", "+10:00",
            "Yakutsk", "+10:00",
            "New Caledonia", "+11:00",
            "Vladivostok", "+11:00",
            "Auckland", "+12:00",
            "Fiji", "+12:00",
            "Kamchatka", "+12:00",
            "Magadan", "+12:00",
            "Marshall Is.", "+12:00",
            "Solomon Is.", "+12:00",
            "Wellington", "+12:00",
            "Nuku'alofa", "+13:00",
            "Samoa", "+13:00",
            "Tokelau Is.", "+13:00"
    };

    /**
     * Returns TimeZoneWrapper objects typed as Object, one for each pair. For each name it scans
     * every available ID, and it only resolves zones for IDs whose text contains the name, because
     * && short-circuits before the two getTimeZone calls.
     */
    static ArrayList<Object> getZones()
    {
        // Fetched once and reused for every name instead of being queried again inside the loop.
        String[] aids = TimeZone.getAvailableIDs();

        ArrayList<Object> res = new ArrayList<>();

        for(int a = 0; a < zones.length; a += 2)
        {
            // For the pair "Kathmandu", "+05:45" this gives "GMT+05:45". TimeZone.getTimeZone
            // parses that as a custom fixed-offset ID, both in the offset check and in the
            // fallback.
            String zoneGmt = "GMT" + zones[a+1];

            boolean found = false;

            TimeZone timeZone = null;

            // The first ID containing the name, with a raw offset less than half a day from the
            // table offset, wins, so the result depends on the order of
            // getAvailableIDs. System IDs use underscores, so names with spaces such as "Buenos
            // Aires" never match here and take the GMT fallback.
            for(String aid : aids)
            {
                // The limit is 12 * 60 * 60 * 1000 = 43,200,000 ms. A matching ID at -5h, compared
                // with "GMT-05:00", differs by 0 and is accepted. The match is a plain substring
                // test, so a short name also matches any longer ID that contains it.
                if(aid.contains(zones[a]) && Math.abs(TimeZone.getTimeZone(aid).getRawOffset()
                        - TimeZone.getTimeZone(zoneGmt).getRawOffset()) < 12 * 60 * 60 * 1000)
                {
                    timeZone = TimeZone.getTimeZone(aid);

                    // Debug output only. It records which system ID was chosen for the name.
                    Log.d("timeZones", "mach: " + zones[a] + " to " + aid);

                    found = true;

                    break;
                }
            }

            // Both branches build the same label, for example "GMT+05:45 Kathmandu", and pass the
            // bare name. Only the TimeZone differs.
            if(found)
            {
                res.add(new TimeZoneWrapper(timeZone, zoneGmt + " " + zones[a], zones[a]));
            }
            else
            {
                // A custom GMT offset zone has a fixed offset and no daylight-saving rules.
                timeZone = TimeZone.getTimeZone(zoneGmt);

                res.add(new TimeZoneWrapper(timeZone, zoneGmt + " " + zones[a], zones[a]));
            }
        }

        return res;
    }
}
