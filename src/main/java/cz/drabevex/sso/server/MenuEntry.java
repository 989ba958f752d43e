package cz.drabevex.sso.server;

/**
 * One entry of the admin menu: its label, the page it opens and the CSS id of its element.
 */
public class MenuEntry {

  private final String label;

  private final String page;

  private final String id;

  public MenuEntry(String label, String page, String id) {
    this.label = label;
    this.page = page;
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public String getPage() {
    return page;
  }

  public String getId() {
    return id;
  }
}
