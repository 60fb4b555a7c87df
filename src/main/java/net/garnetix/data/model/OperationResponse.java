/*
 * Repository returns this for both bonus and balance operations. getData().getOperations() gives
 * the Operation rows.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OperationResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Starts empty, so an answer without "operations" gives an empty list, not null.
         */
        @SerializedName("operations")
        private List<Operation> operations = new ArrayList<>();

        public List<Operation> getOperations() {
            return operations;
        }
    }
}
