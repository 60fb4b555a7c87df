/*
 * Holds one certificate template as parsed by Gson from the `SerializedName` keys, with numeric
 * codes that the `uI*` getters turn into localized display text through `Garnetix.getStr`. The
 * same object is passed between Android components as a `Parcelable`. `writeToParcel` writes every
 * field in a fixed order, and `CREATOR.createFromParcel` must read them back in exactly that
 * order. Reading `uIDateFrom` can overwrite `dateFrom`, so it can change what a later
 * `writeToParcel` call writes.
 */
package net.garnetix.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.util.DateUtil

/**
 * `backgroundTemplate` is the only constructor parameter without a default, so every direct
 * construction must pass it, even as null.
 */
data class CertificateTemplate(
        val id: Int? = null,
        @SerializedName(value = "used_for") val usedFor: Int? = 1,
        @SerializedName(value = "price_type") var priceType: String? = null,
        @SerializedName(value = "price_string") var price: String? = null,
        var prices: ArrayList<TemplatePrice> = arrayListOf(),
        @SerializedName(value = "background") val backgroundTemplate: String?,
        @SerializedName(value = "discount_percent") val discountPercent: Double? = 0.0,
        @SerializedName(value = "discount_absolute") val discountAbsolute: Double? = 0.0,
        @SerializedName(value = "date_from_type_id") val dateFromTypeId: Int? = null,
        @SerializedName(value = "date_from_range_type_id") val dateFromRangeTypeId: Int? = null,
        @SerializedName(value = "date_from_range") val dateFromRange: Int? = null,
        @SerializedName(value = "date_from") var dateFrom: String? = null,
        @SerializedName(value = "date_to_type_id") val dateToTypeId: Int? = null,
        @SerializedName(value = "date_to_range_type_id") val dateToRangeTypeId: Int? = null,
        @SerializedName(value = "date_to_range") val dateToRange: Int? = null,
        @SerializedName(value = "date_to") val dateTo: String? = null
) : Parcelable {

    /**
     * Appends a space and the ruble sign to the price string, so "500" becomes "500 ₽", and a null
     * price gives an empty string rather than "null ₽".
     */
    val uIPrice: String
        get() = price?.run { "$this ₽" }.orEmpty()

    val uIDateTo: String
        get() {
            // Codes 1 to 4 select day, week, month or year text; any other code, including null,
            // gives an empty string, which the next step treats as "no period".
            var text = when (dateToRangeTypeId) {
                1 -> Garnetix.getStr(R.string.short_day)
                2 -> Garnetix.getStr(R.string.short_week)
                3 -> Garnetix.getStr(R.string.short_month)
                4 -> Garnetix.getStr(R.string.lower_case_year)
                else -> ""
            }

            // Both the unit and a non-zero, non-null range are needed; for example, code 3 with
            // range 6 formats `certificate_selling_period` with "6 " plus the month text, while
            // range 0, a null range or an unknown code gives the `unlimited` text.
            text = if (text.isNotEmpty() && dateToRange != 0 && dateToRange != null) {
                Garnetix.getStr(R.string.certificate_selling_period, "$dateToRange $text")
            } else {
                Garnetix.getStr(R.string.unlimited)
            }

            return text
        }
    val uIDateFrom: String
        get() {
            // Type 1 builds a relative offset from the range fields; every other type, including
            // null, formats the absolute `dateFrom` value.
            return if (dateFromTypeId == 1) {
                var text = when (dateFromRangeTypeId) {
                    1 -> Garnetix.getStr(R.string.short_day)
                    2 -> Garnetix.getStr(R.string.short_week)
                    3 -> Garnetix.getStr(R.string.short_month)
                    4 -> Garnetix.getStr(R.string.lower_case_year)
                    else -> ""
                }

                // A zero range or an unknown unit gives the `right_now` text; for example, code 2
                // with range 3 gives "3 " followed by the week text.
                text = if (text.isNotEmpty() && dateFromRange != 0) {
                    "$dateFromRange $text"
                } else {
                    Garnetix.getStr(R.string.right_now)
                }

                text
            } else {
                // Stores the result of `DateUtil.returnCurrentDateIfNull` back into `dateFrom`
                // before formatting it, so this getter has a side effect on the field.
                dateFrom = DateUtil.returnCurrentDateIfNull(dateFrom)
                DateUtil.createUIDateFromUnixDateTime(dateFrom, false, null)
            }
        }
    val uIDateFromType: String
        get() {
            // Only type 1 maps to the sale-moment text; every other value, including null, falls
            // back to the current-date text.
            return when (dateFromTypeId) {
                1 -> Garnetix.getStr(R.string.sale_moment)
                else -> Garnetix.getStr(R.string.currentDate)
            }
        }
    val uIUsedFor: String
        get() {
            // Codes 1 to 3 cover services, goods, or both; any other value, including null, gives
            // an empty string.
            return when (usedFor) {
                1 -> Garnetix.getStr(R.string.only_services)
                2 -> Garnetix.getStr(R.string.only_goods)
                3 -> Garnetix.getStr(R.string.goods_and_services)
                else -> ""
            }
        }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // Each nullable number is written as the flag 1 followed by the value, or as a single
            // 0 when it is null, so the reader can tell from the flag whether a value follows.
            id?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            usedFor?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            writeString(priceType)
            writeString(price)
            // The count goes before the elements so the reader knows how many `TemplatePrice`
            // records to read; each element writes itself inline into this same parcel.
            writeInt(prices.size)
            for (i in prices) {
                i.writeToParcel(parcel, flags)
            }
            // Strings are written without a presence flag because `writeString` and `readString`
            // carry null themselves.
            writeString(backgroundTemplate)
            discountPercent?.let {
                writeInt(1)
                writeDouble(it)
            } ?: writeInt(0)
            discountAbsolute?.let {
                writeInt(1)
                writeDouble(it)
            } ?: writeInt(0)
            dateFromTypeId?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            dateFromRangeTypeId?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            dateFromRange?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            writeString(dateFrom)
            dateToTypeId?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            dateToRangeTypeId?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            dateToRange?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            writeString(dateTo)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CertificateTemplate> = object : Parcelable.Creator<CertificateTemplate> {
            override fun createFromParcel(parcel: Parcel): CertificateTemplate {
                return parcel.run {
                    // Kotlin evaluates named arguments in the order they are written at the call
                    // site, so this list must follow the exact order of `writeToParcel`; swapping
                    // two arguments would read the wrong bytes for both.
                    CertificateTemplate(
                            id = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            usedFor = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            priceType = readString(),
                            price = readString(),
                            prices = ArrayList<TemplatePrice>().apply {
                                // A count of 0 gives the empty range `1..0`, so no elements are
                                // read; a count of 2 reads two consecutive `TemplatePrice` records
                                // from the same parcel.
                                for (i in 1..readInt()) {
                                    add(
                                            TemplatePrice.CREATOR.createFromParcel(parcel)
                                    )
                                }
                            },
                            backgroundTemplate = readString(),
                            discountPercent = when (readInt()) {
                                0 -> null
                                else -> readDouble()
                            },
                            discountAbsolute = when (readInt()) {
                                0 -> null
                                else -> readDouble()
                            },
                            dateFromTypeId = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            dateFromRangeTypeId = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            dateFromRange = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            dateFrom = readString(),
                            dateToTypeId = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            dateToRangeTypeId = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            dateToRange = when (readInt()) {
                                0 -> null
                                else -> readInt()
                            },
                            dateTo = readString()
                    )
                }
            }

            // Returns an array of the requested size filled with nulls, for the framework to fill.
            override fun newArray(size: Int): Array<out CertificateTemplate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
