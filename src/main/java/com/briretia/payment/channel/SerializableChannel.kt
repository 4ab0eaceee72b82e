/*
 * A payment channel that can be serialized, for example as an Intent extra.
 */
package com.briretia.payment.channel

import java.io.Serializable

data class SerializableChannel(
    override val methodType: String,
    override val channel: String,
) : PaymentChannel, Serializable {

    override fun isSame(other: PaymentChannel?): Boolean {
        return super.isSame(other)
    }
}
