/*
 * Shows a non-cancelable error dialog whose message embeds an error code read from the fragment
 * arguments, and offers two choices: no dismisses it, yes starts a phone call to the support
 * number. The host activity is cast to comunicator when the fragment attaches.
 */
package mibeto.alena;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

@SuppressLint("NewApi")
public class MyDialoge extends DialogFragment implements View.OnClickListener {

	TextView textView1, no, yes;
	String ErrorCode = "";
	comunicator com;

	/**
	 * A dialog built through this constructor has no arguments, so getArguments in onCreateView
	 * returns null for it.
	 */
	public MyDialoge() {
	}

	public MyDialoge(String Error) {
		// Kept in the arguments, which the framework hands back when it recreates the dialog.
		Bundle args = new Bundle();
		args.putString("ErrorCode", Error);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ErrorCode = getArguments().getString("ErrorCode");
		getDialog().setTitle("خطأ");
		// With cancel disabled, back and outside touches do nothing, leaving the no button as the
		// only way to dismiss.
		setCancelable(false);
		View v = inflater.inflate(R.layout.dialoge_main, null);
		textView1 = (TextView) v.findViewById(R.id.textView1);
		no = (TextView) v.findViewById(R.id.no);
		yes = (TextView) v.findViewById(R.id.yes);
		textView1.setText("حدث خطأ رقم (" + ErrorCode
				+ ") "
				+ "الرجاء المحاولة مرة أخرى أو طلب الدعم بالاتصال على الرقم 5555."
				);

		no.setOnClickListener(this);
		yes.setOnClickListener(this);
		return v;
	}

	interface comunicator {
		public void OnDilogMsg(String msg);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement comunicator.
		com = (comunicator) activity;

	}

	@Override
	public void onClick(View v) {
		// Every view id other than no, including yes, starts ACTION_CALL, which dials the number
		// directly instead of opening the dialer.
		if (v.getId() == R.id.no) {
			dismiss();
		} else {
			Intent i = new Intent(android.content.Intent.ACTION_CALL, Uri
					.parse("tel:" + 5555));
			startActivity(i, new Bundle());
		}
	}
}
