// Replaces Android's "AndroidKeyStore" provider, which Robolectric lacks: an in-memory KeyStore and an
// AES KeyGenerator taking KeyGenParameterSpec, only what Vault uses. Keys live in memory, not in hardware.
package com.ixdeto.player.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Keeps all stored and generated keys in one synchronized map shared by the Store and Aes engines,
 * which SoftwareProvider registers as AndroidKeyStore; install must run before that name is looked
 * up.
 */
object SoftwareKeyStore {
    private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Aes : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        /**
         * Always makes a 256-bit key and ignores the spec's size and purposes; its bytes are
         * readable, unlike Android's keystore keys, whose getEncoded gives null.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[alias] = it }
    }

    class SoftwareProvider : Provider("AndroidKeyStore", 1.0, "In-memory AndroidKeyStore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Aes::class.java.name)
        }
    }

    /** Registers the provider; one from another class loader (another Robolectric sandbox) is replaced. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") is SoftwareProvider) return
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(SoftwareProvider())
    }
}
