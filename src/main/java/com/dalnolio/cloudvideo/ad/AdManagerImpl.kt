/*
 * Wraps the AMPS ad SDK behind IAdManager as one shared singleton for splash, interstitial and
 * native ads, and sends logs and event reports back through an AdPlugin. initAd reads the stored
 * privacy consent from SharedPreferences and starts the SDK once. loadSplashAd then needs isInit,
 * adEnable and privacyAccess all true and type other than 2 before it builds a request;
 * loadInterstitialAd and loadNativeAd check none of these flags. Splash and interstitial ads show
 * themselves as soon as they load, while a native ad passes its rendered view to the caller's
 * AdLoadCallBack. The mutable fields are shared by every caller, and until bindAdPlugin and
 * bindSplashView have run, the null-safe calls quietly skip logging, reporting and the splash
 * container.
 */
package com.dalnolio.cloudvideo.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import kotlin.LazyThreadSafetyMode
import xyz.adscope.amps.AMPSSDK
import xyz.adscope.amps.ad.interstitial.AMPSInterstitialAd
import xyz.adscope.amps.ad.interstitial.AMPSInterstitialLoadEventListener
import xyz.adscope.amps.ad.nativead.AMPSNativeAd
import xyz.adscope.amps.ad.nativead.AMPSNativeLoadEventListener
import xyz.adscope.amps.ad.nativead.adapter.AMPSNativeAdExpressListener
import xyz.adscope.amps.ad.nativead.inter.AMPSNativeAdExpressInfo
import xyz.adscope.amps.ad.splash.AMPSSplashAd
import xyz.adscope.amps.ad.splash.AMPSSplashLoadEventListener
import xyz.adscope.amps.common.AMPSError
import xyz.adscope.amps.config.AMPSPrivacyConfig
import xyz.adscope.amps.config.AMPSRequestParameters
import xyz.adscope.amps.init.AMPSInitConfig
import xyz.adscope.amps.init.inter.IAMPSInitCallback
import xyz.adscope.amps.tool.util.AMPSScreenUtil

/**
 * The private constructor means the only instance is the one held in the companion's instance
 * property.
 */
class AdManagerImpl private constructor() : IAdManager {

    /**
     * Wall-clock milliseconds at which the latest splash ad finished loading; null until one
     * loads.
     */
    var lastTime: Long? = null

    var adPlugin: AdPlugin? = null

    /**
     * Gates splash loading only. It starts false, so splash ads stay off until
     * setAdEnableValue(true) is called.
     */
    var adEnable = false

    /**
     * Set by setPrivacyAccessValue, but initAd overwrites it with the value stored in
     * SharedPreferences each time it runs.
     */
    var privacyAccess = false

    /**
     * Becomes true as soon as initAd passes its checks, before the SDK reports success or failure.
     * Only setInitValue changes it afterwards.
     */
    var isInit = false

    /**
     * Set by the first loadSplashAd call and kept after that; contexts passed to later calls are
     * used only for that first assignment.
     */
    var context: Context? = null

    /**
     * Splash container: made VISIBLE when a splash ad loads and GONE when it fails or is
     * dismissed.
     */
    var adsParent: FrameLayout? = null

    /**
     * At most one interstitial is held; a new load destroys the previous one before replacing it.
     */
    private var mAMPSInterstitialAd: AMPSInterstitialAd? = null

    /**
     * Timeout handed to every request built in this class.
     */
    var mTotalTime = 5000

    //开屏广告
    private var mSplashAd: AMPSSplashAd? = null

    /**
     * loadSplashAd returns early while this is 2. Because 2 is the default, setAdType must change
     * it before any splash ad is requested.
     */
    var type:Int = 2

    companion object {
        /**
         * Fallback app id used whenever initAd receives a null appId.
         */
        val id = "YOUR_APP_ID"
        //开屏广告
        val spaceID = "116046"
        /**
         * Default native space id, replaced by an "advertId" entry in the arguments map.
         */
        val mNativeId = "116048"
        /**
         * Default interstitial space id, replaced the same way as mNativeId.
         */
        val mInterstitialId: String = "126783"
        val TAG = "AD---> china "

        /**
         * SYNCHRONIZED lazy init makes the first access from any thread build the single instance,
         * and every later access returns that same object.
         */
        val instance: AdManagerImpl by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED, initializer = { AdManagerImpl() })
    }


    /**
     * The consent check comes before the isInit check, so with no stored consent the method
     * returns without touching isInit, and a later call can still initialise.
     */
    override fun initAd(context: Context, appId: String?) {
        adPlugin?.flutterAdLog(TAG, "广告开始初始化 ${isInit}")
        // A missing KEY_PRIVACY_STATUS entry reads as false, so the method stops here.
        val sp = context.getSharedPreferences(AdPlugin.KEY_AD_FILE, Context.MODE_PRIVATE)
        privacyAccess = sp.getBoolean(AdPlugin.KEY_PRIVACY_STATUS, false)
        if (!privacyAccess) {
            adPlugin?.flutterAdLog(TAG, "广告初始化 未设置隐私")
            return
        }

        if (this.isInit) {
            adPlugin?.flutterAdLog(TAG, "广告初始化 已经初始化")
            return
        }
        adPlugin?.flutterAdLog(TAG, "广告初始化 开始初始化")
        // Set before AMPSSDK.init so a second call made while initialisation is still pending
        // returns at the isInit check instead of starting the SDK twice.
        this.isInit = true

        // The SDK receives the secret nested under the "fg_sdk_config" key of the local extra map.
        val localExtraMap: MutableMap<String, Any> =
            HashMap()
        val childMap: MutableMap<String, Any> = HashMap()
        childMap["appSecret"] = "YOUR_APP_SECRET"
        localExtraMap["fg_sdk_config"] = childMap
        AMPSSDK.init(context,
            AMPSInitConfig.Builder()
                .setAppId(appId  ?: id)
                .setAppName("brarinor")
                .setLocalExtraMap(localExtraMap)
                .openDebugLog(true)
                .setAMPSPrivacyConfig(object : AMPSPrivacyConfig() {
                })
                .build(), object : IAMPSInitCallback {
                override fun successCallback() {
                    //广告初始化平台商回调：成功
                    adPlugin?.flutterAdLog(TAG, "广告初始化成功")
                    // Reports the same appId-or-id fallback used for setAppId, so the key stored
                    // by putAdInit matches the id the SDK was started with.
                    adPlugin?.putAdInit(appId ?: id, true)
                }

                override fun failCallback(ampsError: AMPSError) {
                    adPlugin?.flutterAdLog(TAG, "广告初始化失败 $ampsError")
                    adPlugin?.putAdInit(appId ?: id, false)

                    //广告初始化平台商回调：失败 AMPSError内容会包含失败原因
                }
            })
    }

    //设置绑定view，用来展示开屏广告
    override fun bindSplashView(view: FrameLayout) {
        this.adsParent = view
    }

    override fun setAdEnableValue(value: Boolean) {
        this.adEnable = value
    }

    override fun setPrivacyAccessValue(value: Boolean) {
        this.privacyAccess = value
    }

    override fun setInitValue(value: Boolean) {
        this.isInit = value
    }

    override fun setAdType(type: Int) {
        this.type = type
    }


    fun bindAdPlugin(adPlugin: AdPlugin) {
        this.adPlugin = adPlugin
    }

    /**
     * Checks run in a fixed order: init, enable, privacy, type. The first one that fails logs its
     * reason and returns without any request.
     */
    override fun loadSplashAd(context: Context, advertId:String?) {
        if (this.context == null) {
            this.context = context
        }
        if (!isInit) {
            adPlugin?.flutterAdLog(TAG, "未初始化，不加载广告")
            return
        }
        if (!adEnable) {
            adPlugin?.flutterAdLog(TAG, "设置广告不加载，不加载广告")
            return
        }
        if (!privacyAccess) {
            adPlugin?.flutterAdLog(TAG, "隐私协议未确定，不加载广告")
            return
        }

        if(type == 2){
            adPlugin?.flutterAdLog(TAG, "当前非国内，不加载广告")
            return
        }

        //AMPSRequestParameters就是广告请求时需要传递的参数，里面包含了广告开发者申请到的广告位id
        val mRequestParameters = AMPSRequestParameters.Builder()
            .setSpaceId(advertId ?: spaceID) //广告位ID
            .setTimeOut(mTotalTime) //设置超时时长
            .setWidth(AMPSScreenUtil.getScreenWidth(this.context)) //设置广告宽度
            .setHeight(AMPSScreenUtil.getScreenHeight(this.context)) //设置广告高度
            .build()

        //创建SplashAd对象
        //然后调用loadAd方法来加载开屏广告
        mSplashAd = AMPSSplashAd(this.context, mRequestParameters, object : AMPSSplashLoadEventListener() {
            // The listener reads the mSplashAd field, which has already been assigned by the time
            // loadAd runs, so show() reaches the ad object built here.
            override fun onAmpsAdLoaded() {
                lastTime = System.currentTimeMillis()
                //当广告加载成功
                Log.i(TAG, "onAdLoaded")
                //展示开屏广告
                adsParent?.visibility = View.VISIBLE
                mSplashAd?.show(adsParent)
                // Splash reports carry the space the ad was requested for.
                adPlugin?.reportAd(advertId ?: spaceID,false,"onRenderSuccess", "splash_ad")

            }

            // On failure the container is hidden and the ad destroyed, so a blank splash area is
            // not left on screen.
            override fun onAmpsAdFailed(ampsError: AMPSError) {
                //当广告加载失败，执行该方法
                adPlugin?.flutterAdLog(TAG, "onAdFailedToLoad:" + ampsError.toString())
                adPlugin?.reportAd(advertId ?: spaceID,false,"onRenderFail", "splash_ad", ampsError.toString())
                adsParent?.visibility = View.GONE
                mSplashAd?.destroy()
            }

            override fun onAmpsAdShow() {
                //广告展示回调
                adPlugin?.flutterAdLog(TAG, "onAdShown")
                adPlugin?.reportAd(advertId ?: spaceID,false,"onAdShow","splash_ad")
            }

            // Dismissal cleans up the same way as failure: hide the container, then destroy the
            // ad.
            override fun onAmpsAdDismiss() {
                //广告关闭回调，同时销毁开屏广告
                adPlugin?.flutterAdLog(TAG, "onAmpsAdDismiss")
                adPlugin?.reportAd(advertId ?: spaceID,false,"onAdClosed", "splash_ad")
                adsParent?.visibility = View.GONE
                mSplashAd?.destroy()
            }

            override fun onAmpsAdClicked() {
                //广告点击回调，开发者可以做监测
                adPlugin?.flutterAdLog(TAG, "onAdClick")
                adPlugin?.reportAd(advertId ?: spaceID,false,"onAdClicked","splash_ad")
            }
        })
        // Loading starts only after the field has been assigned, because the callbacks above reach
        // the ad through mSplashAd.
        mSplashAd?.loadAd()

    }

    /**
     * No request is made; the callback is never invoked, and the empty wrapper is returned at
     * once.
     */
    override fun loadBannerAd(context: Context, id: String?, adLoadCallBack: AdLoadCallBack): IAdWrapper {
        return EmptyAdWrapper()
    }

    /**
     * Optional map entries are parsed by text. For example, width 320.0 becomes "320.0", then
     * 320.0, then 320. A value that does not parse as a number, including a present but null entry
     * that becomes "null", throws NumberFormatException.
     */
    override fun loadInterstitialAd(activity: Activity, arguments: Any?) {
        // The default width is the screen width of the given activity.
        var width = AMPSScreenUtil.getScreenWidth(activity);
        // Height 0 is passed when the caller gives none.
        var height = 0
        var advertId = mInterstitialId

        if (arguments is Map<*, *>) {
            if (arguments.containsKey("width")) {
                width = arguments["width"].toString().toDouble().toInt()
            }
            if (arguments.containsKey("height")) {
                height = arguments["height"].toString().toDouble().toInt()
            }
            if(arguments.containsKey("advertId")) {
                // Any value is turned into text with toString, so a null value becomes the space
                // id "null".
                advertId = arguments["advertId"].toString()
            }

            adPlugin?.flutterAdLog(TAG, "开始加载插屏广告 使用自定义宽高：${width} X ${height} ")
        }else{
            adPlugin?.flutterAdLog(TAG, "开始加载插屏广告 使用默认宽高：${width} X 0 ")

        }

        //创建RequestParameters，指定广告加载时传递的参数
        val mRequestParameters = AMPSRequestParameters.Builder()
            .setSpaceId(advertId) //广告位ID
            .setWidth(width)          // 广告宽度
            .setHeight(height)        // 广告高度
            .setTimeOut(mTotalTime) //设置超时时长
            .build()
        // Destroying the old interstitial before creating the new one leaves only the newest ad
        // held in the field.
        if(mAMPSInterstitialAd != null) {
            mAMPSInterstitialAd?.destroy()
        }
        //创建插屏广告，需要传递Activity
        mAMPSInterstitialAd = AMPSInterstitialAd(activity, mRequestParameters, object : AMPSInterstitialLoadEventListener() {
            // The ad is shown as soon as it loads, using the same activity it was created with.
            override fun onAmpsAdLoaded() {
                //广告加载成功
                adPlugin?.flutterAdLog(TAG, "插屏广告加载成功")

                adPlugin?.reportAd(advertId,false,"onRenderSuccess","interstitial_ad")
                //展示广告，需要传入Activity
                mAMPSInterstitialAd?.show(activity)
            }

            override fun onAmpsAdFailed(ampsError: AMPSError) {
                //广告加载失败，可以查看ampsError获取具体错误原因
                adPlugin?.flutterAdLog(TAG, "插屏广告加载失败 $ampsError")
                adPlugin?.reportAd(advertId,false,"onRenderFail", "interstitial_ad", ampsError.toString())
            }

            override fun onAmpsAdShow() {
                //广告展示回调
                adPlugin?.flutterAdLog(TAG, "插屏广告显示")
                adPlugin?.reportAd(advertId,false,"onAdShow","interstitial_ad")
            }

            override fun onAmpsAdClicked() {
                //广告点击回调
                adPlugin?.flutterAdLog(TAG, "插屏广告点击")
                adPlugin?.reportAd(advertId,false,"onAdClicked","interstitial_ad")
            }

            override fun onAmpsAdDismiss() {
                //广告关闭回调
                adPlugin?.flutterAdLog(TAG, "插屏广告关闭")
                adPlugin?.reportAd(advertId,false,"onAdClosed","interstitial_ad")
            }

            override fun onAmpsSkippedAd() {
                //广告跳过回调，部分广告可以跳过
                adPlugin?.flutterAdLog(TAG, "插屏广告跳过")
                adPlugin?.reportAd(advertId,false,"onAdSkipped", "interstitial_ad")
            }

            override fun onAmpsVideoPlayStart() {
                //视频播放开始，如果是视频广告
                adPlugin?.flutterAdLog(TAG, "插屏广告视频播放开始")
                adPlugin?.reportAd(advertId,false,"onAdPlay","interstitial_ad")
            }

            override fun onAmpsVideoPlayEnd() {
                //视频播放结束，如果是视频广告
                adPlugin?.flutterAdLog(TAG, "插屏广告视频播放完成")
                adPlugin?.reportAd(advertId,false,"onAdPlayEnd","interstitial_ad")
            }
        })

        mAMPSInterstitialAd?.loadAd()

    }

    /**
     * Prefers the plugin's activity over the given context, and reads width, height and advertId
     * from the map the same way loadInterstitialAd does.
     */
    override fun loadNativeAd(context: Context, arguments: Any?, adLoadCallBack: AdLoadCallBack): IAdWrapper {
        adPlugin?.flutterAdLog(TAG, "开始加载广告 $arguments")
        val destContext = adPlugin?.getActivity() ?: context

        var width = AMPSScreenUtil.getScreenWidth(destContext);
        var height = 0
        var advertId = mNativeId
        if (arguments is Map<*, *>) {
            if (arguments.containsKey("width")) {
                width = arguments["width"].toString().toDouble().toInt()
            }
            if (arguments.containsKey("height")) {
                height = arguments["height"].toString().toDouble().toInt()
            }
            if(arguments.containsKey("advertId")) {
                advertId = arguments["advertId"].toString()
            }
            adPlugin?.flutterAdLog(TAG, "开始加载广告 使用自定义宽高：${width} X ${height} ")
        }else{
            adPlugin?.flutterAdLog(TAG, "开始加载广告 使用默认宽高：${width} X ${height} ")
        }

        val mRequestParameters = AMPSRequestParameters.Builder()
            .setSpaceId(advertId)
            .setTimeOut(mTotalTime) //设置超时时长
            .setWidth(width)                                   // 广告宽度 for code
            .setHeight(height)                                    // 广告高度 for code
            .setAdCount(1)                                        // 广告数量
            .build()

        val mNativeAd =
            AMPSNativeAd(destContext, mRequestParameters, object : AMPSNativeLoadEventListener() {
                // Only the first result is used, matching setAdCount(1). An empty list calls
                // nothing on adLoadCallBack.
                override fun onAmpsAdLoad(resultList: List<AMPSNativeAdExpressInfo>) {
                    adPlugin?.flutterAdLog(TAG, "广告加载成功 ${resultList.size}")
                    if (resultList.isNotEmpty()) {
                        resultList.first()
                            .setAMPSNativeAdExpressListener(object : AMPSNativeAdExpressListener() {
                                override fun onRenderSuccess(view: View, viewWidth: Float, viewHeight: Float) {
                                    // 指定了宽高时按指定宽高回调，否则使用渲染结果的宽高
                                    if(width != 0 && height != 0){
                                        adLoadCallBack.onRenderSuccess(view, width.toFloat(), height.toFloat())
                                    }else{
                                        adLoadCallBack.onRenderSuccess(view, viewWidth, viewHeight)
                                    }
                                }

                                override fun onRenderFail(view: View, msg: String?, code: Int) {
                                    adLoadCallBack.onRenderFail(code.toString(), msg)
                                    adPlugin?.flutterAdLog(TAG, "广告加载失败 $code $msg")
                                }

                                override fun onAdClicked() {
                                    adLoadCallBack.onAdClicked()
                                }

                                override fun onAdShow() {
                                    adLoadCallBack.onAdShow()
                                }

                                override fun onAdClosed(view: View) {
                                    adLoadCallBack.onAdClosed()
                                }
                            })
                        // render() is called after the listener is attached, so its render
                        // callbacks reach adLoadCallBack.
                        resultList.first().render()
                    }
                }

                override fun onAmpsAdFailed(ampsError: AMPSError) {
                    adPlugin?.flutterAdLog(TAG, "广告加载失败 ${ampsError.code} ${ampsError.message}")
                    // Load failures are sent through the same onRenderFail callback as render
                    // failures, so the caller sees one failure path.
                    adLoadCallBack.onRenderFail(ampsError.code, ampsError.message)
                }
            })
        mNativeAd.loadAd()
        // The wrapper is returned at once, before the load finishes; results arrive later through
        // adLoadCallBack.
        return AMPSAdWrapper(mNativeAd)
    }

}
