/*
 * Supplies the contacts tab stub with the child fragment id it looks up and the layout it inflates
 * as its root.
 */
package de.norrebex.joinr.activities.tabs.stub;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.tabs.ContactsTab;

public class ContactsTabStub extends TabStub<ContactsTab> {

  @Override
  protected int getFragmentId() {
    return R.id.contacts_tab;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_contacts_stub_root;
  }
}
