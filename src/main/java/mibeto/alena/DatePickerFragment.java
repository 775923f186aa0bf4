/*
 * A dialog fragment whose onCreateDialog builds a date picker preset to today, with this fragment
 * as the listener, so the picker's result comes back to onDateSet on the same object. Only the
 * year and month of the chosen date are kept, and the host activity must contain a TextView with
 * the ExpDateValue id.
 */
package mibeto.alena;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

// Picks a card expiry and writes it as YYMM into the host's ExpDateValue.
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public DatePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        TextView expDate = (TextView) getActivity().findViewById(R.id.ExpDateValue);
        // DatePicker months run from 0, hence month + 1. For example, 14 March 2027 arrives as
        // year 2027 and month 2, which gives "2703". %02d pads short values, so the year 2005
        // becomes "05".
        expDate.setText(String.format(Locale.US, "%02d%02d", year % 100, month + 1));
    }
}
