/*
 * Builds the dialog that explains the goal pie: an AlertDialog showing the goal_info string, with
 * an OK button whose null listener simply lets the dialog close.
 */
package com.example.federico.myapplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Says what the goal pie on the home screen means.
 */
public class GoalInfoFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() is null while the fragment is detached, so this only works once the
        // fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.goal_info)
                .setPositiveButton(R.string.OK, null);
        return builder.create();
    }
}
