/*
 * Defines what a host must provide to load five kinds of ad, along with the ad objects and
 * listeners those loads return. A caller passes a context, an AdSource and an ad unit id to a load
 * method, and the implementation answers through the callback it was given. The ad object that
 * comes back is then shown: full-screen ads through show, native ads through showAtContainer, and
 * banners by attaching getAdView. Finally the ad is destroyed. Every ad reports a fixed AdType and
 * a UUID; the abstract base classes store the source, unit id and a per-instance UUID, so a
 * concrete ad only adds its display logic.
 */
package com.quavivel.android.sdk.platform.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.quavivel.android.sdk.platform.api.core.JoliCallback;

import java.util.UUID;

public interface AdService {
    /**
     * @param context      当前上下文
     * @param adSource     adsource
     * @param adId         广告Id
     * @param bannerType   banner广告的尺寸
     * @param bannerAdListener adcallback 回调
     */
    default void loadBannerAd(@NonNull Context context, @NonNull AdSource adSource, @NonNull String adId, @NonNull BannerAdSize bannerType,
                              @NonNull BannerAdCallback bannerAdListener){
        // Banners are optional. An implementation that does not override this reports failure at
        // once with code UNSUPPORTED, so the listener still gets a load result rather than
        // nothing.
        bannerAdListener.onAdFailedToLoad("UNSUPPORTED","Banner ad not supported");
    }

    /**
     * There is no default here, so every implementation must load interstitials itself and hand
     * the IInterstitialAd to callback.
     */
    void loadInterstitialAd(@NonNull Context context, @NonNull AdSource adSource, @NonNull String adId,
                            @NonNull JoliCallback<IInterstitialAd> callback);

    /**
     * Required like interstitial loading, and it delivers an IRewardAd whose isRewarded is fixed
     * to true.
     */
    void loadRewardedAd(@NonNull Context context, @NonNull AdSource adSource, @NonNull String adId,
                        @NonNull JoliCallback<IRewardAd> callback);

    /**
     * Native loading reports through NativeAdLoadCallback, with a string code and message on
     * failure, instead of the generic JoliCallback used by the full-screen loaders.
     */
    void loadNativeAd(@NonNull Context context, @NonNull AdSource adSource, @NonNull String adId,
                      @NonNull NativeAdLoadCallback callback);

    /**
     * 插屏激励广告
     * @param context
     * @param adSource
     * @param adId 广告ID
     * @param callback 广告加载回调
     */
    void loadRewardedInterstitialAd(@NonNull Context context, @NonNull AdSource adSource, @NonNull String adId, @NonNull JoliCallback<IRewardedInterstitialAd> callback);

    /**
     * Returns false unless an implementation overrides it; callers decide what a true value
     * changes.
     */
    default boolean useTestAd(){
        return false;
    }

    /**
     * This hook and unregisterWebByHostView do nothing unless overridden. webViewClient has no
     * NonNull mark and may be passed as null.
     */
    default void registerWebByHostView(@NonNull WebView mWebView, WebViewClient webViewClient){

    }

    default void unregisterWebByHostView(@NonNull WebView mWebView) {

    }

    /**
     * A load ends in onAdLoaded or onAdFailedToLoad. The default loadBannerAd only ever calls
     * onAdFailedToLoad, never the other three methods.
     */
    interface BannerAdCallback {
        void onAdLoaded(@NonNull IBannerAd ad);
        void onAdFailedToLoad(@NonNull String code, @NonNull String message);
        /**
         * 广告曝光回调
         *
         * @param ad IBannerAd
         */
        void onAdImpression(@NonNull IBannerAd ad);

        /**
         * 广告点击回调
         *
         * @param ad IBannerAd
         */
        void onAdClicked(@NonNull IBannerAd ad);
    }

    interface NativeAdLoadCallback {
        /**
         * 返回实际广告类
         *
         * @param ad 广告实体
         */
        void onAdLoaded(@NonNull INativeAd ad);

        /**
         * 失败
         *
         * @param code 错误码
         * @param message 错误信息
         */
        void onAdFailedToLoad(@NonNull String code, @NonNull String message);
    }

    /**
     * Carries the outcome in one call. The ad parameter has no NonNull mark, unlike the error
     * strings, so receivers must allow a null ad.
     */
    interface RewardAdCallback {
        void onResult(@NonNull String errCode, @NonNull String errMsg, IRewardAd ad);
    }

    /**
     * Each constant carries the string returned by getSourceType. ADMOB and APPLOVIN carry their
     * own names, but PBS carries PREBID, so code matching source strings must use getSourceType,
     * not name().
     */
    enum AdSource {
        ADMOB("ADMOB"),
        APPLOVIN("APPLOVIN"),
        PBS("PREBID");
        @NonNull
        private final String type;

        AdSource(@NonNull String typeName) {
            this.type = typeName;
        }

        @NonNull
        public String getSourceType() {
            return type;
        }

    }
    /**
     * 横幅广告的尺寸
     */
    enum BannerAdSize {
        BANNER, LARGE_BANNER, MEDIUM_RECTANGLE
    }

    /**
     * Every constant's value equals its own name, so toString, name() and the value field all give
     * the same text, for example REWARD_INTERSTITIAL.
     */
    enum AdType {
        NATIVE("NATIVE"), // 原生广告
        REWARD("REWARD"), //激励广告
        REWARD_INTERSTITIAL("REWARD_INTERSTITIAL"), // 激励插屏广告
        INTERSTITIAL("INTERSTITIAL"),// 插屏广告
        BANNER("BANNER");// 横幅广告

        @NonNull
        public final String value;

        AdType(@NonNull String type) {
            this.value = type;
        }

        /**
         * 从字符串获取 AdType
         * @param type 字符串类型
         * @return 对应的 AdType 或 null
         */
        public static AdType fromString(String type) {
            // Null or empty input returns null instead of throwing, so callers must null-check the
            // result.
            if (type == null || type.isEmpty()) {
                return null;
            }
            // This is a linear scan with equalsIgnoreCase over whole strings. "reward" returns
            // REWARD, "REWARD_INTERSTITIAL" matches only its own constant, and anything unmatched
            // falls through to null.
            for (AdType adType : AdType.values()) {
                if (adType.value.equalsIgnoreCase(type)) {
                    return adType;
                }
            }
            return null;
        }

        /**
         * Returning value makes logging and string concatenation produce the same text that
         * fromString accepts back.
         */
        @Override
        @NonNull
        public  String toString() {
            return value;
        }

    }
    /**
     * 通用广告接口
     */
    interface IBaseAd {
        /**
         * 获取广告类型
         *
         * @return 广告类型
         */
        @NonNull
        AdType getAdType();
        /**
         * 获取广告的UUID
         *
         * @return String
         */
        @NonNull
        String getUUID();
        /**
         * 销毁广告
         */
        void destroy();
    }

    /**
     * Shared base for interstitial, rewarded and rewarded-interstitial ads. Subclasses still
     * supply show and their deprecated display method, while getAdType and isRewarded come as
     * defaults from the interface each subclass implements.
     */
    abstract class AbsFullScreenAd implements IFullScreenAd {
        private final AdSource adSource;
        private final String adUnitId;
        /**
         * Created once per object, so getUUID stays stable for that ad's life and two loads of the
         * same unit id get different UUIDs.
         */
        private final String uuid = UUID.randomUUID().toString();
        public AbsFullScreenAd(AdSource adSource, String adUnitId) {
            this.adSource = adSource;
            this.adUnitId = adUnitId;
        }

        /**
         * Does nothing here; any release of resources belongs in a subclass override.
         */
        @Override
        public void destroy() {

        }

        public AdSource getAdSource() {
            return adSource;
        }



        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        @NonNull
        public String getUUID() {
            return uuid;
        }
    }

    /**
     * 插屏广告
     */
    interface IInterstitialAd extends IFullScreenAd {

        /**
         * The type is fixed by this default, and isRewarded below is fixed to false, so an
         * interstitial never reports itself as rewarded.
         */
        @Override
        @NonNull
        default AdType getAdType() {
            return AdType.INTERSTITIAL;
        }

        @Override
        default boolean isRewarded() {
            return false;
        }

        /**
         * Marked deprecated but left abstract, so every implementation must still provide it next
         * to show. It reports through InterstitialAdListener, which has no reward callback.
         */
        @Deprecated
        void showAd(Activity activity, InterstitialAdListener interstitialAdListener);
    }
    /**
     * 激励插屏广告
     */
    interface IRewardedInterstitialAd extends IFullScreenAd {

        /**
         * The type is fixed to REWARD_INTERSTITIAL, and isRewarded is fixed to true.
         */
        @Override
        @NonNull
        default AdType getAdType() {
            return AdType.REWARD_INTERSTITIAL;
        }

        @Override
        default boolean isRewarded() {
            return true;
        }
        /**
         * Deprecated but abstract, so it must still be implemented. It reports through
         * RewardAdListener rather than FullScreenAdListener.
         */
        @Deprecated
        void presentAd(Activity activity, RewardAdListener rewardAdListener);
    }

    /**
     * 激励广告
     */
    interface IRewardAd extends IFullScreenAd {
        /**
         * The type is fixed to REWARD here, which keeps it distinct from the rewarded interstitial
         * even though both return true from isRewarded.
         */
        @Override
        @NonNull
        default AdType getAdType() {
            return AdType.REWARD;
        }
        @Override
        default boolean isRewarded() {
            return true;
        }
        /**
         * Deprecated but abstract, with the same RewardAdListener contract as presentAd on
         * rewarded interstitials.
         */
        @Deprecated
        void presentRewardedAd(Activity activity, RewardAdListener rewardAdListener);
    }

    /**
     * 横幅广告接口
     */
    interface IBannerAd extends IBaseAd {
        /**
         * Only the type is defaulted. Loaded state, view, unit id and source come from the
         * implementation or from AbsBannerAd.
         */
        @Override
        @NonNull
        default AdType getAdType() {
            return AdType.BANNER;
        }

        /**
         * 广告是否已经加载
         *
         * @return boolean
         */
        boolean isLoaded();

        /**
         * 广告视图
         *
         * @return View
         */
        @NonNull
        View getAdView();

        /**
         * 广告单元id
         *
         * @return String
         */
        String getAdUnitId();

        /**
         * 广告适配器名
         *
         * @return AdSource
         */
        AdSource getAdSource();
    }

    /**
     * 全屏广告接口
     */
    interface IFullScreenAd extends IBaseAd {
        /**
         * 展示全屏广告
         *
         * @param activity        activity
         * @param fullScreenAdListener 广告监听
         */
        void show(Activity activity, FullScreenAdListener fullScreenAdListener);

        /**
         * 广告单元id
         *
         * @return String
         */
        String getAdUnitId();

        /**
         * 广告适配器名
         *
         * @return AdSource
         */
        AdSource getAdSource();

        /**
         * 是否是激励广告类型
         *
         * @return boolean
         */
        boolean isRewarded();
    }

    /**
     * 原生广告接口
     */
    interface INativeAd extends IBaseAd {

        /**
         * 视频控制器
         *
         * @return AdVideoController
         */
        AdVideoController getVideoController();

        /**
         * 附加属性
         *
         * @return Extra
         */
        Extra getExtra();

        /**
         * 设置附加属性
         */
        void setExtra(Extra extra);

        /**
         * 展示原生广告
         *
         * @param adContainer 广告容器
         */
        void showAtContainer(@NonNull ViewGroup adContainer);

        /**
         * 广告单元id
         *
         * @return String
         */
        String getAdUnitId();

        /**
         * 广告适配器名
         *
         * @return AdSource
         */
        AdSource getAdSource();

        /**
         * 原生广告自有视频控制器
         */
        interface AdVideoController {

            void pause();

            void play();

            /**
             * Registers the receiver of start, pause, play, end and mute events for this ad's
             * video.
             */
            void setVideoCallbacks(AdVideoCallbacks callbacks);
        }

        /**
         * 原生广告自有属性
         */
        interface Extra {
            int getDisplaySeconds();
        }

        /**
         * 原生广告自有视频回调
         */
        interface AdVideoCallbacks {
            /**
             * 开始
             */
            void onVideoStart();

            /**
             * 暂停
             */
            void onVideoPause();

            /**
             * 播放
             */
            void onVideoPlay();

            /**
             * 结束
             */
            void onVideoEnd();

            /**
             * 静音
             */
            void onVideoMute(boolean mute);

        }
    }

    /**
     * 原生广告
     */
    abstract class AbsNativeAd implements INativeAd {
        /**
         * Set only by the constructor; the class has no setters, so these keep the values from
         * construction.
         */
        private AdSource adSource;
        private String adUnitId;
        /**
         * Generated once per instance, so each loaded native ad has its own stable UUID.
         */
        private final String uuid = UUID.randomUUID().toString();

        public AbsNativeAd(AdSource adSource, String adUnitId) {
            this.adSource = adSource;
            this.adUnitId = adUnitId;
        }

        @Override
        public AdSource getAdSource() {
            return adSource;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @NonNull
        @Override
        public String getUUID() {
            return uuid;
        }
    }

    /**
     * 横幅广告
     */
    abstract class AbsBannerAd implements IBannerAd {
        /**
         * Set once in the constructor and returned by the getters, matching the pattern of the
         * full-screen base.
         */
        private final AdSource adSource;
        private final String adUnitId;
        /**
         * One UUID per banner object, fixed at construction.
         */
        private final String uuid = UUID.randomUUID().toString();

        public AbsBannerAd(AdSource adSource, String adUnitId) {
            this.adSource = adSource;
            this.adUnitId = adUnitId;
        }

        @Override
        public AdSource getAdSource() {
            return adSource;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        @NonNull
        public String getUUID() {
            return uuid;
        }
    }

    /**
     * 插屏广告
     */
    abstract class AbsInterstitialAd extends AbsFullScreenAd implements IInterstitialAd {

        /**
         * Only forwards to AbsFullScreenAd. A subclass still implements show and the deprecated
         * showAd.
         */
        public AbsInterstitialAd(AdSource adSource, String adUnitId) {
            super(adSource, adUnitId);
        }
    }

    /**
     * 激励广告
     */
    abstract class AbsRewardAd extends AbsFullScreenAd implements IRewardAd {

        /**
         * Only forwards to AbsFullScreenAd. A subclass still implements show and
         * presentRewardedAd.
         */
        public AbsRewardAd(AdSource adSource, String adUnitId) {
            super(adSource, adUnitId);
        }
    }

    /**
     * 激励插屏广告
     */
    abstract class AbsRewardedInterstitialAd extends AbsFullScreenAd implements IRewardedInterstitialAd {

        /**
         * Only forwards to AbsFullScreenAd. A subclass still implements show and presentAd.
         */
        public AbsRewardedInterstitialAd(AdSource adSource, String adUnitId) {
            super(adSource, adUnitId);
        }
    }

    /**
     * The listener for the deprecated showAd. It has the same events as FullScreenAdListener
     * except onRewarded.
     */
    interface InterstitialAdListener {
        /**
         * 广告展示
         */
        void onAdShown();

        /**
         * 广告隐藏
         */
        void onAdDismissed();

        /**
         * 广告展示失败
         *
         */
        void onAdFailedToShow(String errorCode, String errorMessage);

        /**
         * 当广告被点击时,onAdClicked()将会被调用。
         */
        void onAdClicked();
    }

    /**
     * One listener type for every show call on a full-screen ad. Including onRewarded lets the
     * same interface serve both rewarded and non-rewarded ads.
     */
    interface FullScreenAdListener {
        /**
         * 广告展示
         */
        void onAdShown();

        /**
         * 广告隐藏
         */
        void onAdDismissed();

        /**
         * 广告展示失败
         */
        void onAdFailedToShow(String errorCode, String errorMessage);

        /**
         * 当广告被点击时,onAdClicked()将会被调用。
         */
        void onAdClicked();

        /**
         * 用户得到奖励时的回调
         */
        void onRewarded();
    }


    /**
     * The listener for the deprecated rewarded display methods. It uses different names from
     * FullScreenAdListener and has no shown or clicked events.
     */
    interface RewardAdListener {
        /**
         * 广告隐藏
         */
        void onDismiss();

        /**
         * 广告出错
         */
        void onError(String errCode, String errMsg);

        /**
         * 奖励发放
         */
        void onRewardEarned();
    }

}
