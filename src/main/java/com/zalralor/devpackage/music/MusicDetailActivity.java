/*
 * Builds a song's detail screen from its intent extras, then fills in the rest from the network.
 * onCreate sets the fields the base class uses (itemId, title), lays out the tabs and calls
 * getDetail. getDetail's answer sets the thumbnail, the blurred header and the description. A new
 * intent recreates the activity, so all of this runs again for the new song.
 */
package com.zalralor.devpackage.music;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalralor.app_518.R;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.framework.BaseMvpPresenter;
import com.zalralor.framework.BaseMvpView;
import com.zalralor.framework.TabPagerAdapter;
import com.zalralor.helpers.App;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.models.DataRow;

/**
 * A song's detail screen, opened with the extras guid, artist and song: its header and
 * thumbnail from the music detail feed, the action panel and the comments tab.
 */
public class MusicDetailActivity extends BaseDetailMvpActivity<BaseMvpView, BaseMvpPresenter<BaseMvpView>> implements BaseMvpView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, so BaseMvpActivity's view binding runs before the views are used below.
		setContentView(R.layout.activity_music_detail);
		// Set before getDetail, which builds the detail URL from it.
		itemId = getIntent().getStringExtra("guid");
		title = getIntent().getStringExtra("song");
		setTitle(title);
		init();
		initAppBar(false);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
		titleTV.setText(title);
		descriptionTV.setText(getIntent().getStringExtra("artist"));

		viewPager = findViewById(R.id.view_pager);
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		// With comments off, the adapter has no pages and the loop below adds no tabs.
		if (confMan.isCommentFeatureEnabled()) {
			adapter.addTab(new CommentsListFragment(), getString(R.string.comments).toUpperCase());
		}
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		// Runs after setupWithViewPager, because that call rebuilds the tabs from the adapter and
		// would drop custom views set earlier.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TextView tab = new TextView(this);
			tab.setText(adapter.getPageTitle(i));
			tab.setTextColor(tabLayout.getTabTextColors());
			tabLayout.getTabAt(i).setCustomView(tab);
		}
		getDetail();
	}

	/**
	 * The notification's tap (SINGLE_TOP) brings the next song to this screen on top: the screen
	 * is built again for it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first, so the recreated screen reads the new song's extras.
		setIntent(intent);
		recreate();
	}

	/**
	 * The song's row of the music detail feed gives the thumbnail, the blurred header and the
	 * description.
	 */
	@Override
	protected void getDetail() {
		DataAccess.newInstance().getFreshData(confMan.getMusicDetailUrl(itemId), AppSections.MUSIC_DETAIL, new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object dataModel, String feedType, Object requestId) {
				// Takes the first row, so the feed must hold at least one.
				DataRow row = ((AbstractDataRowModel) dataModel).getData().get(0);
				imageUrl = UrlUtils.getListImageUrl(row);
				additionalInfoTV.setText(row.getValue(R.string.K_DESCRIPTION));
				Glide.with(App.get()).load(imageUrl).into(thumbnailIV);
				setBlurredHeaderImage(imageUrl);
			}
		}, itemId);
	}

	@Override
	public String getController() {
		// GATrackingHelper.getDetailScreenByController turns this into the screen name "Music
		// detail".
		return "MusicViewController";
	}
}
