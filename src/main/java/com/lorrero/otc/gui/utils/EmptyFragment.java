/*
 * Fragment with no overrides; it inherits default behavior and supplies no view.
 */
package com.lorrero.otc.gui.utils;

import android.app.Fragment;

public class EmptyFragment extends Fragment {
}
