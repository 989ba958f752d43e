/*
 * Ordered list of menu entries with lookup by label. find returns the first entry whose label
 * equals the given text, and add(beforeLabel, entry) inserts ahead of that entry, or appends when
 * no label matches.
 */
package cz.drabevex.sso.server;

import java.util.ArrayList;
import java.util.List;

public class Menu {

  private List<MenuEntry> entries = new ArrayList<>(10);

  public void add(MenuEntry entry) {
    entries.add(entry);
  }

  public void add(String beforeLabel, MenuEntry entry) {
    MenuEntry before = find(beforeLabel);
    if (before != null) {
      entries.add(entries.indexOf(before), entry);
    } else {
      entries.add(entry);
    }
  }

  public List<MenuEntry> getEntries() {
    // Returns the live list, so changes made through it change the menu.
    return entries;
  }

  public MenuEntry find(String label) {
    for (MenuEntry entry : entries) {
      if (entry.getLabel().equals(label)) {
        return entry;
      }
    }
    return null;
  }

  public void remove(String label) {
    MenuEntry entry = find(label);
    if (entry != null) {
      entries.remove(entry);
    }
  }

}
