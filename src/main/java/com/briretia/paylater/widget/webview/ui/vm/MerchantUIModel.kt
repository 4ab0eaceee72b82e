/*
 * Holds a merchant web page's status, loading flag and current URL as a Parcelable value, with
 * isNormal, isRemoved and isSaved as shortcuts for the status; writeToParcel writes the three
 * fields and the Parcel constructor reads them back in the same order.
 */
package com.briretia.paylater.widget.webview.ui.vm

import android.os.Parcel
import android.os.Parcelable

data class MerchantUIModel(
    val pageStatus: PageStatus,
    val showLoading: Boolean,
    val currentUrl: String?
): Parcelable {
    val isNormal get() = pageStatus == PageStatus.NORMAL

    val isRemoved get() = pageStatus == PageStatus.REMOVED

    val isSaved get() = pageStatus == PageStatus.SAVED

    /**
     * The read order must match writeToParcel; a null or unknown status name throws here, and any
     * nonzero int becomes true.
     */
    constructor(parcel: Parcel) : this(
        PageStatus.valueOf(parcel.readString()!!),
        parcel.readInt()!=0,
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pageStatus.name)
        dest.writeInt(if (showLoading) 1 else 0)
        dest.writeString(currentUrl)
    }

    override fun describeContents(): Int =0

    companion object CREATOR : Parcelable.Creator<MerchantUIModel> {
        override fun createFromParcel(parcel: Parcel): MerchantUIModel {
            return MerchantUIModel(parcel)
        }

        override fun newArray(size: Int): Array<MerchantUIModel?> {
            return arrayOfNulls(size)
        }
    }


}
