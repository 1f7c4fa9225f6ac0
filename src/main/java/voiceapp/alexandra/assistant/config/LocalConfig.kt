/*
 * Holds compile-time constants shared across the app: the key and algorithm names for purchase
 * signature checks, the subscription product id and a delay, an authority string, ad unit ids,
 * remote config keys and the server endpoint.
 */
package voiceapp.alexandra.assistant.config

class LocalConfig {
    companion object {
        const val SECURITY_SIGNATURE_ALGORITHM = "SHA1withRSA"
        const val SECURITY_KEY_ALGORITHM = "RSA"
        /**
         * BillingHelper.processPurchase passes this to verify together with each purchase's JSON
         * and signature.
         */
        const val SECURITY_LICENSE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0HKPQSFSLBRR0JNVOUDeJAXXARc256a1Fx7oy/Oz4bKPFJjkSqsws+8eJ6fghS0eiu1kdHeMJh9BKxbvFsaeqhLOOHggK41vwibtFvDU7rxFObyuO8bJBtFqEqy0CXxBsM8WQ2aTY2eqksUPPShqd0UbIAUChGyiqipSSJY2cz5oo1/gJkuTM/FiZAAWYNiij1VGLsr9Nk8234ZrQBk8Rbn0pf9hey8VvmijTILZ6rNHlz6seMBUnF2aPINiAZ4HvYkgkgcYoQu+u07x3CP4vaNuaEIhtirzZE3HD4CmWbdasUV2Ld46H9cq8V05TfRTDLYn+Rd56Qzd0ycv6vohKZlp0AfACaknfxnn8CGqnR/RY1ruWYLQAD"

        /**
         * processPurchase compares a purchase's first product id with this value and logs and
         * ignores any other id.
         */
        const val BILLING_SKU_SUBS = "alexandra_pro_monthly"
        /**
         * 2000 ms, i.e. two seconds.
         */
        const val SUBS_CLOSE_DELAY_MILLIS = 2000L

        const val FILEPROVIDER_AUTHORITY = "voiceapp.alexandra.assistant"

        const val AD_MOB_BANNER_ID_MAIN = "YOUR_ADMOB_BANNER_ID_MAIN"
        const val AD_MOB_BANNER_ID_ABOUT = "YOUR_ADMOB_BANNER_ID_ABOUT"
        const val AD_MOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"

        const val FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_PROBABILITY_FIRST_OPEN = "INTERSTITIAL_PROBABILITY_FIRST_OPEN"
        const val FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_PROBABILITY_DEFAULT = "INTERSTITIAL_PROBABILITY_DEFAULT"
        const val FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_PROBABILITY_ABOUT = "INTERSTITIAL_PROBABILITY_PROFILE"
        const val FIREBASE_REMOTE_CONFIG_CACHE_EXPIRATION = 0

        const val SERVER_URL = "https://voice-server.example:5055/question"

    }
}
