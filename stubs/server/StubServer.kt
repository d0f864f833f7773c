/*
 * Answers each HTTP call from the routes registered in init: handle splits the raw query into
 * URL-decoded pairs, reads the body as UTF-8, and picks the first route whose method equals the
 * request's and whose regex matches the whole raw path, decoding each {} group into Req.p. The
 * handler runs inside synchronized(this), the same lock as start, reset and the test hooks, so the
 * four pool threads reach the shared State one call at a time. A null or Unit result gives an
 * empty body sent with length -1, a String is sent as it is, and anything else goes through Gson;
 * the Content-Type is JSON only when the body begins with { or [. A thrown Fail keeps its own
 * status and code, while any other exception becomes status 400 with its toString as the message;
 * both come back as a JSON object of status, message and errorCode.
 */
package com.selnevio.stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Stand-in for the app's backend (the REST API of network/Api.kt), not the real service: the JDK's
 * HttpServer on 127.0.0.1, answering every call of Api.kt from an in-memory state (Model.kt).
 *
 * The state is seeded from stubs/server/seed.json, found from the working directory (the project
 * dir under Maven) or the nearest parent directory that holds it.
 *
 * StubServer is an object: start() binds once per JVM to a free loopback port and returns it (a
 * second call returns the same port); baseUrl is "http://127.0.0.1:<port>/"; reset() puts the state
 * back to the seed. Test hooks, used only by a test's own call: addPromo(code) makes a promo code
 * valid, newSession() hands out an anonymous session as Api.auth does, reports lists the support
 * reports kept ("message", then the attached file's text on the next lines), addPosts(n) adds n
 * English posts older than the seeded ones (for paging), subscribe(sid, type) makes that session's
 * user a subscriber (its profile then says subscriptionActive, with one active subscription of that
 * type: MONTHLY, YEARLY or FOREVER); nothing else makes a user one, and reset() clears it.
 *
 * Where the app's callers and its data classes spell a request field differently (LuckyBody,
 * CustomItem, PayoutBody.currency), both spellings are read.
 */
object StubServer {
    private var server: HttpServer? = null
    private lateinit var state: State
    private val gson = Gson()

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: error("StubServer is not started")}/"

    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        if (!this::state.isInitialized) reset()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        thread(isDaemon = true) { s.start() }.join()
        server = s
        return s.address.port
    }

    @Synchronized
    fun reset() {
        val file = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/server/seed.json") }.firstOrNull { it.isFile }
            ?: error("stubs/server/seed.json not found from ${System.getProperty("user.dir")}")
        state = State(gson.fromJson(file.readText(Charsets.UTF_8), Seed::class.java))
    }

    @Synchronized
    fun addPromo(code: String) {
        state.promos += code
    }

    @Synchronized
    fun subscribe(sid: String, type: String) = state.subscribe(sid, type)

    @Synchronized
    fun newSession(): String = state.session(state.newUser("EN"))

    @Synchronized
    fun addPosts(n: Int) = state.addPosts(n)

    val reports: List<String> @Synchronized get() = state.reports.toList()

    class Req(val p: List<String>, val q: Map<String, String>, val text: String, val contentType: String?) {
        fun int(i: Int) = p[i].toInt()
        val json: JsonObject get() = JsonParser.parseString(text).asJsonObject
        val lang get() = q["lang"] ?: "ru"
    }

    private val routes = mutableListOf<Triple<String, Regex, Req.() -> Any?>>()

    /** spec: "METHOD /path" with {} for each path parameter. */
    private fun on(spec: String, f: Req.() -> Any?) {
        val (method, path) = spec.split(" ")
        routes += Triple(method, Regex(path.replace("{}", "([^/]+)")), f)
    }

    private val Req.user get() = state.user(q["sid"])
    private fun Req.pf(i: Int) = state.pf(user, int(i))
    private fun Req.pfQ(k: String = "portfolioId") = state.pf(user, q[k]?.toInt() ?: throw Fail(400, "No $k"))
    private fun Req.current(pf: Pf) = state.current(user, pf)

    init {
        val base = "/rest/session"
        // sessions and profile
        on("POST $base/auth/fcm") { state.newUser(lang.uppercase()).let { mapOf("sessionId" to state.session(it), "user" to state.userJson(it)) } }
        on("POST $base/v3/user/login/{}") { state.login(q["sid"], p[0], json, q["mergeStrategy"], lang.uppercase()) }
        on("POST $base/v3/user/logout/{}") { state.logout(q["sid"], lang.uppercase()) }
        on("GET $base/v4/user/profile") { state.profile(user) }
        on("POST $base/auth/data") { state.device(user, json) }
        on("POST $base/notifications/settings/{}") { user.push[p[0]] = json.s("state"); null }
        // portfolios
        on("POST $base/v3/user/portfolio/create") {
            state.pfJson(state.create(user, if (text.isBlank()) null else json, q["refCode"], lang.uppercase()))
        }
        on("GET $base/v3/user/portfolio/{}") { state.sharedPortfolio(p[0]) }
        on("POST $base/v3/user/portfolio/update") { pfQ().let { state.update(user, it, json, false); current(it) } }
        on("POST $base/v2/user/portfolio/update") { pfQ().let { state.update(user, it, json, true); current(it) } }
        on("DELETE $base/v3/user/portfolio/{}") { state.remove(user, pf(0)); state.profile(user) }
        on("POST $base/portfolio/{}/settings") { pf(0).let { it.settings = state.sets(user, json, it.settings) }; state.profile(user) }
        on("GET $base/v2/user/portfolio/share") { state.share(user, pfQ()) }
        on("POST $base/user/portfolio") { state.snapshot(user, json) }
        on("POST $base/v5/user/portfolio/lucky/generate") { state.lucky(user, json) }
        on("GET $base/v5/portfolio/lucky/settings") { state.luckySettings() }
        on("POST $base/v5/tinkoff/auth") { current(state.broker(user, json, q["portfolioType"])) }
        on("GET $base/v5/portfolios/{}/recommendation") { state.recommend(pf(0)) }
        // assets and transactions
        on("PUT $base/v3/user/portfolio/{}/stocks") {
            val pf = pf(0)
            val o = json
            val id = o.i("stockId") ?: throw Fail(400, "No stockId")
            // for a company already held, a price sent without shouldIncrement is the holding's own price; none clears it
            val own = state.holding(pf, id) != null && o.b("shouldIncrement") != true
            val h = state.hold(pf, id)
            if (own) h.userPrice = o.d("price")?.let { (o.s("currency") ?: state.co(id).baseCurrency) to it }
            val target = (o.d("amount") ?: 0.0) + if (o.b("shouldIncrement") == true) state.count(h) else 0.0
            state.trade(h, target - state.count(h), if (own) null else o.d("price"), o.s("currency"), o.ms("buyDate"), o.s("note"))
            current(pf)
        }
        on("DELETE $base/v3/user/portfolio/{}/stocks/{}") { pf(0).holdings.removeAll { it.companyId == int(1) }; null }
        on("POST $base/v3/user/portfolio/{}/stocks/remove") {
            val isins = JsonParser.parseString(text).asJsonArray.mapNotNull { if (it.isJsonNull) null else it.asString }
            pf(0).holdings.removeAll { state.companies[it.companyId]?.isin in isins }
            null
        }
        on("POST $base/v4/user/portfolio/{}/stocks/{}") { pf(0).let { state.addHistory(it, int(1), json); current(it) } }
        on("DELETE $base/v4/user/portfolio/{}/stocks/{}/transactions/{}") {
            pf(0).let { pf -> state.holding(pf, int(1))?.tx?.removeAll { it.id == int(2) }; current(pf) }
        }
        on("POST $base/v2/user/{}/{}/update") {
            pf(0).let { (state.holding(it, int(1)) ?: throw Fail(404, "No asset ${p[1]}")).note = json.s("note"); current(it) }
        }
        on("POST $base/v3/price/update") {
            val pf = pfQ()
            val o = json
            val h = state.holding(pf, o.i("stockId") ?: throw Fail(400, "No stockId")) ?: throw Fail(404, "No asset")
            h.userPrice = (o.s("currency") ?: state.co(h.companyId).baseCurrency) to (o.d("value") ?: throw Fail(400, "No value"))
            current(pf)
        }
        on("POST $base/v4/portfolio/{}/stocks/{}/settings") {
            // "all portfolios" sends to each one: a portfolio that does not hold the asset is left as it is
            state.holding(pf(0), int(1))?.let { h ->
                val o = json
                h.settings = Sets(o.s("currency")?.ifEmpty { null }, o.i("feePercent"), (o.i("feePercent") ?: 0) > 0, null, state.tags(user, o.a("tags")))
            }
            state.profile(user)
        }
        on("POST $base/v5/user/portfolio/{}/stocks/{}/copy") {
            state.cutCopy(user, pf(0), int(1), q["targetPortfolio"]?.toInt() ?: throw Fail(400, "No targetPortfolio"), q["type"] == "CUT")
            state.profile(user)
        }
        on("POST $base/v3/user/tags/{}") {
            (user.tags.firstOrNull { it.id == int(0) } ?: throw Fail(404, "No tag ${p[0]}")).name = json.s("name")
            "OK"
        }
        on("POST $base/proposal/asset") { user.proposals += json.s("stockName") ?: ""; user.proposals.map { mapOf("stockName" to it) } }
        // custom assets and payouts
        on("POST $base/v3/assets/add") {
            val c = state.custom(user, json)
            state.trade(state.hold(pfQ(), c.id), 1.0, null, null, null, null)
            state.profile(user)
        }
        on("POST $base/v3/assets/update/{}") { state.coJson(state.custom(user, json, state.owned(user, int(0))), state.holding(pfQ(), int(0))) }
        on("DELETE $base/assets/{}") { state.removeCustom(user, int(0)); null }
        on("POST $base/v5/user/portfolio/{}/stocks/{}/dividend") {
            val pf = pf(0)
            state.hold(pf, int(1)).payouts = json.a("dividends")?.map { it.asJsonObject }.orEmpty().map {
                Payout(it.ms("buyBeforeDate"), it.ms("paymentDate"), it.d("amount") ?: 0.0, it.s("currency", "companyCurrency"))
            }
            current(pf)
        }
        // dividends
        on("GET $base/v4/chart") { state.chart(pfQ(), q.getValue("since").toLong(), q.getValue("to").toLong()) }
        on("POST $base/v4/chart/update") {
            pfQ().let { state.editAmount(it, json); state.chart(it, q.getValue("since").toLong(), q.getValue("to").toLong()) }
        }
        on("POST $base/v4/dividend/info/update") {
            pfQ().let { state.editInfo(it, json); state.chart(it, q.getValue("since").toLong(), q.getValue("to").toLong()) }
        }
        on("POST $base/dividends/yearly") { state.yearly(pfQ(), json) }
        // search and dictionaries
        on("GET $base/v4/assets/search") { state.search(q) }
        on("GET $base/dictionaries/v4/sectors") { state.sectors() }
        on("GET $base/dictionaries/v4/strike/reasons") { state.spamReasons() }
        // news and comments
        on("GET $base/posts") {
            state.news(user, q["offset"]?.toInt() ?: 0, q["limit"]?.toInt() ?: 50, q["portfolioId"]?.let { state.pf(user, it.toInt()) }, q["lang"])
        }
        on("POST $base/v4/post/{}") { state.react(user, int(0), json) }
        on("GET $base/v4/stock/{}/messages") { state.messages(user, int(0)) }
        on("POST $base/v4/stock/{}/messages") { state.post(user, int(0), json.s("message") ?: "") }
        on("POST $base/v4/stock/{}/messages/{}/strike") { state.strike(user, int(1), json) }
        // support
        on("POST $base/support/send") {
            val boundary = contentType?.substringAfter("boundary=", "")?.trim('"').orEmpty()
            val file = if (boundary.isEmpty()) "" else text.split("--$boundary")
                .mapNotNull { it.substringAfter("\r\n\r\n", "").removeSuffix("\r\n").ifEmpty { null } }.joinToString("\n")
            user // a session is needed
            state.reports += listOf(q["message"].orEmpty(), file).filter { it.isNotEmpty() }.joinToString("\n")
            mapOf("refCode" to "R${state.reports.size}")
        }
        // billing stays in force: every answer is unpaid
        on("POST $base/v3/subscription/validate") { state.profile(user) }
        on("POST $base/subscription/create") { user; "" } // no payment link is issued
        on("POST $base/subscription/cancel") { state.profile(user) }
        on("POST $base/subscription/resume") { state.profile(user) }
        on("GET $base/promocode/verify") { state.promo(q["code"].orEmpty()) }
        on("GET $base/promocode/trial") { state.promo(q["code"].orEmpty()) }
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val path = ex.requestURI.rawPath
            val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (match, f) = routes.firstNotNullOfOrNull { (m, re, f) -> if (m == ex.requestMethod) re.matchEntire(path)?.let { it to f } else null }
                ?: throw Fail(404, "No route ${ex.requestMethod} $path")
            val result = synchronized(this) { Req(match.groupValues.drop(1).map(::decode), q, text, ex.requestHeaders.getFirst("Content-Type")).f() }
            200 to when (result) {
                null, Unit -> ""
                is String -> result
                else -> gson.toJson(result)
            }
        } catch (e: Exception) {
            val fail = e as? Fail ?: Fail(400, e.toString())
            fail.status to gson.toJson(mapOf("status" to fail.status, "message" to fail.message, "errorCode" to fail.code))
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (body.startsWith("{") || body.startsWith("[")) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}
