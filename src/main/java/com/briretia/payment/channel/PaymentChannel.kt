/*
 * Identifies a payment channel by its method type, its channel name and an internal router path.
 * Stripe and Ccpp default to the USER_CARD method and route to their own paths. All other subtypes
 * share the default path. The class implements Serializable.
 */
package com.briretia.payment.channel

import java.io.Serializable

sealed class PaymentChannel(val methodType: String, val channel: String, internal val path: String) : Serializable {

    /**
     * Compares the three fields rather than the subclass. A Custom built with the same values as
     * an Edda therefore counts as the same channel.
     */
    fun isSame(channel: PaymentChannel): Boolean {
        return this.methodType == channel.methodType &&
            this.channel == channel.channel &&
            this.path == channel.path
    }

    class Edda(methodType: String, channel: String = "Edda") : PaymentChannel(methodType, channel, "/path_payment_default/sdk/default")

    class Fpx(methodType: String, channel: String = "RAZER") : PaymentChannel(methodType, channel, "/path_payment_default/sdk/default")

    class E_Wallet(methodType: String, channel: String = "XENDIT") : PaymentChannel(methodType, channel, "/path_payment_default/sdk/default")

    class Stripe(methodType: String = "USER_CARD", channel: String = "Stripe") : PaymentChannel(methodType, channel, Stripe.ROUTER_PATH) {

        companion object {
            const val ROUTER_PATH = "/path_payment_stripe/sdk/stripe"
        }
    }

    class Ccpp(methodType: String = "USER_CARD", channel: String = "Ccpp") : PaymentChannel(methodType, channel, Ccpp.ROUTER_PATH) {

        companion object {
            const val ROUTER_PATH = "/path_payment_ccpp/sdk/ccpp"
        }
    }

    class Custom(methodType: String, channel: String) : PaymentChannel(methodType, channel, "/path_payment_default/sdk/default")

    /**
     * A single shared instance whose fields are fixed to "None".
     */
    object NoneChannel : PaymentChannel("None", "None", "/path_payment_default/sdk/default")
}
