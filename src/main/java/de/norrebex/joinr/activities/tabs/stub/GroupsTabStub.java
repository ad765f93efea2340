/*
 * Supplies the groups tab stub with the child fragment id it looks up and the layout it inflates
 * as root.
 */
package de.norrebex.joinr.activities.tabs.stub;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.tabs.GroupsTab;

public class GroupsTabStub extends TabStub<GroupsTab> {

  @Override
  protected int getFragmentId() {
    return R.id.groups_tab;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_groups_stub_root;
  }
}
