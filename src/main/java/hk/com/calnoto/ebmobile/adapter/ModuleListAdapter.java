package hk.com.calnoto.ebmobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import hk.com.calnoto.ebmobile.service.BaseModule;
import hk.com.calnoto.ebmobile.service.ModuleListResult;

/**
 * The modules of a theme for the module list; each row shows the module's name
 * (BaseModule.toString).
 */
public class ModuleListAdapter extends ArrayAdapter<BaseModule> {

    public ModuleListAdapter(Context context, ModuleListResult result) {
        // ArrayAdapter uses result.modules itself, not a copy, so add or remove through the
        // adapter changes that list.
        super(context, android.R.layout.simple_list_item_1, result.modules);
    }
}
