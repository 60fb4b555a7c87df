package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * One bonus or balance operation. Type "debt" is money or bonus coming in; any other type goes out.
 */
public class Operation {

    // "yyyy-MM-dd HH:mm:ss"
    @SerializedName("insert")
    private String insert;
    @SerializedName("operation_name")
    private String operationName;
    @SerializedName("type")
    private String type;
    @SerializedName("sum")
    private double sum;
    @SerializedName("operation_sum")
    private String operationSum;
    @SerializedName("cashback")
    private String cashback;

    public String getInsert() {
        return insert;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getType() {
        return type;
    }

    public double getSum() {
        return sum;
    }

    public String getOperationSum() {
        return operationSum;
    }

    public String getCashback() {
        return cashback;
    }
}
