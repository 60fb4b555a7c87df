/*
 * Holds one price option of a template, filled from JSON through the Gson field names and passed
 * between Android components as a Parcelable. Two computed strings turn priceFrom into display
 * text. writeToParcel and CREATOR must keep the same field order so that a parcel turns back into
 * an equal object.
 */
package net.garnetix.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TemplatePrice(
    val id: String = "",
    @SerializedName("template_id")
    val templateId: String? = null,
    @SerializedName("price_type_id")
    val priceTypeId: String = "1",
    @SerializedName("price_from")
    var priceFrom: Double = 0.toDouble(),
    @SerializedName("price_to")
    var priceTo: Double = 0.toDouble(),
    @SerializedName("discount_percent")
    var discountPercent: Double = 0.0,
    @SerializedName("discount_absolute")
    var discountAbsolute: Double = 0.0,
    var discountType: Int = 1,
    var priceString: String = "",
    var isPicked: Boolean = false
) : Parcelable {


    /**
     * Truncates priceFrom toward zero before adding the ruble sign, so 1499.99 shows as "1499 ₽".
     */
    val uiPrice: String get() {
        return ((this.priceFrom.toInt()).toString() + " ₽")
    }

    /**
     * Subtracts discountAbsolute from priceFrom and truncates, with no currency sign: 1000.0 minus
     * 150.5 gives 849.5, shown as "849".
     */
    val priceWithDiscount: String get() {
        val priceFrom = this.priceFrom - this.discountAbsolute
        return priceFrom.toInt().toString()
    }


    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes ten values in declaration order, with isPicked as 1 or 0. createFromParcel reads them
     * back in exactly this order, so adding or moving a field means changing both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.templateId)
        parcel.writeString(this.priceTypeId)
        parcel.writeDouble(this.priceFrom)
        parcel.writeDouble(this.priceTo)
        parcel.writeDouble(this.discountPercent)
        parcel.writeDouble(this.discountAbsolute)
        parcel.writeInt(this.discountType)
        parcel.writeString(this.priceString)
        parcel.writeInt(if (this.isPicked) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TemplatePrice> = object : Parcelable.Creator<TemplatePrice> {
            override fun createFromParcel(parcel: Parcel): TemplatePrice {
                // The !! reads expect id, priceTypeId and priceString to have been written
                // non-null, as their non-null properties ensure; templateId is the only string
                // that may come back null.
                return TemplatePrice(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<TemplatePrice?> {
                return arrayOfNulls(size)
            }
        }
    }
}
