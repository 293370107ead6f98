/*
 * Placeholder for the details pane when no monitor is selected; it only inflates a fixed layout
 * and keeps no state.
 */
package com.talrazo.android.agent;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class MonitorsDefaultFragment extends Fragment {

    public MonitorsDefaultFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monitors_default, container, false);
    }
}
