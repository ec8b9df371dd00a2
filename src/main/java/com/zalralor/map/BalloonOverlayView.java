/*
 * Builds a map marker info-window view showing the marker's title and snippet, plus an avatar when
 * the data row has a profile image URL. The constructor inflates the balloon layout once into an
 * inner LinearLayout. setData then fills it for each marker and hides the text views that are
 * empty. When the avatar bitmap arrives, the marker's info window is shown again so the map
 * redraws it with the image.
 */
package com.zalralor.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.model.Marker;
import com.zalralor.app_2540.R;
import com.zalralor.helpers.App;
import com.zalralor.helpers.OnAvatarClickListener;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class BalloonOverlayView extends FrameLayout {
    public static final String TAG = BalloonOverlayView.class.getName();

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private ImageView avatar;

    private Activity activity;

    public BalloonOverlayView(Activity activity, int balloonBottomOffset) {
        super(activity);

	    this.activity = activity;

        // Bottom padding lifts the balloon by the caller's offset; the left and right padding are
        // fixed at 10 pixels.
        setPadding(10, 0, 10, balloonBottomOffset);

        layout = new LinearLayout(activity);
        layout.setVisibility(VISIBLE);

		// Inflation uses the application context from App.get(); the activity field is only used
		// for Glide and the avatar click listener.
		LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With layout passed as root, the inflated views are attached to it and inflate returns
		// layout itself, so the lookups below search inside it.
		View view = inflater.inflate(R.layout.map_balloon_overlay, layout);
        title = view.findViewById(R.id.balloon_item_title);
        snippet = view.findViewById(R.id.balloon_item_snippet);
        avatar = view.findViewById(R.id.avatar);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        addView(layout, params);
    }

    public void setData(Marker item, DataRow row) {
        layout.setVisibility(VISIBLE);
        if (!Utils.isEmpty(item.getTitle())) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setVisibility(GONE);
        }

        if (!Utils.isEmpty(item.getSnippet())) {
            snippet.setVisibility(VISIBLE);
            snippet.setText(item.getSnippet());
        } else {
            snippet.setVisibility(GONE);
        }

        // The avatar is loaded and made clickable based on the row's profile image value, not the
        // marker's.
        String imageUrl = row.getValue(R.string.K_PROFILE_IMAGE);
        if (!Utils.isEmpty(imageUrl)) {
            Glide
                    .with(activity)
                    .load(imageUrl)
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new BitmapImageViewTarget(avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            super.setResource(resource);
                            // Re-showing the info window makes the map redraw it with the bitmap
                            // that was just set.
                            item.showInfoWindow();
                        }
                    });

            // A tap hands the row's device id and nickname to OnAvatarClickListener.
            avatar.setOnClickListener(
                    new OnAvatarClickListener(activity, row.getValue(R.string.K_DEVICE_ID), row.getValue(R.string.K_NICKNAME))
            );
        } else {
            // A reused view drops the previous marker's avatar, its pending load and its listener.
            Glide.clear(avatar);
            avatar.setOnClickListener(null);
        }
    }
}
