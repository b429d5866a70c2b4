/*
 * Builds the launcher list from the app's own package info: every declared activity except this
 * one, shown by its manifest label. A tap starts the chosen activity by class name.
 */
package com.mivorio.dev546104.app985602;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the screens that the manifest declares, by label, and starts the one tapped.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled in the same order as the adapter's labels, so one list position indexes both.
     */
    private final List<String> classNames = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        List<String> labels = new ArrayList<>();
        PackageManager pm = getPackageManager();
        try {
            ActivityInfo[] activities = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Leaves the launcher itself out of its own list.
                if (!info.name.equals(getClass().getName())) {
                    classNames.add(info.name);
                    labels.add(String.valueOf(info.loadLabel(pm)));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app always finds its own package
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An explicit intent by class name, so only this app's activity of that name is started;
        // the tapped position picks the name from classNames.
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
