package com.alderix.ui.MainLight;

/**
 * Base of every tab screen; reload() refreshes a screen that is shown again and does nothing
 * unless a screen overrides it.
 */
public class BaseContainerFragment extends android.support.v4.app.Fragment {
	public void reload() {}
}
