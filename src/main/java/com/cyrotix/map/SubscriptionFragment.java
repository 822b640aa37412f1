/*
 * Shows the subscription layout and makes its link view switch the activity's bottom navigation to
 * the routes item. The host must be MainActivity, and the link is looked up among the activity's
 * views once the activity has been created.
 */
package com.cyrotix.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyrotix.MainActivity;
import com.cyrotix.R;

public class SubscriptionFragment extends Fragment {

    /**
     * This is set in onAttach, and onActivityCreated dereferences it. Attaching to anything other than
     * MainActivity throws on the cast.
     */
    private MainActivity activity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.findViewById(R.id.enlace_gplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getBottomNavigation().setSelectedItemId(R.id.rutas);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_suscription_sub, container, false);
    }
}
