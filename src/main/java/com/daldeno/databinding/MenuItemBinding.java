/*
 * Binds one side-menu row. inflate creates the row and the constructor keeps its icon frame, icon
 * and title views, so an adapter can fill them without further lookups.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.daldeno.R;

/**
 * The view binding of layout/menu_item.xml, written as the Android Gradle plugin would generate it
 * (this build has no Gradle).
 */
public final class MenuItemBinding {
  private final LinearLayout rootView;
  public final FrameLayout menuIconWrap;
  public final ImageView menuIcon;
  public final TextView menuTitle;

  private MenuItemBinding(LinearLayout rootView) {
    this.rootView = rootView;
    menuIconWrap = rootView.findViewById(R.id.menu_icon_wrap);
    menuIcon = rootView.findViewById(R.id.menu_icon);
    menuTitle = rootView.findViewById(R.id.menu_title);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static MenuItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToParent false gives the row layout params from that parent;
    // the row is added to it only when the caller asks.
    LinearLayout root = (LinearLayout) inflater.inflate(R.layout.menu_item, parent, false);
    if (attachToParent) parent.addView(root);
    return new MenuItemBinding(root);
  }
}
