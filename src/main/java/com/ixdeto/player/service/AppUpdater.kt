package com.ixdeto.player.service

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Finds, downloads, verifies and hands to the installer the administrator's signed releases. */
class AppUpdater(private val context: Context, private val service: LumoService) {

    /** The signed stable release, or null when it is not newer than the installed version. */
    suspend fun check(): Release? {
        val json = service.release()
        val release = Release(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            url = json.getString("url"),
            size = json.getLong("size"),
            sha256 = json.getString("sha256"),
            certificate = json.getString("certificate"),
            notes = json.optString("notes")
        )
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        return if (release.versionCode > installed) release else null
    }

    /** Downloads into the cache; a file whose transport, size, digest or signer does not match is deleted. */
    suspend fun download(release: Release): File = withContext(Dispatchers.IO) {
        check(trustedTransport(release.url)) { "Endereço de atualização não confiável" }
        val file = File(context.cacheDir, "lumo-${release.versionCode}.apk")
        try {
            service.http.newCall(Request.Builder().url(release.url).build()).execute().use { response ->
                check(response.isSuccessful) { "Não foi possível baixar a atualização (${response.code})" }
                file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            check(file.length() == release.size) { "Tamanho da atualização inválido" }
            check(sha256(file.readBytes()).equals(release.sha256, true)) { "Resumo da atualização inválido" }
            val signers = context.packageManager
                .getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                ?.signingInfo?.apkContentsSigners
            check(signers?.size == 1 && sha256(signers[0].toByteArray()).equals(release.certificate, true)) {
                "Assinatura da atualização inválida"
            }
            file
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    fun needsPermission() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()

    fun permissionIntent() =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    fun installIntent(file: File) = Intent(Intent.ACTION_VIEW)
        .setDataAndType(
            FileProvider.getUriForFile(context, "${context.packageName}.files", file),
            "application/vnd.android.package-archive"
        )
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
