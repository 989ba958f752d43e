package cz.drabevex.logging;

import org.apache.commons.lang.StringUtils;

/**
* Multiline text filter.
*
*
*/
public class MultilineTextFilter implements LogLineFilter<LogLine> {

  /**
   * Byl výpis výjimky.
   */
  private boolean exception = false;
  /**
   * Byl řádek úvodního stacku.
   */
  private boolean wasStackLocation = false;
  /**
   * Počet řádků výjimky.
   */
  private int lines = 0;
  /**
   * Přijímané třídy v řádku stacku.
   */
  private final String[] acceptClasses;
  /**
   * Maximální počet řádků výjimky.
   */
  private final int maxLines;
  /**
   * Úroveň zprávy (pro ne sepcifikované třídy nemám úroveň)
   */
  private String level;

  /**
   * Vytvoření instance filtru.
   *
   * @param maxLines
   * @param acceptClasses
   */
  public MultilineTextFilter(int maxLines, String... acceptClasses)
  {
    this.maxLines = maxLines;
    this.acceptClasses = acceptClasses;
  }

  @Override
  public boolean accept(LogLine line)
  {
    boolean ret = true;
    String msg = line.getMsg();
    // An empty date marks a text line. A dated line closes any open exception and records its
    // level.
    if ("".equals(line.getDate())) {
      // An exception starts at the first text line containing "Exception:" while no exception is
      // open.
      if (!exception && msg.contains("Exception:")) {
        lines = 0;
        wasStackLocation = false;
        exception = true;
      }
      if (exception) {
        // The first exception line is always kept; later lines are kept only while fewer than
        // maxLines have been kept.
        if (lines > 0) {
          if (lines < maxLines) {
            ret = acceptExceptionLine(line);
          } else {
            ret = false;
          }
        }
        if (ret) {
          // Kept lines take the level of the last dated line, which is null if no dated line has
          // been seen.
          line.setLevel(level);
          lines++;
        }
      }
    } else {
      level = line.getLevel();
      exception = false;
    }
    return ret;
  }

  /**
   * Rozhodne, zda-li daný řádek patří do výstupu.
   *
   * @param line
   * @return
   */
  private boolean acceptExceptionLine(LogLine line)
  {
    boolean ret;
    String msg = line.getMsg();
    if (StringUtils.isBlank(msg)) {
      ret = false;
    } else if (msg.startsWith("\t...")) {
      ret = false;
    } else if (msg.startsWith("\tat")) {
      ret = acceptStackLocation(msg);
    } else {
      ret = true;
      // A non-frame line, e.g. "Caused by", lets the next accepted-class frame through again.
      wasStackLocation = false;
    }
    return ret;
  }

  /**
   * Rozhodne, zda-li daný stack řádek výjimky patří do výstupu.
   *
   * @param msg
   * @return
   */
  private boolean acceptStackLocation(String msg)
  {
    boolean ret;
    if (lines < 1) {
      ret = true;
    } else if (!wasStackLocation && acceptedClass(msg)) {
      ret = true;
      wasStackLocation = true;
    } else {
      ret = false;
    }
    return ret;
  }

  /**
   * Kontroluje ,zda-li je daná třída v seznamu přijímaných.
   *
   * @param msg
   * @return
   */
  private boolean acceptedClass(String msg)
  {
    boolean ret = false;
    for (String c : acceptClasses) {
      // Offset 4 skips the "\tat " prefix, so each class is matched as a prefix of the frame text.
      if (msg.regionMatches(4, c, 0, c.length())) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
