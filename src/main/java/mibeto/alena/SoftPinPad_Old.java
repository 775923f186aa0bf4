/*
 * Provides a PIN keypad fragment whose key handler writes digits straight into the host activity's
 * password field as plain, unmasked text. onCreateView inflates the pin pad layout and looks up
 * the twelve key views without attaching listeners. getAction takes a clicked key view and maps
 * its id to a digit, a delete or a hide. The target field is chosen by the host activity's simple
 * class name, and Enter hides this fragment through a fragment transaction with fade animations.
 */
package mibeto.alena;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class SoftPinPad_Old extends Fragment {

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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View main = inflater.inflate(R.layout.pin_pad, container, false);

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

        return main;
    }

    /**
     * Maps the clicked view's id to an action on the target field. A view whose id matches none of
     * the twelve key ids changes nothing.
     */
    public void getAction(View v) {
        //Called when a pin pad key is clicked
        EditText PinValue = null;

        // E15Payments writes to PasswordValue, and TransferOperation writes to CardPassword.
        if (getActivity().getClass().getSimpleName().equals("E15Payments"))
            PinValue = (EditText) getActivity().findViewById(R.id.PasswordValue);
        else if (getActivity().getClass().getSimpleName().equals("TransferOperation"))
            PinValue = (EditText) getActivity().findViewById(R.id.CardPassword);


        // Each digit key appends its digit as visible text. The digits are written out here in
        // code rather than read from the key labels.
        if (v.getId() == R.id.pin_pad_1) {
            PinValue.append("1");
        } else if (v.getId() == R.id.pin_pad_2) {
            PinValue.append("2");
        } else if (v.getId() == R.id.pin_pad_3) {
            PinValue.append("3");
        } else if (v.getId() == R.id.pin_pad_4) {
            PinValue.append("4");
        } else if (v.getId() == R.id.pin_pad_5) {
            PinValue.append("5");
        } else if (v.getId() == R.id.pin_pad_6) {
            PinValue.append("6");
        } else if (v.getId() == R.id.pin_pad_7) {
            PinValue.append("7");
        } else if (v.getId() == R.id.pin_pad_8) {
            PinValue.append("8");
        } else if (v.getId() == R.id.pin_pad_9) {
            PinValue.append("9");
        } else if (v.getId() == R.id.pin_pad_0) {
            PinValue.append("0");
        } else if (v.getId() == R.id.pin_pad_DEL) {
            // Delete removes only the last character, and only when there is one. It then puts the
            // cursor back at the end so the next append follows the remaining text.
            if (PinValue.getText().length() != 0) {
                PinValue.setText(PinValue.getText().subSequence(0, PinValue.getText().length() - 1));
                PinValue.setSelection(PinValue.length());
            }
        } else if (v.getId() == R.id.pin_pad_Enter) {
            // Enter hides this fragment rather than removing it, so its view stays in the fragment
            // manager. The change uses fade in and fade out animations, and commit schedules the
            // transaction instead of running it at once.
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .hide(this).commit();
        }
    }
}
