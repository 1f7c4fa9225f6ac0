/*
 * Holds one signature check whose key and signature algorithms come from LocalConfig.
 */
package voiceapp.alexandra.assistant.security

import android.util.Base64
import voiceapp.alexandra.assistant.config.LocalConfig
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a Base64 signature over signedData with a Base64 X.509 public key. A key that does not
 * decode or parse, or a signature that does not decode, gives false.
 */
fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
    return try {
        val key = KeyFactory.getInstance(LocalConfig.SECURITY_KEY_ALGORITHM)
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        Signature.getInstance(LocalConfig.SECURITY_SIGNATURE_ALGORITHM).run {
            initVerify(key)
            // Kotlin's toByteArray encodes as UTF-8, so the signer must have signed those same
            // bytes; a changed character or a trailing space makes verification fail.
            update(signedData.toByteArray())
            verify(Base64.decode(signature, Base64.DEFAULT))
        }
    } catch (e: Exception) {
        false
    }
}
