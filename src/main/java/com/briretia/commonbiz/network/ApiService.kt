/*
 * Declares the Retrofit contract the app uses to reach its backend. Each method maps one HTTP
 * call, and its path, query, header, multipart and body annotations turn Kotlin arguments into
 * that request. Most methods are suspend functions returning ApiResponse, so they run on the
 * caller's coroutine and a non-2xx status is thrown as an exception. Methods returning Response
 * hand back the status and headers instead, and the one Call-returning method sends nothing until
 * the caller executes or enqueues it. Paths with a leading slash resolve from the host root, paths
 * without one resolve under the base URL's path, and @Url or absolute paths replace the base URL.
 */
package com.briretia.commonbiz.network

import com.briretia.commonbiz.user.UserInfo
import com.briretia.core.network.data.ApiResponse
import com.briretia.offlinepackage.request.OfflineData
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiService {

    /**
     * OAuth authorization of the signed-in user for a client (the mini-app), bound to a PKCE
     * challenge: 302 to the redirect with the code (or to the page where the user decides), or 200
     * with an error body.
     */
    @GET("api/oauth/authorize")
    suspend fun authorize(
        @Query("response_type") responseType: String,
        @Query("client_id") clientId: String,
        @Query("scope") scope: String,
        @Query("redirect_uri") redirectUri: String,
        @Query("state") state: String,
        @Query("code_challenge") codeChallenge: String,
        @Query("code_challenge_method") codeChallengeMethod: String,
    ): Response<com.google.gson.JsonObject>

    @GET("api/global-config")
    suspend fun getGlobalConfig(): ApiResponse<GlobalConfig>

    /**
     * Kotlin fills in the default argument at the call site, so a caller that omits location sends
     * location=APP_SET_UP. getPromos reaches the same promos path with no default and a leading
     * slash, so its URL is resolved from the host root instead.
     */
    @GET("api/content-operation/promos")
    suspend fun fetchCampaigns(
        @Query("location") location: String = "APP_SET_UP"
    ): ApiResponse<Campaigns>

    @GET("api/search/hot-words")
    suspend fun getHotSearchWords(): ApiResponse<HotSearch>

    @GET("api/content-operation/histories")
    suspend fun getHistoryGroups(): ApiResponse<List<HistoryGroup>>

    /**
     * Retrofit URL-encodes the keyword, so an input such as "a b" goes out as keyword=a%20b rather
     * than breaking the query string.
     */
    @GET("api/content-operation/merchant-brands/keyword-search")
    suspend fun searchKeywordSuggestions(@Query("keyword") keyword: String): ApiResponse<List<SearchSuggestion>>

    /**
     * Both arguments are required non-null strings, so both query parameters are always present in
     * the URL.
     */
    @GET("api/content-operation/merchant-brands/search/v3")
    suspend fun searchMerchantBrands(@Query("keyword") keyword: String, @Query("searchLocation") searchLocation: String): ApiResponse<SearchMerchantBrandResult>

    /**
     * Targets the same path that getHistoryGroups reads. No id is sent, so the request names no
     * single group, and it carries no body.
     */
    @DELETE("api/content-operation/histories")
    suspend fun deleteHistories(): ApiResponse<Any>

    @GET("api/pages")
    suspend fun getMultiContainers(@Query("type") type: String): ApiResponse<MultiContainers>

    @GET("api/orders")
    suspend fun getOrders(): ApiResponse<List<OrdersResponseItem>>

    /**
     * getOrderDetailByOrderId and getOrderDetailV2 build the same URL and differ only in the
     * placeholder name. For example, id "42" gives api/orders/42/detail in all three.
     */
    @GET("api/orders/{id}/detail")
    suspend fun getOrderDetail(@Path("id") id: String): ApiResponse<Order>

    @GET("api/orders/{orderId}/detail")
    suspend fun getOrderDetailByOrderId(@Path("orderId") orderId: String): ApiResponse<Order>

    /**
     * The numbers are sent as plain query values. For example, categoryId "c1", limit 20 and
     * offset 40 produce ?categoryId=c1&limit=20&offset=40.
     */
    @GET("api/content-operation/merchant-brands")
    suspend fun getMerchantBrandsByCategory(@Query("categoryId") categoryId: String, @Query("limit") limit: Int, @Query("offset") offset: Int): ApiResponse<List<MerchantBrand>>

    @GET("api/broadcasts")
    suspend fun getBroadcasts(@Query("location") location: String): ApiResponse<BroadcastResp>

    /**
     * Both path segments are substituted from the caller's strings. For example, messageId "m1"
     * with readOrDelete "read" posts to api/messages/m1/read, and the reply is parsed as
     * UnReadCount.
     */
    @POST("api/messages/{messageId}/{readOrDelete}")
    suspend fun updateMessageStatus(@Path("messageId") messageId: String, @Path("readOrDelete") readOrDelete: String): ApiResponse<UnReadCount>

    /**
     * Retrofit drops a query parameter whose value is null, so a null scroll sends only limit.
     */
    @GET("api/messages")
    suspend fun getMessages(@Query("limit") limit: Int, @Query("scroll") scroll: String?): ApiResponse<MessagesInfo>

    @GET("api/reminders")
    suspend fun getReminders(): ApiResponse<ReminderResp>

    @GET("api/content-operation/categories/{id}")
    suspend fun getCategory(@Path("id") id: String): ApiResponse<Category>

    @GET("api/content-operation/merchant-brands/offline-merchants")
    suspend fun getOfflineOutlets(@Query("merchantBrandId") merchantBrandId: String): ApiResponse<List<OfflineOutlet>>

    /**
     * The leading slash makes this path resolve from the host root, as it does for claimTask
     * below.
     */
    @POST("/api/content-operation/task-center/rewards/{taskId}/claim")
    suspend fun claimTaskReward(@Path("taskId") taskId: String): ApiResponse<Any>

    @POST("/api/content-operation/task-center/tasks/{taskId}/claim")
    suspend fun claimTask(@Path("taskId") taskId: String): ApiResponse<Any>

    /**
     * The absolute-root path is used regardless of any path segment in the base URL.
     */
    @GET("/api/finance/contract/display")
    suspend fun getContractDisplay(@Query("location") location: String): ApiResponse<ContractDisplayData>

    /**
     * Any null argument is left out of the query, so a call without a location sends only the
     * parameters that are set.
     */
    @GET("api/content-operation/pages/v4")
    suspend fun getHomePage(@Query("requestId") requestId: String?, @Query("latitude") latitude: String?, @Query("longitude") longitude: String?): ApiResponse<HomePageData>

    /**
     * The Kotlin name merchantBrandId is sent as the query key merchantBrand. A null
     * merchantBrandId, sortBy or order is left out, while offset and limit are always sent.
     */
    @GET("api/products")
    suspend fun getProducts(
        @Query("merchantBrand") merchantBrandId: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sortBy") sortBy: String?,
        @Query("order") order: String?
    ): ApiResponse<List<Sku>>

    @GET("api/merchants/{merchantId}")
    suspend fun getMerchantInfo(@Path("merchantId") merchantId: String): ApiResponse<MerchantInfo>
    /**
     * The request object is turned into the body by whichever converter the Retrofit instance was
     * built with.
     */
    @POST("api/otp/send")
    suspend fun sendOtp(@Body request: SendOTPRequest): ApiResponse<Any>

    @POST("api/bank-accounts/binding")
    suspend fun bindBankAccount(@Body request: BindBankAccountReq): ApiResponse<BindBankAccountResp>

    /**
     * This and the next three binding endpoints start with a slash, so they resolve from the host
     * root rather than under the base URL path.
     */
    @POST("/api/payment-methods/binding/init")
    suspend fun initPaymentBinding(@Body request: PaymentBindingInitReq): ApiResponse<PaymentBindingResultResp>

    @POST("/api/payment-methods/binding/result")
    suspend fun getPaymentBindingResult(@Body request: PaymentBindingResultReq): ApiResponse<PaymentBindingResultResp>

    @GET("/api/bank-accounts/binding/result")
    suspend fun getBindAccountResult(@Query("bindAccountId") bindAccountId: String): ApiResponse<BindBankAccountResultResp>

    /**
     * The lookup is a POST whose query data travels in the JSON body rather than in the URL.
     */
    @POST("/api/payment-methods/delete/result")
    suspend fun getDeleteBankAccountResult(@Body request: QueryDeleteBankAccountReq): ApiResponse<QueryDeleteBankAccountResp>

    /**
     * Each null level is omitted. For example, level1 "A" with the others null sends only
     * ?level1=A.
     */
    @GET("api/user/area")
    suspend fun getUserArea(@Query("level1") level1: String?, @Query("level2") level2: String?, @Query("level3") level3: String?): ApiResponse<List<String>>

    @POST("api/orders")
    suspend fun createOrder(@Body request: ConfirmPaymentReq): ApiResponse<Order>

    @POST("api/order-plans")
    suspend fun createOrderPlan(@Body request: OrderPlanResp): ApiResponse<OrderPlan>

    /**
     * orderId fills the path and the request fills the body, so both are needed to build the call.
     */
    @POST("api/orders/{orderId}/confirm-payment")
    suspend fun confirmOrderPayment(@Path("orderId") orderId: String, @Body request: ConfirmOrderReq): ApiResponse<Order>

    @GET("api/user/overdue-info")
    suspend fun getOverdueInfo(): ApiResponse<OverdueInfo>

    @GET("api/consolidated-bills/home")
    suspend fun getConsolidatedBills(): ApiResponse<BillsId>

    /**
     * Resolves from the host root because of the leading slash.
     */
    @POST("/api/cash/manual-repay")
    suspend fun createCashManualRepay(@Body request: CardRepaymentReq): ApiResponse<PaymentIntent>

    @POST("api/secure-passcode/payment")
    suspend fun usePaymentSecurePasscode(@Body request: UseSecurePasscodeRequest): ApiResponse<Any>

    /**
     * A Void body means only the status and headers are usable. Because the result is Response, a
     * non-2xx status is returned to the caller rather than thrown.
     */
    @GET
    suspend fun fetchVoidResponse(@Url url: String): Response<Void>

    /**
     * The full URL comes from the caller and replaces the base URL. Each map entry is added as a
     * request header, and the JSON reply is parsed into a map with untyped values.
     */
    @GET
    suspend fun fetchHashMapResponse(@Url url: String, @HeaderMap params: Map<String, String>?): Response<HashMap<String, *>>

    /**
     * The body's runtime type decides how the converter serialises it, and the caller-supplied map
     * adds the headers. The status is returned rather than thrown.
     */
    @POST
    suspend fun postToUrl(@Url url: String, @Body body: Any?, @HeaderMap headers: Map<String, String>?): Response<HashMap<String, Any>>

    @HTTP(method = "DELETE", hasBody = true)
    suspend fun deleteUrlWithBody(@Url url: String, @Body body: Any?, @HeaderMap headers: Map<String, String>?): Response<Void>

    @POST
    suspend fun postUrlWithHeaders(@Url url: String, @HeaderMap headers: Map<String, String>?): Response<HashMap<String, Any>>

    /**
     * The user id travels in a request header, not in the path or query. The two calls that follow
     * use the same header.
     */
    @GET("api/connect/aftership/info/hasTracking")
    suspend fun getTrackingInfo(@Header("x-atome-user-id") userId: String): ApiResponse<TrackingResult>

    @GET("api/connect/aftership/auth/user_email_auth_info")
    suspend fun getEmailAuthInfo(@Header("x-atome-user-id") userId: String): ApiResponse<EmailAuthInfo>

    /**
     * The header and the serialised request are sent together in one call.
     */
    @POST("api/connect/aftership/auth/save_auth_code")
    suspend fun saveAuthCode(@Header("x-atome-user-id") userId: String, @Body request: SaveAuthCodeReq): ApiResponse<Any>

    /**
     * Relative path, resolved under the base URL.
     */
    @POST("api/digital-goods/mark-used")
    suspend fun markVoucherUsed(@Body request: VoucherPartyUsedReq): ApiResponse<Any>

    @GET("/api/content-operation/promos")
    suspend fun getPromos(@Query("location") location: String): ApiResponse<Promos>

    @GET("api/myinfo")
    suspend fun getMyInfo(
        @Query("code") code: String,
        @Query("attributes") attributes: String,
        @Query("redirectUrl") redirectUrl: String
    ): ApiResponse<MyInfo>

    /**
     * A null redirectUrl is left out of the query.
     */
    @GET("api/myinfo/authorize")
    suspend fun getMyInfoAuthorize(@Query("redirectUrl") redirectUrl: String?): ApiResponse<MyInfoAuthorizeResp>

    @GET("api/myinfo/data")
    suspend fun getMyInfoData(@Query("state") state: String): ApiResponse<MyInfoDataResp>

    @Multipart
    @POST("api/card/images")
    suspend fun uploadCardImage(@Header("x-atome-user-id") atomeUserId: String, @Query("type") type: String?, @Part file: MultipartBody.Part): ApiResponse<PhotoResponse>

    /**
     * The URL replaces the base URL, and the single part is sent as the only multipart section.
     */
    @Multipart
    @POST
    suspend fun uploadFile(@Url url: String, @Part file: MultipartBody.Part): ApiResponse<Any>

    @POST("api/kyc-partners/liveness-detection/result/upload")
    suspend fun uploadLivenessResult(@Body request: LivenessDataUploadReq): ApiResponse<Any>

    /**
     * Returns a Call, not a suspend result, so nothing is sent until the caller runs execute() or
     * enqueue(). A Call can be executed only once.
     */
    @POST("offline/diversion")
    fun requestOfflineDiversion(@Body diversion: OfflineDiversion): Call<ApiResponse<Map<String, OfflineData>>>

    /**
     * Posts to the same path as requestOfflineDiversion but runs as a suspend call, and it parses
     * the reply as WebResource instead of a map.
     */
    @POST("offline/diversion")
    suspend fun submitOfflineDiversion(@Body diversion: OfflineDiversion): ApiResponse<WebResource>

    /**
     * setupIntentId is required and sent as a query parameter.
     */
    @GET("api/stripe/setup-attempt/latest")
    suspend fun getLatestStripeSetupAttempt(@Query("setupIntentId") setupIntentId: String): ApiResponse<ThreeDSResultReason>

    /**
     * The order id fills the path and the cancel request is sent as the body.
     */
    @POST("api/orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: String, @Body request: CancelOrderReq):
            ApiResponse<Any>

    @POST("api/card/credit-applications/submit")
    suspend fun submitCardCreditApplication(@Body application: ApplicationInfo):
            ApiResponse<CreditApplicationResult>

    /**
     * The body parameter is nullable here, unlike the card and cash submit calls that take the
     * same ApplicationInfo type.
     */
    @POST("api/credit-applications/submit")
    suspend fun submitCreditApplication(@Body application: ApplicationInfo?):
            ApiResponse<CreditApplicationResult>

    /**
     * The reply is kept as an untyped map, so callers read fields by key.
     */
    @GET("/api/card/detail")
    suspend fun getCardDetail(
        @Query("cardId") cardId: String,
        @Query("productLine") productLine: String
    ): ApiResponse<Map<String, Any>>

    @POST("api/cash/kyc/submit")
    suspend fun submitCashKyc(@Body application: ApplicationInfo):
            ApiResponse<CreditApplicationResult>

    /**
     * This endpoint and analyzeKycOcr take the same request type but post to different paths, and
     * both return untyped maps.
     */
    @POST("api/cash/ocr/image")
    suspend fun analyzeCashOcrImage(@Body request: OcrAnalysisReq): ApiResponse<Map<String, Any>>

    @POST("api/kyc-partners/ocr/analysis")
    suspend fun analyzeKycOcr(@Body request: OcrAnalysisReq): ApiResponse<Map<String, Any>>

    /**
     * The leading slash makes this resolve from the host root.
     */
    @POST("/api/kyc/submit")
    suspend fun submitKyc(@Body application: ApplicationInfo): ApiResponse<CreditApplicationResult>

    /**
     * The file part is sent together with two optional query values, and each null one is left
     * out.
     */
    @Multipart
    @POST("api/images")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part,
        @Query("type") type: String?,
        @Query("creditApplicationId") creditApplicationId: String?
    ): ApiResponse<PhotoResponse>

    /**
     * Despite the name, this lookup is a POST whose request data goes in the body.
     */
    @POST("api/payment-intent/result")
    suspend fun getPaymentIntentResult(@Body request: PaymentIntentResultReq): ApiResponse<PaymentIntentResult>

    @GET("/api/payment-intent/repayment/detail")
    suspend fun getRepaymentDetail(@Query("paymentReferenceId") paymentReferenceId: String): ApiResponse<OverdueRepaymentInfo>

    /**
     * paymentReferenceId fills the path and the request fills the body.
     */
    @POST("/api/cash/repayment/{paymentReferenceId}/result")
    suspend fun getCashRepaymentResult(
        @Path("paymentReferenceId") paymentReferenceId: String,
        @Body request: PaymentResultReq
    ): ApiResponse<AtomeCardRepayResult>

    @POST("/api/card-bill/repayment/{id}/result")
    suspend fun getRepaymentResult(
        @Path("id") id: String,
    ): ApiResponse<AtomeCardRepayResult>

    @GET("api/content-operation/merchant-brands/{id}/v2")
    suspend fun getMerchantBrand(@Path("id") id: String): ApiResponse<MerchantBrand>

    @GET("api/content-operation/merchant-brands/favorite")
    suspend fun getFavoriteMerchantBrands(): ApiResponse<List<MerchantBrand>>

    /**
     * The favorite page is fetched with a POST body rather than with query parameters.
     */
    @POST("/api/content-operation/merchant-brands/favorite-page")
    suspend fun getFavoritePage(@Body request: FavoriteMerchantUrlReq): ApiResponse<FavoritePage>

    /**
     * The limit and offset values are appended in that order, e.g. ?limit=10&offset=0.
     */
    @GET("api/content-operation/pages/merchant-brands")
    suspend fun getFavoriteMerchants(@Query("limit") limit: Int, @Query("offset") offset: Int): ApiResponse<List<MerchantBrand>>

    /**
     * Both values are required integers. This endpoint and getVoucherHistory share the same paging
     * shape.
     */
    @GET("api/vouchers/list")
    suspend fun getVoucherList(@Query("offset") offset: Int, @Query("limit") limit: Int): ApiResponse<List<Voucher>>

    @GET("api/vouchers/history")
    suspend fun getVoucherHistory(@Query("offset") offset: Int, @Query("limit") limit: Int): ApiResponse<List<Voucher>>

    @POST("api/vouchers/apply")
    suspend fun applyVoucher(@Body request: ApplyPromotionReq): ApiResponse<ApplyPromotionResp>

    /**
     * The fixed Cache-Control header is added to every request. If the client has an HTTP cache, a
     * stored response up to 30 seconds old can answer the call.
     */
    @GET("api/finance/tabs")
    @Headers("Cache-Control: private, max-age=30")
    suspend fun getFinanceTab(): ApiResponse<FinanceTabs>

    /**
     * The parameter name is sent as the query key merchantBrandId.
     */
    @GET("/api/content-operation/merchant-brands/online-merchant")
    suspend fun getBrandOnlineMerchant(@Query("merchantBrandId") mechantBrandId: String): ApiResponse<OnlineMerchantInfo>

    /**
     * A null latitude or longitude is dropped from the query, and the id is always in the path.
     */
    @GET("/api/content-operation/merchant-brands/{id}/v5")
    suspend fun getMerchantBrandInfo(@Path("id") id: String, @Query("latitude") latitude: String?, @Query("longitude") longitude: String?): ApiResponse<MerchantBrandV3>

    @GET("api/merchants/recommendations")
    suspend fun getMerchantRecommendations(@Query("limit") limit: Int, @Query("offset") offset: Int): ApiResponse<List<Merchant>>

    /**
     * Both query values are required, as they are in getPaymentRecommendation below.
     */
    @GET("/api/content-operation/payment-successful-page/promos")
    suspend fun getPaymentSuccessPromos(
        @Query("orderId") orderId: String,
        @Query("type") type: String,
    ): ApiResponse<PaymentSuccessPromo>

    @GET("api/content-operation/payment-page/merchant-brands")
    suspend fun getPaymentRecommendation(
        @Query("orderId") orderId: String,
        @Query("type") type: String
    ): ApiResponse<PaymentRecommendation>

    /**
     * Same path and query as getCreditApplicationV2Flow, and both return CreditApplicationFlow.
     */
    @GET("api/card/credit-applications/flow")
    suspend fun getCardCreditApplicationFlow(@Query("applyId") applyId: String):
            ApiResponse<CreditApplicationFlow>

    //login
    @POST("/api/login/v2")
    suspend fun login(
        @Body request: LoginRequest,
        @Header("x-integrity-token") integrityToken: String
    ): ApiResponse<LoginWith2FAResponse>

    /**
     * The body is a plain string map. The integrity token rides in its own header, as it does for
     * login.
     */
    @POST("/api/public/integrity/check")
    suspend fun checkIntegrity(@Body body: Map<String, String>, @Header("x-integrity-token") integrityToken: String): ApiResponse<Any>

    /**
     * The request body decides the reply. The call carries no extra header.
     */
    @POST("api/login/default-type")
    suspend fun getDefaultLoginType(@Body request: LoginTypeRequest): ApiResponse<LoginTypeResponse>

    /** The signed-in user of this session. */
    @GET("api/user/info")
    suspend fun getUserInfo(): ApiResponse<UserInfo>

    /**
     * The address is sent as the serialised body, and only success or failure matters to the
     * caller.
     */
    @POST("api/user/address")
    suspend fun saveAddress(@Body request: AddressReq): ApiResponse<Any>

    /**
     * Events are posted one per call.
     */
    @POST("api/app-event")
    suspend fun postAppEvent(@Body event: AppEvent): ApiResponse<Any>

    @GET("api/bank-accounts/default")
    suspend fun getDefaultBankAccount(): ApiResponse<BankAccount>

    @GET("api/payment-card/default-card")
    suspend fun getDefaultPaymentCard(): ApiResponse<BankCardResp>

    //security const
    @POST("api/secure-passcode/change/step2")
    suspend fun changeSecurePasscodeBack(@Body request: CreateSecurePasswordReq): ApiResponse<Any>

    /**
     * Both forget endpoints sit under api/public, while createSecurePasscode and the change steps
     * do not.
     */
    @POST("api/public/secure-passcode/forget/v2")
    suspend fun forgetSecurePasscode(@Body request: ForgetSecurePasscodeReq): ApiResponse<Any>

    /**
     * This step replies with an OTP response object, unlike the final forget call, which returns
     * an untyped result.
     */
    @POST("api/public/secure-passcode/forget/step1/v2")
    suspend fun sendSecurePasscodeForgetStep1(@Body request: SendSecurePasscodeForgetStep1Request): ApiResponse<SendSecurePasscodeForgetOTPResponse>

    @POST("api/secure-passcode")
    suspend fun createSecurePasscode(@Body request: CreateSecurePasswordReq): ApiResponse<Any>

    //PaymentMethod
    @GET("/api/payment-methods/payment-entity-details")
    suspend fun getPaymentEntity(
        @Query("paymentMethodType") paymentMethodType: String = "USER_CARD",
        @Query("entityCode") entityCode: String = "DEFAULT"
    ): ApiResponse<List<PaymentEntity>>

    /**
     * Each null argument is omitted from the query, so a call can send either value, both or
     * neither.
     */
    @GET("api/payments/stripe/client-secret")
    suspend fun getStripeClientSecret(
        @Query("paymentMethodId") paymentId: String?,
        @Query("binQueryCardNo") cardNo: String?
    ): ApiResponse<StripeClientSecret>

    /**
     * A null isScbLoan is omitted, and true sends isScbLoan=true. source and scenario are always
     * sent.
     */
    @GET("api/payment-methods")
    suspend fun getPaymentMethods(
        @Query("source") source: String,
        @Query("scenario") scenario: String,
        @Query("isScbLoan") isScbLoan: Boolean?
    ): ApiResponse<PaymentMethodsResp>

    @POST("api/payment")
    suspend fun createPayment(@Body request: CreatePaymentReq): ApiResponse<CreatePaymentResp>

    /**
     * Both this call and createSimplePaymentIntent post to payment-intent, one with a leading
     * slash and one without. The URLs match only when the base URL has no path beyond the host.
     */
    @POST("/api/payment-intent")
    suspend fun createPaymentIntent(@Body request: PaymentIntentReq): ApiResponse<PaymentIntent>

    @POST("api/payment-intent")
    suspend fun createSimplePaymentIntent(@Body request: SimplePaymentIntentReq): ApiResponse<PaymentIntent>

    @POST("api/payment-methods/set-as-default")
    suspend fun setDefaultPaymentMethod(@Body request: PaymentMethodReq): ApiResponse<Any>

    /**
     * Replies with the same type that getDeleteBankAccountResult returns, so callers can handle
     * both the same way.
     */
    @POST("api/payment-methods/delete")
    suspend fun deletePaymentMethod(@Body request: PaymentMethodReq): ApiResponse<QueryDeleteBankAccountResp>

    /**
     * This call takes no parameters.
     */
    @GET("api/bank-accounts/bank-list")
    suspend fun getBankList():ApiResponse<List<Bank>>

    @POST("api/payment-cards/add")
    suspend fun addBankCard(@Body request: AddBankCardReq): ApiResponse<PaymentAsset>

    @POST("api/payment-cards/card-bin")
    suspend fun getCardBin(@Body request: CardNoReq): ApiResponse<CardBinResp>

    /**
     * The 3DS outcome is posted in the body, and the reply is a PaymentAsset like the one
     * addBankCard returns.
     */
    @POST("api/payment-cards/3ds-result")
    suspend fun submit3dsResult(@Body request: TDSQueryRequest): ApiResponse<PaymentAsset>

    /**
     * In v2, paymentId and entryPoint are required. In v3, only entryPoint is required and the
     * rest are omitted when null.
     */
    @GET("api/credit-applications/flow/v2")
    suspend fun initCreditApplicationFlow(
        @Query("paymentId") paymentId: String,
        @Query("entryPoint") entryPoint: String,
        @Query("paymentMethodType") paymentMethodType: String?,
        @Query("referenceId") referenceId: String?,
    ): ApiResponse<CreditApplicationFlow>

    @GET("/api/credit-applications/flow/v3")
    suspend fun initCreditApplicationFlowV3(
        @Query("entryPoint") entryPoint: String,
        @Query("paymentId") paymentId: String?,
        @Query("paymentMethodType") paymentMethodType: String?,
        @Query("referenceId") referenceId: String?,
    ): ApiResponse<CreditApplicationFlowV3>

    /**
     * A null entryPoint is left out of the query, so the request then has no parameters.
     */
    @GET("api/cash/kyc/flow")
    suspend fun initCashApplicationFlowV3(@Query("entryPoint") entryPoint: String?): ApiResponse<CreditApplicationFlow>

    // ndid
    @POST("api/ndid/submit")
    suspend fun ndidSubmit(@Body request: NDIDSubmitReq): ApiResponse<NDIDCreditApplicationResult>

    /**
     * creditApplicationId is required and sent as a query parameter.
     */
    @GET("api/ndid/flow")
    suspend fun ndidGetFlow(@Query("creditApplicationId") creditApplicationId: String): ApiResponse<NDIDCreditApplicationFlow>

    /**
     * A list query is sent as one repeated key per element. For example, ["A","B"] gives
     * ?types=A&types=B, and the reply maps each type to its entries.
     */
    @GET("api/credit-applications/enums/multi-types")
    suspend fun getAllEnums(@Query("types") types: List<String>): ApiResponse<Map<String, List<Map<String, Any>>>>

    //AF
    @POST("api/data-collection/device-info")
    suspend fun afUploadDeviceInfo(@Body deviceInfo: Map<String, Any?>?): ApiResponse<Any>

    /**
     * The leading slash resolves this from the host root, like the other api/user endpoints in
     * this group.
     */
    @POST("/api/user/verify-email")
    suspend fun verifyEmail(@Body request: VerifyEmailReq): ApiResponse<Any>

    @POST("api/credit-applications/pre-validate")
    suspend fun preValidateEmail(@Body request: EmailValidateReq): ApiResponse<Any>

    @POST("/api/user/verify-current-email")
    suspend fun checkEmail(@Body checkEmail: CheckEmail): ApiResponse<VerifyCurrentEmailResp>

    @POST("/api/user/forget-email")
    suspend fun requestForgetEmail(): ApiResponse<Any>

    /**
     * The token is placed in the query string of a public path.
     */
    @GET("api/payment/public")
    suspend fun getPayment(@Query("token") token: String): ApiResponse<Payment>

    @POST("/api/payment/public/check")
    suspend fun checkPayment(@Body request: CheckPaymentReq): ApiResponse<PaymentCheckResult>

    /**
     * The order id fills the path. The reply type is the same Order used by the detail calls.
     */
    @GET("api/orders/{id}/placement")
    suspend fun getOrderPlacement(@Path("id") id: String): ApiResponse<Order>

    @GET("api/digital-goods/vouchers/detail")
    suspend fun getVoucherDetail(@Query("transactionId") transactionId: String): ApiResponse<VoucherDetail>

    //e sign
    @POST("api/orders/{id}/otp")
    suspend fun getESignOtp(@Path("id") id: String): ApiResponse<SendESignOTPResp>

    @GET("api/orders/{id}/detail")
    suspend fun getOrderDetailV2(@Path("id") id: String): ApiResponse<Order>

    /**
     * The reply is parsed into a mutable map, so callers can read it and change it in place.
     */
    @POST("/api/open-loop-payout/qr-code/consult-payout")
    suspend fun consultPayout(@Body request: CardQrReq): ApiResponse<MutableMap<String, Any>>

    /**
     * The absolute URL overrides the base URL entirely. Each map entry becomes a query parameter,
     * and the two headers carry the caller-supplied user agent and forwarded address.
     */
    @POST("https://www.googleadservices.com/pagead/conversion/app/1.0")
    suspend fun googleConversion(@QueryMap request: Map<String, String>, @Header("User-Agent") ua: String, @Header("X-Forwarded-For") ip: String): Any

    //Identifier verification
    @POST("api/security-verification/ic-number/verification")
    suspend fun verifyIc(@Header("x-atome-user-id") atomeUserId: String?, @Body request: VerifyIcNumberReq): ApiResponse<ChallengeResponse>

    @POST("/api/security-verification/dob/verification")
    suspend fun verifyDob(@Header("x-atome-user-id") atomeUserId: String?, @Body request: VerifyDobReq): ApiResponse<ChallengeResponse>

    @POST("api/security-verification/secure-passcode/verification")
    suspend fun verifySecurePasscode(@Body request: SecurePasscodeVerifyReq): ApiResponse<SecurePasscodeVerifyReponse>

    /**
     * Returns the same ChallengeResponse as the other identity checks.
     */
    @POST("/api/security-verification/ic-number-dob/verification")
    suspend fun verifyIcAndDob(@Header("x-atome-user-id") atomeUserId: String?, @Body request: VerifyIcNumberAndDobReq): ApiResponse<ChallengeResponse>

    /**
     * Uses the v2 path and replies with an untyped result.
     */
    @POST("api/security-verification/payment-password/verification/v2")
    suspend fun verifyPaymentPassword(@Body request: VerifyPasswordReq): ApiResponse<Any>

    @GET("api/kyc-partners/iqa/licence")
    suspend fun getIQALicence(): ApiResponse<LicenseResult>

    /**
     * Sending and verifying a security OTP both return ChallengeResponse.
     */
    @POST("api/security-verification/otp")
    suspend fun sendSecurityOTP(@Body request: SendOTPReq): ApiResponse<ChallengeResponse>

    @POST("api/security-verification/otp/verification")
    suspend fun verityeSecurityOTP(@Body request: VerifyOTPReq): ApiResponse<ChallengeResponse>

    /**
     * The face data goes in the body, and the reply uses its own VerifyFaceResp type.
     */
    @POST("api/security-verification/face-recognition/verification")
    suspend fun verifyFace(@Body request: VerifyFaceReq): ApiResponse<VerifyFaceResp>

    //send otp
    @POST("/api/security-verification/email-otp")
    suspend fun orderReqOtp(@Body request: SendOptReq): ApiResponse<EmailOtpResp>

    //vali otp
    @POST("/api/security-verification/email-otp/verification")
    suspend fun orderValiOtp(@Body request: VerifyOptReq): ApiResponse<EmailOtpResp>

    /**
     * createRepaymentIntent posts to the same path, but with a different body type and a different
     * reply type.
     */
    @POST("/api/card-bill/repayment/manualRepayIntent")
    suspend fun createAtomCardRepaymentIntent(@Body request: AtomeCardPaymentReference): ApiResponse<AtomeCardRepay>

    @POST("/api/card-bill/repayment/manualRepayIntent")
    suspend fun createRepaymentIntent(@Body request: CardRepaymentReq): ApiResponse<PaymentIntent>

    //page static url
    @GET
    suspend fun getWebResource(@Url url: String): ApiResponse<WebResource>

    /**
     * The URL replaces the base URL, and the tokenization header is sent on every call.
     */
    @GET
    suspend fun getOfflineVersions(@Url url: String, @Header("tokenization") tokenization: String): ApiResponse<List<OfflineVersion>>

    /**
     * The leading slash resolves from the host root.
     */
    @POST("/api/recaptcha")
    suspend fun verifyRecaptcha(@Body request: ReCaptchaReq): ApiResponse<Any>

    //face
    @POST("api/security-verification/face-recognition/license")
    suspend fun getLicense(@Body request: IvsLicenseReq): ApiResponse<LicenseResult>
    /**
     * Takes the same upload request type as uploadLivenessResult but posts to a different path.
     */
    @POST("api/security-verification/face-recognition/upload")
    suspend fun faceUpload(@Body request: LivenessDataUploadReq): ApiResponse<UploadResult>

    // biometrics
    @POST("api/device-biometrics/enable/step1")
    suspend fun enableBiometricsFront(): ApiResponse<Any>

    /**
     * Step two of enabling biometrics, after enableBiometricsFront, which sends no body.
     */
    @POST("api/device-biometrics/enable/step2")
    suspend fun enableBiometricsBack(@Body request: BiometricsEnableRequest): ApiResponse<Any>

    @POST("api/device-biometrics/disable")
    suspend fun disableBiometrics(): ApiResponse<Any>

    /**
     * The reply is a ChallengeResponse, like the other security verifications.
     */
    @POST("/api/security-verification/device-biometrics/verification")
    suspend fun verifyBiometrics(@Body request: VerifyBiometricReq): ApiResponse<ChallengeResponse>

    /**
     * campaignId fills the path and the claim request fills the body.
     */
    @POST("api/content-operation/campaigns/{campaignId}/claim-reward")
    suspend fun claimCampaignReward(@Path("campaignId") campaignId: String, @Body request: ClaimVoucherReq): ApiResponse<VoucherClaimResult>

    @POST("api/content-operation/merchant-brands/favorite")
    suspend fun favoriteMerchantBrand(@Body request: FavoriteMerchantBrandReq): ApiResponse<FavoriteMerchantBrandResult>

    /**
     * ApiResponse<Void> means the wrapper is parsed but carries no usable data.
     */
    @POST("api/content-operation/messages/{messageId}")
    suspend fun updateMessage(@Path("messageId") messageId: String): ApiResponse<Void>

    /**
     * The POST has no body, so Retrofit sends an empty one.
     */
    @POST("api/messages/readAll")
    suspend fun readAll(): ApiResponse<Any>

    /**
     * Fetches a licence with no inputs, unlike getLicense, which posts a request body.
     */
    @GET("api/kyc-partners/liveness-detection/licence")
    suspend fun getLivenessLicence(): ApiResponse<LicenseResult>

    @GET("api/card/credit-applications/flow")
    suspend fun getCreditApplicationV2Flow(@Query("applyId") applyId: String): ApiResponse<CreditApplicationFlow>

    /**
     * Step one of the passcode change flow takes no body, unlike the step-two call.
     */
    @POST("api/secure-passcode/change/step1")
    suspend fun changeSecurePasscode(): ApiResponse<Any>

    /**
     * The path has no leading slash, so it resolves under the base URL. The raw ResponseBody is
     * returned unparsed and must be read or closed by the caller.
     */
    @GET("plugin/0.1.1/plugin.js")
    suspend fun getPluginScript(): ResponseBody

    @POST("api/device-token")
    suspend fun uploadDeviceToken(@Body request: DeviceTokenRequest): ApiResponse<Any>

    /**
     * Logout is a GET with no parameters.
     */
    @GET("api/logout")
    suspend fun logout(): ApiResponse<Any>

    /**
     * Deletion is a POST with no body.
     */
    @POST("api/user/delete-account")
    suspend fun deleteAccount(): ApiResponse<Any>

    @POST("api/content-operation/digital-goods/gift-card/mark-as-used")
    suspend fun markGiftCardUsed(@Body request: MarkGiftCardUsedReq): ApiResponse<Any>

    /**
     * The leading slash resolves from the host root.
     */
    @POST("/api/af/user-click")
    suspend fun afUserClick(@Body request: AfMerchantLoadChainReq): ApiResponse<Any>

    // notification preferences (the notification-permission sheet)
    @POST("api/notification/preference")
    suspend fun updatePreference(@Body request: PreferenceRequest): ApiResponse<Any>
}
