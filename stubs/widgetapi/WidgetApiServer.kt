// Stand-in for the widget API server (MedicineWidgetProvider's API_BASE_URL names an address that
// never resolves): a small working HTTP server on 127.0.0.1, on a free port. The widget reaches it
// through its widget_api_base_url preference.
//
// POST /widget/log-medicine, with "Authorization: Bearer <widget token>" and a JSON body
// {date, time}, logs medicine for the user the token was issued to. A token it did not issue, or
// one past its expiry, gets 401. The same date and time again answers alreadyRecorded true and
// notifies nobody. A new one is recorded, and every family member registered for that user is
// notified on each of their devices; the answer lists a result per member (success,
// deliveredCount). Every accepted request gets a fresh widgetToken and its expiresAt (UTC).
package widgetapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WidgetApiServer(private val tokenLifetimeMs: Long = 24 * 60 * 60 * 1000L) : AutoCloseable {
  private class Grant(val userId: String, val expiresAtMs: Long)

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val grants = ConcurrentHashMap<String, Grant>()
  private val loggedDoses = ConcurrentHashMap<String, MutableSet<String>>()
  private val familyDevices = ConcurrentHashMap<String, MutableMap<String, Int>>()
  private val deliveries = ConcurrentHashMap<String, MutableList<String>>()

  /** Every request that reached the server, accepted or not. */
  val requestCount = AtomicInteger()

  val baseUrl: String
    get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/widget/log-medicine") { exchange -> exchange.use { handleLogMedicine(it) } }
    server.start()
  }

  fun issueToken(userId: String, expiresAtMs: Long = System.currentTimeMillis() + tokenLifetimeMs): String {
    val token = UUID.randomUUID().toString()
    grants[token] = Grant(userId, expiresAtMs)
    return token
  }

  /** A family member of [userId] with [deviceCount] devices that receive the notifications. */
  fun registerFamilyMember(userId: String, memberId: String, deviceCount: Int) {
    familyDevices.computeIfAbsent(userId) { ConcurrentHashMap() }[memberId] = deviceCount
  }

  /** The "date time" of each dose a family member was notified of, once per device. */
  fun notificationsOf(memberId: String): List<String> = deliveries[memberId].orEmpty()

  private fun handleLogMedicine(exchange: HttpExchange) {
    requestCount.incrementAndGet()
    if (exchange.requestMethod != "POST") {
      return respond(exchange, 405, JSONObject().put("error", "method_not_allowed"))
    }
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val grant = token?.let { grants[it] }
    if (grant == null || grant.expiresAtMs <= System.currentTimeMillis()) {
      return respond(exchange, 401, JSONObject().put("error", "invalid_token"))
    }
    val body = try {
      JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (_: JSONException) {
      JSONObject()
    }
    val date = body.optString("date").trim()
    val time = body.optString("time").trim()
    if (date.isEmpty() || time.isEmpty()) {
      return respond(exchange, 400, JSONObject().put("error", "date_and_time_required"))
    }

    val dose = "$date $time"
    val isNew = loggedDoses.computeIfAbsent(grant.userId) { ConcurrentHashMap.newKeySet() }.add(dose)
    val results = JSONArray()
    if (isNew) {
      familyDevices[grant.userId].orEmpty().forEach { (memberId, deviceCount) ->
        val received = deliveries.computeIfAbsent(memberId) { CopyOnWriteArrayList() }
        repeat(deviceCount) { received.add(dose) }
        results.put(
          JSONObject()
            .put("familyMemberId", memberId)
            .put("success", deviceCount > 0)
            .put("deliveredCount", deviceCount),
        )
      }
    }

    val expiresAtMs = System.currentTimeMillis() + tokenLifetimeMs
    respond(
      exchange,
      200,
      JSONObject()
        .put("alreadyRecorded", !isNew)
        .put("results", results)
        .put("widgetToken", issueToken(grant.userId, expiresAtMs))
        .put("expiresAt", formatUtc(expiresAtMs)),
    )
  }

  private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun formatUtc(timeMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(timeMs))

  override fun close() {
    server.stop(0)
  }
}
