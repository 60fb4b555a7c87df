/*
 * Unwraps the "data" array into CertificateTemplate objects. When the key is absent, the initial
 * empty list stays, so getData is not null.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.model.CertificateTemplate;

public class GetCertificatesTemplatesResponse {

    @SerializedName("data")
    private List<CertificateTemplate> data = new ArrayList<>();

    public List<CertificateTemplate> getData() {
        return data;
    }
}
