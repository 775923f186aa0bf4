/*
 * Adapts a list of strings to rows inflated from my_ge_simple_list_item. Each row shows its string
 * next to a bullet image chosen from the integer type given at construction; both the organization
 * list and the services dialog use it. Recycled rows keep their looked-up views in a holder stored
 * as the row's tag.
 */
package mibeto.alena;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class OrgsListAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> NamesArray;
    int OrgType;
    public OrgsListAdapter(Context c, List<String> listName, int listOrgType) {
        // The same list goes to ArrayAdapter and to NamesArray, so the row count and the displayed
        // text both come from that one list.
        super(c, R.layout.my_ge_simple_list_item, R.id.OrgNameBull, listName);
        context = c;
        NamesArray = listName;
        OrgType = listOrgType;
    }

    /**
     * Caches the row's view lookups so findViewById runs once per inflated row.
     */
    class MyViewHolder {
        TextView myName;
        TextView myCounter;
        ImageView bullet;

        public MyViewHolder(View v) {

            bullet = (ImageView) v.findViewById(R.id.bullet);
            myName = (TextView) v.findViewById(R.id.OrgNameBull);

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        MyViewHolder holder = null;

        // Inflates only when there is no recycled row; attachToRoot is false because the ListView
        // adds the row itself.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.my_ge_simple_list_item, parent, false);
            holder = new MyViewHolder(row);

            row.setTag(holder);


        } else {
            holder = (MyViewHolder) row.getTag();
        }
        holder.myName.setText(NamesArray.get(position).toString());

        // Types 2 to 9 set a bullet image, with 8 and 9 sharing charity_bullet; any other type
        // leaves whatever image the layout or recycled row already shows.
        if (OrgType == 2) {
            holder.bullet.setImageResource(R.drawable.uni_bullet);
        } else if (OrgType == 3) {
            holder.bullet.setImageResource(R.drawable.schools_bullet);
        } else if (OrgType == 4) {
            holder.bullet.setImageResource(R.drawable.states_bullet);
        } else if (OrgType == 5) {
            holder.bullet.setImageResource(R.drawable.govs_bullet);
        } else if (OrgType == 6) {
            holder.bullet.setImageResource(R.drawable.privates_bullet);
        } else if (OrgType == 7) {
            holder.bullet.setImageResource(R.drawable.feds_bullet);
        } else if (OrgType == 8) {
            holder.bullet.setImageResource(R.drawable.charity_bullet);
        } else if (OrgType == 9) {
            holder.bullet.setImageResource(R.drawable.charity_bullet);
        }


        return row;

    }

}
