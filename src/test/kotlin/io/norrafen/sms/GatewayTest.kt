package io.norrafen.sms

import android.content.Context
import android.os.Binder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.internal.telephony.ISms
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.data.DeviceSession
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * The backend the app is built against (mvn -Dapi.base.url=http://127.0.0.1:PORT), served by a
 * MockWebServer: each route answers its replies in turn, the last one from then on; an unset
 * route answers {}.
 */
class Backend : Dispatcher() {
    private val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, MutableList<MockResponse>>()
    private val requests = CopyOnWriteArrayList<Pair<String, String>>()

    @Volatile
    var lastAuthorization: String? = null

    init {
        val url = BuildConfig.API_BASE_URL.toHttpUrl()
        check(url.host == "127.0.0.1") { "build the tests with -Dapi.base.url=http://127.0.0.1:PORT" }
        server.dispatcher = this
        server.start(InetAddress.getByName(url.host), url.port)
    }

    fun on(route: String, vararg replies: MockResponse) {
        routes[route] = replies.toMutableList()
    }

    /** The bodies posted to [route] ("device/heartbeat/"), in order. */
    fun posted(route: String): List<JSONObject> =
        requests.filter { it.first == route }.map { JSONObject(it.second.ifEmpty { "{}" }) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val route = request.path!!.removePrefix("/api/v1/sms-gateway/")
        requests += route to request.body.readUtf8()
        lastAuthorization = request.getHeader("Authorization")
        val replies = routes[route] ?: return json("{}")
        return synchronized(replies) { if (replies.size > 1) replies.removeAt(0) else replies[0] }
    }

    fun close() = server.shutdown()
}

fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

/**
 * A Robolectric test of the app as Android hosts it: GatewayApp started from the manifest,
 * WorkManager's test instance, a fresh Gateway wiring and a [Backend].
 */
@RunWith(RobolectricTestRunner::class)
abstract class GatewayTest {
    val app: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var backend: Backend

    @Before
    fun startGateway() {
        // Gateway is process-wide; each test is a new process with its own files.
        Gateway::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        Gateway.initialize(app)
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
        // The phone's SMS service, which SmsManager.divideMessage asks for the default SIM.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            override fun asBinder() = Binder()
        })
        backend = Backend()
    }

    @After
    fun stopBackend() = backend.close()

    fun pair(session: DeviceSession = DeviceSession("dev-1", "tok-1", pairedAtMillis = 1)): DeviceSession {
        Gateway.store.save(session)
        return session
    }

    /** Runs the main looper until [done] holds, for work that finishes on other threads. */
    fun eventually(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
