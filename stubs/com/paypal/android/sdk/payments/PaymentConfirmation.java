/*
 * Stand-in for the PayPal SDK's payment confirmation, the result PaymentActivity gives for a
 * payment it confirmed: the payment, and the "response" MainActivity reads (id, create_time, state).
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the confirmed payment and the id, create_time and state strings, and gives them back
 * through a Parcel and as the "response" object of toJSONObject.
 */
public final class PaymentConfirmation implements Parcelable {
    private final PayPalPayment payment;
    private final String id;
    private final String createTime;
    private final String state;

    PaymentConfirmation(PayPalPayment payment, String id, String createTime, String state) {
        this.payment = payment;
        this.id = id;
        this.createTime = createTime;
        this.state = state;
    }

    public PayPalPayment getPayment() {
        return payment;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("response",
                    new JSONObject().put("id", id).put("create_time", createTime).put("state", state));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(payment);
        out.writeString(id);
        out.writeString(createTime);
        out.writeString(state);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation((PayPalPayment) in.readSerializable(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
