/*
 * Base for item detail screens with a collapsing app bar. initAppBar finds and themes the header
 * views, then installs the scroll effects and the action panel. As the bar collapses, an offset
 * listener fades in a backdrop and switches the toolbar between a transparent style and the themed
 * navigation-bar style. Share, favorite and like listeners are created once from getGuid and
 * getController in initListeners, which onStart runs before reading the saved favorite flag and
 * asking for the like count. The comment button and posted comments both go through the pager tab
 * whose title is the upper-cased comments string. Activity results go either to the Twitter flow
 * or to ActivityResultBus.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.app_518.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;
import com.zalralor.views.ToolbarView;

import java.util.ArrayList;

public abstract class BaseDetailMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends BaseMvpActivity<V, P>
        implements OnUserActionLiked, OnUserActionCommentPost {

    protected PreferenceManager prefMan;
    protected ConfigManager confMan;

    protected CollapsingToolbarLayout collapsingToolBar;
    protected TabLayout tabLayout;
    protected ActionPanel actionPanel;
    protected ViewPager viewPager;
    protected AppBarLayout appBarLayout;
    protected LinearLayout linearLayout;
    protected RelativeLayout itemDataLayout;
    @BindView(R.id.toolbar_view)
    protected ToolbarView toolbar;
    protected View buyButton;
    protected ImageView thumbnailIV;
    protected TextView titleTV;
    protected TextView descriptionTV;
    protected TextView additionalInfoTV;

    protected OnShareClickListener shareClickListener;
    protected OnFavoriteClickListener favoriteClickListener;
    protected OnLikeClickListener likeClickListener;

    protected ActionButton actionLike;
    protected ActionButton actionShare;
    protected ActionButton actionFavorite;
    protected ActionButton actionComment;

    /**
     * Set once the title of a non-permanent-title toolbar has faded in on full collapse, so the
     * fade-in starts once per collapse instead of on every offset callback; cleared when the bar
     * leaves the collapsed state.
     */
    private boolean isToolbarTextAppearing;

    /**
     * imageUrl and title are sent to the photo viewer when the thumbnail is tapped.
     */
    protected String imageUrl;
    protected String itemId;
    protected String commentType;
    protected String title;
    protected String guid;

    /**
     * setUpActionPanel calls this so that confMan is set before it checks which features are
     * enabled.
     */
    protected void initConfigManager() {
        prefMan = PreferenceManager.get();
        confMan = ConfigManager.get();
        if (confMan == null) {
            confMan = ConfigManager.get();
        }
    }

    /**
     * collapsingToolBar and toolbar are used without null checks, so the layout must contain them
     * and the toolbar must already be bound; the thumbnail and text views are optional. With
     * permanentTitle true the toolbar title stays visible and only changes colour; with false it
     * starts hidden and fades in when the bar collapses.
     */
    protected void initAppBar(boolean permanentTitle) {
        tabLayout = findViewById(R.id.tabs);
        appBarLayout = findViewById(R.id.appbar);
        collapsingToolBar= findViewById(R.id.collapsing_toolbar);
        int color = ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
        // BG_ALPHA of 153 out of 255 keeps the navigation-bar colour at 60% opacity behind the
        // header.
        collapsingToolBar.setBackgroundColor(Color.argb(BG_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
        itemDataLayout = findViewById(R.id.item_data_layout);
        thumbnailIV = findViewById(R.id.thumbnail_iv);
        if (thumbnailIV != null) {
            thumbnailIV.setOnClickListener(showPhotoClickListener);
        }
        titleTV = findViewById(R.id.news_title);
        descriptionTV = findViewById(R.id.news_date);
        additionalInfoTV = findViewById(R.id.add_info);
        if (titleTV != null) {
            titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
            titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
        }
        if (descriptionTV != null) {
            descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        if (additionalInfoTV != null) {
            additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        linearLayout = findViewById(R.id.linear_layout);
        initCollapsingEffects(permanentTitle);
        initActionPanel();
    }

    /**
     * The panel is optional; without R.id.action_panel no action buttons are created, and the null
     * checks on actionLike, actionFavorite and actionComment elsewhere then skip their updates.
     */
    protected void initActionPanel() {
        actionPanel = findViewById(R.id.action_panel);

        if (actionPanel != null) {
            initGeneralButtons();
            setUpActionPanel();
        }
    }

    /**
     * Opens the full-size photo with the current imageUrl and title; the id extra is sent empty.
     */
    private View.OnClickListener showPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(App.get(), PhotoViewActivity.class);
            i.putExtra("thumbnail", imageUrl);
            i.putExtra("id", "");
            i.putExtra("title", title);
            startActivity(i);
        }
    };

    /**
     * Buttons are added in a fixed order: share if sharing is enabled, then favorite and like
     * always, then comment if comments are enabled. With sharing off and comments on, for example,
     * the panel gets favorite, like and comment. The buttons must already exist, so
     * initGeneralButtons runs first.
     */
    protected void setUpActionPanel() {
        initConfigManager();
        ArrayList<ActionButton> actionButtonArrayList = new ArrayList<>();

        if (confMan.isSharingFeatureEnabled()) {
            actionButtonArrayList.add(actionShare);
        }
        actionButtonArrayList.add(actionFavorite);
        actionButtonArrayList.add(actionLike);

        if (confMan.isCommentFeatureEnabled()) {
            actionButtonArrayList.add(actionComment);
        }

        ActionButton[] actionButtonsArray = new ActionButton[actionButtonArrayList.size()];
        // The array is presized to the list length, so toArray fills it and returns the same
        // array.
        actionButtonsArray = actionButtonArrayList.toArray(actionButtonsArray);

        actionPanel.setUpActionButtons(actionButtonsArray);
    }

    protected void initGeneralButtons() {
        // Logs the comment event, then quietly does nothing unless the pager has a TabPagerAdapter
        // with a tab titled with the upper-cased comments string.
        final View.OnClickListener showCommentsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GATrackingHelper.trackComment(GATrackingHelper.getDetailScreenByController(getController()));

                ViewPager v = getViewPager();
                if (v == null) {
                    return;
                } else if (v.getAdapter() == null || !(v.getAdapter() instanceof TabPagerAdapter)){
                    return;
                }
                int pos = ((TabPagerAdapter)v.getAdapter()).getPositionByTitle(getString(R.string.comments).toUpperCase());
                if (pos == -1) {
                    return;
                }
                // Marks only the comments tab's custom view as selected; this expects every tab to
                // have a custom view.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).getCustomView().setSelected(i == pos);
                }
                tabLayout.getTabAt(pos).select();
                v.setCurrentItem(pos);


                Fragment fragment = ((TabPagerAdapter)v.getAdapter())
                        .getFragmentByTitle(
                                getString(R.string.comments).toUpperCase());
                // Opens the keyboard in the comments list so the user can type straight away.
                if (fragment != null && fragment instanceof CommentsListFragment) {
                    ((CommentsListFragment) fragment).showKeyboard();
                }
            }
        };

        // The share, favorite and like listeners are read at this point, so these buttons get
        // whatever initListeners has created before this call.
        actionShare = actionPanel.createDefaultActionButton(ActionButton.Type.SHARE, shareClickListener);
        actionFavorite = actionPanel.createDefaultActionButton(ActionButton.Type.FAVORITE, favoriteClickListener);
        actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);
        actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT,
                showCommentsListener);
    }

    private void initCollapsingEffects(final boolean permanentTitle) {
        // With both scrims cleared, the collapsed look comes only from the fading backdrop and the
        // toolbar background set below.
        collapsingToolBar.setContentScrim(null);
        collapsingToolBar.setStatusBarScrim(null);

        final View fadingBackdrop = collapsingToolBar.findViewById(R.id.fading_backdrop);
        fadingBackdrop.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));

        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        if (permanentTitle) {
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        } else {
            toolbarTitle.setAlpha(0f);
        }

        // This is the expanded-state style: transparent toolbar and action-panel icon colour. The
        // listener below switches back to it on leaving the collapsed state.
        toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
        toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        if (!permanentTitle) {
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
        }

        // isShow records whether the collapsed style is applied, so the expanded style is restored
        // once when the bar starts to open again, not on every scroll step.
        AppBarLayout.OnOffsetChangedListener mOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            //After process all parameters like part of screen scroll, final height, offset
            //change visual elemenets appearance and behaviour
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int toolbarHeight = toolbar.getMeasuredHeight();

                float finalHeight = appBarLayout.getMeasuredHeight() - toolbarHeight;
                // verticalOffset is 0 when expanded and negative while collapsing. With an app bar
                // of 600 and a toolbar of 150, finalHeight is 450. An offset of 0 gives mult 255
                // and backdrop alpha 0; -225 gives 127.5, which rounds to 128, for alpha 127; -450
                // gives 0 and a fully opaque backdrop.
                float mult = ((finalHeight + verticalOffset) / finalHeight) * 255;

                fadingBackdrop.getBackground().setAlpha(255 - Math.round(mult));

                fadingBackdrop.setVisibility(View.VISIBLE);
                scrollRange = appBarLayout.getTotalScrollRange();
                // The bar is fully collapsed when the offset reaches minus the total scroll range.
                if (scrollRange + verticalOffset == 0) {
                    if (permanentTitle) {
                        isToolbarTextAppearing = false;

                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
                    } else {
                        if(!isToolbarTextAppearing) {
                            toolbarTitle.animate().alpha(1f).setDuration(500);
                        }
                        isToolbarTextAppearing = true;
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
                    // Collapsed state takes the theme's action bar background and navigation-bar
                    // icon colour.
                    toolbar.setBg(ThemeManager.FACTORY.newActionBarBackground(false));
                    isShow = true;
                } else if (isShow) {
                    isToolbarTextAppearing = false;

                    if (permanentTitle) {
                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    } else {
                        toolbarTitle.animate().alpha(0f).setDuration(250);
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
                    isShow = false;
                }
            }
        };
        appBarLayout.addOnOffsetChangedListener(mOffsetChangedListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners must exist before the like count is requested below; the null checks in
        // initListeners keep the existing ones on later starts.
        initListeners();

        // The preference key combines the controller and the item id, so each item keeps its own
        // favorite flag.
        String key = Strings.build("favortie", "_", getController(), "_", getGuid());
        if (actionFavorite != null) {
            actionFavorite.setSelected(prefMan.getBoolean(key));
        }

        // The count comes back through onLikedSuccess, because this activity is passed to the like
        // listener as its OnUserActionLiked.
        likeClickListener.getLikesCount();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // 140 is the request code of the Twitter flow
        if (requestCode == 140) {
            TwitterHelper.proceedTwitterOperation(requestCode, resultCode, data);
        } else {
            // Any other result is posted on ActivityResultBus as an ActivityResultEvent for its
            // subscribers.
            ActivityResultBus.getInstance().postQueue(
                    new ActivityResultEvent(requestCode, resultCode, data));
        }
    }

    /**
     * Returns null until viewPager is assigned; both comment handlers then do nothing.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Shrinks the app bar by the tab height. For example, an app bar of 600 with tabs of 100
     * becomes 500. Both heights are read from layout params, so they must be fixed pixel values
     * there.
     */
    protected void hideTabLayout() {
        final int tabsHeight = tabLayout.getLayoutParams().height;
        final int appbarHeight = appBarLayout.getLayoutParams().height;
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, appbarHeight - tabsHeight));
        tabLayout.setVisibility(View.GONE);
    }

    protected void showGradient() {
        findViewById(R.id.gradient_layout).setVisibility(View.VISIBLE);
    }

    /**
     * ALPHA fades the blurred header image, BG_ALPHA tints the collapsing toolbar, and BLUR_RADIUS
     * is passed to the blur.
     */
    public static final int ALPHA = 80;
    public static final int BG_ALPHA = 153;
    public static final int BLUR_RADIUS = 5;

    /**
     * Waits for a global layout so the layout-param heights are in place, and removes the listener
     * first so the image loads only once. The loaded image becomes the app bar background.
     */
    protected void setBlurredHeaderImage(final String url) {
        ViewTreeObserver viewTreeObserver = appBarLayout.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // tabs only take space when there is more than one of them
                    final int tabsHeight = (tabLayout.getTabCount() <= 1) ? 0 : tabLayout.getLayoutParams().height;
                    //for blur effect we need image not less then full appBarLayout
                    final int drawableHeight = appBarLayout.getLayoutParams().height - tabsHeight;

                    // The blurred result is kept in the disk cache but skips the memory cache.
                    Glide.with(App.get())
                            .load(url)
                            .centerCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .bitmapTransform(new BitmapTransformation(App.get()){
                                @Override
                                protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                                    // The output size comes from the device width and
                                    // drawableHeight, not from Glide's outWidth and outHeight.
                                    return GraphicsHelper.blur(App.get(), toTransform, BLUR_RADIUS, Utils.getDeviceWidth(), drawableHeight, 0, tabsHeight);
                                }

                                @Override
                                public String getId() {
                                    // The url serves as the transformation id, so the cached
                                    // blurred image is keyed by the url.
                                    return url;
                                }
                            })
                            .into(new SimpleTarget<GlideDrawable>() {
                                @Override
                                public void onResourceReady(final GlideDrawable glideDrawable,
                                                            GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    // Alpha 80 of 255 lets the themed colours behind the image
                                    // show through.
                                    glideDrawable.setAlpha(ALPHA);
                                    appBarLayout.setBackground(glideDrawable);
                                }
                            });
                }
            });
        }
    }

    public void expandAppbarLayout(boolean expand) {
        // Animates the app bar open or closed.
        appBarLayout.setExpanded(expand, true);
    }

    /**
     * Only creates the listeners; onStart does the same, so either order works.
     */
    protected void init() {
        initListeners();
    }

    /**
     * The counter shows only for a positive count, so 0 likes leaves the text "0" hidden. The
     * button's selected state follows liked.
     */
    @Override
    public void onLikedSuccess(int likesCount, boolean liked) {
        if (actionLike != null) {
            actionLike.setCounterValue(likesCount + "");
            actionLike.setSelected(liked);
            actionLike.setCounterVisible(likesCount > 0);
        }
    }

    /**
     * Each listener is created once and then reused. The favorite callback marks actionFavorite
     * with the result, so it expects that button to exist.
     */
    private void initListeners() {
        if (shareClickListener == null) {
            GAScreen screen = GATrackingHelper.getDetailScreenByController(getController());
            shareClickListener = new OnShareClickListener(this, getGuid(), getShareType(), screen);
        }
        if (favoriteClickListener == null) {
            favoriteClickListener = new OnFavoriteClickListener(this, getGuid(), getController(),
                    new OnUserActionFavorite() {
                        @Override
                        public void onFavoriteSuccess(boolean isSelected) {
                            actionFavorite.setSelected(isSelected);
                        }
                    });
        }
        if (likeClickListener == null) {
            likeClickListener = new OnLikeClickListener(this, getGuid(), getController(), this);
        }
    }

    protected void getDetail() {

    }

    public abstract String getController();

    /**
     * Default share type; subclasses override it to change what the share listener receives.
     */
    protected String getShareType() {
        return "app";
    }

    public int getItemType() {
        return 0;
    }

    /**
     * The posted item id is not used. The comments tab, found by its upper-cased title, is told to
     * reload its list.
     */
    @Override
    public void onCommentPostedSuccessfully(String itemId) {
        ViewPager v = getViewPager();
        if (v != null && v.getAdapter() != null && v.getAdapter() instanceof TabPagerAdapter) {
            Fragment fragment = ((TabPagerAdapter)v.getAdapter()).getFragmentByTitle(getString(R.string.comments).toUpperCase());
            if (fragment != null && fragment instanceof CommentsListFragment) {
                ((CommentsListFragment)fragment).getComments(true, false);
            }
        }
    }

    /**
     * The counter follows the same rule as likes: it is shown only when the count is above zero.
     */
    public void updateCommentsCount(int commentsCount) {
        if (actionComment != null) {
            actionComment.setCounterValue(commentsCount + "");
            actionComment.setCounterVisible(commentsCount > 0);
        }
    }

    public String getCommentType() {
        return commentType;
    }

    /**
     * Returns itemId, which keys the share, favorite and like listeners and the favorite
     * preference.
     */
    public String getGuid() {
        return itemId;
    }
}
