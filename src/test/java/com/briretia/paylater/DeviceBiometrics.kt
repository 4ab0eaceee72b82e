/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and EC KeyPairGenerator services
 * share one in-memory key map, and a Robolectric shadow of BiometricPrompt that holds each
 * authenticate call until touchSensor runs it. install must run before the app asks for the
 * keystore. A key generated with a KeyGenParameterSpec is stored in keys under its alias, where
 * the keystore then finds it. authenticate leaves a callback in DevicePrompt.pending; touchSensor
 * invokes it, which clears pending and reports success on the app's executor with the CryptoObject
 * the app passed in.
 */
package com.briretia.paylater

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's biometric hardware and Android Keystore, which Robolectric does not have: the
 * keystore keeps its keys in memory under the provider name the app asks for, and the sensor
 * ([touchSensor]) passes the prompt that is showing, unlocking the CryptoObject the app handed in.
 */
object DeviceBiometrics {
    /**
     * Shared by the generator and the keystore for the whole JVM; nothing here clears it as a
     * whole, and only a keystore delete removes an entry.
     */
    val keys = HashMap<String, Key>()

    fun install() {
        // Checked by name, so repeated calls add the provider only once.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeystoreProvider())
    }

    /**
     * Fails with the message when no prompt is waiting; otherwise it runs the held callback.
     */
    fun touchSensor() = checkNotNull(DevicePrompt.pending) { "no biometric prompt is showing" }.invoke()

    private class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "device keystore") {
        init {
            // newInstance builds the engines directly instead of going through the class name.
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", MemoryKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
            })
            putService(object : Service(this, "KeyPairGenerator", "EC", KeystoreKeyPairGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = KeystoreKeyPairGenerator()
            })
        }
    }

    /** Makes a P-256 key pair and keeps its private key in the keystore under the spec's alias. */
    private class KeystoreKeyPairGenerator : KeyPairGeneratorSpi() {
        /**
         * Stays null until initialize gets a spec; generateKeyPair then fails its null check.
         */
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other spec type fails this cast, and the size-only initialize is not supported,
            // so a KeyGenParameterSpec is required.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            // Security.addProvider appends the provider last, so this plain lookup reaches an
            // earlier EC generator rather than this class; only the private key is stored, and the
            // public one goes back in the pair.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            keys[checkNotNull(alias)] = pair.private
            return pair
        }
    }

    private class MemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        /**
         * The aliases are copied first, so the enumeration does not change when the map changes
         * later.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        /**
         * No certificates are kept, so the public key cannot be read back from this store.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}

/** The system's biometric prompt on this device: it waits for the sensor. */
@Implements(BiometricPrompt::class)
class DevicePrompt {
    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        // The callback clears pending before it reports, so a second touch fails with the
        // no-prompt message until the app authenticates again.
        pending = {
            pending = null
            executor.execute {
                callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
                )
            }
        }
    }

    companion object {
        var pending: (() -> Unit)? = null
    }
}
