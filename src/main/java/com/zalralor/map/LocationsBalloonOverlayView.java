/*
 * Fills an info-window view for location markers whose snippet string holds JSON. setData parses
 * that JSON into a MarkerSnippet, shows its title and its optional image, and always hides the
 * snippet text view. A boolean flag, set by the constructor or by setIsSecondTime, makes sure an
 * image load re-shows the info window only while the flag is still false.
 */
package com.zalralor.map;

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
import com.google.gson.Gson;
import com.zalralor.app_2540.R;
import com.zalralor.devpackage.locations.MarkerSnippet;
import com.zalralor.helpers.Utils;

public class LocationsBalloonOverlayView extends FrameLayout {

    public static final String TAG = LocationsBalloonOverlayView.class.getName();


    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private ImageView icon;

    /**
     * This field is unboxed in the load callback, so it must not be null when an image finishes
     * loading.
     */
    private Boolean isSecondTime;

    public void setIsSecondTime(Boolean isSecondTime) {
        this.isSecondTime = isSecondTime;
    }


    public LocationsBalloonOverlayView(Context context, int balloonBottomOffset, boolean secondTime) {
        super(context);
        setPadding(10, 0, 10, balloonBottomOffset);

        isSecondTime = secondTime;

        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.map_balloon_overlay, layout);
        title = view.findViewById(R.id.balloon_item_title);
        snippet = view.findViewById(R.id.balloon_item_snippet);
        icon = view.findViewById(R.id.avatar);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        addView(layout, params);
    }

    public void setData(final Marker item) {
        layout.setVisibility(VISIBLE);

        Gson gson = new Gson();
        // The snippet must be a JSON object matching MarkerSnippet, because getImgUrl below reads
        // from whatever this parse returns.
        MarkerSnippet markerSnippet = gson.fromJson(item.getSnippet(), MarkerSnippet.class);

        String imageUrl = markerSnippet.getImgUrl();
        // The value "0" is treated as no image, the same as an empty URL, and the icon is removed
        // from the layout.
        if (Utils.isEmpty(imageUrl) || imageUrl.equals("0")) {
            icon.setVisibility(GONE);
        } else {
            icon.setVisibility(VISIBLE);
            Glide
                    .with(layout.getContext())
                    .load(imageUrl)
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new BitmapImageViewTarget(icon) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            super.setResource(resource);
                            // Reopen the info window once so it shows the loaded image
                            if (!isSecondTime) {
                                isSecondTime = true;
                                item.showInfoWindow();
                            }
                        }
                    });
        }

        if (!Utils.isEmpty(markerSnippet.getTitle())) {
            title.setVisibility(VISIBLE);
            title.setText(markerSnippet.getTitle());
        } else {
            title.setVisibility(GONE);
        }

        // The snippet text view is always hidden because the marker snippet carries JSON, not
        // display text.
        snippet.setVisibility(GONE);
    }
}
