/*
 * Shows the modules of one theme at one level. The level id, theme id and theme name come from the
 * launching intent, and the list is fetched for the stored user and bound to a ModuleListAdapter.
 * Tapping a row opens LessonSkillActivity for that module. The header's left button closes the
 * screen and its right button returns home. The list is fetched again when the base class reports
 * that connectivity is back.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.adapter.ModuleListAdapter;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.ModuleListResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ModuleActivity extends EBBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Intent extra keys this screen reads; the caller supplies all three.
     */
    public final static String INTENT_THEME_ID="theme-id";
    public final static String INTENT_LEVEL_ID="level-id";
    public final static String INTENT_THEME_NAME="theme-name";

    private static final String TAG="ModuleActivity";

    private ListView mListview;
    private ModuleListAdapter mAdapter;
    private MenuHeaderV2 mMenu;
    private String mLevelId;
    private String mThemeId;
    private String mThemeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module);
        mLevelId = getIntent().getStringExtra(INTENT_LEVEL_ID);
        mThemeId = getIntent().getStringExtra(INTENT_THEME_ID);
        mThemeName = getIntent().getStringExtra(INTENT_THEME_NAME);

        mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);
        mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {
            @Override
            public void onButtonLeftClicked() {
                finish();
            }

            @Override
            public void onButtonRightClicked() {
                backToHome();
            }
        });
        mMenu.setMenuTitle(getIntent().getStringExtra(INTENT_THEME_NAME));
        mMenu.setMenuIcon(R.drawable.icon_theme);
        mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));
        mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));

        mListview = (ListView) findViewById(R.id.listview);
        mListview.setOnItemClickListener(this);



        // loadData runs only after the views are found, since its success callback binds the
        // adapter to mListview.
        loadData();
    }

    private void loadData() {
        // Progress dialog that is dismissed in both the success and failure callbacks.
        final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);
        ServiceManager.getInstance().getModuleList(AppSettings.getUserId(), mLevelId, mThemeId, new Callback<ModuleListResult>() {
            @Override
            public void success(ModuleListResult moduleListResult, Response response) {
                // A new adapter is built on each load, so a reload replaces the list rather than
                // adding to it.
                mAdapter = new ModuleListAdapter(ModuleActivity.this, moduleListResult);
                mListview.setAdapter(mAdapter);
                progress.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                progress.dismiss();
                Toast.makeText(ModuleActivity.this, "Failed to fetch data", Toast.LENGTH_LONG).show();
                EBLog.e(TAG, error.getMessage());
                checkConnectivity();
            }
        });
    }

    @Override
    protected void onResumeConnectivity() {
        super.onResumeConnectivity();
        // Fetches the list again after the connection returns, which recovers from an earlier
        // failed load.
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MiscUtils.playButtonClickSound();
        Intent intent = new Intent(ModuleActivity.this, LessonSkillActivity.class);
        // The level, theme and theme-name keys repeat the values of this class's constants; the
        // module id and name come from the tapped item.
        intent.putExtra("level-id", mLevelId);
        intent.putExtra("theme-id", mThemeId);
        intent.putExtra("module-id", mAdapter.getItem(position).id);
        intent.putExtra("theme-name", mThemeName);
        intent.putExtra("module-name", mAdapter.getItem(position).name);

        startActivity(intent);
    }
}
