/*
 * Holds a phone number and an optional verification code and turns them into a JSON string for a
 * request body; the one-argument constructor leaves the code null.
 */
package com.lannodor.watch_user;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordlessDto  {
    public String PhoneNumber;
    public String VerificationCode;

    public PasswordlessDto(String phoneNumber) {
        this.VerificationCode = null;
        this.PhoneNumber = phoneNumber;
    }

    public PasswordlessDto(String phoneNumber, String verificationCode) {
        this.PhoneNumber = phoneNumber;
        this.VerificationCode = verificationCode;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber", this.PhoneNumber);

            // A null code is left out, so the one-argument form yields only the phoneNumber key.
            if (this.VerificationCode != null) {
                jsonObject.put("verificationCode", this.VerificationCode);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
