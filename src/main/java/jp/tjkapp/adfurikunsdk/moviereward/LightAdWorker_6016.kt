/*
 * Connects Facebook Audience Network native ads to the LightAdWorker lifecycle. initWorker reads
 * the ad parameters and creates one ad wrapper: a lower-version native ad, a high-version native
 * ad or a high-version native banner ad, chosen by banner type and an SDK version check. preload,
 * setup and changeAdSize hand their work to task functions run on the activity's UI thread. The
 * cached listeners turn load, error and click callbacks into notifyLoadSuccess, notifyLoadFail and
 * notifyClick. An impression either reports the start at once (high-version video) or builds a
 * ViewableChecker on vimpTargetView, which calls notifyStart once; resume, pause and destroy start
 * and stop that check.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.facebook.ads.Ad
import com.facebook.ads.AdError

/**
 * Each initWorker call creates at most one of the three wrappers. isPrepared, getAdView and
 * mediaView decide which wrapper to read from the same bannerType and lowerVersion values.
 */
class LightAdWorker_6016 : LightAdWorker(){

    /**
     * Comes from the "placement_id" parameter. When it is null or blank, initWorker returns before
     * any wrapper or listener is created.
     */
    private var placementId: String? = null
    /**
     * Parsed with String.toBoolean, so it is true only for "true" in any letter case; an absent
     * key leaves it false.
     */
    private var fromRoot = false
    /**
     * Set only after a usable placement id is found. While true, the native ad uses the Lower
     * wrapper and listeners, and no native banner wrapper is ever created.
     */
    private var lowerVersion: Boolean = false
    /**
     * Readable from outside but assigned only inside this class; it is released and set to null in
     * destroy.
     */
    var fbLowerNativeAd: FBLowerNativeAd? = null
        private set
    private var fbLowerNativeAdListener: FBLowerNativeAdListener? = null
    private var fbLowerMediaViewListener: FBLowerMediaViewListener? = null
    var fbHighNativeAd: FBHighNativeAd? = null
        private set
    private var fbHighNativeAdListener: FBHighNativeAdListener? = null
    private var fbHighMediaViewListener: FBHighMediaViewListener? = null
    var fbHighNativeBannerAd: FBHighNativeBannerAd? = null
        private set
    private var fbHighNativeBannerAdListener: FBHighNativeAdListener? = null
    /**
     * Created on each impression callback that needs a viewability check, and stopped and cleared
     * in destroy.
     */
    private var viewableChecker: ViewableChecker? = null
    /**
     * The view whose visibility is measured. Without it, startViewableCheck does nothing.
     */
    private var vimpTargetView: View? = null
    /**
     * Latches to true inside the checker's callback, which makes later start and stop calls no-ops
     * until resetImpression runs on the next checker creation.
     */
    private var impressionSent = false

    companion object {
        const val ADNW_ID = "6016"
        const val ADNW_NAME = "Facebook Audience Networks"
        private const val BANNER_TYPE_FB_NATIVE = 1
        private const val BANNER_TYPE_FB_NATIVE_BANNER = 2
    }

    /**
     * Stays 1 (native) unless the "banner_type" parameter overrides it.
     */
    private var bannerType = BANNER_TYPE_FB_NATIVE

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        // A null bundle leaves every default in place; placementId stays null, so init logs the
        // failure and returns.
        val bundle = adParams()
        if (bundle != null) {
            placementId = bundle.getString("placement_id")
            val val_root = bundle.getString("from_root")
            if (val_root != null) {
                fromRoot = val_root.toBoolean()
            }
            val type = bundle.getString("banner_type")
            if (type != null) {
                // String.toInt throws NumberFormatException for text that is not an integer, so
                // banner_type must be numeric.
                bannerType = type.toInt()
            }
        }

        // An early return leaves all wrappers null. isPrepared then returns false and getAdView
        // returns null.
        if (placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. placement_id is empty")
            return
        }
        // SDKバージョンチェック
        lowerVersion = Util.isFBLowerVersion()

        // Example: banner_type "2" with lowerVersion true matches neither branch, so no wrapper
        // exists. Any type other than 1 or 2 also creates nothing.
        if (BANNER_TYPE_FB_NATIVE == bannerType) {
            if (lowerVersion) {
                // Listeners are attached before any load starts, so no callback is lost. The
                // getters create each listener once and return the cached instance afterward.
                fbLowerNativeAd = FBLowerNativeAd().apply {
                    setNativeAdListener(getFbLowerNativeAdListener())
                    setMediaViewListener(getFbLowerMediaViewListener())
                }
            } else {
                fbHighNativeAd = FBHighNativeAd().apply {
                    setNativeAdListener(getFbHighNativeAdListener())
                    setMediaViewListener(getFbHighMediaViewListener())
                }
            }
        } else if (BANNER_TYPE_FB_NATIVE_BANNER == bannerType && !lowerVersion) {
            fbHighNativeBannerAd = FBHighNativeBannerAd().apply {
                setNativeAdListener(getFbHighNativeBannerAdListener())
            }
        }
    }

    override fun resume() {
        super.resume()
        startViewableCheck()
    }

    override fun pause() {
        stopViewableCheck()
        super.pause()
    }

    override fun preload() {
        // Both a placement id and an activity are needed. The return inside skips the failure
        // report; missing either one sends the PLAYER_ITEM_LOAD_FAILURE at once, on the calling
        // thread.
        placementId?.let { pid ->
            getActivity()?.let { activity ->
                activity.runOnUiThread(preloadTask(activity, pid, this))
                return
            }
        }
        notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
    }

    /**
     * Every bannerType other than 1 reads the native banner wrapper. Example: type 2 with
     * lowerVersion true has no wrapper, so the result is false.
     */
    override fun isPrepared(): Boolean {
        var result = false
        if (BANNER_TYPE_FB_NATIVE == bannerType) {
            if (lowerVersion) {
                fbLowerNativeAd?.let {
                    result = it.isLoaded
                }
            } else {
                fbHighNativeAd?.let {
                    result = it.isLoaded
                }
            }
        } else {
            fbHighNativeBannerAd?.let {
                result = it.isLoaded
            }
        }
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $result")
        return result
    }

    override fun setup(width: Int, height: Int) {
        // With no activity the setup task is never run, and nothing is reported.
        getActivity()?.let { activity ->
            activity.runOnUiThread(setupTask(activity, this, width, height))
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        getActivity()?.let { activity ->
            activity.runOnUiThread(changeAdSizeTask(activity, this, width, height))
        }
    }

    /**
     * Follows the same branch choice as isPrepared: the native wrappers supply nativeAdView, and
     * any other type supplies nativeBannerAdView.
     */
    override fun getAdView(): View? {
        var result: View? = null
        if (BANNER_TYPE_FB_NATIVE == bannerType) {
            if (lowerVersion) {
                fbLowerNativeAd?.let {
                    result = it.nativeAdView
                }
            } else {
                fbHighNativeAd?.let {
                    result = it.nativeAdView
                }
            }
        } else {
            fbHighNativeBannerAd?.let {
                result = it.nativeBannerAdView
            }
        }
        return result
    }

    /**
     * Ignores bannerType. For a native banner ad both native wrappers are null, so the result is
     * null.
     */
    val mediaView: com.facebook.ads.MediaView?
        get() {
            var result: com.facebook.ads.MediaView? = null
            if (lowerVersion) {
                fbLowerNativeAd?.let {
                    result = it.mediaView
                }
            } else {
                fbHighNativeAd?.let {
                    result = it.mediaView
                }
            }
            return result
        }

    /**
     * Calls both wrappers; only the one created in initWorker is non-null, so only that one is
     * resized.
     */
    fun changeMediaViewSize(width: Int, height: Int) {
        fbLowerNativeAd?.changeMediaViewSize(width, height)
        fbHighNativeAd?.changeMediaViewSize(width, height)
    }

    /**
     * If this view is set after the impression, the check starts at the next resume, provided
     * impressionSent is still false.
     */
    fun setVimpTargetView(view: View?) {
        vimpTargetView = view
    }

    /**
     * Clears the impression latch first, then builds a new checker, so every impression callback
     * that reaches here starts a fresh viewability measurement.
     */
    private fun createViewableChecker() {
        resetImpression()
        // If the mediator, info or ad info is missing, the fallback values 50, 1000L and 1000L are
        // passed by position as pixel rate, display time and timer interval.
        val viewableDef: ViewableDefinition = getMediator()?.getMGetInfo()?.getAdInfo()?.let {
            ViewableDefinition(it.vimpPixelRate, it.vimpDisplayTime, it.vimpTimerInterval)
        } ?: ViewableDefinition(50, 1000L, 1000L)

        viewableChecker = ViewableChecker(viewableDef) {
            // impressionSent is set before notifyStart, so a pause or resume triggered by the
            // start notification no longer touches the checker.
            impressionSent = true
            notifyStart()
        }
        // Starts at once when vimpTargetView is already set; otherwise resume starts it later.
        startViewableCheck()
    }

    private fun startViewableCheck() {
        // Once the impression is confirmed, a resume does not restart the check.
        if (!impressionSent) {
            vimpTargetView?.let {
                viewableChecker?.startCheckViewable(it)
            }
        }
    }

    private fun stopViewableCheck() {
        // After the impression the checker is left as is; destroy still stops it unconditionally.
        if (!impressionSent) {
            viewableChecker?.stopCheckViewable()
        }
    }

    /**
     * Built lazily and cached, so initWorker and any later caller share one instance until destroy
     * clears it.
     */
    private fun getFbLowerNativeAdListener(): FBLowerNativeAdListener? {
        if (fbLowerNativeAdListener == null) {
            fbLowerNativeAdListener = object : FBLowerNativeAdListener {
                override fun onAdLoaded(ad: Ad?) {
                    // Reads the loaded ad from the wrapper field, not from the callback's ad
                    // argument.
                    fbLowerNativeAd?.let{fbLowerNativeAd->
                        fbLowerNativeAd.getNativeAd()?.let {
                            // 17: レクタングル広告
                            if (adType == 17) {
                                // adType 17 gives rectangle ad info, and any other value gives
                                // native ad info. Both carry ADNW_ID, the loaded ad's own
                                // placement id and a FanParts that holds this worker.
                                notifyLoadSuccess(AdfurikunRectangleAdInfo(null, ADNW_ID, it.placementId, FanParts(this@LightAdWorker_6016, it, adMode, adScope)))
                            } else {
                                notifyLoadSuccess(AdfurikunNativeAdInfo(null, ADNW_ID, it.placementId, FanParts(this@LightAdWorker_6016, it, adMode, adScope)))
                            }
                            LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdLoaded　placementId=${it.placementId}")
                            // The return skips the error log below. That log runs only when the
                            // wrapper or its ad is null, and in that case no load-fail
                            // notification is sent.
                            return
                        }
                    }
                    LogUtil.debug_e("adfurikun", "${logPrefix()}: NativeAdListener.onAdLoaded received empty ad (null)")
                }

                override fun onLoggingImpression(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onLoggingImpression")
                    // On this path every impression waits for the viewability check; there is no
                    // video shortcut here.
                    createViewableChecker()
                }

                override fun onError(ad: Ad?, e: AdError?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onError:" + e?.errorMessage)
                    // The error code and message are null when the callback passes no AdError.
                    notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE), e?.errorCode, e?.errorMessage)
                }

                override fun onAdClicked(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdClicked")
                    notifyClick()
                }
            }
        }
        return fbLowerNativeAdListener
    }

    private fun getFbLowerMediaViewListener(): FBLowerMediaViewListener? {
        if (fbLowerMediaViewListener == null) {
            fbLowerMediaViewListener = object : FBLowerMediaViewListener {
                override fun onComplete(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onComplete")
                    // The guard sets both completion flags once, so a repeated onComplete changes
                    // nothing.
                    if (!isPlayCompleted()) {
                        setPlayCompleted(true)
                        setPlayFinished(true)
                    }
                }

                override fun onEnterFullscreen(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onEnterFullscreen")
                }

                override fun onVolumeChange(mediaView: com.facebook.ads.MediaView?, volume: Float) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onVolumeChange")
                }

                override fun onFullscreenForeground(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenForeground")
                }

                override fun onFullscreenBackground(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenBackground")
                }

                override fun onPause(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPause")
                }

                override fun onExitFullscreen(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onExitFullscreen")
                }

                override fun onPlay(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPlay")
                }
            }
        }
        return fbLowerMediaViewListener
    }

    private fun getFbHighNativeAdListener(): FBHighNativeAdListener? {
        if (fbHighNativeAdListener == null) {
            fbHighNativeAdListener = object : FBHighNativeAdListener {
                override fun onAdLoaded(ad: Ad?) {
                    fbHighNativeAd?.let{fbHighNativeAd->
                        fbHighNativeAd.getNativeAd()?.let {
                            // 17: レクタングル広告
                            if (adType == 17) {
                                notifyLoadSuccess(AdfurikunRectangleAdInfo(null, ADNW_ID, it.placementId, FanParts(this@LightAdWorker_6016, it, adMode, adScope)))
                            } else {
                                notifyLoadSuccess(AdfurikunNativeAdInfo(null, ADNW_ID, it.placementId, FanParts(this@LightAdWorker_6016, it, adMode, adScope)))
                            }
                            LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdLoaded　placementId=${it.placementId}")
                            return
                        }
                    }
                    LogUtil.debug_e("adfurikun", "${logPrefix()}: NativeAdListener.onAdLoaded received empty ad (null)")
                }

                override fun onLoggingImpression(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onLoggingImpression")
                    // 動画広告はすぐに開始通知、それ以外はビューアブル判定を待つ
                    if (fbHighNativeAd?.isVideoAd == true) {
                        notifyStart()
                    } else {
                        // Non-video high-version ads report the start only after the viewability
                        // check passes.
                        createViewableChecker()
                    }
                }

                override fun onMediaDownloaded(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onMediaDownloaded")
                }

                override fun onError(ad: Ad?, e: AdError?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onError:" + e?.errorMessage)
                    notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE), e?.errorCode, e?.errorMessage)
                }

                override fun onAdClicked(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdClicked")
                    notifyClick()
                }
            }
        }
        return fbHighNativeAdListener
    }

    private fun getFbHighMediaViewListener(): FBHighMediaViewListener? {
        if (fbHighMediaViewListener == null) {
            fbHighMediaViewListener = object : FBHighMediaViewListener {
                override fun onComplete(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onComplete")
                    if (!isPlayCompleted()) {
                        setPlayCompleted(true)
                        setPlayFinished(true)
                    }
                }

                override fun onEnterFullscreen(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onEnterFullscreen")
                }

                override fun onVolumeChange(mediaView: com.facebook.ads.MediaView?, volume: Float) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onVolumeChange")
                }

                override fun onFullscreenForeground(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenForeground")
                }

                override fun onFullscreenBackground(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenBackground")
                }

                override fun onPause(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPause")
                }

                override fun onExitFullscreen(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onExitFullscreen")
                }

                override fun onPlay(mediaView: com.facebook.ads.MediaView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPlay")
                }
            }
        }
        return fbHighMediaViewListener
    }

    private fun getFbHighNativeBannerAdListener(): FBHighNativeAdListener? {
        if (fbHighNativeBannerAdListener == null) {
            fbHighNativeBannerAdListener = object : FBHighNativeAdListener {
                override fun onAdLoaded(ad: Ad?) {
                    fbHighNativeBannerAd?.let{fbHighNativeBannerAd->
                        fbHighNativeBannerAd.nativeBannerAd?.let {
                            // 17: レクタングル広告
                            if (adType == 17) {
                                notifyLoadSuccess(AdfurikunRectangleAdInfo(null, ADNW_ID, it.placementId, FanParts(this@LightAdWorker_6016, it, adMode, adScope)))
                            } else {
                                notifyLoadSuccess(AdfurikunNativeAdInfo(null, ADNW_ID, it.placementId, FanParts(this@LightAdWorker_6016, it, adMode, adScope)))
                            }
                            LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdLoaded　placementId=${it.placementId}")
                            return
                        }
                    }
                    LogUtil.debug_e("adfurikun", "${logPrefix()}: NativeAdListener.onAdLoaded received empty ad (null)")
                }

                override fun onLoggingImpression(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onLoggingImpression")
                    // Native banner impressions always go through the viewability check.
                    createViewableChecker()
                }

                override fun onMediaDownloaded(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onMediaDownloaded")
                }

                override fun onError(ad: Ad?, e: AdError?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onError:" + e?.errorMessage)
                    // Every load error maps to the same PLAYER_ITEM_LOAD_FAILURE type; the
                    // network's own code and message travel alongside it.
                    notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE), e?.errorCode, e?.errorMessage)
                }

                override fun onAdClicked(ad: Ad?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdClicked")
                    notifyClick()
                }
            }
        }
        return fbHighNativeBannerAdListener
    }

    override fun isEnable(): Boolean {
        // Passes the network id and the Facebook SDK class name to the base implementation, which
        // makes the decision.
        return super.isEnable(ADNW_ID, "com.facebook.ads.AdSettings")
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun getAdNetworkKey(): String {
        return ADNW_ID
    }

    override fun getAdNetworkName(): String {
        return ADNW_NAME
    }

    override fun destroy() {
        // The base cleanup runs first, then each wrapper is released before its reference and
        // listeners are dropped.
        super.destroy()

        fbLowerNativeAd?.release()
        fbLowerNativeAd = null

        fbLowerNativeAdListener = null

        fbLowerMediaViewListener = null


        fbHighNativeAd?.release()
        fbHighNativeAd = null

        fbHighNativeAdListener = null

        fbHighMediaViewListener = null


        fbHighNativeBannerAd?.release()
        fbHighNativeBannerAdListener = null

        // Stopped whether or not the impression was sent, then the checker and target view are
        // cleared.
        viewableChecker?.stopCheckViewable()
        viewableChecker = null
        vimpTargetView = null
    }


}
