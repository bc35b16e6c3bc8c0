/*
 * Holds the settings of one SMS sender (phone number, name, enabled flag, date and time formats
 * and number separators) and converts them to and from a JSON string. toString writes the same
 * keys that fromJSON reads, so a provider can be stored as text and rebuilt with the String
 * constructor.
 */
package com.sydeza.finance.database;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSProvider  implements Serializable {
    public String PhoneNumber;
    public String Name;
    public long ID;
    public boolean Enabled;
    public String DateFormat, TimeFormat;
    public String DecimalSeparator, ThousandSeparator;

    /**
     * ThousandSeparator is left null here, so toString omits it, and ID stays zero until it is
     * set.
     */
    public SMSProvider() {
        Name = "";
        Enabled = true;
        PhoneNumber = "";
        DateFormat = "dd.MM.yyyy";
        TimeFormat = "HH:mm";
        DecimalSeparator = ".";
    }

    SMSProvider(JSONObject jsonobject) {
        fromJSON(jsonobject);
    }

    public SMSProvider(String json) {
        try {
            JSONObject jsonobject = new JSONObject(json);
            fromJSON(jsonobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing required key (id, name, phone, date_format or decimal_separator) throws, and the
     * exception is only printed, so later keys are never read. Those fields keep null, zero or
     * false, as they also do when the String constructor gets invalid JSON. A missing enabled key
     * means disabled, and a missing time_format falls back to HH:mm.
     */
    private void fromJSON(JSONObject jsonobject) {
        try {
            ID = jsonobject.getLong("id");
            Name = jsonobject.getString("name");
            Enabled = jsonobject.has("enabled") && jsonobject.getBoolean("enabled");
            PhoneNumber = jsonobject.getString("phone");
            DateFormat = jsonobject.getString("date_format");
            TimeFormat = jsonobject.has("time_format") ? jsonobject.getString("time_format") : "HH:mm";
            DecimalSeparator = jsonobject.getString("decimal_separator");
            ThousandSeparator = jsonobject.has("thousand_separator") ? jsonobject.getString("thousand_separator") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("id", ID);
            jsonobject.put("name", Name);
            jsonobject.put("enabled", Enabled);
            jsonobject.put("phone", PhoneNumber);
            jsonobject.put("date_format", DateFormat);
            jsonobject.put("time_format", TimeFormat);
            jsonobject.put("decimal_separator", DecimalSeparator);
            if(ThousandSeparator != null)
                jsonobject.put("thousand_separator", ThousandSeparator);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  jsonobject.toString();
    }
}
