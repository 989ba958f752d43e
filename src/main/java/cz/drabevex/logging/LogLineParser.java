package cz.drabevex.logging;

import java.nio.CharBuffer;

/**
 * Parsuje řádek do instance dané třídy.
 *
 */
public interface LogLineParser<T> {

  /**
   * Parsuje řádek.
   *
   * @param in
   * @return
   */
  public T parse(CharBuffer in);
}
