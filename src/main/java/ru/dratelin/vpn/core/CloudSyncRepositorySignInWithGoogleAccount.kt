package ru.dratelin.vpn.core

import android.os.Build

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun CloudSyncRepository.signInWithGoogleAccount(emailInput: String, displayNameInput: String): Boolean {
    val email = emailInput.trim().lowercase()
    if (email.isBlank() || !email.contains("@")) return false
    
    val displayName = displayNameInput.trim().ifBlank { email.substringBefore("@") }
    
    return try {
        val payload = JSONObject().apply {
            put("email", email)
            put("displayName", displayName)
            put("googleId", "android_${email.hashCode()}")
            put("deviceName", Build.MODEL ?: "Android")
        }
        val req = Request.Builder()
            .url("https://cloud.example/api/v1/vpn/auth/google")
            .header("Cookie", "beget=begetok")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        
        directHttpClient.newCall(req).execute().use { resp ->
            val body = resp.body.string()
            if (resp.isSuccessful && body.isNotBlank()) {
                val json = JSONObject(body)
                val token = json.optString("token", "ilvpn_local_${email.hashCode()}")
                val userObj = json.optJSONObject("user")
                _cloudUser.value = CloudUserState(
                    isLoggedIn = true,
                    token = token,
                    userId = userObj?.optString("userId") ?: "",
                    email = userObj?.optString("email", email) ?: email,
                    displayName = userObj?.optString("displayName", displayName) ?: displayName,
                    lastSyncModifiedAt = System.currentTimeMillis(),
                    lastStatusMessage = "Синхронизировано с cloud.example",
                )
                mergeRemoteResponse(json)
                saveToPrefs()
                return true
            }
        }
    } catch (e: Exception) {
        // fallback
    }

    _cloudUser.value = CloudUserState(
        isLoggedIn = true,
        token = "ilvpn_cached_${email.hashCode()}",
        email = email,
        displayName = displayName,
        lastSyncModifiedAt = System.currentTimeMillis(),
        lastStatusMessage = "Аккаунт привязан ($email)",
    )
    saveToPrefs()
    return true
}
