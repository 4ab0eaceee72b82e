/*
 * Shows the loading screen for a game: a circular progress view with the game logo, title,
 * description and a retry button, plus an optional banner ad and a row of recommended games. Ad
 * and recommendation results arrive through two listeners, and each moves the adPageState field
 * one step, from INITIAL to AD_ONLY or RECOMMEND_ONLY and then to AD_AND_RECOMMEND. setAdPageState
 * then animates the views in the way that fits the current orientation. An orientation change
 * cancels any running animation and snaps every view to the offsets of the current state.
 * Attaching starts a dismiss session and may request the ad; detaching reports, releases and
 * unbinds the three controllers, while updateState feeds progress, failure or completion in from
 * the host.
 */
package com.quavivel.android.sdk.platform.biz.container.loading;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivel.android.sdk.base.ui.image.CircleImageView;
import com.quavivel.android.sdk.platform.api.AbsJoliLoadingView;
import com.quavivel.android.sdk.platform.api.AdService;
import com.quavivel.android.sdk.platform.api.IJoliLoadingViewController;
import com.quavivel.android.sdk.platform.common.moduleapi.ContainerModule;
import com.quavivel.android.sdk.platform.common.moduleapi.IMetaModule;
import com.quavivel.android.sdk.platform.impl.R;

import display.DensityUtils;
import identity.IdConverter;
import image.ImageLoader;
import log.JoliLog;
import report.GameSwitchReporter;
import session.SessionIdProvider;
import stat.GameStatReporter;
import strings.StringFormatUtils;
import user.UserManager;

import java.util.List;

public class DefaultLoadingViewImpl extends AbsJoliLoadingView {

    private static final String TAG = "DefaultLoadingViewImpl";

    /**
     * Which extra content is on screen. setAdPageState is only called from the two load listeners,
     * and each moves one step at a time, so INITIAL never jumps straight to AD_AND_RECOMMEND and
     * no state ever goes back to INITIAL.
     */
    private enum AdPageState {
        INITIAL,
        AD_ONLY,
        RECOMMEND_ONLY,
        AD_AND_RECOMMEND
    }

    private CircleProgressView progressView;
    private CircleImageView logoView;
    private TextView titleView;
    private TextView descView;
    private TextView retryButton;
    private IJoliLoadingViewController loadingViewController;
    private String gameName;
    /**
     * Replaced with a fresh id on every attach; detach passes the current value to the ad close
     * report.
     */
    private String sessionId = "v0";
    /**
     * Decides whether the view may be dismissed, whether an ad may still be added, and holds the
     * session start time used for duration and close reports.
     */
    private final LoadingDismissController dismissController = new LoadingDismissController();
    private final AdBannerController adController = new AdBannerController();
    private final RecommendController recommendController = new RecommendController();

    private View recommendationContainer;
    private LinearLayout gamesContainer;
    private TextView recommendationSubtitle;

    /**
     * The only AnimatorSet that playAnimator and the orientation handlers cancel; fadeIn
     * animations are never stored here.
     */
    private AnimatorSet currentAnimator;
    private AdPageState adPageState = AdPageState.INITIAL;
    /**
     * Holds a Configuration.ORIENTATION_* constant. The constructor reads it from resources, and
     * checkOrientationChange or changeConfiguration update it later; it picks the layout and which
     * animation family runs.
     */
    private int orientation;
    private View container;
    private ImageView bottomLogo;

    /**
     * Runs when the banner view is ready. If the dismiss controller already blocks ads, the banner
     * is released and never shown. Otherwise the view is added centered on top, the dismiss
     * controller is told an ad is visible, and the state moves up one step so the matching
     * animation runs.
     */
    private final AdBannerController.OnAdViewReadyListener adLoadListener =
            new AdBannerController.OnAdViewReadyListener() {
        @Override
        public void onAdViewReady(View adView) {
            if (dismissController.isBlocked()) {
                adController.release();
                return;
            }
            addCenteredChild(adView);
            dismissController.onAdShown();
            if (adPageState == AdPageState.INITIAL) {
                setAdPageState(AdPageState.AD_ONLY);
            } else if (adPageState == AdPageState.RECOMMEND_ONLY) {
                setAdPageState(AdPageState.AD_AND_RECOMMEND);
            }
            // Called after the state change, so the dismiss controller is attached only once the
            // ad layout has started moving.
            dismissController.attachTo(DefaultLoadingViewImpl.this);
        }
    };

    /**
     * The callback may come from any thread, so the work is posted to this view's thread. Results
     * that arrive after detach, or an empty list, are dropped, and the recommendation block then
     * stays GONE.
     */
    private final RecommendController.OnRecommendLoadedListener recommendLoadListener =
            new RecommendController.OnRecommendLoadedListener() {
        @Override
        public void onRecommendLoaded(final List games) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isAttachedToWindow() && !games.isEmpty()) {
                        recommendationSubtitle.setText(
                            StringFormatUtils.format(
                                com.quavivel.android.sdk.lang.R.string.game_will_continue_loading, gameName));
                        populateRecommendations(games);
                        // Mirrors the ad listener: whichever result arrives second moves the state
                        // to AD_AND_RECOMMEND.
                        if (adPageState == AdPageState.INITIAL) {
                            setAdPageState(AdPageState.RECOMMEND_ONLY);
                        } else if (adPageState == AdPageState.AD_ONLY) {
                            setAdPageState(AdPageState.AD_AND_RECOMMEND);
                        }
                    }
                }
            });
        }
    };

    public DefaultLoadingViewImpl(Context context) {
        super(context);
        // The layout is inflated straight into this view, so the findViewById calls in bindViews
        // search this view's own children.
        LayoutInflater.from(context).inflate(R.layout.jolisdk_loading_view_default, this, true);
        this.orientation = context.getResources().getConfiguration().orientation;

        // Must run before applyOrientationLayout, which reads every bound field.
        bindViews();
        // Only landscape needs adjusting at construction; portrait uses the inflated layout as it
        // is.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyOrientationLayout(orientation);
        }
        // Uses whatever mpId the base class holds at this point; each later updateState call
        // passes the new id through setGameId.
        recommendController.bind(this, mpId, recommendLoadListener);
    }

    /**
     * Switches margins, widths and scale between the two orientations, then snaps the translations
     * for the current adPageState without animation. A view that rotates while showing an ad or
     * recommendations therefore lands where the finished animation would have left it.
     */
    private void applyOrientationLayout(int orientation) {
        FrameLayout.LayoutParams bottomLP = (FrameLayout.LayoutParams) bottomLogo.getLayoutParams();
        LinearLayout.LayoutParams gamesContainerLP = (LinearLayout.LayoutParams) gamesContainer.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutLandscapeViews();
            FrameLayout.LayoutParams containerLP = (FrameLayout.LayoutParams) container.getLayoutParams();
            // In landscape the content is pushed sideways for the ad, so it only takes its own
            // width instead of the full row.
            containerLP.width = -2; // wrap_content
            container.setLayoutParams(containerLP);
            // The recommendation block is drawn at 80 percent scale to fit the shorter landscape
            // height. Scale does not change its measured height, so computeRecommendOffset is
            // unaffected.
            recommendationContainer.setScaleX(0.8f);
            recommendationContainer.setScaleY(0.8f);
            FrameLayout.LayoutParams recommendationContainerLP =
                    (FrameLayout.LayoutParams) recommendationContainer.getLayoutParams();
            recommendationContainerLP.width = -2; // wrap_content
            recommendationContainer.setLayoutParams(recommendationContainerLP);
            recommendationSubtitle.setMaxWidth(DensityUtils.dpToPx(250.f));
            bottomLP.bottomMargin = DensityUtils.dpToPx(36.f);
            gamesContainerLP.topMargin = DensityUtils.dpToPx(8.f);
        } else {
            layoutPortraitViews();
            FrameLayout.LayoutParams containerLP = (FrameLayout.LayoutParams) container.getLayoutParams();
            containerLP.width = -1; // match_parent
            container.setLayoutParams(containerLP);
            recommendationContainer.setScaleX(1.f);
            recommendationContainer.setScaleY(1.f);
            FrameLayout.LayoutParams recommendationContainerLP =
                            (FrameLayout.LayoutParams) recommendationContainer.getLayoutParams();
            recommendationContainerLP.width = -1; // match_parent
            recommendationContainer.setLayoutParams(recommendationContainerLP);
            // Undoes the 250dp landscape cap so the subtitle can use the full width again.
            recommendationSubtitle.setMaxWidth(Integer.MAX_VALUE);
            bottomLP.bottomMargin = DensityUtils.dpToPx(80.f);
            gamesContainerLP.topMargin = DensityUtils.dpToPx(20.f);
        }
        bottomLogo.setLayoutParams(bottomLP);
        gamesContainer.setLayoutParams(gamesContainerLP);
        // Only the translations are set here; callers cancel currentAnimator first so a running
        // set cannot overwrite these values.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyInstantTranslation(adPageState);
        } else {
            applyPortraitTranslation(adPageState);
        }
    }

    /**
     * Assumes this view lays out children as a FrameLayout; the ad is placed centered, and its
     * exact position comes from the translations set later.
     */
    private void addCenteredChild(View child) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(child, layoutParams);
    }

    /**
     * Clears and refills the row, so a second result replaces the earlier one. The position in the
     * list is both the reported index and the margin rule. With three games, show reports go out
     * with indices 0, 1 and 2, and the left margins are 0, 13 and 13 dp.
     */
    private void populateRecommendations(List<IMetaModule.RecommendGame> games) {
        gamesContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        boolean isFirst = true;
        int index = 0;
        for (final IMetaModule.RecommendGame game : games) {
            View itemView = inflater.inflate(R.layout.jolisdk_loading_recommend_item, gamesContainer, false);

            final ImageView icon = itemView.findViewById(R.id.game_icon);
            TextView name = itemView.findViewById(R.id.game_name);

            name.setText(game.getName());

            // The bundled logo is decoded up front so the error callback can draw a rounded
            // placeholder in the icon slot.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.joli_logo);
            final float radius = DensityUtils.dpToPx(12.f);

            // Icon loading runs through callbacks; either way the icon ends up as a
            // RoundedIconDrawable with corners of 12dp converted to pixels.
            ImageLoader.with(getContext())
                    .load(game.getIconUrl(), IdConverter.convert(game.getId()), new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onSuccess(Bitmap loaded, String url) {
                            icon.setImageDrawable(
                                new RoundedIconDrawable(getResources(), loaded, radius));
                        }

                        @Override
                        public void onError(String error) {
                            icon.setImageDrawable(
                                new RoundedIconDrawable(getResources(), bitmap, radius));
                        }
                    });

            // A copy made for the click listener, because the loop variable index keeps changing.
            final int itemIndex = index;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking only logs and reports the switch and click; no navigation happens
                    // in this class.
                    JoliLog.debug(TAG, "Clicked to switch to game: " + game.getId());
                    GameSwitchReporter.reportSwitch(mpId, game.getId(), itemIndex);
                    GameStatReporter.reportClick(game.getId(), game.getName(), "loading_recommend");
                }
            });

            // Report game exposure
            GameSwitchReporter.reportShow(mpId, game.getId(), index);

            // The params come from the inflate call with gamesContainer as parent and attach
            // false, so they are already LinearLayout.LayoutParams.
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) itemView.getLayoutParams();
            if (!isFirst) {
                layoutParams.leftMargin = DensityUtils.dpToPx(13.f);
            } else {
                isFirst = false;
            }
            gamesContainer.addView(itemView, layoutParams);
            index++;
        }
    }

    /**
     * Alpha is set to 0 first so the view does not flash fully opaque before the first frame. The
     * animation is not tracked, so playAnimator and orientation changes never cancel it.
     */
    private void fadeIn(View view, long duration) {
        view.setAlpha(0.f);
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA, 0.f, 1.f);
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * Landscape snapshot of each state, matching the end values of the landscape animations.
     * Content moves left by the ad X offset and down by the recommend offset, while the ad view
     * sits at its own X offset. In INITIAL the ad view is left as it is.
     */
    private void applyInstantTranslation(AdPageState state) {
        switch (state) {
            case AD_ONLY:
                // The container moves by the negative offset and the ad view by the positive one,
                // so they part in opposite directions.
                container.setTranslationX(-AnimationOffsets.getAdOffsetX());
                container.setTranslationY(0);
                if (adController.getAdView() != null) {
                    adController.getAdView().setTranslationX(AnimationOffsets.getAdViewOffsetX());
                    adController.getAdView().setTranslationY(0);
                }
                break;
            case RECOMMEND_ONLY:
                container.setTranslationX(0);
                container.setTranslationY(AnimationOffsets.getRecommendOffsetY());
                recommendationContainer.setTranslationX(0);
                recommendationContainer.setTranslationY(AnimationOffsets.getRecommendViewOffsetY());
                break;
            case AD_AND_RECOMMEND:
                container.setTranslationX(-AnimationOffsets.getAdOffsetX());
                container.setTranslationY(AnimationOffsets.getRecommendOffsetY());
                recommendationContainer.setTranslationX(-AnimationOffsets.getAdOffsetX());
                recommendationContainer.setTranslationY(AnimationOffsets.getRecommendViewOffsetY());
                if (adController.getAdView() != null) {
                    adController.getAdView().setTranslationX(AnimationOffsets.getAdViewOffsetX());
                    adController.getAdView().setTranslationY(
                            AnimationOffsets.getAdViewBottomOffsetY());
                }
                break;
            case INITIAL:
                container.setTranslationX(0);
                container.setTranslationY(0);
                recommendationContainer.setTranslationX(0);
                recommendationContainer.setTranslationY(0);
                break;
        }
    }

    /**
     * Landscape transitions to AD_AND_RECOMMEND depend on which half was already on screen.
     * INITIAL is not handled because no state ever goes back to it.
     */
    private void animateLandscapeTransition(AdPageState fromState, AdPageState toState) {
        switch (toState) {
            case AD_ONLY:
                animateAdOnly();
                break;
            case RECOMMEND_ONLY:
                animateRecommendOnly();
                break;
            case AD_AND_RECOMMEND:
                if (fromState == AdPageState.AD_ONLY) {
                    animateAdOnlyToAdAndRecommend();
                } else if (fromState == AdPageState.RECOMMEND_ONLY) {
                    animateRecommendOnlyToAdAndRecommend();
                }
                break;
        }
    }

    /**
     * Portrait snapshot of each state. Here the content only moves vertically, using the portrait
     * offsets.
     */
    private void applyPortraitTranslation(AdPageState state) {
        switch (state) {
            case AD_ONLY:
                container.setTranslationY(AnimationOffsets.getInitialOffsetY());
                container.setTranslationX(0);
                if (adController.getAdView() != null) {
                    adController.getAdView().setTranslationY(
                            AnimationOffsets.getAdViewInitialOffsetY());
                    adController.getAdView().setTranslationX(0);
                }
                break;
            case RECOMMEND_ONLY:
                container.setTranslationY(AnimationOffsets.getInitialOffsetY());
                container.setTranslationX(0);
                recommendationContainer.setTranslationX(0);
                recommendationContainer.setTranslationY(AnimationOffsets.getRecommendInitialOffsetY());
                break;
            case AD_AND_RECOMMEND:
                container.setTranslationY(AnimationOffsets.getAdAndRecommendOffsetY());
                container.setTranslationX(0);
                if (adController.getAdView() != null) {
                    adController.getAdView().setTranslationY(
                            AnimationOffsets.getAdViewAndRecommendOffsetY());
                    adController.getAdView().setTranslationX(0);
                }
                recommendationContainer.setTranslationX(0);
                // The recommendation offset depends on measured heights, so it is computed after
                // the next layout pass.
                recommendationContainer.post(() -> {
                    recommendationContainer.setTranslationY(computeRecommendOffset());
                });
                break;
            case INITIAL:
                container.setTranslationY(AnimationOffsets.getInitialOffsetY());
                container.setTranslationX(0);
                break;
        }
    }

    /**
     * Portrait transitions. AD_ONLY only snaps the ad view into place; the container already sits
     * at its initial portrait offset.
     */
    private void animatePortraitTransition(AdPageState fromState, AdPageState toState) {
        switch (toState) {
            case AD_ONLY:
                if (adController.getAdView() != null) {
                    adController.getAdView().setTranslationY(
                            AnimationOffsets.getAdViewInitialOffsetY());
                    adController.getAdView().setTranslationX(0);
                    adController.getAdView().setAlpha(1.f);
                }
                break;
            case RECOMMEND_ONLY:
                // Must become VISIBLE before fading in, because bindViews starts it as GONE.
                recommendationContainer.setVisibility(View.VISIBLE);
                recommendationContainer.setTranslationY(AnimationOffsets.getRecommendInitialOffsetY());
                fadeIn(recommendationContainer, 300L);
                break;
            case AD_AND_RECOMMEND:
                // In this branch the recommendation block has just gone from GONE to VISIBLE and
                // has no height yet, so all the animators are built in a posted task.
                if (fromState == AdPageState.AD_ONLY) {
                    recommendationContainer.setVisibility(View.VISIBLE);
                    recommendationContainer.setAlpha(0.f);
                    // Wait for layout so the recommendation height is known
                    recommendationContainer.post(() -> {
                        AnimatorSet as = new AnimatorSet();

                        ObjectAnimator gameAnim =
                                ObjectAnimator.ofFloat(container, View.TRANSLATION_Y,
                                        AnimationOffsets.getAdAndRecommendOffsetY());
                        gameAnim.setDuration(300L);
                        gameAnim.setInterpolator(new DecelerateInterpolator());

                        float currentRecommendOffset = computeRecommendOffset();
                        // The block starts below its final position by the slide offset, then
                        // slides up to currentRecommendOffset while it fades from 0 to 1.
                        float recommendStartY = AnimationOffsets.getRecommendSlideOffset() + currentRecommendOffset;
                        recommendationContainer.setTranslationY(recommendStartY);

                        ObjectAnimator recAlphaAnim =
                                ObjectAnimator.ofFloat(recommendationContainer, View.ALPHA, 0.f, 1.f);
                        recAlphaAnim.setDuration(300L);
                        recAlphaAnim.setInterpolator(new DecelerateInterpolator());

                        ObjectAnimator recSlideAnim =
                                ObjectAnimator.ofFloat(recommendationContainer, View.TRANSLATION_Y,
                                        currentRecommendOffset);
                        recSlideAnim.setDuration(300L);
                        recSlideAnim.setInterpolator(new DecelerateInterpolator());

                        View adView = adController.getAdView();
                        if (adView != null) {
                            ObjectAnimator adAnim =
                                    ObjectAnimator.ofFloat(adView,
                                            View.TRANSLATION_Y,
                                            AnimationOffsets.getAdViewAndRecommendOffsetY());
                            adAnim.setDuration(300L);
                            adAnim.setInterpolator(new DecelerateInterpolator());
                            as.playTogether(gameAnim, adAnim, recAlphaAnim, recSlideAnim);
                        } else {
                            as.playTogether(gameAnim, recAlphaAnim, recSlideAnim);
                        }

                        playAnimator(as);
                    });
                    // Skips the break so nothing else runs; the posted task plays the set later.
                    return;
                } else if (fromState == AdPageState.RECOMMEND_ONLY) {
                    AnimatorSet as = new AnimatorSet();

                    ObjectAnimator gameAnim =
                            ObjectAnimator.ofFloat(container, View.TRANSLATION_Y,
                                    AnimationOffsets.getAdAndRecommendOffsetY());
                    gameAnim.setDuration(300L);
                    gameAnim.setInterpolator(new DecelerateInterpolator());

                    View adView = adController.getAdView();
                    if (adView != null) {
                        // The ad view first snaps to its single-ad position at full alpha, then
                        // slides to its shared-screen offset together with the container.
                        adView.setTranslationY(
                                AnimationOffsets.getAdViewInitialOffsetY());
                        adView.setTranslationX(0);
                        adView.setAlpha(1.f);
                        ObjectAnimator adAnim =
                                ObjectAnimator.ofFloat(adView,
                                        View.TRANSLATION_Y,
                                        AnimationOffsets.getAdViewAndRecommendOffsetY());
                        adAnim.setDuration(300L);
                        adAnim.setInterpolator(new DecelerateInterpolator());
                        float currentRecommendOffset = computeRecommendOffset();
                        ObjectAnimator recAnim =
                                ObjectAnimator.ofFloat(recommendationContainer, View.TRANSLATION_Y,
                                        currentRecommendOffset);
                        recAnim.setDuration(300L);
                        recAnim.setInterpolator(new DecelerateInterpolator());
                        as.playTogether(gameAnim, adAnim, recAnim);
                    } else {
                        // Without an ad view only the container moves, and the recommendation
                        // block stays where it is.
                        as.play(gameAnim);
                    }

                    playAnimator(as);
                }
                break;
        }
    }

    /**
     * Only the container is animated; the ad view is snapped to its final offset at full alpha
     * without animation.
     */
    private void animateAdOnly() {
        AnimatorSet as = new AnimatorSet();

        ObjectAnimator gameAnim =
                ObjectAnimator.ofFloat(container, View.TRANSLATION_X, -AnimationOffsets.getAdOffsetX());
        gameAnim.setDuration(300L);
        gameAnim.setInterpolator(new DecelerateInterpolator());

        View adView = adController.getAdView();
        if (adView != null) {
            adView.setTranslationX(AnimationOffsets.getAdViewOffsetX());
            adView.setTranslationY(0);
            adView.setAlpha(1.f);
        }

        as.play(gameAnim);
        playAnimator(as);
    }

    /**
     * The recommendation block takes the same leftward shift as the container before it fades in,
     * so both columns line up beside the ad.
     */
    private void animateAdOnlyToAdAndRecommend() {
        AnimatorSet as = new AnimatorSet();

        ObjectAnimator gameAnim =
                ObjectAnimator.ofFloat(container, View.TRANSLATION_Y,
                        AnimationOffsets.getRecommendOffsetY());
        gameAnim.setDuration(300L);
        gameAnim.setInterpolator(new DecelerateInterpolator());

        recommendationContainer.setVisibility(View.VISIBLE);
        recommendationContainer.setTranslationX(-AnimationOffsets.getAdOffsetX());
        recommendationContainer.setTranslationY(AnimationOffsets.getRecommendViewOffsetY());
        recommendationContainer.setAlpha(0.f);

        ObjectAnimator recAlpha =
                ObjectAnimator.ofFloat(recommendationContainer, View.ALPHA, 0.f, 1.f);
        recAlpha.setDuration(300L);
        recAlpha.setInterpolator(new DecelerateInterpolator());

        View adView = adController.getAdView();
        if (adView != null) {
            ObjectAnimator adAnim =
                    ObjectAnimator.ofFloat(adView, View.TRANSLATION_Y,
                            AnimationOffsets.getAdViewBottomOffsetY());
            adAnim.setDuration(300L);
            adAnim.setInterpolator(new DecelerateInterpolator());

            as.playTogether(gameAnim, recAlpha, adAnim);
        } else {
            as.playTogether(gameAnim, recAlpha);
        }

        playAnimator(as);
    }

    /**
     * The container moves down to make room while the recommendation block, already at its final
     * offset, fades in.
     */
    private void animateRecommendOnly() {
        AnimatorSet as = new AnimatorSet();

        ObjectAnimator gameAnim =
                ObjectAnimator.ofFloat(container, View.TRANSLATION_Y,
                        AnimationOffsets.getRecommendOffsetY());
        gameAnim.setDuration(300L);
        gameAnim.setInterpolator(new DecelerateInterpolator());

        recommendationContainer.setVisibility(View.VISIBLE);
        recommendationContainer.setTranslationX(0);
        recommendationContainer.setTranslationY(AnimationOffsets.getRecommendViewOffsetY());
        recommendationContainer.setAlpha(0.f);

        ObjectAnimator recAlpha =
                ObjectAnimator.ofFloat(recommendationContainer, View.ALPHA, 0.f, 1.f);
        recAlpha.setDuration(300L);
        recAlpha.setInterpolator(new DecelerateInterpolator());
        as.playTogether(gameAnim, recAlpha);

        playAnimator(as);
    }

    /**
     * The container and the recommendation block slide left together by the same amount. The ad
     * view is snapped to its bottom offset with no animation.
     */
    private void animateRecommendOnlyToAdAndRecommend() {
        AnimatorSet as = new AnimatorSet();

        ObjectAnimator gameAnim =
                ObjectAnimator.ofFloat(container, View.TRANSLATION_X, -AnimationOffsets.getAdOffsetX());
        gameAnim.setDuration(300L);
        gameAnim.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator recommendAnim =
                ObjectAnimator.ofFloat(recommendationContainer, View.TRANSLATION_X,
                        -AnimationOffsets.getAdOffsetX());
        recommendAnim.setDuration(300L);
        recommendAnim.setInterpolator(new DecelerateInterpolator());

        View adView = adController.getAdView();
        if (adView != null) {
            adView.setTranslationX(AnimationOffsets.getAdViewOffsetX());
            adView.setTranslationY(AnimationOffsets.getAdViewBottomOffsetY());
            adView.setAlpha(1.f);
        }

        as.playTogether(gameAnim, recommendAnim);
        playAnimator(as);
    }

    /**
     * Vertical offset for the recommendation block in portrait AD_AND_RECOMMEND: the base offset
     * plus half the banner height, plus padding, plus half the recommendation height. A height of
     * 0 means the view is not measured yet, and fixed values are used instead: the default banner
     * height, or 150dp for the block. Example: a 100px banner and a 300px block give base + 50 +
     * padding + 150.
     */
    private float computeRecommendOffset() {
        float adHeight = AnimationOffsets.getBaseOffset();
        AdService.IBannerAd banner = adController.getBanner();
        float bannerHeight = banner != null && banner.getAdView() != null
            ? banner.getAdView().getHeight() : 0;
        // The ternary works in float because bannerHeight is a float, so the halving keeps
        // fractions.
        adHeight = adHeight + (bannerHeight > 0 ? bannerHeight
            : AnimationOffsets.getDefaultBannerHeight()) / 2;
        float padding = AnimationOffsets.getPaddingOffset();
        float recommendHeight = recommendationContainer.getHeight();
        recommendHeight = recommendHeight > 0 ? recommendHeight : DensityUtils.dpToPx(150.f);
        float gameRecommendHeight = adHeight + padding + recommendHeight / 2;
        return gameRecommendHeight;
    }

    /**
     * Cancels the previous set so only one transition drives these views at a time. A cancelled
     * ObjectAnimator stops at its current value, and the new set starts its implicit start values
     * from there.
     */
    private void playAnimator(AnimatorSet as) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        currentAnimator = as;
        currentAnimator.start();
    }

    /**
     * Runs on attach and asks the host context for its orientation. "vertical" maps to portrait;
     * any other value, null included, maps to landscape. Contexts without an OrientationProvider
     * keep the constructor's value. Nothing is relaid out unless the orientation actually changed.
     */
    private void checkOrientationChange() {
        Context context = getContext();
        if (context instanceof ContainerModule.OrientationProvider) {
            ContainerModule.OrientationProvider provider = (ContainerModule.OrientationProvider) context;
            String currentOrientation = provider.getCurrentOrientation();
            int newOrientation = "vertical".equals(currentOrientation)
                ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;
            if (newOrientation != this.orientation) {
                this.orientation = newOrientation;
                // Cancelled before relayout so a half-finished animation cannot later overwrite
                // the snapped translations.
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                    currentAnimator = null;
                }
                applyOrientationLayout(newOrientation);
            }
        }
    }

    private void bindViews() {
        container = findViewById(R.id.container);
        progressView = findViewById(R.id.progress_view);
        logoView = findViewById(R.id.logo);
        titleView = findViewById(R.id.title_tv);
        descView = findViewById(R.id.desc_tv);
        retryButton = findViewById(R.id.retry_button);
        bottomLogo = findViewById(R.id.bottom_logo);

        recommendationContainer = findViewById(R.id.recommendation_layout_container);
        gamesContainer = findViewById(R.id.games_container);
        recommendationSubtitle = findViewById(R.id.recommendation_subtitle);

        // Local only: the title text is set once and never changes afterward.
        TextView recommendationTitle = findViewById(R.id.recommendation_title);
        recommendationTitle.setText(
                StringFormatUtils.format(com.quavivel.android.sdk.lang.R.string.game_play_games_instantly));

        retryButton.setText(StringFormatUtils.format(com.quavivel.android.sdk.lang.R.string.game_try_again));
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a controller is set, or after it is set to null, do nothing.
                if (loadingViewController != null) {
                    loadingViewController.onRetry();
                }
            }
        });

        // Hidden until a recommendation transition makes it VISIBLE.
        recommendationContainer.setVisibility(View.GONE);
    }

    /**
     * Landscape arrangement: the progress ring and logo move to the start edge, and the title,
     * description and retry button stack to their right at a 80dp left margin, 120dp wide with no
     * padding.
     */
    private void layoutLandscapeViews() {
        FrameLayout.LayoutParams progressLP = (FrameLayout.LayoutParams) progressView.getLayoutParams();
        progressLP.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        progressLP.topMargin = 0;
        progressView.setLayoutParams(progressLP);

        FrameLayout.LayoutParams logoLP = (FrameLayout.LayoutParams) logoView.getLayoutParams();
        logoLP.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        logoLP.topMargin = 0;
        logoLP.leftMargin = DensityUtils.dpToPx(4);
        logoView.setLayoutParams(logoLP);

        FrameLayout.LayoutParams descLP = (FrameLayout.LayoutParams) descView.getLayoutParams();
        descLP.gravity = Gravity.START | Gravity.TOP;
        descLP.leftMargin = DensityUtils.dpToPx(80);
        descLP.topMargin = DensityUtils.dpToPx(10);
        descLP.width = DensityUtils.dpToPx(120);
        // The portrait padding is cleared so the 120dp width holds only text; END ellipsizing cuts
        // long names.
        descView.setPadding(0, 0, 0, 0);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setGravity(Gravity.CENTER);
        descView.setLayoutParams(descLP);

        FrameLayout.LayoutParams titleLP = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        titleLP.gravity = Gravity.START | Gravity.TOP;
        titleLP.leftMargin = DensityUtils.dpToPx(80);
        titleLP.topMargin = DensityUtils.dpToPx(35);
        titleLP.width = DensityUtils.dpToPx(120);
        titleView.setPadding(0, 0, 0, 0);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLayoutParams(titleLP);

        FrameLayout.LayoutParams retryLP = (FrameLayout.LayoutParams) retryButton.getLayoutParams();
        retryLP.gravity = Gravity.START | Gravity.TOP;
        retryLP.leftMargin = DensityUtils.dpToPx(80);
        retryLP.topMargin = DensityUtils.dpToPx(55);
        retryButton.setLayoutParams(retryLP);
    }

    /**
     * Portrait arrangement, undoing every landscape change: everything is centered horizontally
     * and stacked at fixed top margins. Text gets 20dp side padding, and width goes back to
     * wrap_content.
     */
    private void layoutPortraitViews() {
        FrameLayout.LayoutParams progressLP = (FrameLayout.LayoutParams) progressView.getLayoutParams();
        progressLP.gravity = Gravity.CENTER_HORIZONTAL;
        progressLP.topMargin = 0;
        progressView.setLayoutParams(progressLP);

        FrameLayout.LayoutParams logoLP = (FrameLayout.LayoutParams) logoView.getLayoutParams();
        logoLP.gravity = Gravity.CENTER_HORIZONTAL;
        logoLP.topMargin = DensityUtils.dpToPx(4);
        logoLP.leftMargin = 0;
        logoView.setLayoutParams(logoLP);

        int marginForPadding = DensityUtils.dpToPx(20);

        FrameLayout.LayoutParams descLP = (FrameLayout.LayoutParams) descView.getLayoutParams();
        descLP.gravity = Gravity.CENTER_HORIZONTAL;
        descLP.leftMargin = 0;
        descLP.topMargin = DensityUtils.dpToPx(93);
        descLP.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        descView.setPadding(marginForPadding, 0, marginForPadding, 0);
        // Clears any max width set earlier so the description can widen in portrait.
        descView.setMaxWidth(Integer.MAX_VALUE);
        descView.setEllipsize(null);
        descView.setGravity(Gravity.CENTER);
        descView.setLayoutParams(descLP);

        FrameLayout.LayoutParams titleLP = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        titleLP.gravity = Gravity.CENTER_HORIZONTAL;
        titleLP.leftMargin = 0;
        titleLP.topMargin = DensityUtils.dpToPx(120);
        titleLP.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        titleView.setPadding(marginForPadding, 0, marginForPadding, 0);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLayoutParams(titleLP);

        FrameLayout.LayoutParams retryLP = (FrameLayout.LayoutParams) retryButton.getLayoutParams();
        retryLP.gravity = Gravity.CENTER_HORIZONTAL;
        retryLP.leftMargin = 0;
        retryLP.topMargin = DensityUtils.dpToPx(157);
        retryButton.setLayoutParams(retryLP);
    }

    /**
     * Setting the same state again is ignored, so a repeated ad or recommendation callback does
     * not restart an animation. The old state is saved before the assignment because the
     * transition methods pick their animation from it.
     */
    private void setAdPageState(AdPageState newState) {
        if (newState == adPageState) {
            return;
        }
        AdPageState oldState = adPageState;
        adPageState = newState;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            animateLandscapeTransition(oldState, newState);
        } else {
            animatePortraitTransition(oldState, newState);
        }
    }

    @Override
    public boolean canDismiss() {
        return dismissController.canDismiss();
    }

    @Override
    public void changeConfiguration(Configuration configuration) {
        this.orientation = configuration.orientation;
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
        applyOrientationLayout(configuration.orientation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Done before the ad request so the ad is requested for the current orientation.
        checkOrientationChange();

        long startTime = System.currentTimeMillis();
        // A new session id and start time on each attach; updateState measures load duration and
        // detach reports the close from this start time.
        sessionId = SessionIdProvider.create();
        dismissController.startSession(sessionId, startTime);

        // No ad is requested when the dismiss controller is disabled or the user is ad free, so
        // the state can only reach RECOMMEND_ONLY.
        if (dismissController.isEnabled() && !UserManager.getInstance().isAdFree()) {
            adController.show(getContext().getApplicationContext(),
                    mpId, orientation, adLoadListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unbinding the recommend controller and cancelling the animator stop later callbacks and
        // animations from touching this view; the recommend listener also checks
        // isAttachedToWindow.
        super.onDetachedFromWindow();
        dismissController.detachView(this);
        recommendController.unbind(this);
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
        // Reported before release, with the start time and session id of the last attach.
        adController.reportClose(mpId, dismissController.getStartTime(), sessionId);
        adController.release();
    }

    @Override
    public void setLoadingViewController(IJoliLoadingViewController loadingViewController) {
        this.loadingViewController = loadingViewController;
    }

    @Override
    public void setOnReadyToDismissListener(final Runnable callback) {
        dismissController.setOnReadyToDismissListener(callback);
    }

    @Override
    public void updateLogoUrl(String logoUrl) {
        ImageLoader.with(getContext()).load(logoUrl, IdConverter.convert(mpId), new ImageLoader.ImageLoadCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, String url) {
                logoView.setImageBitmap(bitmap);
            }

            @Override
            public void onError(String error) {
                JoliLog.error(TAG, "updateLogoUrl fail ... " + error);
                logoView.setImageResource(R.drawable.joli_logo);
            }
        });
    }

    @Override
    public void updateState(String mpId, String gameName, int status, int progress, String gamePackage, String gameThumb) {
        this.mpId = mpId;
        this.gameName = gameName;
        recommendController.setGameId(mpId);
        // Status 2: loading finished
        if (status == 2) {
            // Elapsed time since the session started on attach; completion returns early and
            // leaves the title, progress and description as they were.
            long duration = System.currentTimeMillis() - dismissController.getStartTime();
            dismissController.reportDuration(duration, mpId);
            dismissController.onLoaded();
            return;
        }
        // Status 3: loading failed
        if (status == 3) {
            // Failure shows the retry button and a failure title and marks the recommend
            // controller failed; progress is not updated.
            retryButton.setVisibility(View.VISIBLE);
            titleView.setText(StringFormatUtils.format(com.quavivel.android.sdk.lang.R.string.game_loading_failed));
            recommendController.markFailed();
        } else {
            retryButton.setVisibility(View.GONE);
            // Example: progress 45 shows "45%..." and sets the ring to 0.45f. Values above 100 are
            // passed through as they are.
            titleView.setText(progress + "%...");
            if (progressView != null) {
                progressView.setProgress(progress / 100f);
            }
        }
        // Runs for both the failure and the progress paths, but not for completion.
        descView.setText(gameName);
    }
}
