/*
 * Keeps the whole backend in memory in one State, built from a Seed: users and their portfolios,
 * session and account maps, shared portfolios, asset messages, spam reports, post reactions and
 * read marks. Every id (users, portfolios, transactions, tags, custom assets, messages, added
 * posts) comes from one counter starting at 1000. Prices are converted through the seed's per-USD
 * rates, and an unknown currency counts as rate 1.0. A holding's amount is the signed sum of its
 * transactions. Payments are expanded by occurrences() from a company's yearly schedule, its
 * custom payments and the holding's payouts, and feed yields, asset replies, charts and the
 * payment-month search. The Total portfolio is rebuilt from the shown-in-total portfolios on every
 * read and keeps only its payment edits, through User.totalEdits. A broker import is filled only
 * by the next profile() call, and failures are thrown as Fail.
 */
package com.selnevio.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor

/*
 * The stand-in backend's state (see StubServer.kt): the seed read from seed.json, the users with
 * their portfolios, and everything the app's calls change. Replies are built here as maps with the
 * JSON names of the app's data classes; Instant fields go out as ISO-8601 strings.
 */

/** One payment of a seeded company's yearly schedule; month 0 means "in the year, date not set". */
class Pay(val month: Int, val day: Int, val amount: Double)

/** A company: seeded (owner null) or a user's custom asset. price is in baseCurrency. */
class Co(
    val id: Int, var code: String, val companyCode: String?, val isin: String?, var name: String, var type: String,
    var market: String, var baseCurrency: String, var price: Double, val sector: Int?, var nominal: Double?,
    var matDate: Long, val creditQuality: String?, val hasFee: Boolean, val popularity: Int,
    val schedule: List<Pay>?, var payments: Map<Long, Double>? = null, val owner: Int? = null
)

class Sector(val id: Int, val name: String, val initial: Boolean)
class Post(val id: Int, val channel: String, val createTime: Long, val link: String, val title: String, val message: String, val assets: List<Int>, val lang: String)
class Spam(val id: Int, val message: String, val type: String)
class Lucky(val minAmount: Int, val maxAmount: Int, val currency: String, val defaultAmount: Int, val markets: List<String>,
            val defaultMarkets: List<String>, val stockTypes: List<String>, val defaultStockTypes: List<String>)
class BrokerHolding(val company: Int, val amount: Double, val price: Double)

/** rates: units of each currency per 1 USD. */
class Seed(val rates: Map<String, Double>, val sectors: List<Sector>, val companies: List<Co>, val posts: List<Post>,
           val spamReasons: List<Spam>, val blacklist: List<String>, val lucky: Lucky, val brokerToken: String,
           val brokerHoldings: List<BrokerHolding>, val minimalVersion: Int, val latestVersion: Int, val abTests: Map<String, Boolean>)

class Tag(var id: Int?, var name: String?)
/** Portfolio settings, and an asset's own settings (same JSON as data.Settings). */
class Sets(var currency: String?, var feePercent: Int?, var hasFee: Boolean, var showInTotal: Boolean?, var tags: List<Tag>?)
data class Tx(val id: Int, var count: Double, var currency: String, var price: Double, var side: String, var time: Long,
              var fee: Double, val type: String, var reaction: String? = null, var note: String? = null)
class Payout(val buyBefore: Long?, val payDate: Long?, val amount: Double, val currency: String?)
/** A holding: its amount is the sum of its transactions. */
class Holding(val companyId: Int) {
    val tx = mutableListOf<Tx>()
    var note: String? = null
    var settings: Sets? = null
    var userPrice: Pair<String, Double>? = null
    var payouts = listOf<Payout>()
}
/** The user's edits of one payment, keyed by the payment's time. */
class Edit(val companyId: Int, val ts: Long) {
    var note: String? = null
    var paid: Boolean? = null
    var shown: Boolean? = null
    var amount: Double? = null
}
/** state: NEW while a broker import is still being filled (see State.broker), else ACTIVE. */
class Pf(val id: Int, var name: String?, var isDefault: Boolean, val refCode: String, var settings: Sets?, var type: String,
         var broker: String? = null, val holdings: MutableList<Holding> = mutableListOf(), val edits: MutableList<Edit> = mutableListOf(),
         var state: String = "ACTIVE")
class User(val id: Int, val refCode: String, val totalId: Int) {
    val portfolios = mutableListOf<Pf>()
    val tags = mutableListOf<Tag>()
    val totalEdits = mutableListOf<Edit>()
    val push = mutableMapOf<String, String?>()
    var device: JsonObject? = null
    val proposals = mutableListOf<String>()
    val brokers = mutableMapOf<String, Int>()
    /** The type of the subscription a test's own call gave (StubServer.subscribe), or null: unpaid. */
    var subscription: String? = null
}
class Msg(val id: Int, val assetId: Int, val userId: Int, val text: String, val time: Long)
/** One payment of a company in a range: yearly ones have no dates, custom ones come from the user. */
class Occ(val time: Long, val buyBefore: Long?, val payDate: Long?, val amount: Double, val currency: String, val custom: Boolean, val yearly: Boolean)

/** An error reply; its body is the app's ThrowableBody {status, message, errorCode}. */
class Fail(val status: Int, message: String, val code: String = "UNKNOWN") : Exception(message)

const val DAY = 86_400_000L

fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
fun yearOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).year
fun yearStart(y: Int) = LocalDate.of(y, 1, 1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
/** Payments fall at noon UTC, so their month is the same in every time zone the app may use. */
fun noon(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
fun round(x: Double) = Math.round(x * 10000) / 10000.0

fun JsonObject.el(vararg k: String): JsonElement? = k.asSequence().mapNotNull { get(it)?.takeUnless { e -> e.isJsonNull } }.firstOrNull()
fun JsonObject.s(vararg k: String): String? = el(*k)?.asString
fun JsonObject.d(vararg k: String): Double? = el(*k)?.asDouble
fun JsonObject.i(vararg k: String): Int? = el(*k)?.asInt
fun JsonObject.b(vararg k: String): Boolean? = el(*k)?.asBoolean
fun JsonObject.o(k: String): JsonObject? = el(k)?.asJsonObject
fun JsonObject.a(vararg k: String): JsonArray? = el(*k)?.asJsonArray
/** A time given as epoch ms or as an ISO-8601 string. */
fun JsonObject.ms(k: String): Long? = el(k)?.let { if (it.asJsonPrimitive.isNumber) it.asLong else Instant.parse(it.asString).toEpochMilli() }

class State(private val seed: Seed) {
    private var next = 1000
    private fun nextId() = next++
    private fun code() = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
    private val now get() = System.currentTimeMillis()

    val companies = seed.companies.associateBy { it.id }.toMutableMap()
    private val users = mutableMapOf<Int, User>()
    private val sessions = mutableMapOf<String, Int>()
    private val accounts = mutableMapOf<String, Int>()
    private val shared = mutableMapOf<String, Pair<Int, Pf>>()
    private val messages = mutableListOf<Msg>()
    private val spamReports = mutableListOf<Triple<Int, Int, Int?>>()
    private val choices = mutableMapOf<Int, MutableMap<Int, String>>()
    private val reads = mutableSetOf<Pair<Int, Int>>()
    val promos = mutableSetOf<String>()
    val reports = mutableListOf<String>()

    // ---- prices and payments

    fun conv(cur: String, v: Double): Map<String, Double> {
        val r = seed.rates[cur] ?: 1.0
        return seed.rates.mapValues { round(v / r * it.value) }
    }

    private fun priceIn(c: Co, cur: String) = conv(c.baseCurrency, c.price)[cur] ?: c.price

    fun occurrences(c: Co, h: Holding?, from: Long, to: Long): List<Occ> {
        val list = mutableListOf<Occ>()
        for (y in yearOf(from)..yearOf(to)) for (p in c.schedule.orEmpty()) {
            val t = if (p.month == 0) noon(y, 7, 1) else noon(y, p.month, p.day)
            if (c.matDate > 0 && t > c.matDate) continue
            list += if (p.month == 0) Occ(t, null, null, p.amount, c.baseCurrency, false, true)
            else Occ(t, t - 14 * DAY, t, p.amount, c.baseCurrency, false, false)
        }
        c.payments?.takeIf { c.owner != null }?.forEach { (t, a) -> list += Occ(t, null, t, a, c.baseCurrency, false, false) }
        h?.payouts?.forEach { list += Occ(it.payDate ?: it.buyBefore ?: return@forEach, it.buyBefore, it.payDate, it.amount, it.currency ?: c.baseCurrency, true, false) }
        return list.filter { it.time in from..to }.sortedBy { it.time }
    }

    private fun paid(c: Co, from: Long, to: Long) = occurrences(c, null, from, to).sumOf { conv(it.currency, it.amount)[c.baseCurrency] ?: it.amount }
    private fun pct(a: Double, price: Double) = if (price > 0) round(a / price * 100) else 0.0
    fun yieldOf(c: Co) = pct(paid(c, now, now + 365 * DAY), c.price)

    fun count(h: Holding, at: Long = Long.MAX_VALUE) = h.tx.filter { it.time <= at }.sumOf { if (it.side == "SELL") -it.count else it.count }

    // ---- replies

    fun coJson(c: Co, h: Holding? = null): Map<String, Any?> {
        val prices = conv(c.baseCurrency, c.price)
        val buys = h?.tx?.filter { it.side == "BUY" && it.count > 0 }.orEmpty()
        val user = h?.userPrice?.let { conv(it.first, it.second) }
            ?: if (buys.isEmpty() || c.owner != null) prices
            else seed.rates.keys.associateWith { cur -> round(buys.sumOf { (conv(it.currency, it.price)[cur] ?: 0.0) * it.count } / buys.sumOf { it.count }) }
        val ahead = occurrences(c, null, now, now + 365 * DAY)
        val y = yearOf(now)
        val sector = seed.sectors.firstOrNull { it.id == c.sector }
        return linkedMapOf(
            "code" to c.code, "baseCurrency" to c.baseCurrency, "companyCode" to c.companyCode, "isin" to c.isin,
            "hasFutureDividends" to ahead.isNotEmpty(), "hasUserPrices" to (h?.userPrice != null), "id" to c.id,
            "market" to c.market, "matDate" to c.matDate, "name" to c.name, "nominal" to c.nominal, "prices" to prices,
            "userPrices" to user, "type" to c.type, "yield" to yieldOf(c), "yearYield" to pct(paid(c, yearStart(y), yearStart(y + 1) - 1), c.price),
            "hasFee" to c.hasFee, "creditQuality" to c.creditQuality, "isCustom" to (c.owner != null),
            "payments" to (if (c.owner != null) c.payments else ahead.associate { it.time to it.amount }),
            "sector" to sector?.name, "sectorData" to sector
        )
    }

    private fun txJson(t: Tx) = linkedMapOf(
        "id" to t.id, "count" to t.count, "currency" to t.currency, "price" to t.price, "side" to t.side, "time" to iso(t.time),
        "prices" to conv(t.currency, t.price), "fee" to t.fee, "fees" to conv(t.currency, t.fee), "type" to t.type,
        "reaction" to t.reaction, "note" to t.note
    )

    /** The newest transaction comes first, so the one an add just made is transactionData.first(). */
    private fun assetJson(h: Holding): Map<String, Any?>? {
        val c = companies[h.companyId] ?: return null
        var run = 0.0
        val history = h.tx.sortedBy { it.time }.associate { run += if (it.side == "SELL") -it.count else it.count; it.time to run }
        return linkedMapOf(
            "asset" to c.id, "amount" to count(h), "data" to coJson(c, h), "history" to history, "note" to h.note,
            "transactionData" to h.tx.sortedByDescending { it.id }.map(::txJson), "settings" to h.settings
        )
    }

    private fun bare(c: Co, amount: Double) = linkedMapOf("asset" to c.id, "amount" to amount, "data" to coJson(c), "transactionData" to listOf<Any>())

    fun pfJson(pf: Pf) = linkedMapOf(
        "assets" to pf.holdings.mapNotNull(::assetJson), "id" to pf.id, "isDefault" to pf.isDefault, "name" to pf.name,
        "refCode" to pf.refCode, "settings" to pf.settings, "type" to pf.type, "state" to pf.state, "broker" to pf.broker
    )

    /** Billing stays in force: no user is premium unless a test's own call made it a subscriber. */
    fun userJson(u: User) = linkedMapOf("id" to u.id, "refCode" to u.refCode, "subscriptionActive" to (u.subscription != null), "abTests" to seed.abTests)

    private val skus = mapOf("MONTHLY" to "premium_150", "YEARLY" to "premium_year_fix", "FOREVER" to "unlimit_premium")

    /** A profile read also finishes the user's broker imports (see broker). */
    fun profile(u: User): Map<String, Any?> {
        u.portfolios.filter { it.state == "NEW" }.forEach { pf ->
            seed.brokerHoldings.forEach { trade(hold(pf, it.company), it.amount, it.price, null, now - 30 * DAY, null, "AUTO") }
            pf.state = "ACTIVE"
        }
        return linkedMapOf("portfolios" to all(u).map(::pfJson), "user" to userJson(u), "tags" to u.tags,
            "subscriptions" to listOfNotNull(u.subscription?.let { mapOf("active" to true, "type" to it, "productId" to skus[it]) }))
    }

    fun current(u: User, pf: Pf) = mapOf("portfolio" to pfJson(pf), "user" to userJson(u))

    // ---- users and sessions

    fun newUser(lang: String): User {
        val u = User(nextId(), code(), nextId())
        users[u.id] = u
        create(u, null, null, lang)
        return u
    }

    fun session(u: User) = UUID.randomUUID().toString().also { sessions[it] = u.id }

    /** Test hook only: the session's user becomes a subscriber of the given type (MONTHLY, YEARLY or FOREVER). */
    fun subscribe(sid: String, type: String) {
        user(sid).subscription = type
    }

    fun user(sid: String?): User = sid?.let { sessions[it] }?.let { users[it] } ?: throw Fail(401, "Unknown session", "UNAUTHORIZED")

    /** A known account keeps its portfolios; the anonymous user's are moved in (MERGE) or dropped. A new account takes the anonymous user over. */
    fun login(sid: String?, type: String, body: JsonObject, strategy: String?, lang: String): Map<String, Any?> {
        val cred = body.o("credentials")
        val key = "$type:" + (cred?.s("token") ?: cred?.s("code") ?: throw Fail(400, "No credentials"))
        val anon = sid?.let { sessions[it] }?.let { users[it] }?.takeIf { it.id !in accounts.values }
        val acc = accounts[key]?.let { users[it] } ?: (anon ?: newUser(lang)).also { accounts[key] = it.id }
        if (anon != null && anon !== acc && strategy == "MERGE") {
            acc.portfolios += anon.portfolios.onEach { it.isDefault = false }
            anon.portfolios.clear()
        }
        sid?.let { sessions.remove(it) }
        return mapOf("profile" to profile(acc), "session" to session(acc))
    }

    fun logout(sid: String?, lang: String): Map<String, Any?> {
        sid?.let { sessions.remove(it) }
        val u = newUser(lang)
        return mapOf("profile" to profile(u), "session" to session(u))
    }

    // ---- portfolios

    /** Present once the user has two portfolios: the holdings of those shown in total, joined by company. */
    private fun total(u: User): Pf? {
        if (u.portfolios.size < 2) return null
        val t = Pf(u.totalId, "Total", false, "T" + u.refCode, null, "TOTAL", edits = u.totalEdits)
        u.portfolios.filter { it.settings?.showInTotal == true }.flatMap { it.holdings }.groupBy { it.companyId }.forEach { (id, hs) ->
            t.holdings += Holding(id).apply {
                tx += hs.flatMap { it.tx }
                payouts = hs.firstOrNull { it.payouts.isNotEmpty() }?.payouts.orEmpty()
            }
        }
        return t
    }

    private fun all(u: User) = listOfNotNull(total(u)) + u.portfolios

    fun pf(u: User, id: Int) = all(u).firstOrNull { it.id == id } ?: throw Fail(404, "No portfolio $id")

    fun co(id: Int) = companies[id] ?: throw Fail(404, "No asset $id")

    fun holding(pf: Pf, id: Int) = pf.holdings.firstOrNull { it.companyId == id }

    fun hold(pf: Pf, id: Int) = holding(pf, id) ?: Holding(co(id).id).also { pf.holdings += it }

    /** Changes a holding by delta with one transaction, at the market price unless a price is given. */
    fun trade(h: Holding, delta: Double, price: Double?, currency: String?, time: Long?, note: String?, type: String = "MANUAL") {
        if (delta == 0.0) return
        val c = co(h.companyId)
        val cur = currency ?: c.baseCurrency
        h.tx += Tx(nextId(), abs(delta), cur, price ?: priceIn(c, cur), if (delta > 0) "BUY" else "SELL", time ?: now, 0.0, type, null, note)
    }

    fun sets(u: User, o: JsonObject?, old: Sets? = null) = o?.let {
        Sets(it.s("currency")?.takeIf { c -> c.isNotEmpty() }, it.i("feePercent"), it.b("hasFee") ?: false,
            it.b("showInTotal") ?: old?.showInTotal, tags(u, it.a("tags")) ?: old?.tags)
    }

    /** Tags without a known id become new tags of the user. */
    fun tags(u: User, arr: JsonArray?) = arr?.map { e ->
        val o = e.asJsonObject
        val t = u.tags.firstOrNull { it.id == o.i("id") } ?: Tag(nextId(), null).also { u.tags += it }
        t.also { o.s("name")?.let { n -> t.name = n } }
    }

    private fun fill(pf: Pf, assets: JsonArray?) = assets?.forEach {
        val o = it.asJsonObject
        trade(hold(pf, o.i("asset") ?: throw Fail(400, "No asset id")), o.d("amount") ?: 0.0, null, null, null, null)
    }

    fun create(u: User, body: JsonObject?, refCode: String?, lang: String): Pf {
        val pf = when {
            body != null -> Pf(nextId(), body.s("name"), false, code(), sets(u, body.o("settings")), "COMMON").also { fill(it, body.a("assets")) }
            refCode != null -> copy(shared[refCode]?.second ?: throw Fail(404, "No portfolio shared as $refCode"))
            else -> Pf(nextId(), if (lang == "RU") "Портфель" else "Portfolio", u.portfolios.isEmpty(), code(), Sets(null, null, false, true, null), "COMMON")
        }
        u.portfolios += pf
        return pf
    }

    private fun copy(src: Pf) = Pf(nextId(), src.name, false, code(), src.settings, "COMMON").also { pf ->
        src.holdings.forEach { h -> pf.holdings += copy(h) }
    }

    private fun copy(h: Holding) = Holding(h.companyId).also {
        it.tx += h.tx.map { t -> t.copy(id = nextId()) }
        it.note = h.note; it.settings = h.settings; it.userPrice = h.userPrice; it.payouts = h.payouts
    }

    /** v3 renames and takes settings; v2 (replace) also sets the holdings to the body's assets. */
    fun update(u: User, pf: Pf, body: JsonObject, replace: Boolean) {
        body.s("name")?.let { pf.name = it }
        sets(u, body.o("settings"), pf.settings)?.let { pf.settings = it }
        if (!replace) return
        val wanted = body.a("assets")?.map { it.asJsonObject }.orEmpty()
        pf.holdings.removeAll { h -> wanted.none { it.i("asset") == h.companyId } }
        wanted.forEach { o -> hold(pf, o.i("asset") ?: throw Fail(400, "No asset id")).let { h -> trade(h, (o.d("amount") ?: 0.0) - count(h), null, null, null, null) } }
    }

    fun remove(u: User, pf: Pf) {
        u.portfolios.remove(pf)
        shared.values.removeAll { it.second === pf }
    }

    fun share(u: User, pf: Pf): Map<String, String> {
        shared[pf.refCode] = u.id to pf
        return mapOf("refCode" to pf.refCode)
    }

    /** A portfolio sent in full is kept as a snapshot under a new share code. */
    fun snapshot(u: User, body: JsonObject): Map<String, String> {
        val pf = Pf(nextId(), body.s("name"), false, code(), sets(u, body.o("settings")), "COMMON").also { fill(it, body.a("assets")) }
        return share(u, pf)
    }

    fun sharedPortfolio(refCode: String): Map<String, Any?> {
        val (owner, pf) = shared[refCode] ?: throw Fail(404, "No portfolio shared as $refCode")
        return mapOf("portfolio" to pfJson(pf), "user" to userJson(users.getValue(owner)))
    }

    fun cutCopy(u: User, pf: Pf, assetId: Int, target: Int, cut: Boolean) {
        val h = holding(pf, assetId) ?: throw Fail(404, "No asset $assetId in ${pf.id}")
        val d = hold(pf(u, target), assetId)
        d.tx += copy(h).tx
        if (d.note == null) d.note = h.note
        if (d.settings == null) d.settings = h.settings
        if (cut) pf.holdings.remove(h)
    }

    fun addHistory(pf: Pf, stockId: Int, o: JsonObject) {
        val h = hold(pf, stockId)
        val t = h.tx.firstOrNull { it.id == o.i("id") }
            ?: Tx(nextId(), 0.0, "", 0.0, "BUY", now, 0.0, "MANUAL").also { h.tx += it }
        t.count = o.d("count") ?: t.count
        t.currency = o.s("currency") ?: co(stockId).baseCurrency
        t.price = o.d("price") ?: t.price
        t.side = o.s("side") ?: t.side
        t.time = o.ms("time") ?: t.time
        t.fee = o.d("fee") ?: 0.0
        t.reaction = o.s("reaction")
        t.note = o.s("note")
    }

    // ---- custom assets

    fun custom(u: User, o: JsonObject, into: Co? = null): Co {
        val prices = o.o("prices")?.entrySet()?.associate { it.key to it.value.asDouble }.orEmpty()
        val base = o.s("baseCurrency", "currency") ?: prices.keys.firstOrNull() ?: "USD"
        val c = into ?: Co(nextId(), "", null, null, "", "CUSTOM", "", base, 0.0, null, null, 0, null, true, 0, null, owner = u.id)
        c.name = o.s("name") ?: c.name
        c.code = c.name.uppercase().take(4)
        c.type = o.s("type") ?: c.type
        c.market = o.s("market", "country") ?: c.market
        c.baseCurrency = base
        c.price = prices[base] ?: prices.values.firstOrNull() ?: c.price
        c.nominal = o.d("nominal")
        c.matDate = o.el("matDate")?.asLong ?: 0
        c.payments = o.o("payments")?.entrySet()?.associate { it.key.toLong() to it.value.asDouble }
        companies[c.id] = c
        return c
    }

    fun owned(u: User, id: Int) = co(id).takeIf { it.owner == u.id } ?: throw Fail(404, "No custom asset $id")

    fun removeCustom(u: User, id: Int) {
        owned(u, id)
        companies.remove(id)
        u.portfolios.forEach { pf -> pf.holdings.removeAll { it.companyId == id } }
    }

    // ---- dividends

    private fun edits(pf: Pf, companyId: Int, ts: Long): Edit {
        val c = co(companyId)
        val key = occurrences(c, holding(pf, companyId), ts - 30 * DAY, ts + 30 * DAY)
            .firstOrNull { ts == it.time || ts == it.buyBefore || ts == it.payDate }?.time ?: ts
        return pf.edits.firstOrNull { it.companyId == companyId && it.ts == key } ?: Edit(companyId, key).also { pf.edits += it }
    }

    fun editAmount(pf: Pf, o: JsonObject) {
        edits(pf, o.i("stockId") ?: throw Fail(400, "No stockId"), o.ms("timestamp") ?: throw Fail(400, "No timestamp")).amount = o.d("amount")
    }

    fun editInfo(pf: Pf, o: JsonObject) {
        val e = edits(pf, o.i("stockId") ?: throw Fail(400, "No stockId"), o.ms("timestamp") ?: throw Fail(400, "No timestamp"))
        e.note = o.s("note") ?: e.note
        e.paid = o.b("isPaid") ?: e.paid
        e.shown = o.b("showInChart") ?: e.shown
    }

    private fun divJson(pf: Pf, c: Co, o: Occ, count: Double): Map<String, Any?> {
        val e = pf.edits.firstOrNull { it.companyId == c.id && it.ts == o.time }
        val value = e?.amount ?: count
        return linkedMapOf(
            "id" to c.id, "value" to value, "amounts" to conv(o.currency, o.amount * value), "time" to iso(o.time),
            "timeConfirmed" to (!o.custom && o.time < now), "amountConfirmed" to (!o.custom && o.time < now),
            "note" to e?.note, "isPaid" to (e?.paid ?: false), "isCustom" to o.custom, "hasFee" to c.hasFee,
            "buyBeforeDate" to o.buyBefore, "paymentDate" to o.payDate, "showInChart" to (e?.shown ?: true)
        )
    }

    /**
     * Each payment of the holdings in [from, to], for the amount held on its buy-before date (a
     * yearly one: at the end of its year); dated ones in dividends, yearly ones in yearDividends.
     */
    fun chart(pf: Pf, from: Long, to: Long): Map<String, Any> {
        val all = pf.holdings.flatMap { h ->
            val c = companies[h.companyId] ?: return@flatMap emptyList()
            occurrences(c, h, from, to).map { o -> o to divJson(pf, c, o, count(h, if (o.yearly) yearStart(yearOf(o.time) + 1) else o.buyBefore ?: o.time)) }
        }.sortedBy { it.first.time }
        return mapOf("dividends" to all.filter { !it.first.yearly }.map { it.second }, "yearDividends" to all.filter { it.first.yearly }.map { it.second })
    }

    /** The payments of the given assets in the given years, for the amount held now, or for one unit if none is. */
    fun yearly(pf: Pf, o: JsonObject): Map<String, Any> {
        val years = o.a("years")?.map { it.asInt }.orEmpty()
        val list = o.a("assets")?.map { it.asInt }.orEmpty().flatMap { id ->
            val c = companies[id] ?: return@flatMap emptyList()
            val h = holding(pf, id)
            val value = h?.let { count(it) }?.takeIf { it > 0 } ?: 1.0
            years.flatMap { y -> occurrences(c, h, yearStart(y), yearStart(y + 1) - 1) }.map { divJson(pf, c, it, value) }
        }
        return mapOf("dividends" to list, "yearDividends" to listOf<Any>())
    }

    // ---- search, recommendations, lucky

    private fun seeded() = companies.values.filter { it.owner == null }.sortedBy { it.id }

    private val ratings = listOf("AAA", "AA", "A", "BBB", "BB", "B", "CCC", "CC", "C")

    fun search(q: Map<String, String>): Map<String, Any> {
        val cur = q["priceCurrency"] ?: "USD"
        val name = q["name"]?.lowercase()
        val month = q["paymentMonth"]?.toLong()?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC) }
        val sectors = q["sectors"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
        val matches = seeded().filter { c ->
            // a commodity (gold) is listed only when asked for by type: the app has no asset type for it
            (if (q["type"] == null) c.type != "COMMODITY" else c.type == q["type"]) &&
                (name == null || listOfNotNull(c.name, c.code, c.isin, c.companyCode).any { it.lowercase().contains(name) }) &&
                (month == null || occurrences(c, null, yearStart(month.year), yearStart(month.year + 1) - 1)
                    .any { yearOf(it.time) == month.year && Instant.ofEpochMilli(it.time).atZone(ZoneOffset.UTC).monthValue == month.monthValue }) &&
                (q["priceFrom"] == null || priceIn(c, cur) >= q.getValue("priceFrom").toDouble()) &&
                (q["priceTo"] == null || priceIn(c, cur) <= q.getValue("priceTo").toDouble()) &&
                (q["yieldFrom"] == null || yieldOf(c) >= q.getValue("yieldFrom").toDouble()) &&
                (q["yieldTo"] == null || yieldOf(c) <= q.getValue("yieldTo").toDouble()) &&
                (sectors.isNullOrEmpty() || c.sector in sectors)
        }
        val order: Comparator<Co>? = when (q["sortBy"]) {
            "NAME" -> compareBy { it.name }
            "RATING" -> compareBy { ratings.size - ratings.indexOf(it.creditQuality).let { i -> if (i < 0) ratings.size else i } }
            "YIELD" -> compareBy { yieldOf(it) }
            "PRICE" -> compareBy { priceIn(it, cur) }
            "MAT_DATE" -> compareBy { it.matDate }
            "POPULARITY" -> compareBy { it.popularity }
            else -> null
        }
        val sorted = (order?.let { matches.sortedWith(it) } ?: matches).let { if (q["orderBy"] == "DESC") it.reversed() else it }
        val market = q["market"]
        val offset = q["offset"]?.toInt() ?: 0
        val limit = q["limit"]?.toInt() ?: 100
        val here = sorted.filter { market == null || it.market == market }
        return mapOf(
            "assets" to here.drop(offset).take(limit).map { coJson(it) },
            "otherExchangesAssets" to (if (market != null && name != null) sorted.filter { it.market != market }.map { coJson(it) } else listOf()),
            "totalCount" to here.size
        )
    }

    /** Companies not yet held, of the kinds the portfolio holds, that pay the most. */
    fun recommend(pf: Pf): Map<String, Any> {
        val held = pf.holdings.map { it.companyId }.toSet()
        val types = pf.holdings.mapNotNull { companies[it.companyId]?.type }.toSet()
        val list = seeded().filter { it.id !in held && (types.isEmpty() || it.type in types) && yieldOf(it) > 0 }
            .sortedByDescending { yieldOf(it) }.take(5)
        return mapOf("stocks" to list.map { bare(it, 1.0) }, "mode" to "YIELD")
    }

    fun luckySettings() = with(seed.lucky) {
        mapOf("minAmount" to minAmount, "maxAmount" to maxAmount, "currency" to currency, "defaultAmount" to defaultAmount,
            "markets" to markets, "defaultMarkets" to defaultMarkets, "stockTypes" to stockTypes,
            "defaultStockTypes" to defaultStockTypes, "sectors" to seed.sectors)
    }

    /** Up to five best-paying matches share the sum equally, in whole units. */
    fun lucky(u: User, o: JsonObject): Map<String, Any> {
        val l = seed.lucky
        val cur = o.s("currency", "localCurrency") ?: l.currency
        val sum = o.d("sum", "amount") ?: l.defaultAmount.toDouble()
        val markets = o.a("marketTypes", "markets")?.map { it.asString }?.ifEmpty { null } ?: l.markets
        val types = o.a("stockTypes")?.map { it.asString }?.ifEmpty { null } ?: l.stockTypes
        val sectors = o.a("sectors")?.map { it.asInt }.orEmpty()
        val zero = o.b("includeZeroDivs", "withNullYield") ?: false
        val picks = seeded().filter { it.market in markets && it.type in types && (sectors.isEmpty() || it.sector in sectors) && (zero || yieldOf(it) > 0) }
            .sortedByDescending { yieldOf(it) }.take(5)
        val assets = picks.mapNotNull { c -> floor(sum / picks.size / priceIn(c, cur)).takeIf { it >= 1 }?.let { bare(c, it) } }
        val pf = linkedMapOf("assets" to assets, "id" to 0, "isDefault" to false, "name" to "", "refCode" to "", "type" to "COMMON", "state" to "ACTIVE")
        return mapOf("portfolio" to pf, "user" to userJson(u))
    }

    // ---- broker

    /**
     * The seed's token imports its holdings once: the reply names a new portfolio in state NEW, still
     * empty, which the user's next profile read fills and makes ACTIVE. The same token again gives the same portfolio.
     */
    fun broker(u: User, o: JsonObject, type: String?): Pf {
        val token = o.o("credentials")?.s("token")
        if (token != seed.brokerToken) throw Fail(401, "Unauthorized token", "UNAUTHORIZED")
        u.brokers[token]?.let { id -> u.portfolios.firstOrNull { it.id == id } }?.let { return it }
        val pf = Pf(nextId(), "Tinkoff", false, code(), Sets(null, null, false, true, null), if (type == "COMMON") "COMMON" else "BROKER", "TINKOFF", state = "NEW")
        u.portfolios += pf
        u.brokers[token] = pf.id
        return pf
    }

    // ---- news and comments

    fun newsJson(p: Post, u: User) = linkedMapOf(
        "assets" to p.assets.mapNotNull { companies[it] }.map { coJson(it) }, "channel" to p.channel, "createTime" to p.createTime,
        "id" to p.id, "link" to p.link, "message" to p.message, "title" to p.title,
        "signalCount" to listOf("SELL", "BUY", "HOLD").associateWith { s -> choices[p.id]?.values?.count { it == s } ?: 0 },
        "userChoice" to choices[p.id]?.get(u.id), "wasRead" to ((p.id to u.id) in reads)
    )

    /** Newest first, in the given language; with a portfolio, only posts about its holdings. */
    fun news(u: User, offset: Int, limit: Int, pf: Pf?, lang: String?): List<Any> {
        val held = pf?.holdings?.map { it.companyId }?.toSet()
        return seed.posts.filter { (lang == null || it.lang == lang) && (held == null || it.assets.any { a -> a in held }) }
            .sortedByDescending { it.createTime }.drop(offset).take(limit).map { newsJson(it, u) }
    }

    fun addPosts(n: Int) {
        val oldest = seed.posts.minOf { it.createTime }
        (seed.posts as MutableList<Post>) += (1..n).map { Post(nextId(), "Markets", oldest - it * 60000L, "https://news.example/posts/more", "Post $it", "", emptyList(), "en") }
    }

    fun react(u: User, postId: Int, o: JsonObject): Any {
        val p = seed.posts.firstOrNull { it.id == postId } ?: throw Fail(404, "No post $postId")
        val signal = o.s("signal")
        if (signal == null) choices[postId]?.remove(u.id) else choices.getOrPut(postId) { mutableMapOf() }[u.id] = signal
        if (o.b("wasRead") == true) reads += postId to u.id
        return newsJson(p, u)
    }

    /** The messages about an asset, oldest first, without those this user reported. */
    fun messages(u: User, assetId: Int) = messages.filter { m -> m.assetId == assetId && spamReports.none { it.first == u.id && it.second == m.id } }
        .map { linkedMapOf("id" to it.id, "user" to userJson(users.getValue(it.userId)), "message" to it.text, "time" to iso(it.time)) }

    fun post(u: User, assetId: Int, text: String): Any {
        if (seed.blacklist.any { text.lowercase().contains(it) }) throw Fail(403, "The message holds a blacklisted word")
        messages += Msg(nextId(), assetId, u.id, text, now)
        return messages(u, assetId)
    }

    fun strike(u: User, msgId: Int, o: JsonObject): Any {
        if (messages.none { it.id == msgId }) throw Fail(404, "No message $msgId")
        spamReports += Triple(u.id, msgId, o.i("id"))
        return seed.spamReasons.firstOrNull { it.id == o.i("id") } ?: o
    }

    fun spamReasons() = seed.spamReasons
    fun sectors() = seed.sectors

    // ---- device, promo

    fun device(u: User, o: JsonObject): Map<String, Any> {
        u.device = o
        val v = o.i("clientVersion") ?: 0
        val state = if (v < seed.minimalVersion) "UPDATE_REQUIRED" else if (v < seed.latestVersion) "UPDATE_AVAILABLE" else "OK"
        return mapOf("state" to state, "minimalSupportedVersion" to seed.minimalVersion)
    }

    /** Only a code a test's own call added is valid. */
    fun promo(code: String) = mapOf(
        "code" to code, "url" to "", "validUntil" to (if (code in promos) (now + 30 * DAY).toDouble() else 0.0),
        "type" to if (code in promos) "PREMIUM" else "INVALID"
    )
}
