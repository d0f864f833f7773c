/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions, each returning the decoded
 * reply. As Retrofit does for suspend calls, each one throws on a failed or non-2xx response. Most
 * calls take the session id and language from Settings through Kotlin default arguments, which are
 * evaluated on every call, so each request carries whatever Settings holds at that moment unless
 * the caller passes a value. Paths beginning with '/' resolve from the host root, while the others
 * resolve relative to the base URL, so the two kinds reach the same place only when the base URL
 * has no path of its own. The endpoints cover portfolios and their assets, charts and dividends,
 * asset messages and news, subscriptions and promo codes, login, device data and search.
 */
package com.selnevio.app.network

import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.AssetSettings
import com.selnevio.app.data.Auth
import com.selnevio.app.data.ChartItem
import com.selnevio.app.data.ChartResponse
import com.selnevio.app.data.ClientVersion
import com.selnevio.app.data.Company
import com.selnevio.app.data.CurrentPortfolio
import com.selnevio.app.data.CustomItem
import com.selnevio.app.data.CustomPayBody
import com.selnevio.app.data.DeviceData
import com.selnevio.app.data.EditDiv
import com.selnevio.app.data.EditItem
import com.selnevio.app.data.EditPrice
import com.selnevio.app.data.History
import com.selnevio.app.data.Item
import com.selnevio.app.data.LoginResponse
import com.selnevio.app.data.LuckyBody
import com.selnevio.app.data.LuckyPortfolioInfoResponse
import com.selnevio.app.data.MessageBody
import com.selnevio.app.data.MessageResponse
import com.selnevio.app.data.News
import com.selnevio.app.data.NewsReaction
import com.selnevio.app.data.Portfolio
import com.selnevio.app.data.Profile
import com.selnevio.app.data.Promo
import com.selnevio.app.data.ProposedStockData
import com.selnevio.app.data.PurchasesInfo
import com.selnevio.app.data.PushState
import com.selnevio.app.data.Recommendation
import com.selnevio.app.data.RefCode
import com.selnevio.app.data.SearchResponse
import com.selnevio.app.data.SectorData
import com.selnevio.app.data.Spam
import com.selnevio.app.data.Tag
import com.selnevio.app.data.UserInfo
import com.selnevio.app.data.Yearly
import com.selnevio.app.utils.Settings

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every method sends a lang query, and all but getSectors, checkPromo, trial and auth also send
 * sid. Because both are defaults, a method called without them picks up a change to Settings on
 * its next call, with no need to rebuild the Retrofit client.
 */
interface Api {

    /**
     * Loads a portfolio by a refCode placed in the path. A refCode is what sharePortfolio returns,
     * and the same value is what createRefPortfolio takes.
     */
    @GET("rest/session/v3/user/portfolio/{refCode}")
    suspend fun getPortfolio(
        @Path("refCode") refCode: String, @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * The lang default falls back to "ru" when Settings.language is null. The same fallback is
     * repeated in most methods below.
     */
    @GET("/rest/session/v5/portfolios/{portfolioId}/recommendation")
    suspend fun getRecomAssets(
        @Path("portfolioId") portfolioId: Int, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): Recommendation

    @GET("rest/session/v4/user/profile")
    suspend fun getProfile(
        @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language ?: "ru"
    ): Profile

    /**
     * Unlike most calls, the create and ref-create calls upper-case the language. For example,
     * Settings.language "en" sends lang=EN, and null sends RU.
     */
    @POST("/rest/session/v3/user/portfolio/create")
    suspend fun createPortfolio(
        @Body portfolio: Portfolio, @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language?.uppercase() ?: "RU"
    ): Portfolio

    /**
     * The since and to values are passed through unchanged as query numbers. Any conversion from
     * dates has to happen in the caller.
     */
    @GET("/rest/session/v4/chart")
    suspend fun getChart(
        @Query("portfolioId") portfolioId: Int, @Query("since") startDate: Long,
        @Query("to") endDate: Long, @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): ChartResponse

    /**
     * portfolioId defaults to DataCache.getCurrentPortfolioId(), read at call time, so this call
     * targets whatever portfolio is current in the cache unless one is passed.
     */
    @POST("/rest/session/dividends/yearly")
    suspend fun getDivForAsset(
        @Body yearly: Yearly,
        @Query("portfolioId") portfolioId: Int = DataCache.getCurrentPortfolioId(),
        @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): ChartResponse

    @POST("/rest/session/v3/user/portfolio/create")
    suspend fun createPortfolio(
        @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language?.uppercase() ?: "RU"
    ): Portfolio


    /**
     * Same path as both createPortfolio overloads, with the refCode sent as a query instead of a
     * body.
     */
    @POST("/rest/session/v3/user/portfolio/create")
    suspend fun createRefPortfolio(
        @Query("refCode") refCode: String,
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language?.uppercase() ?: "RU"
    ): Portfolio

    /**
     * This is a PUT on the portfolio's stocks path with the Item as the JSON body. The reply is
     * the whole updated CurrentPortfolio, not just the added item.
     */
    @PUT("/rest/session/v3/user/portfolio/{portfolioId}/stocks")
    suspend fun addItem(
        @Path("portfolioId") portfolioId: Int, @Body item: Item, @Query("sid")
        sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * Takes the same since and to range as getChart and returns a ChartResponse. A caller can
     * therefore replace its chart data with the reply instead of reloading it.
     */
    @POST("/rest/session/v4/chart/update")
    suspend fun changeChartItem(
        @Query("portfolioId") portfolioId: Int, @Query("since") startDate: Long,
        @Query("to") endDate: Long, @Body chartItem: ChartItem, @Query("lang")
        lang: String = Settings.language ?: "ru", @Query("sid") sid: String = Settings.sid
    ): ChartResponse

    /**
     * This calls the v2 update path, while updatePortfolio below calls v3. Both take the same
     * parameters and return type, so which one runs depends only on the method name the caller
     * picks.
     */
    @POST("/rest/session/v2/user/portfolio/update")
    suspend fun addAssetsToPortfolio(
        @Query("portfolioId") portfolioId: Int, @Body portfolio: Portfolio, @Query("sid") sid:
        String = Settings.sid, @Query("lang") lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * The path has no leading slash, so it resolves under the base URL's path.
     */
    @POST("rest/session/v5/user/portfolio/{portfolioId}/stocks/{assetId}/dividend")
    suspend fun addCustomPayment(
        @Path("portfolioId") portfolioId: Int, @Path("assetId") assetId: Int,
        @Body customPay: CustomPayBody, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * The History is posted to the stock's own path; removeHistory deletes a single entry by
     * adding a transactions segment and its id.
     */
    @POST("/rest/session/v4/user/portfolio/{portfolioId}/stocks/{stockId}")
    suspend fun addHistory(
        @Body history: History, @Path("portfolioId") portfolioId: Int, @Path("stockId") stockId: Int, @Query(
            "sid"
        ) sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * The reply is a list of MessageResponse, the same type getMessagesForAsset returns, so the
     * result can stand in for the asset's message list.
     */
    @POST("rest/session/v4/stock/{assetId}/messages")
    suspend fun addMessageForAsset(
        @Path("assetId") assetId: Int,
        @Body message: MessageBody, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): ArrayList<MessageResponse>

    @POST("/rest/session/v3/user/portfolio/update")
    suspend fun updatePortfolio(
        @Query("portfolioId") portfolioId: Int, @Body portfolio: Portfolio, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    @POST("/rest/session/v3/price/update")
    suspend fun editPrice(
        @Query("portfolioId") portfolioId: Int, @Body newPrice: EditPrice,
        @Query("sid") sid: String = Settings.sid, @Query("lang") lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * The path puts portfolioId and assetId directly after user, with no portfolio or stocks
     * segment between them.
     */
    @POST("/rest/session/v2/user/{portfolioId}/{assetId}/update")
    suspend fun editItem(
        @Path("portfolioId") portfolioId: Int, @Path("assetId") assetId: Int,
        @Body editItem: EditItem, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * Reports a message with a Spam body, whose reasons come from getSpamTypes, and gets a Spam
     * back.
     */
    @POST("/rest/session/v4/stock/{assetId}/messages/{msgId}/strike")
    suspend fun setSpamForMessage(
        @Path("assetId") assetId: Int, @Path("msgId") msgId: Int,
        @Body spam: Spam, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): Spam

    /**
     * Returns a single News, the post as it stands after the reaction is applied.
     */
    @POST("rest/session/v4/post/{postId}")
    suspend fun setNewsReaction(
        @Body reaction: NewsReaction, @Path("postId") postId: Int, @Query("sid")
        sid: String = Settings.sid, @Query("lang") lang: String = Settings.language ?: "ru"
    ): News

    /**
     * mergeStrategy has no default, so every caller must choose one explicitly. The type is placed
     * in the path.
     */
    @POST("rest/session/v3/user/login/{type}")
    suspend fun logIn(
        @Path("type") type: String, @Body params: Auth, @Query("mergeStrategy") mergeStrategy: String,
        @Query("sid") sid: String = Settings.sid, @Query("lang") lang: String =
            Settings.language ?: "ru"
    ): LoginResponse

    /**
     * type defaults to Settings.typeOfAuth, so logging out without naming a type uses the type
     * stored in Settings.
     */
    @POST("rest/session/v3/user/logout/{type}")
    suspend fun logOut(
        @Path("type") type: String = Settings.typeOfAuth, @Body params: Auth,
        @Query("sid") sid: String = Settings.sid, @Query("lang") lang: String =
            Settings.language ?: "ru"
    ): LoginResponse

    /**
     * The added asset comes back as a Profile, not as a portfolio. updateCustomItem, by contrast,
     * returns a Company.
     */
    @POST("/rest/session/v3/assets/add")
    suspend fun addCustomItem(
        @Body customItem: CustomItem, @Query("portfolioId") portfolioId: Int,
        @Query("sid") sid: String = Settings.sid, @Query("lang") lang: String =
            Settings.language ?: "ru"
    ): Profile

    /**
     * All three ids are path segments. A wrong historyId changes the URL rather than being
     * dropped.
     */
    @DELETE("/rest/session/v4/user/portfolio/{portfolioId}/stocks/{stockId}/transactions/{historyId}")
    suspend fun removeHistory(
        @Path("portfolioId") portfolioId: Int, @Path("stockId") stockId: Int,
        @Path("historyId") historyId: Int, @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    @DELETE("/rest/session/v3/user/portfolio/{portfolioId}")
    suspend fun removePortfolio(
        @Path("portfolioId") portfolioId: Int, @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): Profile

    /**
     * No return type is declared, so the reply body is not read.
     */
    @DELETE("/rest/session/assets/{itemId}")
    suspend fun removeCustomItem(
        @Path("itemId") itemId: Int, @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    )

    /**
     * Unlike the other calls, lang here comes from Settings.isRuNews, not Settings.language: true
     * sends "ru" and false sends "en". portfolioId has no default, and passing null leaves it out
     * of the query. limit defaults to 50.
     */
    @GET("/rest/session/posts")
    suspend fun getNews(
        @Query("offset") offset: Int, @Query("limit") limit: Int = 50, @Query(
            "portfolioId"
        ) portfolioId: Int?,
        @Query("lang") lang: String = if (Settings.isRuNews) "ru" else "en", @Query("sid") sid: String =
            Settings.sid
    ): ArrayList<News>

    @GET("rest/session/v4/stock/{assetId}/messages")
    suspend fun getMessagesForAsset(
        @Path("assetId") assetId: Int, @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): ArrayList<MessageResponse>

    /**
     * The reply is decoded as a plain String, so the configured converter must be able to turn the
     * body into text.
     */
    @POST("/rest/session/subscription/create")
    suspend fun createSubscription(
        @Query("type") subscriptionType: String,
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): String

    /**
     * Cancel takes no subscription type, but resume does.
     */
    @POST("/rest/session/subscription/cancel")
    suspend fun cancelSubscription(
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): Profile

    @POST("/rest/session/subscription/resume")
    suspend fun resumeSubscription(
        @Query("type") subscriptionType: String,
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): Profile

    /**
     * Sends no sid, only lang.
     */
    @GET("/rest/session/dictionaries/v4/sectors")
    suspend fun getSectors(
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): ArrayList<SectorData>

    /**
     * The body type is written in full because the imported Settings is
     * com.selnevio.app.utils.Settings, which supplies sid and lang here. The two classes share a
     * simple name.
     */
    @POST("rest/session/portfolio/{portfolioId}/settings")
    suspend fun setPortfolioCurrency(
        @Path("portfolioId") portfolioId: Int, @Body portfolioSettings:
        com.selnevio.app.data.Settings, @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): Profile

    /**
     * Every nullable filter left null is dropped from the query, so the call getSearchItems(name =
     * "abc") sends only limit=100, lang, offset=0, name, priceCurrency and sid. lang here comes
     * from Settings.locale, and priceCurrency is read from Settings.getUserCurrency() on each
     * call. The sort and order enums are sent in their string form, and sectors is a single
     * string, so any joining of several sectors happens in the caller.
     */
    @GET("/rest/session/v4/assets/search")
    suspend fun getSearchItems(
        @Query("limit") limit: Int = 100,
        @Query("lang") lang: String = Settings.locale ?: "ru",
        @Query("market") market: String? = null,
        @Query("type") type: String? = null,
        @Query("offset") offset: Int = 0,
        @Query("sortBy") sortCompaniesBy: Enums.SortCompaniesType? = null,
        @Query("orderBy") orderType: Enums.OrderType? = null,
        @Query("name") name: String? = null,
        @Query("paymentMonth") paymentMonth: Long? = null,
        @Query("priceFrom") priceFrom: Double? = null,
        @Query("priceTo") priceTo: Double? = null,
        @Query("yieldFrom") yieldFrom: Double? = null,
        @Query("yieldTo") yieldTo: Double? = null,
        @Query("sectors") sectors: String? = null,
        @Query("priceCurrency") currency: String = Settings.getUserCurrency(),
        @Query("sid") sid: String = Settings.sid
    ): SearchResponse

    /**
     * Posts one proposed asset and receives a list of ProposedStockData in return.
     */
    @POST("/rest/session/proposal/asset")
    suspend fun sendRequestItem(
        @Body stockData: ProposedStockData, @Query("sid")
        sid: String = Settings.sid, @Query("lang") lang: String = Settings.language ?: "ru"
    ): List<ProposedStockData>

    /**
     * Both the Auth body and the required portfolioType are sent. The imported portfolio comes
     * back as a CurrentPortfolio.
     */
    @POST("rest/session/v5/tinkoff/auth")
    suspend fun getTinkoffPortfolio(
        @Body params: Auth, @Query("portfolioType") portfolioType:
        Enums.PortfolioType, @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language ?: "ru"
    ): CurrentPortfolio

    /**
     * Returns a RefCode for the portfolio, which is the kind of value getPortfolio and
     * createRefPortfolio take.
     */
    @GET("/rest/session/v2/user/portfolio/share")
    suspend fun sharePortfolio(
        @Query("portfolioId") portfolioId: Int,
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): RefCode

    /**
     * Returns a ClientVersion in reply to the posted DeviceData.
     */
    @POST("/rest/session/auth/data")
    suspend fun sendDeviceData(
        @Body deviceData: DeviceData, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): ClientVersion

    /**
     * The message travels as a query parameter, and only the file is a multipart part, so a file
     * is needed: a multipart body with no part cannot be built.
     */
    @Multipart
    @POST("rest/session/support/send?")
    suspend fun sendReport(
        @Query("message") message: String,
        @Part file: MultipartBody.Part,
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): RefCode

    @POST("/rest/session/user/portfolio")
    suspend fun sendPortfolio(
        @Body portfolio: Portfolio, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): RefCode

    /**
     * checkPromo and trial differ only in path, and neither sends sid.
     */
    @GET("/rest/session/promocode/verify")
    suspend fun checkPromo(
        @Query("code") promo: String,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): Promo

    @GET("/rest/session/promocode/trial")
    suspend fun trial(
        @Query("code") promo: String,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): Promo

    /**
     * The PurchasesInfo body is posted, and the resulting Profile is returned.
     */
    @POST("/rest/session/v3/subscription/validate")
    suspend fun setSubscription(
        @Body purchases: PurchasesInfo, @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language ?: "ru"
    ): Profile

    /**
     * Per-asset settings are addressed by both portfolioId and assetId in the path.
     */
    @POST("/rest/session/v4/portfolio/{portfolioId}/stocks/{assetId}/settings")
    suspend fun setSettingsForAsset(
        @Body settings: AssetSettings, @Path("portfolioId") portfolioId:
        Int, @Path("assetId") assetId: Int, @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language ?: "ru"
    ): Profile

    /**
     * itemId goes in the path, while portfolioId is a required query.
     */
    @POST("/rest/session/v3/assets/update/{itemId}")
    suspend fun updateCustomItem(
        @Path("itemId") itemId: Int, @Body customItem: CustomItem, @Query(
            "portfolioId"
        ) portfolioId: Int,
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): Company

    /**
     * country defaults to Settings.locale and lang to Settings.language, so the two can differ;
     * both fall back to "ru". getLuckySettings uses the same defaults.
     */
    @POST("/rest/session/v5/user/portfolio/lucky/generate")
    suspend fun getLuckyPortfolio(
        @Body luckyPortfolio: LuckyBody, @Query("sid") sid: String = Settings.sid, @Query("lang") lang: String =
            Settings.language ?: "ru", @Query("country") country: String = Settings.locale ?: "ru"
    ): CurrentPortfolio

    @GET("/rest/session/v5/portfolio/lucky/settings")
    suspend fun getLuckySettings(
        @Query("sid") sid: String = Settings.sid, @Query("lang") lang: String =
            Settings.language ?: "ru", @Query("country") country: String = Settings.locale ?: "ru"
    ): LuckyPortfolioInfoResponse

    /**
     * No sid is sent. The Auth body is the only credential in this request, and the reply is a
     * UserInfo.
     */
    @POST("rest/session/auth/fcm")
    suspend fun auth(
        @Body params: Auth, @Query("lang") lang: String = Settings.language ?: "ru"
    ): UserInfo

    /**
     * No return type is declared, so the call completes without reading any body. It still throws
     * on a non-2xx status, as every suspend call here does.
     */
    @POST("rest/session/notifications/settings/{type}")
    suspend fun setPushState(
        @Path("type") type: String, @Body pushState: PushState, @Query("sid") sid: String = Settings.sid, @Query(
            "lang"
        ) lang: String = Settings.language ?: "ru"
    )

    /**
     * Supplies the Spam entries that setSpamForMessage posts back.
     */
    @GET("/rest/session/dictionaries/v4/strike/reasons")
    suspend fun getSpamTypes(
        @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    ): ArrayList<Spam>

    /**
     * Takes the same since and to range as getChart, so the returned ChartResponse covers that
     * range.
     */
    @POST("rest/session/v4/dividend/info/update")
    suspend fun setDivInfo(
        @Body editDiv: EditDiv, @Query("portfolioId") portfolioId: Int, @Query("since") startDate: Long,
        @Query("to") endDate: Long, @Query("sid") sid: String = Settings.sid, @Query("lang")
        lang: String = Settings.language ?: "ru"
    ): ChartResponse

    /**
     * A single endpoint handles both cut and copy. The Enums.CutCopyType query selects which one,
     * and targetPortfolio names the destination.
     */
    @POST("rest/session/v5/user/portfolio/{portfolioId}/stocks/{assetId}/copy")
    suspend fun cutCopyAsset(
        @Path("portfolioId") portfolioId: Int, @Path("assetId") assetId: Int, @Query("targetPortfolio") targetPortfolioId: Int,
        @Query("type") type: Enums.CutCopyType, @Query("sid") sid: String = Settings.sid, @Query("lang") lang: String = Settings.language ?: "ru"
    ): Profile

    /**
     * The tag id goes in the path, and the reply is read as a String, as with createSubscription.
     */
    @POST("rest/session/v3/user/tags/{tagId}")
    suspend fun editTag(
        @Path("tagId") tagId: Int, @Body tag: Tag, @Query(
            "sid"
        ) sid: String = Settings.sid, @Query("lang") lang: String = Settings.language ?: "ru"
    ): String

    /**
     * The reply body is not read, as in removeCustomItem.
     */
    @DELETE("/rest/session/v3/user/portfolio/{portfolioId}/stocks/{assetId}")
    suspend fun removeAsset(
        @Path("portfolioId") portfolioId: Int, @Path("assetId") assetId: Int, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    )

    /**
     * The body is a JSON array of the ISINs to remove; the reply body is not read.
     */
    @POST("/rest/session/v3/user/portfolio/{portfolioId}/stocks/remove")
    suspend fun removeAssetsWithoutLoad(
        @Path("portfolioId") portfolioId: Int, @Body isins: List<String?>, @Query("sid") sid: String = Settings.sid,
        @Query("lang") lang: String = Settings.language ?: "ru"
    )
}
