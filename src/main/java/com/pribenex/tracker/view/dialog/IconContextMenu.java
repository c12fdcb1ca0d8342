package com.pribenex.tracker.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A context menu whose rows show an icon beside their text. Items are added first; createMenu
 * builds the dialog, and a tap on a row closes it and hands the row's menu id to the listener.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private final Activity parentActivity;
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private IconContextMenuOnClickListener clickHandler;

	private static class MenuItem {
		final CharSequence text;
		final Drawable image;
		final int menuId;

		MenuItem(CharSequence text, Drawable image, int menuId) {
			this.text = text;
			this.image = image;
			this.menuId = menuId;
		}
	}

	/**
	 * Nothing is read from the activity here, so it may be made before the activity is created.
	 * The dialog id is the caller's own; the dialog is not managed through it.
	 */
	public IconContextMenu(Activity parent, int dialogId) {
		this.parentActivity = parent;
	}

	public void addItem(Resources res, CharSequence title, int imageResourceId, int menuId) {
		items.add(new MenuItem(title, res.getDrawable(imageResourceId), menuId));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public Dialog createMenu(String menuTitle) {
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return items.get(position).menuId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) convertView;
				if (textView == null) {
					int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
							parentActivity.getResources().getDisplayMetrics());
					textView = new TextView(parentActivity);
					textView.setPadding(padding, padding, padding, padding);
					textView.setCompoundDrawablePadding(padding);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}
				MenuItem item = items.get(position);
				textView.setText(item.text);
				textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
				return textView;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clickHandler != null) {
					clickHandler.onClick(items.get(which).menuId);
				}
			}
		});
		return builder.create();
	}
}
