/*
 * Acts as the bottom command bar that host screens embed: it inflates main_cmd and keeps its five
 * icon views. A host such as MainActivity forwards clicks to getAction. That method picks a branch
 * by the clicked view's id, highlights the matching icon, starts the target screen and finishes
 * the host. Logout asks first, and on "yes" it starts LastActivity with the EXIT extra in a
 * cleared new task. getAction reads the icon fields, so it needs onCreateView to have run first.
 */
package mibeto.alena;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MainCmd extends Fragment {
    Context context = null;
    PublicMethods pubMethod;
    ImageView about,help,home,myArea,logout ;
    Activity refActivity ;
    RelativeLayout About,MyArea,Help,Home,LogOut ;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
          // attachToRoot is false because the framework attaches the returned view to the
          // container itself.
          View main =   inflater.inflate(R.layout.main_cmd,container,false);
        // These are the icon image ids. getAction compares against different ids (R.id.Home, Help,
        // MyArea, About, LogOut).
        home =(ImageView)main.findViewById(R.id.imageView5);
        help =(ImageView)main.findViewById(R.id.imageView4);
        myArea =(ImageView)main.findViewById(R.id.imageView3);
        about =(ImageView)main.findViewById(R.id.imageView2);
        logout =(ImageView)main.findViewById(R.id.imageView1);
          return main    ;
    }


    public  void getAction(View v) {
        if(v.getId()==R.id.Home) {
            home.setImageResource(R.drawable.home_r);
            // Starts a new MainActivity even when the host is MainActivity. It has no extras, so
            // its titles come from the accounts table.
            startActivity(new Intent(getActivity(),MainActivity.class));
            getActivity().finish();
        }else if(v.getId()==R.id.Help) {
            help.setImageResource(R.drawable.help_r);
            Bundle extras = new Bundle();
            // A fixed integer extra for MerchantCalc, passed as given.
            extras.putInt("MerchantFromMain", 99);
            Intent intent = new Intent(getActivity(), MerchantCalc.class);
            intent.putExtras(extras);
            startActivity(intent);
            getActivity().finish();
        }else if(v.getId()==R.id.MyArea) {
            myArea.setImageResource(R.drawable.my_area_r);
            startActivity(new Intent(getActivity(),MyArea.class));
            getActivity().finish();
        }else if(v.getId()==R.id.About) {
            about.setImageResource(R.drawable.about_r);
            startActivity(new Intent(getActivity(),About.class));
            getActivity().finish();
        }
        else if(v.getId()==R.id.LogOut) {
            logout.setImageResource(R.drawable.logout_r);
            new AlertDialog.Builder(getActivity())
                    .setTitle("إغلاق")
                    .setMessage("هل أنت متأكد من إيقاف النظام؟")
                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // CLEAR_TASK with NEW_TASK empties the current task before
                            // LastActivity starts, and EXIT true is sent along with it.
                            Intent intent = new Intent(getActivity(),LastActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                            getActivity().finish();
                        }

                    })
                    .setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Answering no restores the white logout icon only on these four host
                            // classes. On any other host the highlighted icon stays.
                            if(getActivity () instanceof  MainActivity || getActivity () instanceof  Merchant ||getActivity () instanceof  MyArea ||getActivity () instanceof  About  )
                                logout.setImageResource(R.drawable.logout_w);
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }
        // Any id except LogOut finishes the host, including ids that match no branch. LogOut keeps
        // the host open until the user confirms.
        if(v.getId()!=R.id.LogOut)
            getActivity().finish();
    }


}
