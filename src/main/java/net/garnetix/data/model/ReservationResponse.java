package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of a reservation: the ids of the reserved records and, when the company asks for
 * prepayment, the url of the payment page.
 */
public class ReservationResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("record")
        private List<Integer> record;
        @SerializedName("acquiring")
        private String acquiring;

        public List<Integer> getRecord() {
            return record;
        }

        public String getAcquiring() {
            return acquiring;
        }
    }
}
