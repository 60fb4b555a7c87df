/*
 * Gson maps the "data" object straight into a CertificateTemplateForm.
 * Repository.getCertificateTemplate returns this for one template.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import net.garnetix.model.CertificateTemplateForm;

public class GetCertificateTemplateResponse {

    @SerializedName("data")
    private CertificateTemplateForm template;

    public CertificateTemplateForm getTemplate() {
        return template;
    }
}
