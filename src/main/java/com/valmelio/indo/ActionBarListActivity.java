/*
 * Abstract AndromoActivity that leaves onItemClick for subclasses to implement.
 */
package com.valmelio.indo;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
