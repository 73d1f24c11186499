/*
 * Builds its layout in code: a vertical column with the title extra as text above an image view.
 * Glide loads the URL from the thumbnail extra into the image view.
 */
package com.zalralor.devpackage;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Shows the image of the thumbnail extra under its title.
 */
public class PhotoViewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra("title"));
		ImageView image = new ImageView(this);
		layout.addView(title);
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		// Glide ties the load to this activity's lifecycle, so the load stops when the activity is
		// destroyed.
		Glide.with(this).load(getIntent().getStringExtra("thumbnail")).into(image);
	}
}
