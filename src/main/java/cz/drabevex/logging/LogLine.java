package cz.drabevex.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reprezentuje  řádek logu. Jsou v něm uložené jednotlivé položky logu.
 *
 */
public class LogLine {

  /**
   * Datum logované operace.
   */
  private String date;

  /**
   * Čas logované operace.
   */
  private String time;
  /**
   * Zdroj záznamu.
   */
  private String src;
  /**
   * Úroveň logované operace (WARN / ERROR...)
   */
  private String level;
  /**
   * Zpráva logu.
   */
  private String msg;
  /**
   * All output is encoded as UTF-8, whatever the platform default charset is.
   */
  private static final Charset utf8 = Charset.forName("utf-8");
  /**
   * Dátumový formát date ve tvaru YYYY-MM-DD.
   */
  private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>()
  {

    @Override
    protected SimpleDateFormat initialValue()
    {
      // SimpleDateFormat is not thread-safe, so each thread gets its own instance.
      return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }
  };
  /**
   * Dátumový formát pro cas ve tvaru HH:MM:SS.
   */
  private static ThreadLocal<SimpleDateFormat> timeFormatHolder = new ThreadLocal<SimpleDateFormat>()
  {

    @Override
    protected SimpleDateFormat initialValue()
    {
      return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    }
  };

  /**
   * Vytvoření instance
   *
   * @param date datum
   * @param time čas
   * @param src zdroj
   * @param level úroveň
   * @param msg zpráva
   */
  public LogLine(String date, String time, String src,
    String level, String msg)
  {
    this.date = date;
    this.time = time;
    this.src = src;
    this.level = level;
    this.msg = msg;
  }

  /**
   * Vytvoří instanci LogLine z daného stringu.
   *
   * @param _line string reprezentující data řádku logu.
   */
  public LogLine(String _line)
  {
    // Splits on spaces, except a space followed by non-bracket characters and then ')', so text in
    // parentheses stays in one token. The limit of 5 keeps the whole message, spaces included, in
    // tokens[4].
    String[] tokens = _line.split(" (?![^\\[\\]]*+\\))", 5);
    // A record needs a 10-char first token and an 8-char second token, the lengths of yyyy-MM-dd
    // and HH:mm:ss. Any other line, such as a stack frame, is kept whole as the message and the
    // other fields are empty.
    if (tokens.length == 5 && tokens[0].length() == 10 && tokens[1].length() == 8) {
      date = tokens[0];
      time = tokens[1];
      // The hour's leading zero is dropped, so times before 10 o'clock are stored as 7 chars;
      // write() adds the zero back.
      if (time.startsWith("0")) {
        time = time.substring(1);
      }
      src = tokens[2].startsWith("[") && tokens[2].endsWith("]")
        ? tokens[2].substring(1, tokens[2].length() - 1) : tokens[2];
      level = tokens[3];
      msg = tokens[4];
    } else {
      date = "";
      time = "";
      src = "";
      level = "";
      msg = _line;
    }
  }

  public LogLine(CSVTokenizer tokenizer)
  {
    date = tokenizer.next();
    // Besides the length, the first char must be a digit. If not, the raw text becomes a WARN
    // line.
    if (date.isEmpty() || date.length() != 10 || !Character.isDigit(date.charAt(0))) {
      mkTextLine(tokenizer);
      return;
    }
    time = tokenizer.next();
    if (time.isEmpty() || time.length() != 8 || !Character.isDigit(time.charAt(0))) {
      mkTextLine(tokenizer);
    } else {
      if (time.startsWith("0")) {
        time = time.substring(1);
      }
      // src, level and msg are read only after both date and time pass the checks.
      src = tokenizer.next();
      level = tokenizer.next();
      msg = tokenizer.rest();
    }
  }

  /**
   * Nastaví paramtery logovacího řádka tak, aby to vypadalo jako jednoduchý
   * text.
   *
   * @param tokenizer
   */
  public final void mkTextLine(CSVTokenizer tokenizer)
  {
    date = "";
    time = "";
    src = "";
    // Text lines get level WARN here, while the String constructor leaves the level empty.
    level = "WARN";
    msg = tokenizer.getText().toString();
  }

  /**
   * Vytvoří řádek logu s aktuálním datem a časem.
   *
   * @param level
   * @param msg
   */
  public LogLine(String level, String msg)
  {
    Calendar cal = Calendar.getInstance();
    Date dt = cal.getTime();
    // Date and time come from the same Date, so they always belong to the same moment.
    this.date = dateFormatHolder.get().format(dt);
    this.time = timeFormatHolder.get().format(dt);
    this.level = level;
    this.msg = msg;
  }

  /**
   * Vrací čas logované operace.
   *
   * @return čas
   */
  public String getTime()
  {
    return time;
  }

  /**
   * Nastavuje čas logované operace.
   *
   * @param time čas
   */
  public void setTime(String time)
  {
    this.time = time;
  }

  /**
   * Vrací zdroj záznamu.
   *
   * @return zdroj záznamu
   */
  public String getSrc()
  {
    return src;
  }

  /**
   * Nastavuje zdroj záznamu.
   *
   * @param src zdroj záznamu
   */
  public void setSrc(String src)
  {
    this.src = src;
  }

  /**
   * Vrací úroveň logované operace.
   *
   * @return úroveň
   */
  public String getLevel()
  {
    return level;
  }

  /**
   * Nastavuje úroveň logované operace.
   *
   * @param level úroveň
   */
  public void setLevel(String level)
  {
    this.level = level;
  }

  /**
   * Vrací zprávu logu.
   *
   * @return zpráva
   */
  public String getMsg()
  {
    return msg;
  }

  /**
   * Nastavuje zprávu logu.
   *
   * @param msg zpráva
   */
  public void setMsg(String msg)
  {
    this.msg = msg;
  }

  /**
   * Zapisuje data logovacího řádku do daného OutputStreamu.
   *
   * @param out výstupní stream
   * @throws IOException výjimka při zápisu do streamu
   */
  public void write(OutputStream out) throws IOException
  {
    // An empty time marks a text line, written tab-indented without the other fields.
    if (time.isEmpty()) {
      out.write(("\t" + msg + "\n").getBytes(utf8));
    } else {
      // A 7-char time gets its leading zero back, e.g. "9:05:00" is written as "09:05:00".
      out.write((date + " "
        + (time.length() == 7 ? "0" + time : time) + " ["
        + src + "] " + level + " " + msg + "\n").getBytes(utf8));
    }
  }

  /**
   * Vrací datum logované operace.
   *
   * @return datum
   */
  public String getDate()
  {
    return date;
  }

  /**
   * Nastavuje datum logované operace.
   *
   * @param date datum
   */
  public void setDate(String date)
  {
    this.date = date;
  }
}
