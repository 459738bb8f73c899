/*
 * Abstract base joining BaseAdapter and SectionIndexer; subclasses implement every method of both.
 */
package com.easemob.businesslink.adapter;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class EaseMobAdapter extends BaseAdapter implements SectionIndexer {
}
