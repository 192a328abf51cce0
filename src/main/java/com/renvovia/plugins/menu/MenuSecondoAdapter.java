/*
 * Binds a list of string maps to the rows of a second-level menu layout. A row view is inflated
 * only when no recycled view is passed in, and its text and icon views are cached in a ViewHolder
 * stored as the view's tag. Each bind shows the map's "testo" value and shows or hides the
 * new-item icon from the "nuovaVoce" value.
 */
package com.renvovia.plugins.menu;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixranor.nowbanking.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuSecondoAdapter extends ArrayAdapter<HashMap<String, String>> {

	/**
	 * Map keys every entry must contain: the row label and the flag string that controls the icon.
	 */
	public static final String testo = "testo";
	public static final String newIcona = "nuovaVoce";

	private final Activity context;
	private final ArrayList<HashMap<String, String>> names;

	/**
	 * Caches the looked-up child views so that recycled rows skip findViewById on every bind.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView iconaNew;
	}

	public MenuSecondoAdapter(Activity context,
			ArrayList<HashMap<String, String>> names) {
		super(context, R.layout.menu_secondo_livello, names);
		this.context = context;
		this.names = names;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.menu_secondo_livello, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.menu_testo_secondo);
			
			// The font is loaded only when a row is first inflated, and recycled rows keep it.
			Typeface futuralt = Typeface.createFromAsset(context.getAssets(),
					"futuralt.ttf");
			viewHolder.text.setTypeface(futuralt);
			
			viewHolder.iconaNew = (ImageView) rowView.findViewById(R.id.menu_new_secondo);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		HashMap<String, String> attuale = names.get(position);
		holder.text.setText(attuale.get(testo));

		// Only "false", in any case, hides the icon, and any other string shows it. Both branches
		// set the visibility because a recycled row keeps whatever state its previous item left.
		if (attuale.get(newIcona).equalsIgnoreCase("false")) {
			holder.iconaNew.setVisibility(View.GONE);
		} else {
			holder.iconaNew.setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}
}
