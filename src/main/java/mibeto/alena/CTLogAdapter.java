/*
 * Renders each transaction log row for CTLog from five parallel lists. The name list is the
 * ArrayAdapter's backing data, so its size sets the row count. getView inflates log_row only for a
 * new view, caches its TextViews in a MyViewHolder kept in the row tag, and fills them from every
 * list at the same position.
 */
package mibeto.alena;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class CTLogAdapter extends ArrayAdapter<String> {
	List<String> IDArray;
	List<String> NamesArray;
	List<String> DateArray;
	List<String> AmountArray;
	List<String> VoucherNoArray;
	Context context;

	public CTLogAdapter(Context c, List<String> listID, List<String> listName,
			List<String> listDate, List<String> listAmount,
			List<String> listVoucherNo) {
		// All five lists must be at least as long as listName, since getView indexes each of them
		// by the same position.
		super(c, R.layout.log_row, R.id.MyName, listName);
		this.context = c;
		this.IDArray = listID;
		this.NamesArray = listName;
		this.DateArray = listDate;
		this.AmountArray = listAmount;
		this.VoucherNoArray = listVoucherNo;
	}

	class MyViewHolder {
		TextView MyID;
		TextView MyDate;
		TextView MyRefValue;
		TextView MyName;
		TextView MyAmountValue;
		TextView MyAmountLabel;
		TextView MyVoucher;
		TextView vadash;

		public MyViewHolder(View v) {
			MyID = (TextView) v.findViewById(R.id.MyID);
			MyDate = (TextView) v.findViewById(R.id.MyDate);
			MyRefValue = (TextView) v.findViewById(R.id.MyRefValue);
			MyName = (TextView) v.findViewById(R.id.MyName);
			MyAmountValue = (TextView) v.findViewById(R.id.MyAmountValue);
			MyAmountLabel = (TextView) v.findViewById(R.id.MyAmountLabel);
			MyVoucher = (TextView) v.findViewById(R.id.MyVoucher);
			vadash = (TextView) v.findViewById(R.id.vadash);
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
			row = inflater.inflate(R.layout.log_row, parent, false);
			holder = new MyViewHolder(row);
			row.setTag(holder);

		} else {
			holder = (MyViewHolder) row.getTag();
		}

		holder.MyID.setText(IDArray.get(position).toString());

		// A non-empty ID marks a real transaction; its date keeps its first ten characters, so it
		// must be at least that long. An empty ID marks CTLog's placeholder row, which hides the
		// date and blanks the amount label.
		if (IDArray.get(position).toString().length() > 0) {
			holder.MyDate.setText(DateArray.get(position).toString()
					.substring(0, 10)); // to get the date part only.
		} else {
			holder.MyDate.setText(DateArray.get(position).toString());
			holder.MyDate.setVisibility(View.GONE);
			holder.MyAmountLabel.setText("");
		}

		// Every row shows the same fixed reference text.
		holder.MyRefValue.setText("8094");
		holder.MyName.setText(NamesArray.get(position).toString());
		holder.MyAmountValue.setText(AmountArray.get(position).toString());
		holder.vadash.setVisibility(View.VISIBLE);

		holder.MyVoucher.setText(VoucherNoArray.get(position).toString());

		return row;
	}
}
