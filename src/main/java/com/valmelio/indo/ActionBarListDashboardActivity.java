/*
 * Abstract DashboardActivity that leaves onItemClick for subclasses to implement.
 */
package com.valmelio.indo;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
