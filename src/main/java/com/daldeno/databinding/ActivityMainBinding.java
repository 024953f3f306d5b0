/*
 * Gives typed access to the views of the main activity layout. inflate builds the view tree from
 * R.layout.activity_main with no parent. The private constructor then looks up each id once under
 * that root and keeps the view in a final field. Callers hand getRoot() to the activity as its
 * content and use the fields from then on, with no further lookups.
 */
package com.daldeno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.daldeno.R;

/**
 * The view binding of layout/activity_main.xml, written as the Android Gradle plugin would generate it
 * (this build has no Gradle): one field per view with an id, named in camel case.
 */
public final class ActivityMainBinding {
  private final FrameLayout rootView;
  public final FrameLayout contentContainer;
  public final View menuScrim;
  public final LinearLayout menuContainer;
  public final FrameLayout menuLogoWrap;
  public final ImageView menuAppIcon;
  public final ImageView menuLogoCompact;
  public final RecyclerView menuList;
  public final FrameLayout updateOverlay;
  public final TextView updateTitle;
  public final TextView updateDesc;
  public final TextView updateChangelog;
  public final ProgressBar updateProgress;
  public final TextView updateProgressText;
  public final TextView updateButton;
  public final TextView updateSkip;

  /**
   * Each lookup searches the whole subtree under the root. An id absent from the layout leaves its
   * field null instead of failing here.
   */
  private ActivityMainBinding(FrameLayout rootView) {
    this.rootView = rootView;
    contentContainer = rootView.findViewById(R.id.content_container);
    menuScrim = rootView.findViewById(R.id.menu_scrim);
    menuContainer = rootView.findViewById(R.id.menu_container);
    menuLogoWrap = rootView.findViewById(R.id.menu_logo_wrap);
    menuAppIcon = rootView.findViewById(R.id.menu_app_icon);
    menuLogoCompact = rootView.findViewById(R.id.menu_logo_compact);
    menuList = rootView.findViewById(R.id.menu_list);
    updateOverlay = rootView.findViewById(R.id.update_overlay);
    updateTitle = rootView.findViewById(R.id.update_title);
    updateDesc = rootView.findViewById(R.id.update_desc);
    updateChangelog = rootView.findViewById(R.id.update_changelog);
    updateProgress = rootView.findViewById(R.id.update_progress);
    updateProgressText = rootView.findViewById(R.id.update_progress_text);
    updateButton = rootView.findViewById(R.id.update_button);
    updateSkip = rootView.findViewById(R.id.update_skip);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent given, the root's layout_ attributes are not applied. The cast throws
   * ClassCastException if the layout's root is not a FrameLayout.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
  }
}
