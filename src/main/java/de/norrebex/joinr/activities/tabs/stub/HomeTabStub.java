/*
 * Supplies the home tab stub with the child fragment id it looks up and the layout it inflates as
 * root.
 */
package de.norrebex.joinr.activities.tabs.stub;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.tabs.HomeTileTab;

public class HomeTabStub extends TabStub<HomeTileTab> {

  @Override
  protected int getFragmentId() {
    return R.id.home_tab;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_home_stub_root;
  }
}
