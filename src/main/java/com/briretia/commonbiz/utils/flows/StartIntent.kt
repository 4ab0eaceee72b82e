/*
 * Holds a page path, its RouterType and an optional Bundle as a Parcelable, so it can travel as an
 * intent extra. writeToParcel writes the three fields in order, and StartIntentCreator reads them
 * back in the same order. The router type goes through the parcel as its enum name. Equality and
 * hashing use all three fields.
 */
package com.briretia.commonbiz.utils.flows

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.briretia.core.bridge.bean.RouterType

/**
 * Describes a page to start: its path, the router that opens it
 * and optional data for it.
 */
class StartIntent
constructor(
    private val path: String,
    private val routerType: RouterType,
    private val intentData: Bundle? = null
) : Parcelable {

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<StartIntent> = StartIntentCreator()
    }

    fun getIntentData(): Bundle? {
        return intentData
    }

    fun getPath(): String {
        return path
    }

    fun getRouterType(): RouterType {
        return routerType
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StartIntent) return false
        if (path != other.path) return false
        if (routerType != other.routerType) return false
        // Bundle does not override equals, so two separately built Bundles compare unequal even
        // with the same contents.
        if (intentData != other.intentData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + routerType.hashCode()
        // A null Bundle contributes 0.
        result = 31 * result + (intentData?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "StartIntent(path=$path, routerType=$routerType, intentData=$intentData)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
            // Keep this order in step with createFromParcel; renaming a RouterType constant stops
            // older parcels from reading back.
            dest.writeString(path)
            dest.writeString(routerType.name)
            dest.writeBundle(intentData)
    }

    class StartIntentCreator : Parcelable.Creator<StartIntent> {
        override fun createFromParcel(source: Parcel): StartIntent {
            return StartIntent(
                source.readString()!!,
                RouterType.valueOf(source.readString()!!),
                source.readBundle(StartIntent::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<StartIntent?> {
            return arrayOfNulls(size)
        }
    }
}
