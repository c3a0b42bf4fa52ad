/*
 * Wires the drawer's filter inputs: both date fields open the shared date picker, Apply reads the
 * spinner, tag, dates and patient into strings, and Reset blanks them. Both buttons then hand the
 * values to the hosting MyStorageActivity and close the drawer. The spinner position becomes a
 * storage type code through TYPE_IDS, and the second filter argument is always passed empty. The
 * drawer is found by walking up from this fragment's view, so closing works only when the fragment
 * sits inside a DrawerLayout.
 */
package com.lantenor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantenor.MyStorageActivity;
import com.lantenor.R;
import com.lantenor.utils.GlobalData;

/**
 * The storage filter drawer of MyStorageActivity: file type, tag, date range and patient, handed to
 * the activity's applyFilter; Reset clears them and lists every file again.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /** Spinner position to storage_type_id: All, Prescription, Report. */
    private static final String[] TYPE_IDS = {"", "1", "2"};

    private Spinner spType;
    private EditText etTag;
    private TextView tvFromDate;
    private TextView tvToDate;
    private EditText etPatient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        spType = (Spinner) root.findViewById(R.id.spFilterType);
        etTag = (EditText) root.findViewById(R.id.etFilterTag);
        tvFromDate = (TextView) root.findViewById(R.id.tvFilterFromDate);
        tvToDate = (TextView) root.findViewById(R.id.tvFilterToDate);
        etPatient = (EditText) root.findViewById(R.id.etFilterPatient);

        View.OnClickListener datePicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both date fields share one listener, and the clicked view tells the picker which
                // field it was opened from.
                GlobalData.showDatePicker(getActivity(), view, false);
            }
        };
        tvFromDate.setOnClickListener(datePicker);
        tvToDate.setOnClickListener(datePicker);

        root.findViewById(R.id.btFilterApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = spType.getSelectedItemPosition();
                // A position outside TYPE_IDS, such as -1 when nothing is selected, falls back to
                // "", the same as All.
                applyFilter(type >= 0 && type < TYPE_IDS.length ? TYPE_IDS[type] : "",
                        etTag.getText().toString().trim(),
                        tvFromDate.getText().toString().trim(),
                        tvToDate.getText().toString().trim(),
                        etPatient.getText().toString().trim());
            }
        });
        root.findViewById(R.id.btFilterReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are cleared before the call so the drawer shows the same empty values
                // that the filter receives.
                spType.setSelection(0);
                etTag.setText("");
                tvFromDate.setText("");
                tvToDate.setText("");
                etPatient.setText("");
                applyFilter("", "", "", "", "");
            }
        });
        return root;
    }

    private void applyFilter(String typeId, String tag, String fromDate, String toDate, String patient) {
        // If the host is not MyStorageActivity, or the fragment is detached and getActivity()
        // returns null, the filter is skipped but the drawer still closes.
        if (getActivity() instanceof MyStorageActivity) {
            ((MyStorageActivity) getActivity()).applyFilter(typeId, "", tag, fromDate, toDate, patient);
        }
        closeDrawer();
    }

    private void closeDrawer() {
        View view = getView();
        ViewParent parent = view != null ? view.getParent() : null;
        // Walks up the parent chain because the drawer need not be the direct parent; if no
        // DrawerLayout is found, or the view is gone, nothing is closed.
        while (parent != null && !(parent instanceof DrawerLayout)) {
            parent = parent.getParent();
        }
        // GravityCompat.END means the right edge in left-to-right layouts and the left edge in
        // right-to-left ones.
        if (parent != null) {
            ((DrawerLayout) parent).closeDrawer(GravityCompat.END);
        }
    }
}
