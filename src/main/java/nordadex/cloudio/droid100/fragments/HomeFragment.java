/*
 * Home screen that sets the action bar title to "Home" and fills a horizontal promotion list with
 * sample items. onViewCreated builds the list, and onActivityCreated sets the title.
 */
package nordadex.cloudio.droid100.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.MainActivity;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.adapters.StreamsAdapter;
import nordadex.cloudio.droid100.model.BaseStreamModel;

public class HomeFragment extends Fragment {
    private Handler mHandler = new Handler();
    private App mApp;
    private TwoWayView mRecyclerView;
    private static final int LOGIN_LOADER_ID = 0;
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_layout,null);
        mApp = (App) getActivity().getApplication();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the same BaseStreamModel instance five times, so the five promo rows share one
        // object and a change to its fields shows in all of them.
        ArrayList<BaseStreamModel> bsmArrayList = new ArrayList<>();
        BaseStreamModel bsm = new BaseStreamModel();
        bsm.streamUrl = "http://images.example/media/img/channels/142_640x470.jpg";
        bsm.name = "TV/MOVIE/SHOW/SERIES/MUSIC";
        bsmArrayList.add(bsm);
        bsmArrayList.add(bsm);
        bsmArrayList.add(bsm);
        bsmArrayList.add(bsm);
        bsmArrayList.add(bsm);
        TwoWayView listViewPromo = (TwoWayView) view.findViewById(R.id.listViewItemsPromo);
        // The "promotion" string picks how StreamsAdapter presents these items.
        StreamsAdapter promoAdapter = new StreamsAdapter(getActivity(),"promotion");
        promoAdapter.setItems(bsmArrayList);
        listViewPromo.setAdapter(promoAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Home");

    }

    /**
     * Unlike the other fragments' versions, this one has no tag check and shows the dialog with a
     * null tag. Every call adds a new dialog, and none can later be found by tag.
     */
    private void displayErrorDialog(String errorMessage, int requestCode){
        DialogFragment dialog = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(),errorMessage);
        // Sets this fragment as the dialog's target, so the dialog's result can come back here
        // with requestCode.
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getFragmentManager(), null);
    }
}
