/*
 * Shows a numeric PIN keypad as a fragment and writes each key press into a password field that
 * belongs to the host activity. onCreateView inflates the pad layout, looks up the twelve key
 * views and makes the fragment itself their click listener, so every key ends up in onClick.
 * onClick picks the target EditText by the host activity's simple class name. It shows each digit
 * as an asterisk in that field while keeping the real digits in PinValue. On Enter it shrinks the
 * host's command layout and hides the frame that holds the pad. The field text and PinValue grow
 * and shrink together, one character per key.
 */
package mibeto.alena;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SoftPinPad extends Fragment implements View.OnClickListener {

    TextView pin_pad_0;
    TextView pin_pad_1;
    TextView pin_pad_2;
    TextView pin_pad_3;
    TextView pin_pad_4;
    TextView pin_pad_5;
    TextView pin_pad_6;
    TextView pin_pad_7;
    TextView pin_pad_8;
    TextView pin_pad_9;
    TextView pin_pad_DEL;
    TextView pin_pad_Enter;

    /**
     * Holds the real digits typed so far, because the visible field only ever receives asterisks.
     * It starts empty for each new fragment instance.
     */
    String PinValue = "";
    Bundle bundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View main = inflater.inflate(R.layout.pin_pad, container, false);

        bundle = savedInstanceState;
        pin_pad_1 = (TextView) main.findViewById(R.id.pin_pad_1);
        pin_pad_2 = (TextView) main.findViewById(R.id.pin_pad_2);
        pin_pad_3 = (TextView) main.findViewById(R.id.pin_pad_3);
        pin_pad_4 = (TextView) main.findViewById(R.id.pin_pad_4);
        pin_pad_5 = (TextView) main.findViewById(R.id.pin_pad_5);
        pin_pad_6 = (TextView) main.findViewById(R.id.pin_pad_6);
        pin_pad_7 = (TextView) main.findViewById(R.id.pin_pad_7);
        pin_pad_8 = (TextView) main.findViewById(R.id.pin_pad_8);
        pin_pad_9 = (TextView) main.findViewById(R.id.pin_pad_9);
        pin_pad_DEL = (TextView) main.findViewById(R.id.pin_pad_DEL);
        pin_pad_0 = (TextView) main.findViewById(R.id.pin_pad_0);
        pin_pad_Enter = (TextView) main.findViewById(R.id.pin_pad_Enter);

        // All twelve keys share this fragment as their listener, and onClick tells them apart by
        // view id.
        pin_pad_0.setOnClickListener(this);
        pin_pad_1.setOnClickListener(this);
        pin_pad_2.setOnClickListener(this);
        pin_pad_3.setOnClickListener(this);
        pin_pad_4.setOnClickListener(this);
        pin_pad_5.setOnClickListener(this);
        pin_pad_6.setOnClickListener(this);
        pin_pad_7.setOnClickListener(this);
        pin_pad_8.setOnClickListener(this);
        pin_pad_9.setOnClickListener(this);
        pin_pad_DEL.setOnClickListener(this);
        pin_pad_Enter.setOnClickListener(this);

        return main;
    }

    @Override
    public void onClick(View v) {
        //Called when a pin pad key is clicked
        EditText PinEditText = null;

        // The target field depends on the host activity's simple class name. E15Payments and
        // MerchantCardPayment use PasswordValue, and TransferOperation uses CardPassword. Renaming
        // one of those classes changes which branch matches.
        if (getActivity().getClass().getSimpleName().equals("E15Payments"))
            PinEditText = (EditText) getActivity().findViewById(R.id.PasswordValue);
        else if (getActivity().getClass().getSimpleName().equals("TransferOperation"))
            PinEditText = (EditText) getActivity().findViewById(R.id.CardPassword);
        else if (getActivity().getClass().getSimpleName().equals("MerchantCardPayment"))
            PinEditText = (EditText) getActivity().findViewById(R.id.PasswordValue);

        if (v.getId() == R.id.pin_pad_DEL) {
            // Delete acts only when the field has text. It drops the last asterisk, moves the
            // cursor to the end, and drops the last real digit so both keep the same length. For
            // example, field *** with PinValue 482 becomes ** with 48.
            if (PinEditText.getText().length() != 0) {
                PinEditText.setText(PinEditText.getText().subSequence(0, PinEditText.getText().length() - 1));
                PinEditText.setSelection(PinEditText.length());
                PinValue = PinValue.substring(0, PinValue.length() - 1);
                Log.i("PinValue : ", "PinValue length After Delete : " + PinValue.length());
            }
        } else if (v.getId() == R.id.pin_pad_Enter) {
            // Enter gives the host's command layout a weight of 0.1 and sets the pad's frame to
            // GONE. PinValue is left as it is.
            LinearLayout MainCmdFragmentLayout = (LinearLayout) getActivity().findViewById(R.id.MainCmdFragmentLayout);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) MainCmdFragmentLayout.getLayoutParams();
            param.weight = (float) 0.1;
            MainCmdFragmentLayout.setLayoutParams(param);

            FrameLayout SoftPinPadFrame = (FrameLayout) getActivity().findViewById(R.id.SoftPinPadFrame);
            SoftPinPadFrame.setVisibility(View.GONE);
        } else {
            // Any other key counts as a digit. The field gets a mask character, while the key's
            // own label text is appended to PinValue. Pressing the key labelled 7 after 48 gives
            // 487. Only the length is logged, not the digits.
            PinEditText.append("*");
            PinValue += (String) ((TextView) v).getText();
            Log.i("PinValue : ", "PinValue length : " + PinValue.length());
        }


    }
}
