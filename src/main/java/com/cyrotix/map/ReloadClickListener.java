/*
 * Refetches reports for the listener's airport code, showing the sheet's progress view until
 * MetarResponseListener hides it on the response.
 */
package com.cyrotix.map;

import android.view.View;

import com.cyrotix.R;

class ReloadClickListener implements View.OnClickListener {

    final MetarResponseListener listener;

    ReloadClickListener(MetarResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.fragment.sheetView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        listener.fragment.loadMetar(listener.icao);
    }
}
