/*
 * Talks to the licensing server over OkHttp and checks its signed answers. `request` sends a GET,
 * or a JSON POST when a body is given, to the root plus a path, reads a size-capped body and
 * parses it as JSON. `license` asks for a nonce and builds a claim holding device and source
 * details and the public key. It signs that claim with a Keystore RSA key, posts it and checks the
 * server's signed envelope. `release` fetches and checks the stable release envelope. Both suspend
 * functions run the blocking calls on Dispatchers.IO.
 */
package com.ixdeto.player.service

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LumoService(private val context: Context) {

    val configured: Boolean = "https://203.0.113.10:8443/lumo".isNotBlank() && "".isNotBlank()
    private val root = "https://203.0.113.10:8443/lumo".trimEnd(*charArrayOf())
    /**
     * Redirects are turned off, so a 3xx reply is not followed to another location; it counts as
     * unsuccessful and fails the check in `request`. Connect may take up to 10 s, each read up to
     * 30 s and the whole call up to 45 s.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // Device signing key pair, created once and kept in the Android Keystore.
    private val identity: Pair<PrivateKey, PublicKey> by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let { ks ->
            val alias = "lumo.device.v1"
            // A key is generated only when the alias is missing. It is stored under that alias, so
            // later launches reuse the same pair, and both keys are read back from the store.
            if (!ks.containsAlias(alias)) KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
                initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build())
                generateKeyPair()
            }
            (ks.getKey(alias, null) as PrivateKey) to ks.getCertificate(alias).publicKey
        }
    }

    /**
     * Throws IllegalStateException on a non-2xx status, a missing body or an oversized body, and
     * JSONException when the text is not a JSON object.
     */
    private fun request(path: String, body: JSONObject? = null): JSONObject {
        // Nothing is sent unless the service is marked configured and the root passes
        // trustedTransport.
        check(configured && trustedTransport(root)) { "Servidor do Lumo ainda não configurado" }
        val req = Request.Builder().url(root + path).apply {
            if (body != null) post(body.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        val response = http.newCall(req).execute()
        // `use` closes the response even when one of the checks inside throws.
        val text = response.use {
            check(it.isSuccessful) { "Não foi possível consultar o servidor (${it.code})" }
            it.body?.byteStream()?.use { input ->
                val output = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // `read` returns -1 at the end of the stream. The size is checked before each
                // write, so with 63,000 bytes buffered a 4,096-byte chunk (67,096 > 65,536) aborts
                // the call.
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Response bodies are capped at 64 KiB.
                    check(output.size() + count <= 64 * 1024) { "Check failed." }
                    output.write(buffer, 0, count)
                }
                output.toByteArray().toString(Charsets.UTF_8)
            } ?: error("Resposta vazia")
        }
        return JSONObject(text)
    }

    /**
     * The signature covers the Base64 text of `payload` as received, so it is checked before
     * decoding. The decoded JSON must then carry the expected `type`, so an envelope of one kind
     * cannot pass as another.
     */
    internal fun verify(envelope: JSONObject, type: String): JSONObject {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode("", Base64.DEFAULT)))
        val payload = envelope.getString("payload")
        val ok = Signature.getInstance("").apply {
            initVerify(key); update(payload.toByteArray())
        }.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))
        if (!ok) error("Assinatura do servidor inválida")
        return JSONObject(String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8))
            .also { check(it.getString("type") == type) }
    }

    suspend fun license() = withContext(Dispatchers.IO) {
        val challenge = request("/v1/challenge", JSONObject()).getString("nonce")
        val android = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf(String::isNotBlank) ?: error("Não foi possível identificar o aparelho")
        val publicKey = "${encode(identity.second.encoded)}\n-----END PUBLIC KEY-----\n"
        // `first()` suspends until the settings flow emits once and uses that snapshot.
        val source = com.ixdeto.player.data.Settings(context).state.first()
        // The platform is "android_tv" when the UI mode type is television, and "android"
        // otherwise.
        val platform = if ((context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) "android_tv" else "android"
        val claim = JSONObject().put("nonce", challenge).put("publicKey", publicKey)
            .put("sourceConfigVersion", 1).put("appliedSourceRevision", source.managedRevision)
            .put("appliedSourceCode", source.managedCode).put("platform", platform)
            .put("fingerprint", MessageDigest.getInstance("SHA-256").digest("com.ixdeto.player:$android".toByteArray()).hex())
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}").put("version", "0.2.3").toString()
        // The signature is made over the Base64 text, matching how `verify` checks server
        // envelopes.
        val payload = encode(claim.toByteArray())
        val signature = Signature.getInstance("").run {
            initSign(identity.first); update(payload.toByteArray()); sign()
        }
        val signed = request("/v1/license/check", JSONObject()
            .put("payload", payload).put("signature", encode(signature)))
        // The echoed nonce must equal this call's challenge, so a signed response issued for
        // another challenge is rejected.
        verify(signed, "license").also { check(it.getString("nonce") == challenge) { "Resposta de licença inválida" } }
    }

    suspend fun release() = withContext(Dispatchers.IO) {
        verify(request("/v1/releases/stable"), "release")
    }
}
