/*
 * Shows one photo: the "title" extra goes into the text view, and Glide loads the URL in the
 * "thumbnail" extra into the image view.
 */
package com.zalralor.devpackage;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalralor.app_2540.R;

/**
 * One photo (extra "thumbnail", its URL) with its title.
 */
public class PhotoViewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		((TextView) findViewById(R.id.photo_title)).setText(getIntent().getStringExtra("title"));
		// Glide.with(this) ties the load to this activity's lifecycle, so it stops when the
		// activity is destroyed.
		Glide.with(this).load(getIntent().getStringExtra("thumbnail")).into((ImageView) findViewById(R.id.photo));
	}
}
