/*
 * apply colours the root's background once, then applyText recurses depth first through every
 * ViewGroup. Only the root gets the background, while every TextView at any depth, including the
 * root itself, gets the text colour.
 */
package com.evnoza.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnoza.R;

/**
 * Sets the app's colours on a view tree: the root's background and every TextView's text.
 */
public class AppTheme {

	public static void apply(View root) {
		root.setBackgroundColor(root.getResources().getColor(R.color.app_background));
		applyText(root);
	}

	private static void applyText(View view) {
		// Subclasses of TextView, such as EditText and Button, match here too and are not
		// descended into.
		if (view instanceof TextView) {
			((TextView) view).setTextColor(view.getResources().getColor(R.color.app_text));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyText(group.getChildAt(i));
			}
		}
	}
}
