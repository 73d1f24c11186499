/*
 * Builds a map info-window view whose content comes from JSON stored in the marker's snippet. The
 * constructor inflates the shared balloon layout into an inner LinearLayout and keeps its title,
 * snippet and icon views. setData parses the snippet into a MarkerSnippet, shows its title and
 * image, and hides the raw snippet text. The isSecondTime flag is shared by the constructor, its
 * setter and the Glide load callback, and it limits how often a finished image load reopens the
 * marker's info window.
 */
package com.zalralor.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.zalralor.app_518.R;
import com.zalralor.devpackage.locations.MarkerSnippet;
import com.zalralor.helpers.Utils;

/**
 * A view representing a MapBalloon Overlay.
 *
 */
public class LocationsBalloonOverlayView extends FrameLayout {
    public static final String TAG = LocationsBalloonOverlayView.class.getName();

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private ImageView icon;

    /**
     * While false, the next finished icon load sets it to true and reopens the info window once.
     * While true, loads finish without reopening it. Callers can reset it through setIsSecondTime.
     */
    private Boolean isSecondTime;

    public void setIsSecondTime(Boolean isSecondTime) {
        this.isSecondTime = isSecondTime;
    }

    public LocationsBalloonOverlayView(Context context, int balloonBottomOffset, boolean isSecondTime) {
        super(context);
        // The left and right padding is 10 px each, and only the bottom comes from
        // balloonBottomOffset.
        setPadding(10, 0, 10, balloonBottomOffset);
        this.isSecondTime = isSecondTime;
        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with layout as the root attaches the inflated views to layout and returns
        // layout, so the lookups below search inside it.
        View v = inflater.inflate(R.layout.map_balloon_overlay, layout);
        title = v.findViewById(R.id.balloon_item_title);
        snippet = v.findViewById(R.id.balloon_item_snippet);
        icon = v.findViewById(R.id.avatar);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }

    public void setData(final Marker item) {
        layout.setVisibility(VISIBLE);

        // The marker's snippet must hold MarkerSnippet JSON, which Gson maps onto fields by name.
        MarkerSnippet markerSnippet = new Gson().fromJson(item.getSnippet(), MarkerSnippet.class);

        final String iconPath = markerSnippet.getImgUrl();
        // An empty path or the literal "0" hides the icon and skips the image load entirely.
        if(!Utils.isEmpty(iconPath) && !iconPath.equals("0")) {
            icon.setVisibility(VISIBLE);
            Glide.with(layout.getContext())
                .load(iconPath)
                .asBitmap()
                .centerCrop()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new BitmapImageViewTarget(icon) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Google Maps draws an info window as a snapshot, so a bitmap that arrives
                        // later is not shown until showInfoWindow rebuilds the window.
                        super.setResource(resource);
                        //This is needed to make the snippet text visible
                        // once the PIN image is loaded
                        if(!isSecondTime) {
                            // The flag flips before the call, so when the rebuilt window runs
                            // setData again and its load completes, the window is not reopened a
                            // second time.
                            isSecondTime = true;
                            item.showInfoWindow();
                        }
                    }
                });

        }
        else
            icon.setVisibility(GONE);
        if (!Utils.isEmpty(markerSnippet.getTitle())) {
            title.setVisibility(VISIBLE);
            title.setText(markerSnippet.getTitle());
        }
        else
            title.setVisibility(GONE);
        // The snippet text is the raw JSON, so it stays hidden and only the parsed title is shown.
        snippet.setVisibility(GONE);
    }
}
