package hk.com.calnoto.ebmobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import hk.com.calnoto.ebmobile.service.BaseTheme;
import hk.com.calnoto.ebmobile.service.ThemeListResult;

/**
 * The themes of a level for the theme grid; each cell shows the theme's name
 * (BaseTheme.toString).
 */
public class ThemeListGridAdapter extends ArrayAdapter<BaseTheme> {

    public ThemeListGridAdapter(Context context, ThemeListResult result) {
        // ArrayAdapter uses result.themes itself, not a copy, so add or remove through the adapter
        // changes that list.
        super(context, android.R.layout.simple_list_item_1, result.themes);
    }
}
