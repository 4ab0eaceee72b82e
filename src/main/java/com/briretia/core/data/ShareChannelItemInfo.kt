package com.briretia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * One channel of the numeric-type share sheet (share.ShareDialogFragment): [type] 0 other,
 * 1 Facebook, 2 Messenger, 3 WhatsApp, 4 SMS, 5 copy link, 6 Viber; its label and icon URL.
 * Parcelable, since the sheet carries its channel list in its arguments.
 */
data class ShareChannelItemInfo(val type: Int, val name: String, val icon: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(name)
        dest.writeString(icon)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareChannelItemInfo> {
            override fun createFromParcel(parcel: Parcel) =
                ShareChannelItemInfo(parcel.readInt(), parcel.readString()!!, parcel.readString())

            override fun newArray(size: Int): Array<ShareChannelItemInfo?> = arrayOfNulls(size)
        }
    }
}
