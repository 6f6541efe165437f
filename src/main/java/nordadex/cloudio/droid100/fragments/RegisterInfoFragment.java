/*
 * Shows an information screen with two buttons drawn in a font loaded from the app's assets. One
 * button opens the login activity. The other clears the fragment back stack and puts the language
 * bundle screen in the splash container.
 */
package nordadex.cloudio.droid100.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nordadex.cloudio.droid100.LoginActivity;
import nordadex.cloudio.droid100.R;

public class RegisterInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_info_layout, null);
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"duepuntozero_regular.otf");
            Button buttonActivate = (Button) view.findViewById(R.id.button_activate);
            Button buttonGoBack = (Button) view.findViewById(R.id.button_go_back);
            buttonActivate.setTypeface(font);
            buttonGoBack.setTypeface(font);
            buttonActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
                    // The login activity opens on top of the current one, which stays in place.
                    startActivity(loginIntent);
                }
            });
            buttonGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getFragmentManager();
                    Fragment newFragment = new LanguageBundleFragment();
                    // popBackStack only queues a pop, so the entry count does not change during
                    // the loop and one pop is queued for each entry. With three entries, three
                    // pops are queued before the replace is committed.
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                        fragmentManager.popBackStack();
                    }
                    fragmentManager.beginTransaction().replace(R.id.splash_container, newFragment).commit();
                }
            });
        return view;
    }
}
