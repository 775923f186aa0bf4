/*
 * Renders each saved card row for CardManagement from five parallel lists. The name list is the
 * ArrayAdapter's data, so its size sets the row count. getView reuses recycled rows through the
 * MyViewHolder kept in the row tag and fills the ID, name, PAN and expiry text from the same
 * position.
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

class CardsAdapter extends ArrayAdapter<String> {
	List<String> IDArray;
	List<String> NamesArray;
	List<String> PANArray;
	List<String> ExpDateArray;
	List<String> CardDefaultArray;
	Context context;

	public CardsAdapter(Context c, List<String> listID, List<String> listName,
			List<String> listPAN, List<String> listExpDate,
			List<String> listCardDefault) {
		// The other four lists must be at least as long as listName, since getView reads them at
		// the same positions.
		super(c, R.layout.card_row, R.id.MyName, listName);
		this.context = c;
		this.IDArray = listID;
		this.NamesArray = listName;
		this.PANArray = listPAN;
		this.ExpDateArray = listExpDate;
		this.CardDefaultArray = listCardDefault;
	}

	class MyViewHolder {
		TextView MyID;
		TextView MyName;
		TextView MyCardPAN;
		TextView MyExpDate;
		ImageView myDefaultMark;

		public MyViewHolder(View v) {
			MyID = (TextView) v.findViewById(R.id.MyID);
			MyName = (TextView) v.findViewById(R.id.MyName);
			MyCardPAN = (TextView) v.findViewById(R.id.MyCardPAN);
			MyExpDate = (TextView) v.findViewById(R.id.MyExpDate);
	
			// The default-card mark is the view whose id is myEdit.
			myDefaultMark = (ImageView) v.findViewById(R.id.myEdit);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// in some cases it will read from the recycled views
		View row = convertView;
		MyViewHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.card_row, parent, false);
			holder = new MyViewHolder(row);
			row.setTag(holder);

		} else {
			holder = (MyViewHolder) row.getTag();
		}

		holder.MyID.setText(IDArray.get(position).toString());
		holder.MyName.setText(NamesArray.get(position).toString());
		holder.MyCardPAN.setText(PANArray.get(position).toString());
		holder.MyExpDate.setText(ExpDateArray.get(position).toString());
		
		
		// Only the exact string 1 marks the default card. The else branch clears the image so a
		// recycled row does not keep a mark from another card.
		if (CardDefaultArray.get(position).toString().equals("1")) {
			holder.myDefaultMark.setImageResource(R.drawable.main_bullet);
		} else {
			holder.myDefaultMark.setImageDrawable(null);
		}

		return row;
	}
}
