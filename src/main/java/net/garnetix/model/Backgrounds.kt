/*
 * A data class pairing an optional default entry with a list of entries, which it parcels by
 * handing each entry to BackgroundCertificate's writer and CREATOR. The parcel holds a presence
 * int, then the default's fields if there is one, then the list size, then each entry in order.
 * createFromParcel reads them back in the same order.
 */
package net.garnetix.model

import android.os.Parcel
import android.os.Parcelable

data class Backgrounds(
    var default: BackgroundCertificate?,
    var list: List<BackgroundCertificate> = emptyList()
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The default is copied to a local because a mutable var property cannot be smart-cast to
        // non-null.
        val certificate = default
        if (certificate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            certificate.writeToParcel(parcel, flags)
        }
        parcel.writeInt(list.size)
        list.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Backgrounds> {
            override fun createFromParcel(parcel: Parcel): Backgrounds {
                val default = if (parcel.readInt() == 0) {
                    null
                } else {
                    BackgroundCertificate.CREATOR.createFromParcel(parcel)
                }
                val list = mutableListOf<BackgroundCertificate>()
                // The count is read first, so a size of 2 reads two entries back to back and a
                // size of 0 gives an empty list.
                repeat(parcel.readInt()) {
                    list.add(BackgroundCertificate.CREATOR.createFromParcel(parcel))
                }

                return Backgrounds(
                    default,
                    list,
                )
            }

            override fun newArray(size: Int): Array<Backgrounds?> {
                return arrayOfNulls(size)
            }
        }
    }
}
