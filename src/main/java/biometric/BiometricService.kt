package biometric

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

/** What a biometric prompt ends in; [onSucceeded] gets the signature the prompt unlocked. */
interface BiometricCallback {
    fun onError(errorCode: Int, errString: CharSequence)

    fun onFailed()

    fun onSucceeded(signature: Signature?)
}

/**
 * Biometric quick login on this device: a key pair in the Android Keystore whose private key only a
 * passed biometric prompt unlocks. The backend keeps the public key and checks what it signs.
 */
class BiometricService(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun isSupported(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, false)

    /**
     * A new device key pair in the keystore, whose private key signs only after a passed biometric
     * prompt; returns the public key (X.509, Base64) for the backend.
     */
    fun createKey(): String {
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .build()
        val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply { initialize(spec) }.generateKeyPair()
        return Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
    }

    /** Turns biometric login on: the backend has registered this device's key. */
    fun enable() {
        preferences.edit().putBoolean(KEY_ENABLED, true).apply()
    }

    /** Turns biometric login off on this device and forgets its key. */
    fun disable() {
        preferences.edit().putBoolean(KEY_ENABLED, false).apply()
        runCatching { KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(KEY_ALIAS) }
    }

    /** A new passcode starts without biometric login: the user turns it on again. */
    fun onPasscodeCreated() = disable()

    /** Shows the prompt; a pass hands the callback a signature ready to sign with the device key. */
    fun authenticate(activity: FragmentActivity, callback: BiometricCallback) {
        val signature = try {
            val key = KeyStore.getInstance(KEYSTORE).apply { load(null) }.getKey(KEY_ALIAS, null) as PrivateKey
            Signature.getInstance(SIGNATURE_ALGORITHM).apply { initSign(key) }
        } catch (e: Exception) {
            callback.onError(BiometricPrompt.ERROR_VENDOR, e.message ?: e.toString())
            return
        }
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback.onError(errorCode, errString)

            override fun onAuthenticationFailed() = callback.onFailed()

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                callback.onSucceeded(result.cryptoObject?.signature)
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(ResourceUtils.getString(R.string.biometric_login_title))
            .setNegativeButtonText(ResourceUtils.getString(R.string.cancel))
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
    }

    companion object {
        const val PREFERENCES = "biometric"
        const val KEY_ENABLED = "enabled"
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "biometric_login"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
