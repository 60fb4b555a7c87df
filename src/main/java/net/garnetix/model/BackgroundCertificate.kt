/*
 * A data class holding a background entry (default, id, a nullable blocked flag and an image URL,
 * which Gson maps from "image_url") that writes itself into an Android Parcel and is rebuilt from
 * one. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order:
 * default, id, blocked, then imageUrl.
 */
package net.garnetix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class BackgroundCertificate(
    var default: String?,
    val id: String?,
    val blocked: Boolean?,
    @SerializedName("image_url")
    val imageUrl: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(default)
        parcel.writeString(id)
        // Presence flag followed by the value
        if (blocked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (blocked) 1 else 0)
        }
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BackgroundCertificate> {
            override fun createFromParcel(parcel: Parcel) = BackgroundCertificate(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString()
            )

            override fun newArray(size: Int): Array<BackgroundCertificate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
