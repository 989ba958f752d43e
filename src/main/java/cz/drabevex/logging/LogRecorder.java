package cz.drabevex.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.read.ListAppender;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * Zaznamenava data z loggeru do appenderu.
 *
 */
public class LogRecorder {

  /**
   * Zaznamená log do daného appenderu.
   */
  private final Appender<ILoggingEvent> appender;
  /**
   * Logovací kontext, do kterého zapisuji.
   */
  private final LoggerContext context;
  /**
   * The logger the appender is attached to; the root logger when none is given.
   */
  private final ch.qos.logback.classic.Logger root;
  private PatternLayout layout;

  /**
   * Vytvoření instance - ve skutečnosti se jen nastaví do appenderu logovací
   * kontext, nastaví formátování výstupu a přidá filtr úrovně.
   *
   * @param threshold
   * @param lg logger, bez něj se použije root logger
   * @param appender
   */
  public LogRecorder(String threshold, org.slf4j.Logger lg, Appender<ILoggingEvent> appender)
  {
    if (lg == null) {
      // The cast requires Logback as the SLF4J binding, or it throws ClassCastException.
      root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
    } else {
      root = (ch.qos.logback.classic.Logger) lg;
    }
    context = root.getLoggerContext();
    appender.setContext(context);
    ThresholdFilter filter = new ThresholdFilter();
    filter.setContext(context);
    // The filter denies events below this level.
    filter.setLevel(threshold);
    filter.start();
    // This layout is used only by toString, not by the appender.
    setLayout("%d{HH:mm:ss} %msg%n");
    // Removes earlier filters so that only this threshold applies.
    appender.clearAllFilters();
    appender.addFilter(filter);
    this.appender = appender;
  }

  /**
   * startuje přidání aktuálního appendru do rootLoggeru a nastartuje jej.
   */
  public void start()
  {
    // Attached before starting, so no event is lost once the appender runs.
    root.addAppender(appender);
    appender.start();
  }

  /**
   * Zastaví přijímání dat aktuálním appenderem a odebere appender z rootLogu.
   */
  public void stop()
  {
    // Stopped before detaching, so no event reaches a half-removed appender.
    appender.stop();
    root.detachAppender(appender);
  }

  /**
   * Vložení layoutu do logu.
   *
   * @param layoutStr
   */
  private void setLayout(String layoutStr)
  {
    if (layoutStr != null) {
      this.layout = new PatternLayout();
      this.layout.setContext(context);
      this.layout.setPattern(layoutStr);
      this.layout.start();
    }
  }

  /**
   * konvertuje aktuální přijatý log do stringu
   *
   * @return
   */
  public String toString(ListAppender<ILoggingEvent> listAppender)
  {
    StringBuilder sb = new StringBuilder(4000);
    Iterator<ILoggingEvent> it = listAppender.list.iterator();
    while (it.hasNext()) {
      ILoggingEvent evt = it.next();
      // Each event is formatted as "HH:mm:ss message" followed by a newline.
      sb.append(layout.doLayout(evt));
    }
    return sb.toString();
  }

  /**
   * Vráti true ak logger zaznamenal nejake data.
   *
   * @param listAppender
   * @return
   */
  public boolean hasRecords(ListAppender<ILoggingEvent> listAppender)
  {
    return !listAppender.list.isEmpty();
  }
}
