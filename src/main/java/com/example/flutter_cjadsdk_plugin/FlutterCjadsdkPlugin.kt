/*
 * Defines the method names shared with Dart over the method channel. The first group names native
 * calls that Dart makes to set up the SDK and to load or show each kind of ad. The rest name
 * callbacks that native code sends back: setup results, then load, show, click and close events
 * for each kind of ad.
 */
package com.example.flutter_cjadsdk_plugin

//call native func name
const val setupFuncName = "cjSdkSetup"
/**
 * Splash is offered as a separate preload and show pair as well as the combined load-and-show call
 * below.
 */
const val presplashFuncName = "cjPreLoadSplashMethod"
const val preShowsplashFuncName = "cjShowSplashMethod"
const val splashFuncName = "cjLoadAndShowSplashMethod"
const val interstitialFuncName = "cjLoadAndShowInterstitialAdMethod"
const val rewardVideoFuncName = "cjLoadAndShowRewardVideoMethod"
const val fullscreenVideoFuncName = "cjLoadAndShowFullscreenVideoAdMethod"
const val bannerFuncName = "cjLoadAndShowBannerAdMethod"
const val nativeFuncName = "cjLoadAndShowNativeAdMethod"

/**
 * Short video has a show call only, with no matching event group here.
 */
const val shortVideoFuncName = "cjShowShortVideoAdMethod"

//call flutter func name
const val setupSuccess = "setupSuccess"
const val setupFailed = "setupFailed"

//splashAd
const val splashAdLoadFailed = "splashAdLoadFailed"
const val splashAdLoadSuccess = "splashAdLoadSuccess"
const val splashAdOnShow = "splashAdOnShow"
const val splashAdOnClick = "splashAdOnClick"
const val splashAdOnClose = "splashAdOnClose"
/**
 * Only splash has a separate show-error event beside its load failure.
 */
const val splashAdShowError = "splashAdShowError"
//InterstitialAd
const val interstitialAdLoadFailed = "interstitialAdLoadFailed"
const val interstitialAdLoadSuccess = "interstitialAdLoadSuccess"
const val interstitialAdOnShow = "interstitialAdOnShow"
const val interstitialAdOnClick = "interstitialAdOnClick"
const val interstitialAdOnClose = "interstitialAdOnClose"
//RewardVideoAd
const val rewardVideoAdLoadFailed = "rewardVideoAdLoadFailed"
const val rewardVideoAdLoadSuccess = "rewardVideoAdLoadSuccess"
const val rewardVideoAdOnShow = "rewardVideoAdOnShow"
/**
 * Reward video alone adds a reward event between show and close.
 */
const val rewardVideoAdBeRewarded = "rewardVideoAdBeRewarded"
const val rewardVideoAdOnClick = "rewardVideoAdOnClick"
const val rewardVideoAdOnClose = "rewardVideoAdOnClose"
//FullscreenVideoAd
const val fullscreenVideoAdLoadFailed = "fullscreenVideoAdLoadFailed"
const val fullscreenVideoAdLoadSuccess = "fullscreenVideoAdLoadSuccess"
const val fullscreenVideoAdOnShow = "fullscreenVideoAdOnShow"
const val fullscreenVideoAdOnClick = "fullscreenVideoAdOnClick"
const val fullscreenVideoAdOnClose = "fullscreenVideoAdOnClose"
//BannerAd
const val bannerAdLoadFailed = "bannerAdLoadFailed"
const val bannerAdLoadSuccess = "bannerAdLoadSuccess"
const val bannerAdOnShow = "bannerAdOnShow"
const val bannerAdOnClick = "bannerAdOnClick"
const val bannerAdOnClose = "bannerAdOnClose"
//NativeAd
const val nativeAdLoadFailed = "nativeAdLoadFailed"
const val nativeAdLoadSuccess = "nativeAdLoadSuccess"
const val nativeAdOnShow = "nativeAdOnShow"
const val nativeAdOnClick = "nativeAdOnClick"
const val nativeAdOnClose = "nativeAdOnClose"

/**
 * Stands outside the per-ad event groups.
 */
const val preReward = "preReward"
