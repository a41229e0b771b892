package com.obmetor.rsvad.verify;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stand-in for the RSVad licence server's answer: the licence payload under "data". */
public class LicenseResponse {

    public static class Data {
        private String licCode;
        private String expiredDate;
        private String licName;

        public String getLicCode() { return licCode; }
        public void setLicCode(String licCode) { this.licCode = licCode; }
        public String getExpiredDate() { return expiredDate; }
        public void setExpiredDate(String expiredDate) { this.expiredDate = expiredDate; }
        public String getLicName() { return licName; }
        public void setLicName(String licName) { this.licName = licName; }

        /** Dates come as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
        public Date parseDate(String date) throws ParseException {
            String pattern = date != null && date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        }

        public String toJsonString() {
            try {
                return new JSONObject().put("lic_code", licCode).put("expired_date", expiredDate)
                        .put("lic_name", licName).toString();
            } catch (JSONException e) {
                return "{}";
            }
        }

        public static Data fromJsonString(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            Data d = new Data();
            d.setLicCode(o.getString("lic_code"));
            d.setExpiredDate(o.getString("expired_date"));
            d.setLicName(o.getString("lic_name"));
            return d;
        }

        @Override
        public String toString() {
            return "Data{licName=" + licName + ", expiredDate=" + expiredDate + "}";
        }
    }
}
