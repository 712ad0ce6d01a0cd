/*
 * Declares the app's HTTP API as a Retrofit interface, where each method's annotations describe
 * one request and Retrofit builds the actual calls at runtime. Most methods POST form-encoded
 * `@Field` values to a relative path, which Retrofit resolves against the base URL set where the
 * instance is built. `amapRegeo` instead uses an absolute URL with fixed query parameters and adds
 * only `location`. Each method returns an RxJava `Observable`, so an RxJava call adapter must be
 * registered on the Retrofit builder. List endpoints share a paging pair: `startIndex` marks where
 * a page begins and `num` sets its size.
 */
package com.garbelor.tourist.api

import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.api.resp.ActivityAngelInfo
import com.garbelor.tourist.api.resp.AgoraToken
import com.garbelor.tourist.api.resp.AmapRegeoInfo
import com.garbelor.tourist.api.resp.BalanceLogInfo
import com.garbelor.tourist.api.resp.BannerInfo
import com.garbelor.tourist.api.resp.CertificateCarInfo
import com.garbelor.tourist.api.resp.CityAndScenicSpotInfo
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.ConfigInfo
import com.garbelor.tourist.api.resp.Coupon
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.EvaluationCustomInfo
import com.garbelor.tourist.api.resp.EvaluationDetailInfo
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.EvaluationTemplateTextInfo
import com.garbelor.tourist.api.resp.ExplainOrder
import com.garbelor.tourist.api.resp.Follower
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.GuideArrangeInfo2Active
import com.garbelor.tourist.api.resp.GuideFilterLevelInfo
import com.garbelor.tourist.api.resp.GuideFilterTimeInfo
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.api.resp.GuideKeyInfo
import com.garbelor.tourist.api.resp.GuideTypeInfo
import com.garbelor.tourist.api.resp.HasPayPasswordInfo
import com.garbelor.tourist.api.resp.InstructionInfo
import com.garbelor.tourist.api.resp.JoinGroup
import com.garbelor.tourist.api.resp.LiveGiftInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveGroupIsJoinedInfo
import com.garbelor.tourist.api.resp.LiveGroupMyMemberTypeInfo
import com.garbelor.tourist.api.resp.LiveScenicSpotLiveInfo
import com.garbelor.tourist.api.resp.LiveSearchNearbyGroupInfo
import com.garbelor.tourist.api.resp.LiveSpeechInfo
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.api.resp.MemberTouristGrayInfo
import com.garbelor.tourist.api.resp.MsgAllInfo
import com.garbelor.tourist.api.resp.MsgBalanceInfo
import com.garbelor.tourist.api.resp.MsgEvaInfo
import com.garbelor.tourist.api.resp.MsgGroupUpdateInfo
import com.garbelor.tourist.api.resp.MsgOrderInfo
import com.garbelor.tourist.api.resp.MsgSysInfo
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.api.resp.PayInfo
import com.garbelor.tourist.api.resp.PayOrderInfo
import com.garbelor.tourist.api.resp.PhoneAreaInfo
import com.garbelor.tourist.api.resp.PictureUploadTokenInfo
import com.garbelor.tourist.api.resp.PositionConstInfo
import com.garbelor.tourist.api.resp.ProductInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo
import com.garbelor.tourist.api.resp.ScenicSpotsInfoForQuery
import com.garbelor.tourist.api.resp.Stat
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.api.resp.UserInfo
import com.garbelor.tourist.api.resp.VersionInfo
import com.garbelor.tourist.business.message.raffle.RaffleActiveInfo
import com.garbelor.tourist.business.message.raffle.RaffleInfo
import com.garbelor.tourist.business.message.raffle.RaffleResultInfo

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * 根据具体定位获取街道信息
     * output 	是否 	String 	返回数据格式为json或xml
     * key 	    是 	String 	用户在高德地图官网申请Web服务API类型Key
     * radius 	否 	String 	取值范围"0"~"3000",默认= "1000"。搜索以给定坐标为中心点，返回radius范围内的POI
     * extensions否 String 	返回结果控制。extensions参数取值为all时会返回基本地址信息、附近POI、道路以及道路交叉口信息
     */
    @GET("https://restapi.amap.com/v3/geocode/regeo?output=json&key=YOUR_AMAP_KEY&radius=10&extensions=base")
    fun amapRegeo(@Query("location") location: String): Observable<AmapRegeoInfo>

    /**
     * 首页轮播
     * userType    是      Int      注册人类型（2：用户，4：游侠，5：供应商，7：游客）
     */
    @FormUrlEncoded
    @POST("client/getBanner")
    fun queryBanner(@Field("userType") userType: Int): Observable<BannerInfo>



    /**
     * 获取IM 群聊信息，响应按 Cache-Control 缓存
     */
    @FormUrlEncoded
    @POST("client/getUserChatGroupList")
    @Headers("Cache-Control: public, max-age=2419200")
    fun queryUserChatGroupList(@Field("groupIds") groupIds: String): Observable<GroupInfo>

    /**
     * 首页 城市选择 获取热门城市列表
     */
    @POST("client/getCityList")
    fun queryCityList(): Observable<CityInfo>

    /**
     * 首页 城市选择 根据关键字获取城市列表
     * keyword   是      String    搜索关键字
     */
    @FormUrlEncoded
    @POST("client/getCityListWithKeyword")
    fun queryCityListByKeyword(@Field("keyword") keyword: String): Observable<CityInfo>

    /**
     * 首页 城市选择 根据关键字获取城市及景点列表
     * keyword   是      String    搜索关键字
     */
    @FormUrlEncoded
    @POST("client/getSightsListWithKeyword")
    fun queryCityAndScenicSpotListByKeyword(@Field("keyword") keyword: String): Observable<CityAndScenicSpotInfo>


    /**
     * 首页 获取配置信息
     * type     是   Int    0：阿里云key，1：七牛云key，2：轮播时间，3：游侠版本号，4：客户版本号
     */
    @FormUrlEncoded
    @POST("client/getConfigData")
    fun queryConfigData(@Field("type") type: Int): Observable<ConfigInfo>


    /**
     * 讲解列表 景点列表
     */
    @FormUrlEncoded
    @POST("client/getNearbySightsList")
    fun homeLiveScenicSpotList(@Field("startIndex") startIndex: Int,
                               @Field("num") num: Int,
                               @Field("cityName") cityName: String,
                               @Field("keyword") keyword: String,
                               @Field("isRecommend") isRecommend: String, // 是否推荐(0：否，1：是)
                               @Field("lat") lat: String, // 定位纬度
                               @Field("lng") lng: String // 定位经度
    ): Observable<LiveSupplierScenicSpotInfo>


    /**
     * 首页 关注的讲解员
     * startIndex   是      Int    当前开始索引
     * num          是      Int    每页大小
     */
    @FormUrlEncoded
    @POST("client/getFocusList")
    fun queryConcernList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<GuideInfo>


    /**
     * 首页 咨询讲解员 搜索关键字
     *
     * keyword   是      String    关键字
     */
    @FormUrlEncoded
    @POST("client/getSearchKeyword")
    fun queryOrangeKeyByInput(@Field("type") type: Int, @Field("keyword") keyword: String): Observable<GuideKeyInfo>


    /**
     * 首页 讲解员列表 按关键字搜索
     */
    @FormUrlEncoded
    @POST("client/getGuideList")
    fun queryGuideListBySearch(@Field("startIndex") startIndex: Int,
                               @Field("num") num: Int,
                               @Field("keyword") keyword: String
    ): Observable<GuideInfo>

    /**
     * 首页 讲解员列表 按条件筛选
     */
    @FormUrlEncoded
    @POST("client/getGuideList")
    fun queryGuideListByFilter(@Field("startIndex") startIndex: Int, // 当前开始索引
                               @Field("num") num: Int, // 数量
                               @Field("isRecommend") isRecommend: Int?, // Integer  否  是否为推荐（0：否，1：是）
                               @Field("isHomeRecommend") isHomeRecommend: Int?, // Integer  否  是否为首页推荐（0：否，1：是）
                               @Field("gender") gender: Int?, // Integer  否  性别（0：男，1：女）
                               @Field("grade") grade: Int?, // Integer  否  讲解员等级
                               @Field("tourTime") tourTime: Int?, // Integer  否  服务时长（小时）
                               @Field("hasLegally") hasLegally: Int?, // Integer  否  是否为已认证用户（0：否，1：是）
                               @Field("language") language: String?, // String  否  语言
                               @Field("region") region: String?, // String  否  讲解区域（逗号隔开）
                               @Field("freeStartTime") freeStartTime: Long?, // long  否  空闲开始时间
                               @Field("freeEndTime") freeEndTime: Long?, // long  否  空闲结束时间
                               @Field("isCarStatus") isCarStatus: Int?, // Integer  否  是否可提供车次（0：否，1：是）
                               @Field("sortType") sortType: Int? // Integer  否  增幅排序方式（0：低到高，1：高到低）
    ): Observable<GuideInfo>

    /**
     * 首页 讲解员列表 按类型
     */
    @FormUrlEncoded
    @POST("client/getGuideListWithType")
    fun queryGuideListByType(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("typeId") typeId: Long?): Observable<GuideInfo>

    /**
     * 获取讲解员类型
     */
    @POST("client/getGuideType")
    fun queryGuideType(): Observable<GuideTypeInfo>

    /**
     * 首页 讲解员详细信息 (Book or Not)
     * userId   是      Long    用户ID
     */
    @FormUrlEncoded
    @POST("client/getGuideInfo")
    fun queryGuideInfo(@Field("userId") userId: Long): Observable<GuideInfo>

    /**
     * 获取用户信息
     * userId   是      Long    用户ID
     */
    @FormUrlEncoded
    @POST("client/getUserInfo")
    fun queryUserInfo(@Field("userId") userId: Long): Observable<UserInfo>

    /**
     * 讲解员空闲日期
     *      guideId    是      Long    讲解员ID
     */
    @FormUrlEncoded
    @POST("client/getGuideFreeTime")
    fun queryFreeTime(@Field("guideId") guideId: Long): Observable<GroupInfo>

    /**
     * 分类动态 - 动态
     *      startIndex    是      Int   页码
     *      userId    是      Long   讲解员  ID
     */
    @FormUrlEncoded
    @POST("client/getGuideArrangeTimeDynamic")
    fun guideArrangeActive(
            @Field("startIndex") startIndex: Int,
            @Field("num") num: Int,
            @Field("userId") userId: Long): Observable<GuideArrangeInfo2Active>

    /**
     * 意见反馈
     * content   是      String    反馈内容
     */
    @FormUrlEncoded
    @POST("client/userFeedback")
    fun feedback(@Field("content") content: String): Observable<EmptyEntity>


    /**
     * 查询景点列表
     */
    @FormUrlEncoded
    @POST("client/getSightsListWithCityId")
    fun queryScenicSpotListByCityId(@Field("cityId") cityId: Long): Observable<ScenicSpotInfo>

    /**
     * 升级版本 (游客)
     */
    @POST("client/getVersion")
    fun queryVersion(): Observable<VersionInfo>

    /**
     * 登陆
     */
    @FormUrlEncoded
    @POST("account/login")
    fun login(@Field("platformId") platformId: String, // 平台用户ID
              @Field("loginType") loginType: Int, //登录方式（0：用密码，1：用验证码）
              @Field("password") password: String?,// 密码
              @Field("smsCode") smsCode: String?, // 短信验证码
              @Field("platform") platform: Int, //来源（0：ios，1：android,2:web，3：小程序）
              @Field("userType") userType: Int): Observable<TouristInfo>

    /**
     * 注册
     */
    @FormUrlEncoded
    @POST("account/register")
    fun register(@Field("platformId") platformId: String, //手机号
                 @Field("password") password: String, //密码
                 @Field("smsCode") smsCode: String, //验证码
                 @Field("fillInvitationCode") fillInvitationCode: String?, //邀请码
                 @Field("client") client: Int, //来源（0：ios，1：android）
                 @Field("userType") userType: Int, //注册人类型(7：游客、2：用户、4：游侠、)
                 @Field("areaCode") areaCode: String //手机区号
    ): Observable<TouristInfo>

    /**
     *  第三方登录
     *
     */
    @FormUrlEncoded
    @POST("account/wxLogin")
    fun loginWx(
        @Field("openId") openId: String, //第三方用户唯一标识
        @Field("userName") userName: String, //用户名称
        @Field("userType") userType: Int, //(1: 微信、 2：QQ)
        @Field("unionid") unionid: String, //第三方unionid
        @Field("icon") icon: String, //第三方头像
        @Field("gender") gender: String //第三方性别
    ): Observable<TouristInfo>

    /**
     * 小程序 - 三方 绑定手机号
     *
     */
    @FormUrlEncoded
    @POST("account/bindingTelephone")
    fun bindPhone(@Field("openId") openId: String,
                  @Field("telephone") telephone: String,
                  @Field("areaCode") areaCode: String,
                  @Field("password") password: String,
                  @Field("smsCode") smsCode: String): Observable<EmptyEntity>


    /**
     * 找回密码
     */
    @FormUrlEncoded
    @POST("account/changePassword")
    fun resetPassword(@Field("platformId") platformId: String, //手机号
                      @Field("userType") userType: Int, // 注册人类型(7：游客、)
                      @Field("password") password: String, //密码
                      @Field("smsCode") smsCode: String //验证码
    ): Observable<EmptyEntity>

    /**
     * 设置支付密码
     */
    @FormUrlEncoded
    @POST("client/setPayPassword")
    fun setPayPassword(@Field("payPassword") payPassword: String): Observable<EmptyEntity>

    /**
     * 获取用户是否设置了支付密码
     */
    @POST("client/getPayPasswordStateWithUserId")
    fun hasPayPassword(): Observable<HasPayPasswordInfo>

    /**
     * 忘记支付密码
     */
    @FormUrlEncoded
    @POST("client/changePayPassword")
    fun resetPayPassword(@Field("smsCode") smsCode: String, //验证码
                         @Field("platformId") platformId: String, //手机号
                         @Field("payPassword") payPassword: String //密码
    ): Observable<EmptyEntity>


    /**
     * 当前用户余额明细
     */
    @FormUrlEncoded
    @POST("client/getUserBalanceLog")
    fun queryBalanceLog(@Field("startIndex") startIndex: Int, //当前开始索引
                        @Field("num") num: Int //页面大小
    ): Observable<BalanceLogInfo>

    /**
     * 确认充值
     */
    @FormUrlEncoded
    @POST("visitor/createRecharge")
    fun recharge(@Field("price") price: Float, //充值金额
                 @Field("payType") payType: Int //支付方式(1：支付宝，2：微信，3：余额支付，4：线下支付)
    ): Observable<PayInfo>

    /**
     * 获取个人中心信息
     */
    @FormUrlEncoded
    @POST("client/getVisitorInfo")
    fun queryTouristInfo(@Field("userId") userId: Long): Observable<TouristInfo>

    /**
     * 获取订单列表
     */
    @FormUrlEncoded
    @POST("order/getOrderList")
    fun queryOrderList(@Field("startIndex") startIndex: Int, // 当前开始索引
                       @Field("num") num: Int,               // 页面大小
                       @Field("status") status: Int          // 订单状态 0：申请中 1：确认中 2：讲解中 3：确认完成 5：退款 6：已关闭
    ): Observable<OrderInfo>

    /**
     * 获取订单数据
     */
    @FormUrlEncoded
    @POST("order/getOrderInfo")
    fun queryOrderInfo(@Field("order_no") order_no: String // 订单号
    ): Observable<OrderInfo>

    /**
     * 申请退款
     */
    @FormUrlEncoded
    @POST("visitor/visitorApplyRefund")
    fun refundOrder(@Field("order_no") order_no: String, // 订单号
                    @Field("refundReason") refundReason: String // 退款原因
    ): Observable<EmptyEntity>

    /**
     * 取消订单
     */
    @FormUrlEncoded
    @POST("visitor/visitorCancelOrder")
    fun cancelOrder(@Field("order_no") order_no: String, // 订单号
                    @Field("cancelReason") cancelReason: String // 取消原因
    ): Observable<EmptyEntity>

    /**
     * 创建订单
     */
    @FormUrlEncoded
    @POST("visitor/createOrder")
    fun createOrder(@Field("guideId") guideId: Long, // 讲解员ID
                    @Field("startTime") startTime: Long, // 预约开始时间
                    @Field("endTime") endTime: Long, // 预约结束时间
                    @Field("serverCharge") serverCharge: Float, // 服务费
                    @Field("additionalCosts") additionalCosts: Float, // 附加费
                    @Field("visitorNum") visitorNum: Int, // 讲解人数
                    @Field("endLocation") endLocation: String, // 结束位置
                    @Field("explain") explain: String, // 备注
                    @Field("groupId") groupId: String?, // 群聊ID
                    @Field("isCar") isCar: Int, // 是否用车
                    @Field("carServerPrice") carServerPrice: Float?, // 用车服务费
                    @Field("carTime") carTime: String? // 用车时长
    ): Observable<OrderInfo>

    /**
     * 获取支付证书
     */
    @FormUrlEncoded
    @POST("visitor/paymentOrder")
    fun payOrder(
        @Field("order_no") order_no: String,
        @Field("payType") payType: Int, //支付类型（1：支付宝，2：微信，3：余额，4：线下支付）
        @Field("payPassword") payPassword: String
    ): Observable<PayOrderInfo>

    /**
     * 发起聊天 - 游客申请加入群
     */
    @FormUrlEncoded
    @POST("visitor/visitorApplyGroup")
    fun applyGroup(@Field("identificationCode") identificationCode: String): Observable<EmptyEntity>

    /**
     * 游客投诉群
     */
    @FormUrlEncoded
    @POST("visitor/visitorComplain")
    fun complaintsGroup(@Field("visitorId") visitorId: Long,
                        @Field("groupId") groupId: String,
                        @Field("telephone") telephone: String,
                        @Field("content") content: String): Observable<EmptyEntity>

    /**
     * 获取国家中英文简写
     */
    @FormUrlEncoded
    @POST("client/getAreaCode")
    fun queryPhoneAreaCode(@Field("client") client: Int, @Field("version") version: Int): Observable<PhoneAreaInfo>

    /**
     * 获取短信验证码
     */
    @FormUrlEncoded
    @POST("smsCode/getMobileCode")
    fun queryVerificationCode(@Field("s") s: String,
                              @Field("areaCode") areaCode: String,
                              @Field("mobile") mobile: String,
                              @Field("type") type: Int,
                              @Field("userType") userType: Int): Observable<EmptyEntity>

    /**
     * 校验短信验证码
     */
    @FormUrlEncoded
    @POST("smsCode/validateCode")
    fun assertVerifyCodeRight(@Field("mobile") mobile: String,
                              @Field("code") code: String,
                              @Field("type") type: Int): Observable<EmptyEntity>

    /**
     * 获取上传图片需要的token
     */
    @POST("client/getUploadToken")
    fun queryUploadToken(): Observable<PictureUploadTokenInfo>

    /**
     * 处理讲解员关注
     * @param opType        是否关注  1为关注 0为未关注
     * @param guideId       讲解员ID
     */
    @FormUrlEncoded
    @POST("client/focusOP")
    fun concernGuide(@Field("guideId") guideId: Long, @Field("OPType") opType: Int): Observable<EmptyEntity>

    /**
     * 查询评价详情
     * @param id            评价ID
     */
    @FormUrlEncoded
    @POST("evaluation/getEvaluationInfo")
    fun queryEvaluationInfo(@Field("id") id: Long): Observable<EvaluationInfo>

    /**
     * 查询自己的评价列表
     */
    @FormUrlEncoded
    @POST("evaluation/getEvaluationList")
    fun querySelfEvaluationList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<EvaluationInfo>

    /**
     * 发表评价
     */
    @FormUrlEncoded
    @POST("evaluation/publishEvaluation")
    fun createEvaluation(@Field("server1") server1: Int,
                         @Field("server2") server2: Int,
                         @Field("ability1") ability1: Int,
                         @Field("ability2") ability2: Int,
                         @Field("ability3") ability3: Int,
                         @Field("evaScore") evaScore: Int,
                         @Field("guideId") guideId: Long,
                         @Field("evaContent") evaContent: String,
                         @Field("isMould") isMould: Int,
                         @Field("groupId") groupId: String,
                         @Field("customEvaluation") customEvaluation: String
    ): Observable<EmptyEntity>

    /**
     * 获取群的自定义评价项
     */
    @FormUrlEncoded
    @POST("client/getCustomEvaluationWithGroupId")
    fun queryEvaluationCustomItemList(@Field("groupId") groupId: String): Observable<EvaluationCustomInfo>

    /**
     * 获取评价模板文字
     */
    @POST("client/getEvaluationMould")
    fun queryEvaluationTemplateText(): Observable<EvaluationTemplateTextInfo>

    /**
     * 查询讲解员评价列表
     * @param guideId       讲解员ID
     * @param type          类型（0:好评,1:中评,2差评）
     * comment number //: 800,
     * goodCommentPro string //: -100.00,
     * mediumCommentCount number //: 800,
     * goodCommentCount number //: 1000
     */
    @FormUrlEncoded
    @POST("evaluation/getGuideEvaluationListNew")
    fun queryGuideEvaluationList(
            @Field("startIndex") startIndex: Int,
            @Field("num") num: Int,
            @Field("guideId") guideId: Long,
            @Field("type") type: Int
    ): Observable<EvaluationInfo>

    /**
     * 游客账户管理设置状态
     * @param setupType             状态（0：日志，1：推送）
     * @param content               是否开启(0：关闭，1：开启)
     */
    @FormUrlEncoded
    @POST("client/setUserSetup")
    fun changeUserSettingsConfig(@Field("setupType") setupType: Int, @Field("content") content: String): Observable<EmptyEntity>

    /**
     * 修改游客个人信息
     * @param nickName              昵称
     * @param icon                  头像
     * @param gender                性别(0: 男 1: 女 )
     */
    @FormUrlEncoded
    @POST("visitor/modVisitorObj")
    fun editTouristInfo(
            @Field("nickName") nickName: String,
            @Field("icon") icon: String,
            @Field("gender") gender: Int
    ): Observable<EmptyEntity>

    /**
     * 获取游客群组列表
     * @param startIndex            开始索引
     * @param num                   每页大小
     * @param type                  群分类 （0代表评价1代表讲解，充值）
     */
    @FormUrlEncoded
    @POST("group/getGroupList")
    fun queryGroupList(
            @Field("startIndex") startIndex: Int,
            @Field("num") num: Int,
            @Field("type") type: Int
    ): Observable<GroupInfo>

    /**
     * 根据讲解员ID获取群组列表
     */
    @FormUrlEncoded
    @POST("client/getGroupListWithGuideId")
    fun queryGroupListForGuideId(
            @Field("startIndex") startIndex: Int,
            @Field("num") num: Int,
            @Field("guideId") guideId: Long,
            @Field("type") type: Int
    ): Observable<GroupInfo>

    /**
     * 获取群信息
     */
    @FormUrlEncoded
    @POST("group/getGroupInfo")
    fun queryGroupInfo(@Field("groupId") groupId: String): Observable<GroupInfo>

    /**
     * 获取当月的群时间
     */
    @FormUrlEncoded
    @POST("visitor/getThisMonthGroupTime")
    fun queryGroupInfoByMonth(@Field("month") month: Long): Observable<GroupInfo>

    /**
     * 获取群中的讲解员列表
     */
    @FormUrlEncoded
    @POST("group/getGroupGuideList")
    fun queryGroupMemberGuideList(@Field("groupId") groupId: String): Observable<GuideInfo>

    /**
     * 获取群中的游客列表
     */
    @FormUrlEncoded
    @POST("group/getGroupVisitorList")
    fun queryGroupMemberTouristList(@Field("groupId") groupId: String): Observable<GuideInfo>

    /**
     * 我的 - 系统消息列表
     */
    @FormUrlEncoded
    @POST("message/getSystemMessageList")
    fun queryMsgSystemList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgSysInfo>

    /**
     * 我的 - 消息列表
     *      startIndex   是      Int    开始条数
     *      num          是      Int    每页条数
     */
    @FormUrlEncoded
    @POST("message/getEvaluationMessageList")
    fun queryMsgEvaluationList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgEvaInfo>

    /**
     * 我的 - 消息列表
     *      startIndex   是      Int    开始条数
     *      num          是      Int    每页条数
     */
    @FormUrlEncoded
    @POST("message/getOrderMessageList")
    fun queryMsgOrderList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgOrderInfo>

    /**
     * 我的 - 消息列表
     *      startIndex   是      Int    开始条数
     *      num          是      Int    每页条数
     */
    @FormUrlEncoded
    @POST("message/getBalanceMessageList")
    fun queryMsgBalanceList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgBalanceInfo>

    /**
     * 查询群评价情况
     */
    @FormUrlEncoded
    @POST("visitor/getIsEvaluationWithGroupId")
    fun queryGroupEvaluationInfoList(@Field("groupId") groupId: String): Observable<EvaluationDetailInfo>

    /**
     * 游客查询群中讲解员通知列表
     *      startIndex   是      Int    开始条数
     *      num          是      Int    每页条数
     */
    @FormUrlEncoded
    @POST("message/getGroupUpdateMessageList")
    fun queryGroupUpdateMessageList(@Field("startIndex") startIndex: Int,
                                    @Field("num") num: Int): Observable<MsgGroupUpdateInfo>

    /**
     * 获取消息总览
     */
    @POST("message/getMessageList")
    fun queryMessageAllInfo(): Observable<MsgAllInfo>


    /**************************************************************************************************************************
     *                                                     讲解
     **************************************************************************************************************************
     */


    /**
     * 查询游客待评价的群列表
     *      startIndex      是    Int    开始条数
     *      num             是    Int    每页条数
     */
    @FormUrlEncoded
    @POST("evaluationNew/getWaitEvaGroupListByUser")
    fun userCenterEvaGroupUnhandledList(@Field("startIndex") startIndex: Int,
                                        @Field("num") num: Int): Observable<EvaluationInfo>

    /**
     * 用户中心讲解评价界面  查询游客的评价列表
     *      startIndex      是    Int       开始条数
     *      num             是    Int       每页条数
     *      evaType         是    String    评价类型
     */
    @FormUrlEncoded
    @POST("evaluationNew/getVisitorEvaList")
    fun userCenterEvaList(@Field("startIndex") startIndex: Int,
                          @Field("num") num: Int,
                          @Field("evaType") evaType: String): Observable<EvaluationInfo>

    /**
     * 获取待评景点列表
     */
    @FormUrlEncoded
    @POST("evaluationNew/getWaitEvaSightListByUser")
    fun userCenterEvaScenicSpotUnhandledList(
            @Field("startIndex") startIndex: Int,
            @Field("num") num: Int
    ): Observable<EvaluationInfo>

    /**
     * 游客查询群讲解评价景点列表
     */
    @FormUrlEncoded
    @POST("evaluationNew/getSightEvaluationListByGroupId")
    fun liveEvaGroupList(
            @Field("startIndex") startIndex: Int, @Field("num") num: Int,
            @Field("type") type: String,
            @Field("isContent") isContent: String,
            @Field("groupId") groupId: String
    ): Observable<EvaluationInfo>


    /**
     * 游客查询群讲解评价列表
     *      startIndex      是     Int       开始条数
     *      num             是     Int       每页条数
     *      type            是     String    类型(0:好评,1:中评,2差评)
     *      isContent       是     String    0:内容，1不包含内容
     *      groupId         是     String    群id
     */
    @FormUrlEncoded
    @POST("evaluationNew/getExplainEvaluationListByGroupId")
    fun liveEvaScenicSpotList(@Field("startIndex") startIndex: Int,
                              @Field("num") num: Int,
                              @Field("type") type: String,
                              @Field("isContent") isContent: String,
                              @Field("groupId") groupId: String
    ): Observable<EvaluationInfo>

    /**
     * 游客查询群未评价讲解评价景点
     *      startIndex      是     Int       开始条数
     *      num             是     Int       每页条数
     *      groupId         是     String    群id
     */
    @FormUrlEncoded
    @POST("evaluationNew/getWaitEvaSightListByGroupId")
    fun liveEvaScenicSpotUnhandledList(@Field("startIndex") startIndex: Int,
                                       @Field("num") num: Int,
                                       @Field("groupId") groupId: String
    ): Observable<EvaluationInfo>

    /**
     * 游客查询群讲解评价界面 发表评价
     *      evaScore           是     String    评分 1到5
     *      groupId            是     String    群id
     *      evaContent         是     String    评论
     *      sightId            是     String    景点id
     *      isCustomizeSight   是     String    标识(1:定制景点)
     */
    @FormUrlEncoded
    @POST("evaluationNew/visitorEvaLiveGuideBySight")
    fun liveEvaScenicSpotCreate(@Field("evaScore") evaScore: String,
                                @Field("groupId") groupId: String,
                                @Field("evaContent") evaContent: String,
                                @Field("sightId") sightId: String,
                                @Field("isCustomizeSight") isCustomizeSight: String
    ): Observable<EmptyEntity>


    /**
     * 游侠查询讲解评价
     * @param id 评价讲解ID
     */
    @FormUrlEncoded
    @POST("evaluation/getEvaluationOrderInfo")
    fun queryTaEvaluationInfo(@Field("id") id: Long): Observable<EvaluationInfo>

    /**
     * 游侠查询讲解评价列表
     * <p>
     * 1: 表示讲解员已给游客评价              ==> 对应游客的评价列表
     * 2: 表示游客给讲解员的评价               ==> 对应讲解员的评价列表
     * 3: 表示讲解员给游客的评价标签开始       ==> 对应游客的评价列表
     * 4: 表示游客给讲解员的评价标签开始       ==> 对应讲解员的评价列表
     */
    @FormUrlEncoded
    @POST("evaluation/getGuideEvaluationOrderList")
    fun queryGuideTaEvaluationList(@Field("startIndex") startIndex: Int,
                                   @Field("num") num: Int,
                                   @Field("guideId") guideId: Long,
                                   @Field("type") type: Int
    ): Observable<EvaluationInfo>

    /**
     * 讲解员讲解景点汇总
     */
    @FormUrlEncoded
    @POST("speech/SpeechSight/speech")
    fun guideInfoEvaScenicSpotSummary(@Field("startIndex") startIndex: Int,
                                      @Field("num") num: Int,
                                      @Field("userId") userId: Long
    ): Observable<LiveSpeechInfo>

    /**
     * 按讲解员查询评价列表
     */
    @FormUrlEncoded
    @POST("evaluationNew/getEvaluationListByGuideId")
    fun guideInfoEvaGroupList(@Field("startIndex") startIndex: Int,
                              @Field("num") num: Int,
                              @Field("evaType") evaType: String,
                              @Field("guideId") guideId: String,
                              @Field("type") type: String,
                              @Field("isContent") isContent: String,
                              @Field("userType") userType: String
    ): Observable<EvaluationInfo>

    /**
     * 按景点查询讲解评价列表
     */
    @FormUrlEncoded
    @POST("evaluationNew/getExplainEvaluationListBySightId")
    fun guideInfoEvaScenicSpotList(@Field("startIndex") startIndex: Int,
                                   @Field("num") num: Int,
                                   @Field("sightId") sightId: String,
                                   @Field("isCustomizeSight") isCustomizeSight: String,
                                   @Field("guideId") guideId: String,
                                   @Field("type") type: String,
                                   @Field("isContent") isContent: String
    ): Observable<EvaluationInfo>

    /**
     * 游客创建  群讲解评评价
     *      serverScore         是     int    服务分数  1到5
     *      abilityScore        是     int    能力    1到5
     *      groupId             是     string  群ID
     *      evaContent          是     string 评价内容
     *      label               是     string eg: 很不错
     */
    @FormUrlEncoded
    @POST("evaluationNew/visitorEvaLiveGroup")
    fun liveEvaGroupCreate(@Field("serverScore") serverScore: Int,
                           @Field("abilityScore") abilityScore: Int,
                           @Field("groupId") groupId: String,
                           @Field("evaContent") evaContent: String,
                           @Field("label") label: String
    ): Observable<EmptyEntity>

    /**
     * 轮播图 直播相关 查询群行程讲解
     *      groupId     是   String 群id
     */
    @FormUrlEncoded
    @POST("speech/visitor/group/getGroupTravel")
    fun liveGroupTripList(@Field("groupId") groupId: String): Observable<LiveScenicSpotLiveInfo>

    /**
     * 轮播图 直播相关 查询群赠送的礼物
     * startIndex      是     Int       开始条数
     * num             是     Int       每页条数
     * groupId         是     String    群id
     */
    @FormUrlEncoded
    @POST("speech/Visitor/sentOutGifts")
    fun liveGroupSentGiftList(@Field("startIndex") startIndex: Int,
                              @Field("num") num: Int,
                              @Field("groupId") groupId: String
    ): Observable<LiveGiftInfo>

    /**
     * 轮播图 直播相关 赠送礼物
     * giftCount          是     int    赠送数量
     * giftId             是     int    礼物ID
     * groupId            是     String 群ID
     * sightId            是     int    景点ID
     * type               是     int    (0:景点文案；1：景点音频)
     * isCustomizeSight   是     int    是否定制景点：0否 1是
     */
    @FormUrlEncoded
    @POST("speech/Visitor/sendGift")
    fun livePayForGift(@Field("giftCount") giftCount: Int,
                       @Field("giftId") giftId: Int,
                       @Field("groupId") groupId: String,
                       @Field("sightId") sightId: Int,
                       @Field("type") type: Int,
                       @Field("isCustomizeSight") isCustomizeSight: Int,
                       @Field("payType") payType: Int, // int    是   支付方式(1：支付宝，2：微信，3：余额支付)
                       @Field("password") password: String): Observable<PayInfo>

    /**
     * 轮播图 直播相关 获取礼物列表
     */
    @POST("speech/Gift/giftLists")
    fun liveGiftList(): Observable<LiveGiftInfo>

    /**
     * 轮播图 直播相关 查询群聊及直播 根据景点id
     */
    @FormUrlEncoded
    @POST("speech/visitor/Sight/liveing")
    fun liveScenicSpotLivingGroupList(@Field("startIndex") startIndex: Int,
                                      @Field("num") num: Int,
                                      @Field("sightId") sightId: Int): Observable<LiveScenicSpotLiveInfo>

    /**
     * 轮播图 直播相关 加入直播
     * code 群ID
     */
    @FormUrlEncoded
    @POST("speech/Visitor/joinGroup")
    fun liveGroupJoin(@Field("code") code: String): Observable<JoinGroup>

    /**
     * 轮播图 直播相关 支付进入直播
     * groupId            是   String 群ID
     * sightId            是   String 景点ID
     * isCustomizeSight   是   String 是否定制景点：0否 1是
     * payType            是   int    是   支付方式(1：支付宝，2：微信，3：余额支付)
     * password           否   string 余额支付必填
     */
    @FormUrlEncoded
    @POST("speech/Visitor/payJoinGroup")
    fun liveGroupJoinByPay(@Field("groupId") groupId: String,
                           @Field("sightId") sightId: String,
                           @Field("isCustomizeSight") isCustomizeSight: String,
                           @Field("payType") payType: Int,
                           @Field("money") money: String,
                           @Field("password") password: String,
                           @Field("sign") sign: String,
                           @Field("source") source: Int // 交易类型（0：微信打开，1：支付宝打开）
    ): Observable<PayInfo>

    /**
     * 轮播图 直播相关 获取群的成员类型
     */
    @FormUrlEncoded
    @POST("speech/Visitor/isGroupUser")
    fun liveGroupInfoSelfMemberType(@Field("groupId") groupId: String): Observable<LiveGroupMyMemberTypeInfo>

    /**
     * 退出群
     */
    @FormUrlEncoded
    @POST("speech/Visitor/exitGroup")
    fun liveGroupExit(@Field("groupId") groupId: String): Observable<EmptyEntity>

    /**
     * 轮播图 直播相关 退出直播
     */
    @FormUrlEncoded
    @POST("speech/Visitor/exitLive")
    fun liveGroupLiveExit(@Field("groupId") groupId: String): Observable<EmptyEntity>

    /**
     * 轮播图 直播相关 查询群信息
     */
    @FormUrlEncoded
    @POST("speech/visitor/Group/groupInfo")
    fun liveGroupInfo(@Field("groupId") groupId: String): Observable<LiveGroupInfo>

    /**
     * 查询当前进行中的群
     */
    @POST("speech/Visitor/goingGroup")
    fun liveGroupCurrInfo(): Observable<LiveGroupInfo>

    /**
     * 查询群信息  直播功能  我的页面 查询群聊结构
     */
    @FormUrlEncoded
    @POST("client/groupInfo")
    fun clientLiveGroupInfo(@Field("groupId") groupId: String): Observable<LiveGroupInfo>

    /**
     * 查询群列表  直播功能  我的页面
     */
    @FormUrlEncoded
    @POST("speech/visitor/group/groupList")
    fun liveGroupList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("status") status: Int): Observable<LiveGroupInfo>

    /**
     * 查询是否已加入直播 根据 群、景点和定制景点  ID
     */
    @FormUrlEncoded
    @POST("speech/visitor/live/isExistLive")
    fun liveGroupIsJoined(@Field("groupId") groupId: String,
                          @Field("sightId") sightId: String,
                          @Field("isCustomizeSight") isCustomizeSight: String): Observable<LiveGroupIsJoinedInfo>

    /**
     * 查找附近的讲解员
     */
    @FormUrlEncoded
    @POST("speech/visitor/speech/nearSpeech")
    fun liveSearchGuideList(@Field("startIndex") startIndex: Int,
                            @Field("num") num: Int,
                            @Field("sort") sort: Int,
                            @Field("longitude") longitude: String,
                            @Field("latitude") latitude: String
    ): Observable<LiveSearchNearbyGroupInfo>


    /**************************************************************************************************************************
     *                                                 直播 景点相关（行程 讲解）
     **************************************************************************************************************************
     */

    /**
     * 直播讲解员景点信息
     *      id                  是      Int     景点ID
     *      isCustomizeSight    是      Int     是否定制景点（0：否，1：是）
     */
    @FormUrlEncoded
    @POST("client/getSupplierSightsInfo")
    fun liveScenicSpotInfo(@Field("id") id: Int,
                           @Field("isCustomizeSight") isCustomizeSight: Int
    ): Observable<LiveSupplierScenicSpotInfo>

    /**
     * 获取群组行程的图片
     */
    @FormUrlEncoded
    @POST("travel/getTravelListWithGroupId")
    fun queryTripImage(@Field("groupId") groupId: String, @Field("travelType") travelType: Int): Observable<ScenicSpotsInfoForQuery>

    /**
     * 获取群游记
     *      travelType        是     Integer 查询状态（0查询游记，1查询行程，3查询全部）
     */
    @FormUrlEncoded
    @POST("travel/getTravelListWithGroupId")
    fun queryTrip(@Field("groupId") groupId: String,
                  @Field("travelType") travelType: Int
    ): Observable<ScenicSpotsInfoForQuery>


    /**************************************************************************************************************************
     *                                                     拼单
     **************************************************************************************************************************
     */

    /**
     * 获取促销活动信息
     */
    @POST("speech/promotion/Activity/checkActivity")
    fun checkActivity(): Observable<ActivityAngelInfo>

    /**
     * 获取活动列表
     *      productId             true    String  景点ID
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/getActivityList")
    fun getActivityList(@Field("startTime") startTime:String,@Field("productId")productId:String,
                        @Field("endTime")endTime:String,@Field("startIndex")startIndex:Int?=0,
                        @Field("num")num:Int?=0): Observable<Activity>

    /**
     * 获取景点的拼单活动列表
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/getSightActivityList")
    fun getSightActivityList(@Field("startIndex") startIndex: Int, @Field("num") num: Int,
                             @Field("sightId") sightId: String,
                             @Field("isCustomizeSight") isCustomizeSight: String): Observable<Activity>

    /**
     * 获取拼单排期统计
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/stats")
    fun getScheduleList(@Field("productId") productId: String,
                        @Field("startTime") startTime: String,
                        @Field("endTime") endTime: String): Observable<Stat>

    /**
     * 获取我的拼单活动列表
     *      status             true    String  0:已预约 1:已成团 2:已过期
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/getSubscribeList")
    fun getSubscribeList(@Field("startIndex") startIndex: Int, @Field("num") num: Int,
                         @Field("status") status: String): Observable<Activity>

    /**
     * 获取我的未支付拼单活动列表
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/unPaySubscribeList")
    fun getUnPaySubscribeList(@Field("startIndex") startIndex: Int, @Field("num") num: Int,
                              @Field("status") status: String): Observable<Activity>


    /**
     * 获取拼单活动列表详情
     *      id                     true    String  活动ID
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/getActivity")
    fun getSubscribe(@Field("id") id:String): Observable<Activity>

    /**
     * 获取拼单预购订单
     *      peopleList             true    String  订单人数
     *      number                 true    String  订单人数
     *      activityId             true    String  活动ID
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/createOrder")
    fun createOrder(
            @Field("activityId") activityId:String,
            @Field("peopleList") peopleList:String,
            @Field("number") number:String,
            @Field("flag") flag:String,
            @Field("couponId") couponId:String,
            @Field("source") source:String): Observable<ExplainOrder>

    /**
     * 获取拼单活动订单信息详情
     *      activityId            true    String  活动ID
     *      orderNo               true    String  订单编号
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupOrder/orderInfo")
    fun getOrderInfo(
            @Field("activityId") activityId:String,
            @Field("orderNo") orderNo:String): Observable<Activity>

    /**
     * 支付宝微信支付
     *      orderNo                true    String  订单编号
     *      payType                true    String  支付类型(1:支付宝,2:微信)
     *      password               false   String
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupOrder/rePay")
    fun explainRePay(@Field("orderNo") orderNo: String, @Field("payType") payType: String, @Field("password") password: String): Observable<PayInfo>

    /**
     * 游侠取消拼单订单
     *      orderNo             true    String  订单编号
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupOrder/cancelOrder")
    fun explainCancelOrder(@Field("orderNo") orderNo:String): Observable<EmptyEntity>


    /**
     * 指定活动参与游客的名称列表
     *      activityId                   true    String  活动ID
     *      startIndex                   true    int     开始索引
     *      num                          true    int     个数
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/getSubscriberList")
    fun getSubscriberList(
            @Field("startIndex") startIndex:Int,
            @Field("num") num:Int,
            @Field("activityId") activityId:String): Observable<Follower>

    /**
     * 获取取消拼单游客的名称列表
     *      activityId                   true    String  活动ID
     *      orderNo                      true    String  订单Id
     *      startIndex                   true    int     开始索引
     *      num                          true    int     个数
     */
    @FormUrlEncoded
    @POST("speech/visitor/GroupPooling/getUnSubscriberList")
    fun getUnSubscriberList(@Field("startIndex") startIndex:Int,
                            @Field("num") num:Int,
                            @Field("activityId") activityId:String,
                            @Field("orderNo") orderNo:String): Observable<Follower>

    /**
     * 获取拼单分享
     *      activityId                   true    String  拼单活动Id
     *      productId                    true    String  产品Id
     */
    @FormUrlEncoded
    @POST("speech/visitor/Share/doIt")
    fun explainShare(
            @Field("productId") productId:String,
            @Field("activityId") activityId:String): Observable<EmptyEntity>

    /**
     * 获取产品详情
     */
    @FormUrlEncoded
    @POST("speech/visitor/Product/info")
    fun getProductInfo(
            @Field("id") id:String): Observable<ProductInfo>

    /**
     * 获取拼单列表
     */
    @FormUrlEncoded
    @POST("speech/visitor/Product/lists")
    fun getProductList(
            @Field("startIndex") startIndex:Int,
            @Field("num") num:Int,
            @Field("isRecommend") isRecommend:String): Observable<ProductInfo>

    /**
     * 获取讲解员的产品列表
     */
    @FormUrlEncoded
    @POST("speech/visitor/Product/GudieProductLists")
    fun getGuideProductList(
            @Field("userId") userId:String,
            @Field("startIndex") startIndex:Int,
            @Field("num") num:Int): Observable<ProductInfo>

    /**
     * 拼单系列 - 消费券
     *     couponStatus      true    String  0:可使用 1:已使用 2:已过期
     *     discountPrice     true    String  0:满减顺序 1:优惠价格顺序
     *     overStatus        true    String  0:倒计时顺序 1:优惠价格顺序
     * 备注： 0:固定值 1:根据条件搜索
     */
    @FormUrlEncoded
    @POST("speech/Visitor/getCoupons")
    fun getCouponList(
            @Field("startIndex") startIndex:Int,
            @Field("num") num:Int,
            @Field("couponType") couponType:String,
            @Field("couponStatus") couponStatus:String,
            @Field("discountPrice") discountPrice:String,
            @Field("overStatus") overStatus:String): Observable<Coupon>

    /**************************************************************************************************************************
     *                                                     游客 结束
     **************************************************************************************************************************
     */


    /**
     * 退出登陆
     */
    @POST("client/logout")
    fun logout(): Observable<EmptyEntity>

    /**
     * 游客注销用户
     */
    @POST("account/unRegisterUser")
    fun accountUnregister(): Observable<EmptyEntity>

    /**
     * 开始直播 获取 token
     */
    @FormUrlEncoded
    @POST("client/getToken")
    fun queryAgoraToken(@Field("uid") uid: String,
                        @Field("channelName") channelName: String?
    ): Observable<AgoraToken>

    /**
     * 获取提示规则
     * @param type type 类型（0：完善资料，1：服务时间：2：服务费：3：个人介绍，4：绿卡说明）
     */
    @FormUrlEncoded
    @POST("client/getInstructions")
    fun queryInstructions(@Field("type") type: Int): Observable<InstructionInfo>

    /**
     * 查询抽奖活动列表
     */
    @FormUrlEncoded
    @POST("visitor/getGroupVisitor")
    fun raffleActive(@Field("groupId") groupId: String, @Field("visitorId") visitorId: Long): Observable<RaffleActiveInfo>

    /**
     * 抽奖
     */
    @FormUrlEncoded
    @POST("visitor/visitorLuckDraw")
    fun raffleJoin(@Field("groupId") groupId: String): Observable<RaffleResultInfo>

    /**
     * 查询奖品列表
     */
    @FormUrlEncoded
    @POST("client/getPrizeList")
    fun queryRafflePrizeList(@Field("groupId") groupId: String): Observable<RaffleInfo>

    /**
     * 获取配置表中的数据，比如服务时长等
     */
    @POST("position/getPositionTime")
    fun queryPositionConst(): Observable<PositionConstInfo>

    /**
     * 获取服务等级
     */
    @POST("client/getGrade")
    fun queryGuideFilterLevelList(): Observable<GuideFilterLevelInfo>

    /**
     * 获取服务时长
     */
    @POST("client/getTourTime")
    fun queryGuideFilterTimeList(): Observable<GuideFilterTimeInfo>

    /**
     * 获取车辆类型
     */
    @POST("client/getCarType")
    fun queryCertificateCarType(): Observable<CertificateCarInfo>

    /**
     * 是否启用用户灰框提示
     */
    @FormUrlEncoded
    @POST("group/getGroupVisitorNotList")
    fun queryGroupMemberTouristGrayList(@Field("groupId") groupId: String): Observable<MemberTouristGrayInfo>

}
