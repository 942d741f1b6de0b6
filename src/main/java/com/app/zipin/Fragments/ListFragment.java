/*
 * Inflates the fragment_list layout, reads two optional string arguments in onCreate, and requires
 * its host to implement PositionCallback, holding that host from attach to detach.
 */
package com.app.zipin.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.zipin.R;

public class ListFragment extends Fragment
        implements PositionCallback {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstArg;
    private String secondArg;

    private PositionCallback listener;

    public ListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("ROBIN", "onCreateView of ListFragment");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException when the host context does not implement
        // PositionCallback, so a wrong host crashes before any view is built.
        if (context instanceof PositionCallback) {
            listener = (PositionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without a bundle both fields stay null.
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach stops the fragment from holding the old host after it
        // leaves.
        listener = null;
    }

    /**
     * Implemented with an empty body, so positions passed to this fragment are ignored.
     */
    @Override
    public void onPosition(int position) {

    }
}
