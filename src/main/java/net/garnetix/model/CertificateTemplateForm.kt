/*
 * Holds a certificate template's settings for Gson and parcelling, and turns its integer codes and
 * date strings into localized display text through Garnetix.getStr and DateUtil. The getters only
 * read fields, except getUIDateFrom, which may write back into dateFrom.
 */
package net.garnetix.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlinx.parcelize.Parcelize

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.util.DateUtil

/**
 * The range-type codes 1 to 4 map to day, week, month and year in uiDateTo and getUIDateFrom. Any
 * other value, including the default 0, gives an empty period.
 */
@Parcelize
data class CertificateTemplateForm(
        @SerializedName("template_id") val templateId: Int? = null,
        @SerializedName("price_type") var priceType: Int = 1,
        var prices: ArrayList<TemplatePrice> = ArrayList(),
        @SerializedName("price_string") var price: String? = null,
        @SerializedName("used_for") var usedFor: Int = 1, //1 - только услуги, 2 - только товары, 3 - все
        @SerializedName("date_from_type") var dateFromType: Int = 1, //1 - в момент покупки сертификата, 2 - с указанной даты
        @SerializedName("date_from_range_type") var dateFromRangeType: Int = 0, //1 - дней, 2 - неделе, 3 - месяц, 4 - лет
        @SerializedName("date_from_range") var dateFromRange: Int = 0, //количество дней/недель/месяцев/лет
        @SerializedName("date_from") var dateFrom: String? = null,
        @SerializedName("date_to_range_type") var dateToRangeType: Int? = null, //1 - дней, 2 - неделе, 3 - месяц, 4 - лет
        @SerializedName("date_to_range") var dateToRange: Int? = null, //количество дней/недель/месяцев/лет
        @SerializedName("selling_from") var sellingFrom: String? = null,  //Ограничения по продаже сертификатов
        @SerializedName("selling_to") var sellingTo: String? = null,  //Ограничения по продаже сертификатов
        var backgrounds: Backgrounds = Backgrounds(null, emptyList())
    ) : Parcelable {

    /**
     * Appends the ruble sign, so "1500" becomes "1500 ₽". A null price gives an empty string
     * rather than "null ₽".
     */
    val uiPrice: String get() = if (price == null) "" else {
        "$price ₽"
    }

    val uiDateTo: String get() {
        val period = when (dateToRangeType) {
            1 -> Garnetix.getStr(R.string.short_day)
            2 -> Garnetix.getStr(R.string.short_week)
            3 -> Garnetix.getStr(R.string.short_month)
            4 -> Garnetix.getStr(R.string.lower_case_year)
            else -> ""
        }

        // Shows the unlimited text when the type is unknown or the range is null or 0. For
        // example, type 3 with range 6 passes "6" plus the month abbreviation into the
        // selling-period template.
        return if (period != "" && dateToRange != null && dateToRange != 0) {
            Garnetix.getStr(R.string.certificate_selling_period, "$dateToRange $period")
        } else Garnetix.getStr(R.string.unlimited)
    }

    fun getUISellingFrom(): String =
        DateUtil.createUIDateFromUnixDateTime(sellingFrom, false, Garnetix.getStr(R.string.not_necessary))

    /**
     * Returns 0 when DateUtil treats sellingFrom as a null date and 1 otherwise; getSellingToType
     * applies the same rule to sellingTo.
     */
    fun getSellingFromType(): Int = if (DateUtil.isNullDate(sellingFrom)) 0 else 1

    fun getUISellingTo(): String =
        DateUtil.createUIDateFromUnixDateTime(sellingTo, false, Garnetix.getStr(R.string.unlimited))


    fun getSellingToType(): Int = if (DateUtil.isNullDate(sellingTo)) 0 else 1

    fun getUIDateFrom(): String {
        return if (dateFromType == 1) {
            val period = when (dateFromRangeType) {
                1 -> Garnetix.getStr(R.string.short_day)
                2 -> Garnetix.getStr(R.string.short_week)
                3 -> Garnetix.getStr(R.string.short_month)
                4 -> Garnetix.getStr(R.string.lower_case_year)
                else -> ""
            }

            // A zero range or an unknown range type shows the right-now text. Type 2 with range 2
            // shows "2" plus the week abbreviation.
            if (period != "" && dateFromRange != 0) {
                "$dateFromRange $period"
            } else Garnetix.getStr(R.string.right_now)
        } else {
            // Stores DateUtil's result back into dateFrom, so calling this display getter can
            // change what is later serialized or parcelled.
            dateFrom = DateUtil.returnCurrentDateIfNull(dateFrom)
            DateUtil.createUIDateFromUnixDateTime(dateFrom, false, null)
        }
    }

    /**
     * Only code 1 gives the sale-moment label; every other dateFromType shows the current-date
     * label.
     */
    fun getUIDateFromType(): String = if (dateFromType == 1) {
        Garnetix.getStr(R.string.sale_moment)
    } else {
        Garnetix.getStr(R.string.currentDate)
    }

    val uiUsedFor: String get() {

        // An unlisted code yields an empty string.
        return when (usedFor) {
            1 -> Garnetix.getStr(R.string.only_services)
            2 -> Garnetix.getStr(R.string.only_goods)
            3 -> Garnetix.getStr(R.string.goods_and_services)
            else -> ""
        }
    }
}
