package cz.drabevex.logging;

/**
 * Slouží k filtrování záznamů v parsovaném logu a rozhoduje, které řádky patří
 * do výstupu a které ne.
 *
 *
 */
public interface LogLineFilter<T> {

  /**
   * Vrací TRUE, pokud řádek patří do výstupu.
   *
   * @param line řádek parsovaného logu
   * @return patří do výstupu?
   */
  public boolean accept(T line);
}
