/*
 * Wraps the device-side HTTP calls of an SMS gateway server as suspend functions that each return
 * the parsed JSON reply. Every public method funnels into execute, which builds the request, runs
 * it blocking on the IO dispatcher and maps the outcome. Transport failures and non-2xx replies
 * become GatewayApiException, a 401 becomes GatewayUnauthorizedException, and an empty body
 * becomes an empty object. Only claimPairing goes without a token; the rest send it in an
 * Authorization header.
 */
package io.norrafen.sms.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class GatewayApi(
    private val baseUrl: String,
) {
    /**
     * One client is shared by all calls of this instance; a call fails after 45 seconds in total
     * even if connect and read each stay within their own limits.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun claimPairing(payload: JSONObject): JSONObject =
        execute("POST", "/api/v1/sms-gateway/pairing/claim/", token = null, payload = payload)

    suspend fun config(token: String): JSONObject =
        execute("GET", "/api/v1/sms-gateway/device/config/", token, payload = null)

    suspend fun heartbeat(token: String, payload: JSONObject): JSONObject =
        execute("POST", "/api/v1/sms-gateway/device/heartbeat/", token, payload)

    suspend fun uploadInbound(token: String, payload: JSONObject): JSONObject =
        execute("POST", "/api/v1/sms-gateway/device/inbound/", token, payload)

    /**
     * The body holds only the limit, e.g. limit 5 posts {"limit":5}.
     */
    suspend fun claimOutbound(token: String, limit: Int): JSONObject =
        execute("POST", "/api/v1/sms-gateway/device/outbound/claim/", token, JSONObject().put("limit", limit))

    suspend fun ack(token: String, event: JSONObject): JSONObject =
        execute("POST", "/api/v1/sms-gateway/device/outbound/ack/", token, event)

    suspend fun unpair(token: String): JSONObject =
        execute("POST", "/api/v1/sms-gateway/device/unpair/", token, payload = null)

    private suspend fun execute(
        method: String,
        path: String,
        token: String?,
        payload: JSONObject?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // A wrong path throws IllegalArgumentException before any network work, which is not an
        // IOException like the other errors raised here.
        require(path.startsWith("/api/v1/sms-gateway/")) { "unexpected gateway path: $path" }
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
        if (token != null) builder.header("Authorization", "Gateway $token")
        // GET gets no body because OkHttp rejects one for GET; other methods send the payload, or
        // {} when it is null, as for unpair.
        val body = if (method == "GET") null else (payload?.toString() ?: "{}").toRequestBody(JSON)
        val request = builder.method(method, body).build()
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            // The IOException detail is dropped; status 0 marks a failure with no HTTP reply at
            // all.
            throw GatewayApiException(0, "Нет связи с сервером. Проверьте интернет.")
        }
        // use closes the response even when a branch below throws.
        response.use {
            val raw = it.body?.string().orEmpty()
            when {
                // 401 is checked first, so it never reaches the generic non-2xx handling.
                it.code == 401 -> throw GatewayUnauthorizedException("Устройство отвязано.")
                it.code !in 200..299 -> throw GatewayApiException(
                    it.code,
                    errorMessage(it.code, raw),
                    raw,
                )
                // An empty or whitespace-only body, e.g. from a 204, yields an empty object
                // instead of a parse error.
                raw.isBlank() -> JSONObject()
                else -> try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    throw GatewayApiException(it.code, "Некорректный ответ сервера.")
                }
            }
        }
    }

    /**
     * Prefers error.message from a JSON body; if the body isn't JSON or the field is missing or
     * blank, falls back to a fixed text per status, e.g. 500 gives the generic text with the code.
     */
    private fun errorMessage(status: Int, raw: String): String {
        val parsed = try {
            val errorObject = JSONObject(raw).optJSONObject("error")
            errorObject?.optString("message").orEmpty()
        } catch (e: Exception) { "" }
        if (parsed.isNotBlank()) return parsed
        return when (status) {
            400 -> "Проверьте введённые данные."
            403 -> "Нет доступа к каналу."
            404 -> "Запрос больше не актуален."
            409 -> "Состояние изменилось. Обновите данные."
            429 -> "Слишком много запросов. Повторите позже."
            else -> "Ошибка сервера ($status). Повторите позже."
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
