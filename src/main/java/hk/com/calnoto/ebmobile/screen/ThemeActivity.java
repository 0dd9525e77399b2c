/*
 * Shows the themes of the current level in a grid and opens ModuleActivity for the theme the user
 * taps. onCreate resolves the level, sets up the header and the grid listeners, then calls
 * loadData. loadData fetches the theme list asynchronously and installs a new adapter when it
 * arrives. On failure it shows a toast and runs the inherited connectivity check; the
 * onResumeConnectivity hook calls loadData again to retry. The level and the adapter are kept in
 * fields because onItemClick reads both.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.adapter.ThemeListGridAdapter;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.Level;
import hk.com.calnoto.ebmobile.service.ThemeListResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ThemeActivity extends EBBaseActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	private static final String TAG = "ThemeActivity";
	private GridView mGridView;
	private MenuHeaderV2 mMenu;
	private ThemeListGridAdapter mAdapter;
	Level mLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		
		// The level id comes from AppSettings. The resolved Level object is kept because
		// onItemClick sends its id to the next screen.
		mLevel = (Level) DataManager.getInstance().getObjectById(AppSettings.getCurrentLevelId());
		// finish() does not stop onCreate, so it returns at once when the level is missing.
		if(mLevel == null) {
			finish();
			return;
		}

		mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);
		// Both buttons play the click sound first. Left closes this screen and returns to the
		// previous one; right goes through the inherited backToHome.
		mMenu.setListener(new MenuHeaderV2.MenuHeaderListener()
		{
			@Override
			public void onButtonLeftClicked()
			{
				MiscUtils.playButtonClickSound();
				finish();
			}

			@Override
			public void onButtonRightClicked()
			{
				MiscUtils.playButtonClickSound();
				backToHome();
			}
		});
		mMenu.setMenuTitle(getResources().getString(R.string.themes).toUpperCase());
		mMenu.setMenuIcon(0);
		mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));
		mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));

		mGridView = (GridView)findViewById(R.id.gridview);
		mGridView.setOnItemSelectedListener(this);
		mGridView.setOnItemClickListener(this);

		loadData();
		
	}
	
	private void loadData()
	{
		// The final argument makes the dialog indeterminate. Both callbacks dismiss it, so it
		// closes whether the request succeeds or fails.
		final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);

		// The request is keyed by both the user id and the current level id from AppSettings.
		ServiceManager.getInstance().getThemeList(AppSettings.getUserId(), AppSettings.getCurrentLevelId(), new retrofit.Callback<ThemeListResult>() {
			@Override
			public void success(ThemeListResult result, Response response)
			{
				// Each successful load replaces the adapter, so a retry after reconnecting does
				// not add to old items.
				mAdapter = new ThemeListGridAdapter(ThemeActivity.this, result);
				mGridView.setAdapter(mAdapter);

				progress.dismiss();
			}

			@Override
			public void failure(RetrofitError error)
			{
				progress.dismiss();
				Toast.makeText(ThemeActivity.this, "Failed to fetch data", Toast.LENGTH_LONG).show();

				EBLog.e(TAG, error.getMessage());
				
				// When connectivity returns, onResumeConnectivity below calls loadData again,
				// which retries this request.
				checkConnectivity();
			}
		});
	}

	@Override
	protected void onResumeConnectivity() {
		super.onResumeConnectivity();
		
		// Reloading opens a new progress dialog and replaces the grid's adapter on success.
		loadData();
	}
	
	/**
	 * The grid has no items until success has set mAdapter, so a click always finds an adapter.
	 * The three extras are the level id plus the tapped theme's id and name.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MiscUtils.playButtonClickSound();
		Intent intent = new Intent(this, ModuleActivity.class);
		intent.putExtra("level-id", mLevel.getId());
		intent.putExtra("theme-id", mAdapter.getItem(position).id);
		intent.putExtra("theme-name", mAdapter.getItem(position).name);
		startActivity(intent);
	}
	/**
	 * Selection changes are ignored; only a click navigates.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
}
