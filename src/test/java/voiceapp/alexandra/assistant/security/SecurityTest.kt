/*
 * Signs data with a fresh 2048-bit RSA key under SHA1withRSA and checks that verify accepts only
 * the exact data, the matching key and a decodable signature. The test passes only if
 * LocalConfig's algorithms accept such keys and signatures.
 */
package voiceapp.alexandra.assistant.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import voiceapp.alexandra.assistant.config.LocalConfig
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @Test
    fun verifiesOnlyDataSignedWithTheMatchingKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        fun sign(data: String) = Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            sign()
        })
        val data = """{"productId":"${LocalConfig.BILLING_SKU_SUBS}"}"""
        assertTrue(verify(publicKey, data, sign(data)))
        // The trailing space changes the signed bytes.
        assertFalse(verify(publicKey, "$data ", sign(data)))
        assertFalse(verify(publicKey, data, sign("other")))
        assertFalse(verify(publicKey, data, "not base64 !"))
        // The configured license key did not sign this data.
        assertFalse(verify(LocalConfig.SECURITY_LICENSE_PUBLIC_KEY, data, sign(data)))
    }
}
