/*
 * Adds two tabs to an activity and swaps the container's fragment whenever a tab is selected:
 * position 0 gets a new StudentListFragment, and any other position gets a new
 * StudentAttendanceList.
 */
package com.driver.valuetech.driver_qimam;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

/**
 * The routes' students (StudentListFragment) and their completed attendance with its QR code
 * (StudentAttendanceList), one tab each.
 */
public class StudentList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_list);

        TabLayout tabs = findViewById(R.id.student_list_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.students));
        tabs.addTab(tabs.newTab().setText(R.string.student_attendance));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A new fragment is built on every switch, so a tab's screen starts over each time
                // the driver comes back to it.
                show(tab.getPosition() == 0 ? new StudentListFragment() : new StudentAttendanceList());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // On a fresh start the first tab's fragment is shown here; after a recreation the fragment
        // manager restores the fragment that was shown before.
        if (savedInstanceState == null) {
            show(new StudentListFragment());
        }
    }

    private void show(Fragment fragment) {
        // replace removes whatever the container holds first, so it holds at most one of these
        // fragments at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.student_list_container, fragment).commit();
    }
}
