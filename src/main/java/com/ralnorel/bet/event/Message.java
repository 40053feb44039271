/*
 * Turns one live message JSON object into a type, a text and a team marker. update reads the type
 * (falling back to type_id), resolves the text through the JSON overload of getText, and sets team
 * to 2 only when a nested teamID equals 2. The no-argument getText converts the text to
 * HTML-styled Spanned on first use.
 */
package com.ralnorel.bet.event;

import android.text.Spanned;

import com.ralnorel.bet.Utils;

import org.json.JSONObject;

public class Message
{
    public String text;
    public int type;
    public int team;

    public Spanned spannedText;

    /**
     * A plain "text" key wins over the per-language "texts" map. The result is "" when neither key
     * yields a text for lang.
     */
    String getText(JSONObject o, String lang)
    {
        if(o.has("text"))
        {
            return o.optString("text");
        }
        else
        {
            JSONObject texts = o.optJSONObject("texts");

            if(texts != null && texts.optJSONObject(lang) != null)
            {
                return texts.optJSONObject(lang).optString("text");
            }
        }

        return "";
    }

    /**
     * Converts text on the first call and returns the same cached object after that.
     */
    public Spanned getText()
    {
        if(spannedText == null)
        {
            spannedText = Utils.getFixedHtml(text);
        }

        return spannedText;
    }

    public void update(JSONObject o, String lang)
    {
        // "type_id" is the fallback when "type" is missing, and 0 when both are missing.
        type = o.optInt("type", o.optInt("type_id"));
        team = 0;

        text = getText(o, lang);

        JSONObject message = o.optJSONObject("message");

        if(message != null)
        {
            if(message.optInt("teamID") == 2)
            {
                team = 2;
            }
        }
        else
        {
            message = o.optJSONObject("msg");

            // Under "msg", only types 1 and 3 can set team 2, while a "message" object sets it for
            // any type.
            if( (type == 1 || type == 3)
                    && message != null && message.optInt("teamID") == 2)
            {
                team = 2;
            }
        }
    }
}
