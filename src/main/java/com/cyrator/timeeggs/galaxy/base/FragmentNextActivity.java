/*
 * Abstract base activity whose subclasses must implement advancing to the next fragment.
 */
package com.cyrator.timeeggs.galaxy.base;

public abstract class FragmentNextActivity extends absBaseActivity {
    public abstract void switchFragmentNext();

}
