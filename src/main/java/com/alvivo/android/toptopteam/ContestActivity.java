package com.alvivo.android.toptopteam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvivo.android.toptopteam.fragments.BaseFragment;
import com.alvivo.android.toptopteam.fragments.FacturarFragment;
import com.alvivo.android.toptopteam.fragments.PremiosFragment;
import com.alvivo.android.toptopteam.fragments.ProgresoFragment;
import com.alvivo.android.toptopteam.fragments.RankingFragment;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts four pager pages by position: 0 FacturarFragment, 1 ProgresoFragment, 2 PremiosFragment, 3
 * RankingFragment. Only pages 1 to 3 have tab buttons here.
 */
public class ContestActivity extends AppCompatActivity {

	private Button btnProgreso, btnPremios, btnRanking;
	private RelativeLayout btnRankingLayout;
	private RelativeLayout btnPremiosLayout;

	private JSONObject data;

	private ImageCache imageCache;

	/**
	 * Explicit collection requests before teardown. The runtime is free to ignore them.
	 */
	@Override
	protected void onDestroy() {
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contest);


		// Set general actionbar config and back button
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);

		imageCache = new ImageCache(this);

		btnProgreso = (Button) findViewById(R.id.ButtonProgreso);
		btnPremios = (Button) findViewById(R.id.ButtonPremios);
		btnRanking = (Button) findViewById(R.id.ButtonRanking);
		btnRankingLayout = (RelativeLayout) findViewById(R.id.btnRankingLayout);
		btnPremiosLayout = (RelativeLayout) findViewById(R.id.btnPremioLayout);

		// Set button size based on device's screen resolution
		UiUtils.setButtonSize(this, btnProgreso);
		UiUtils.setButtonSize(this, btnPremios);
		UiUtils.setButtonSize(this, btnRanking);

		mViewPager = (ViewPager) findViewById(R.id.contentPager);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// Enable all tabs
		btnProgreso.setEnabled(true);
		btnPremios.setEnabled(true);
		btnRanking.setEnabled(true);

		// Get passed in data
		String dataString = getIntent().getStringExtra("data");
		try {
			// data must be parsed before clickProgreso, because changeToPage hands it to the
			// fragment's refresh. Bad JSON throws JSONException, which is only logged. In that
			// case data stays null and no default page is selected.
			data = new JSONObject(dataString);

			// Show progress fragment by default
			clickProgreso(null);
			// Only the exact string "0" hides a tab. An absent key or any other value keeps it
			// visible.
			if(data.has("RANKING")) {
				if(data.getString("RANKING").equals("0")){
					btnRankingLayout.setVisibility(View.GONE);
				}
			}
			if(data.has("PREMIO")) {
				if(data.getString("PREMIO").equals("0")){
					btnPremiosLayout.setVisibility(View.GONE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 	Getter for data json
	 */
	public JSONObject getData() {
		return data;
	}

	/*
	 	Getter for image cache
	 */
	public ImageCache getImageCache() {
		return imageCache;
	}


	/*
		Invalidate fragments on save instance state
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Dropping the cached references makes the next changeToPage call getItem again for that
		// page.
		mSectionsPagerAdapter.clearFragments();

		if(savedInstanceState != null && savedInstanceState.size() > 0)
			super.onSaveInstanceState(savedInstanceState);
	}

	/*
		=== BUTTON METHODS
	 */
	public void clickProgreso(View v) {
		// Page numbers match the adapter positions. enableAll runs before the clicked tab is
		// disabled, so exactly one tab shows as current.
		changeToPage(1);
		enableAll();
		btnProgreso.setEnabled(false);
	}

	public void clickPremios(View v) {
		changeToPage(2);
		enableAll();
		btnPremios.setEnabled(false);
	}

	public void clickRanking(View v) {
		changeToPage(3);
		enableAll();
		btnRanking.setEnabled(false);
	}

	/*
		=== VIEWPAGER
	 */

	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Indexed by pager position. getItem fills it, and changeToPage reads it and fills an empty
		 * entry. Its length must stay equal to getCount.
		 */
		public BaseFragment fragments[] = new BaseFragment[4];

		public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			BaseFragment fragment = null;
			switch(position){
				case 0:
					fragment = new FacturarFragment();
					break;
				case 1:
					fragment = new ProgresoFragment();
					break;
				case 2:
					fragment = new PremiosFragment();
					break;
				case 3:
					fragment = new RankingFragment();
					break;
			}
			// Every call creates a new fragment and overwrites the cached entry. A position
			// outside 0 to 3 would store null or overflow the array.
			fragments[position] = fragment;
			return fragment;
		}

		/**
		 * Clears all instantiated fragments in this view pager
		 */
		public void clearFragments() {
			for(int i = 0; i < getCount(); i++) {
				fragments[i] = null;
			}
		}

		@Override
		public int getCount() {
			return 4;
		}
	}

	/**
	 * Performs the instant change of fragments
	 *
	 * @param pageID of the fragment to show on screen
	 */
	private void changeToPage(int pageID) {
		// Any failure here, such as a null fragment, is only logged. The page has already switched
		// by then.
		mViewPager.setCurrentItem(pageID, false);
		try {
			// An empty entry is filled with the page the pager shows, which is null until the
			// pager has made it; that page then refreshes itself.
			if(mSectionsPagerAdapter.fragments[pageID] == null)
				mSectionsPagerAdapter.fragments[pageID] = (BaseFragment) getSupportFragmentManager()
						.findFragmentByTag("android:switcher:" + R.id.contentPager + ":" + pageID);
			mSectionsPagerAdapter.fragments[pageID].refresh(data, imageCache);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Re-enables all tab buttons
	 */
	private void enableAll() {
		btnProgreso.setEnabled(true);
		btnPremios.setEnabled(true);
		btnRanking.setEnabled(true);
	}
}
