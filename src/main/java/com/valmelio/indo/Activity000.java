/*
 * Builds the launcher screen. It reads the class names in R.array.activity_000_classes and turns
 * each into a title through its <SimpleName>_activity_title string. It lists those titles in
 * R.id.list and starts the class at the tapped position. The titles and the click handler read the
 * same array, so a list position and an array index always name the same screen.
 */
package com.valmelio.indo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the top screens of R.array.activity_000_classes by their titles and opens the
 * one chosen.
 */
public class Activity000 extends ActionBarListDashboardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] classes = getParentClassNamesArray();
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Keeps the text after the last dot, so com.valmelio.indo.Audio148726 becomes
			// Audio148726, and its title is looked up as R.string.Audio148726_activity_title.
			// Every listed class needs such a string.
			String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
		}
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, getParentClassNamesArray()[position]));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}
}
