package mibeto.alena;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// Shows the names in order; callers index their parallel id lists by the clicked position.
class MyListAdapter extends ArrayAdapter<String> {

    public MyListAdapter(Context c, List<String> listID, List<String> listName, List<String> listSpecialID, List<String> listName2) {
        super(c, android.R.layout.simple_list_item_1, android.R.id.text1, listName);
    }
}
