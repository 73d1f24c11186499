package com.zalralor.map;

import android.app.Activity;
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
import com.zalralor.app_518.R;
import com.zalralor.helpers.App;
import com.zalralor.helpers.OnAvatarClickListener;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

/**
 * A view representing a MapBalloon Overlay.
 *
 */
public class BalloonOverlayView extends FrameLayout {
    public static final String TAG = BalloonOverlayView.class.getName();

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private ImageView avatar;
    private Activity activity;

    /**
     * Create a new BalloonOverlayView.
     * Horizontal padding is fixed at 10 pixels per side. Only the bottom padding comes from the
     * caller, as balloonBottomOffset.
     *
     * @param context - The activity context.
     * @param balloonBottomOffset - The bottom padding (in pixels) to be applied when rendering this view.
     */
    public BalloonOverlayView(Activity context, int balloonBottomOffset) {
        super(context);
        activity = context;
        setPadding(10, 0, 10, balloonBottomOffset);
        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        // inflate with a non-null root attaches the layout to it and returns the root, so v is
        // layout and the lookups below search inside it.
        LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.map_balloon_overlay, layout);
        title = v.findViewById(R.id.balloon_item_title);
        snippet = v.findViewById(R.id.balloon_item_snippet);
        avatar = v.findViewById(R.id.avatar);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }

    /**
     * Sets the view data from a given overlay item.
     *
     * @param item - The overlay item containing the relevant view data (title and snippet).
     */
    public void setData(final Marker item, DataRow row) {
        layout.setVisibility(VISIBLE);
        if (!Utils.isEmpty(item.getTitle()) ) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        }
        else
            title.setVisibility(GONE);
        if (!Utils.isEmpty(item.getSnippet())) {
            snippet.setVisibility(VISIBLE);
            snippet.setText(item.getSnippet());
        }
        else
            snippet.setVisibility(GONE);

        String path = row.getValue(R.string.K_PROFILE_IMAGE);
        if(!Utils.isEmpty(path)) {
            // Glide loads asynchronously. A map info window is drawn from a snapshot of this view,
            // so showInfoWindow is called again once the bitmap is set to redraw the window with
            // the image.
            Glide.with(activity)
                .load(path)
                .asBitmap()
                .centerCrop()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new BitmapImageViewTarget(avatar) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        item.showInfoWindow();
                    }
                });
            // The listener is only attached when an image path exists. It gets the row's device id
            // and nickname.
            avatar.setOnClickListener(
                    new OnAvatarClickListener(
                            activity,
                            row.getValue(R.string.K_DEVICE_ID),
                            row.getValue(R.string.K_NICKNAME)
                    )
            );
        } else {
            // A reused balloon drops the previous user's avatar and profile link.
            Glide.clear(avatar);
            avatar.setOnClickListener(null);
        }
    }
}
