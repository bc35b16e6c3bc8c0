/*
 * Holds one SMS template, with its provider, a type number, the template text and optional date,
 * time and separator settings, and converts it to and from a JSON string. toString writes each
 * optional key only when it is non-null, and fromJSON leaves absent keys null, so a round trip
 * through text keeps which settings are set.
 */
package com.sydeza.finance.database;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSTemplate implements Serializable {
    public long ID;
    public long ProviderID;
    public boolean Enabled;
    public int Type;
    public String Text;
    public long TemplateID;
    public String DateFormat, TimeFormat;
    public String DecimalSeparator, ThousandSeparator, ExtraSeparator;


    /**
     * The optional strings stay null, meaning unset, and TemplateID stays zero.
     */
    public SMSTemplate() {
        Enabled = true;
        Text = "";
    }

    SMSTemplate(JSONObject jsonobject) {
        fromJSON(jsonobject);
    }

    public SMSTemplate(String json) {
        try {
            JSONObject jsonobject = new JSONObject(json);
            fromJSON(jsonobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys id, provider_id, type and template are required. A missing one throws, the
     * exception is printed and later keys are not read, so with the JSON constructors the
     * remaining fields stay null, zero or false. Enabled defaults to true when its key is absent,
     * the reverse of SMSProvider, and a missing template_id gives zero.
     */
    private void fromJSON(JSONObject jsonobject) {
        try {
            ID = jsonobject.getLong("id");
            ProviderID = jsonobject.getLong("provider_id");
            Type = jsonobject.getInt("type");
            Text = jsonobject.getString("template");
            Enabled = !jsonobject.has("enabled") || jsonobject.getBoolean("enabled");
            DateFormat = jsonobject.has("date_format") ? jsonobject.getString("date_format") : null;
            TimeFormat = jsonobject.has("time_format") ? jsonobject.getString("time_format") : null;
            DecimalSeparator = jsonobject.has("decimal_separator") ? jsonobject.getString("decimal_separator") : null;
            ThousandSeparator = jsonobject.has("thousand_separator") ? jsonobject.getString("thousand_separator") : null;
            ExtraSeparator = jsonobject.has("separator") ? jsonobject.getString("separator") : null;
            TemplateID = jsonobject.has("template_id") ? jsonobject.getLong("template_id") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("id", ID);
            jsonobject.put("provider_id", ProviderID);
            jsonobject.put("enabled", Enabled);
            jsonobject.put("type", Type);
            jsonobject.put("template", Text);
            if(DateFormat != null)
                jsonobject.put("date_format", DateFormat);
            if(TimeFormat != null)
                jsonobject.put("time_format", TimeFormat);
            if(DecimalSeparator != null)
                jsonobject.put("decimal_separator", DecimalSeparator);
            if(ThousandSeparator != null)
                jsonobject.put("thousand_separator", ThousandSeparator);
            if(ExtraSeparator != null)
                jsonobject.put("separator", ExtraSeparator);
            // template_id is written even when it is zero, so it reads back unchanged.
            jsonobject.put("template_id", TemplateID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  jsonobject.toString();
    }
}
