/*
 * Lets the user move main menu items up one step per tap and saves each change at once, so
 * reopening the screen starts from the saved order.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.Theme;

/**
 * Orders the main menu. Tapping an item moves it up one place; the order is saved under
 * "menuOrder" in the shared preferences as the items' names joined by commas.
 */
public class MenuReorderActivity extends ListActivity {
    private SharedPreferences prefs;
    private List<String> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String order = prefs.getString("menuOrder", null);
        // With no saved order the menuitems array is used; a saved one is split on the commas it
        // was joined with. Copying into an ArrayList lets the list change size.
        items = new ArrayList<String>(Arrays.asList(order != null ? order.split(",") : getResources().getStringArray(R.array.menuitems)));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Row 0 is left alone, as it is already first. For [A, B, C], tapping row 2 removes C and
        // inserts it at 1, giving [A, C, B].
        if (position > 0) {
            items.add(position - 1, items.remove(position));
            ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
            prefs.edit().putString("menuOrder", TextUtils.join(",", items)).apply();
        }
    }
}
