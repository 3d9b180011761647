/*
 * Runs the account deletion exchange: preview fetches the server verdict with a DeletionProof and
 * CSRF pair, submit posts the password and acknowledgement with them, and status polls the
 * operation using the proof alone. Each request comes from request(), whose context tag the
 * interceptor needs for its consent check. AccountDeletionPolicy judges each response, and
 * exceptions during a call become "network_error".
 */
package com.braririo.app.data

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Only executes a deletion after fresh server-provided preview proof. */
object AccountDeletionApi {
    private val json = "application/json; charset=utf-8".toMediaType()
    // Bounded timeouts; shares only the catalog client's dispatcher.
    private val client = OkHttpClient.Builder()
        .dispatcher(CatalogApi.http.dispatcher)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        // Never send the session token to any URL, including a future redirect.
        .followRedirects(false).followSslRedirects(false)
        .addInterceptor { chain ->
            val context = chain.request().tag(Context::class.java)
                ?: throw IOException("Missing consent context")
            // Consent is a pre-flight guard on every request.
            if (!PrivacyConsent.accepted(context)) throw IOException("Consent unavailable")
            // This runs when each call executes, so consent is checked again after the caller's
            // own check. With redirects off, a 3xx reply reaches the policy as a non-200 status
            // and fails with an empty code.
            chain.proceed(chain.request().newBuilder().header("User-Agent", CatalogApi.USER_AGENT).build())
        }.build()

    /**
     * Fails locally with "authentication_required", before any network call, when consent is
     * missing, the snapshot is no longer the stored session, or its user id is blank. Otherwise it
     * sends a GET carrying only the session cookie.
     */
    fun preview(context: Context, session: SessionSnapshot): AccountDeletionPreview {
        if (!PrivacyConsent.accepted(context) ||
            !SessionStore(context).isCurrent(session) ||
            session.userId.isBlank()
        ) return AccountDeletionPreview(code = "authentication_required")
        return try {
            client.newCall(
                request(context, "/api/v1/account/delete/")
                    .header("Cookie", "sessionid=${session.token}")
                    .get().build()
            ).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val payload = runCatching { JSONObject(raw) }.getOrNull()
                // The CSRF pair needs both the csrftoken cookie set by this response and the
                // body's csrfToken field. If either is blank the pair is null, and the policy then
                // rejects any preview with canDelete true.
                val cookie = Cookie.parseAll(response.request.url, response.headers)
                    .firstOrNull { it.name == "csrftoken" }?.value.orEmpty()
                val headerToken = payload?.optString("csrfToken").orEmpty()
                val csrf = if (cookie.isBlank() || headerToken.isBlank()) {
                    null
                } else {
                    DeletionCsrf(headerToken, cookie)
                }
                // The policy parses the raw body again and checks its user id against the
                // snapshot.
                AccountDeletionPolicy.preview(raw, response.code, session.userId, csrf)
            }
        } catch (error: Exception) {
            AccountDeletionPreview(code = "network_error")
        }
    }

    fun submit(
        context: Context,
        session: SessionSnapshot,
        proof: DeletionProof,
        csrf: DeletionCsrf,
        currentPassword: String,
        acknowledged: Boolean,
    ): AccountDeletionResult {
        // The CSRF pair is not checked here; only consent, the current session and a valid proof
        // gate the POST.
        if (!PrivacyConsent.accepted(context) ||
            !SessionStore(context).isCurrent(session) ||
            !proof.valid()
        ) return AccountDeletionResult(code = "authentication_required")
        return try {
            val body = JSONObject()
                .put("currentPassword", currentPassword)
                .put("ack", acknowledged)
                .put("operationId", proof.operationId)
                .put("receiptToken", proof.receiptToken)
                .toString().toRequestBody(json)
            // Sends both cookies plus the matching X-CSRFToken and an Origin header; the answer is
            // accepted only if its operationId matches the proof.
            client.newCall(
                request(context, "/api/v1/account/delete/")
                    .header("Cookie", "sessionid=${session.token}; csrftoken=${csrf.cookie}")
                    .header("X-CSRFToken", csrf.header)
                    .header("Origin", "https://api.example")
                    .post(body).build()
            ).execute().use { response ->
                AccountDeletionPolicy.result(response.body?.string().orEmpty(), response.code, proof)
            }
        } catch (error: Exception) {
            AccountDeletionResult(code = "network_error")
        }
    }

    fun status(context: Context, proof: DeletionProof): AccountDeletionResult {
        // The operation-scoped receipt is the only credential needed here.
        if (!PrivacyConsent.accepted(context) || !proof.valid()) {
            // A local refusal here uses "receipt_unavailable" rather than the authentication code
            // of the other two calls.
            return AccountDeletionResult(code = "receipt_unavailable")
        }
        return try {
            client.newCall(
                request(context, "/api/v1/account/delete/status/")
                    .header("X-Deletion-Operation", proof.operationId)
                    .header("X-Deletion-Receipt-Token", proof.receiptToken)
                    .get().build()
            ).execute().use { response ->
                AccountDeletionPolicy.result(response.body?.string().orEmpty(), response.code, proof)
            }
        } catch (error: Exception) {
            AccountDeletionResult(code = "network_error")
        }
    }

    /**
     * Paths are appended to the fixed origin, so they must start with a slash. The application
     * context, not the caller's, is stored as the tag the interceptor reads.
     */
    private fun request(context: Context, path: String): Request.Builder = Request.Builder()
        .url("https://api.example" + path).header("Accept", "application/json")
        .tag(Context::class.java, context.applicationContext)
}
