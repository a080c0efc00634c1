/*
 * Lists the names in the item_icons array. A tap stores the chosen name as the relay or power
 * reducer icon in LocalSettings and then closes the screen.
 */
package it.resis.elios4you.activities.powerreducer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;

/**
 * Picks the icon (raw resource rc_item_NAME) of the item named by the extra "item": "relay" or
 * "power_reducer".
 */
public class ActivityItemIcon extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTitle(getText(R.string.activity_item_icon));

        // If the extra has any other value or is missing, a tap still closes the screen but saves
        // nothing.
        final String item = getIntent().getStringExtra("item");
        final String[] icons = getResources().getStringArray(R.array.item_icons);
        ListView listView = new ListView(this);
        // simple_list_item_1 shows each icon name as a single text row.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, icons));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is picked by list position. For example, a tap on the third row stores
                // icons[2].
                if ("relay".equals(item))
                    Elios4youApplication.getInstance().getLocalSettings().setRelayIcon(icons[position]);
                else if ("power_reducer".equals(item))
                    Elios4youApplication.getInstance().getLocalSettings().setPowerReducerIcon(icons[position]);
                finish();
            }
        });
        setContentView(listView);
    }
}
