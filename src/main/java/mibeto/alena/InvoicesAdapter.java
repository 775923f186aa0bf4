/*
 * Binds four parallel string lists, invoice number, payer phone, date and status, into card_row
 * list rows. The lists are read at the same position, so they must match in length and order; only
 * the number list goes to the base ArrayAdapter, so it sets the row count.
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

class InvoicesAdapter extends ArrayAdapter<String>
{
	List<String> NOsArray;
	List<String> PayerPhoneArray;
	List<String> DateArray;
	List<String> StatusArray;
	Context context;
	
	
	public InvoicesAdapter(Context c, List<String> listNO, List<String> listPayerPhone, List<String> listDate, List<String> listStatus)
	{
		super(c, R.layout.card_row, R.id.MyName, listNO);
		this.context = c;
		this.NOsArray = listNO;
		this.PayerPhoneArray = listPayerPhone;
		this.DateArray = listDate;
		this.StatusArray = listStatus;
	}
	
	/**
	 * Holds the row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class MyViewHolder
	{
		ImageView bullet;
		TextView MyName;
		TextView MyInvoiceNumber;
		TextView MyCardPayerPhone;
		TextView MyExpDate;

		public MyViewHolder(View v)
		{
			bullet = (ImageView)v.findViewById(R.id.myBullet);
			MyName = (TextView)v.findViewById(R.id.MyName);
			MyInvoiceNumber = (TextView) v.findViewById(R.id.MyInvoiceNumber);
			MyCardPayerPhone = (TextView)v.findViewById(R.id.MyCardPAN);
			MyExpDate = (TextView)v.findViewById(R.id.MyExpDate);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View ROW = convertView;
		MyViewHolder holder = null;
		if (ROW == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ROW = inflater.inflate(R.layout.card_row, parent, false);
			holder = new MyViewHolder(ROW);
			ROW.setTag(holder);
		}
		else
		{
			holder = (MyViewHolder) ROW.getTag();
		}
		
		// A payer phone of "-" puts the number itself in the title slot and clears the number
		// view; any other phone shows a fixed label as the title and the number beside it, so
		// number 1001 with phone "-" shows 1001 as the title and an empty second field.
		if (!this.PayerPhoneArray.get(position).toString().equals("-")) {
			holder.MyName.setText("رقم الفاتورة: ");
		}
		if (this.PayerPhoneArray.get(position).toString().equals("-")) {
			holder.MyName.setText(NOsArray.get(position).toString());
			holder.MyInvoiceNumber.setText("");
		}
		else {
			holder.MyInvoiceNumber.setText(NOsArray.get(position).toString());
		}
		holder.MyCardPayerPhone.setText(this.PayerPhoneArray.get(position).toString());
		holder.MyExpDate.setText(this.DateArray.get(position).toString());
		// Statuses "1", "2" and "3" each select a different bullet image, with "3" matching the
		// paid status used in InvoicePayments.
		if (StatusArray.get(position).toString().equals("1")) {
			holder.bullet.setImageResource(R.drawable.main_bullet);
		}
		else if (StatusArray.get(position).toString().equals("2")) {
			holder.bullet.setImageResource(R.drawable.main_bullet_unpaid);
		}
		else if (StatusArray.get(position).toString().equals("3")) {
			holder.bullet.setImageResource(R.drawable.main_bullet_paid);
		}
		
		return ROW;
	}
	
}
