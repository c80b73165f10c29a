package com.mivorio.dev531981.app579990;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the stations' parent screen (R.array.activity_000_classes): it lists the
 * stations of R.array.station_titles and opens the one tapped, its class named at the same index
 * of R.array.station_classes.
 */
public class HomeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Both arrays must list the stations in the same order; the class is looked up in this
        // app's package and must be a declared activity.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.station_classes)[position]));
    }
}
