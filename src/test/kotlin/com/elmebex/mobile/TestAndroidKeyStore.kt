/*
 * Registers an in-memory security provider under the name AndroidKeyStore, so key store and AES
 * key generator lookups for that provider succeed under Robolectric. Store and Generator share one
 * companion map from alias to key. Generating a key puts it under the alias of its
 * KeyGenParameterSpec, and the store reads, lists and deletes entries in that map. install must
 * run before the app asks for the key store.
 */
package com.elmebex.mobile

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the device's Android Keystore, which Robolectric does not have: the
 * "AndroidKeyStore" key store and AES key generator that SessionViewModel keeps the remembered
 * password's key in. Keys live in memory for one test.
 */
class TestAndroidKeyStore : Provider("AndroidKeyStore", 1.0, "Android Keystore stand-in for tests") {
    init {
        // The security framework finds engines by these service keys and creates them by class
        // name. Store and Generator therefore need public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * There is nothing to load, so load(null) as apps call it simply succeeds.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Passwords are ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * Only the key is kept; any certificate chain is dropped.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        /**
         * Encoded keys, certificate entries and saving to a stream are refused.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Like the Keystore's, it makes a key only for a KeyGenParameterSpec and keeps it under that alias. */
    class Generator : KeyGeneratorSpi() {
        private var alias = ""

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // A spec of any other type fails this cast with ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Without a spec there is no alias to store the key under, so these inits are refused.
         */
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.")
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    companion object {
        /**
         * Shared by every Store and Generator instance through the companion.
         */
        private val keys = mutableMapOf<String, Key>()

        /** Registers a fresh, empty key store; each test's Robolectric class loader gets its own. */
        fun install() {
            keys.clear()
            // removeProvider does nothing when no provider of that name exists. addProvider
            // returns -1 without adding if the name were still registered, so the removal has to
            // come first.
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(TestAndroidKeyStore())
        }
    }
}
