package cz.drabevex.logging;

import cz.drabevex.libs.util.LineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Slouží ke čtení .log souborů, i zabalených do zip souboru.
 *</p><p>
 * K samotnému čtení .log souboru je použit ByteBuffer, jenž na začátku každého
 * cyklu čtení načte blok bytů z daného streamu.
 * </p>
 *
 *
 */
public class LogReader {

  /**
   * Suffix zip souboru.
   */
  private static final String ZIP_EXTENSION = ".zip";
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(LogReader.class);
  /**
   * Maximální délka řádku logu.
   */
  public static final int MAX_LINE_LEN = 16000;

  /**
   * Čte daný soubor logu a jednotlivé řádky předává danému procesoru.
   *
   * @param tryFileName jméno souboru logu
   */
  public void read(String tryFileName, LineProcessor proc)
  {
    LineParser parser = new LineParser(MAX_LINE_LEN);
    FileInputStream fis = null;
    String fileName = tryFileName;
    try {
      File file = new File(fileName);
      // If a name ending in .zip does not exist, the same name without the suffix is tried.
      if (!file.exists() && fileName.endsWith(ZIP_EXTENSION)) {
        fileName = fileName.substring(0, fileName.length() - ZIP_EXTENSION.length());
        file = new File(fileName);
      }
      if (log.isDebugEnabled()) {
        log.debug("reading log '" + file.getAbsolutePath() + "'");
      }
      // Checked on the name that may have been shortened, so a fallback file is read as plain
      // text.
      final boolean isZipFile = fileName.endsWith(ZIP_EXTENSION);
      // Reset before reading so nothing from an earlier call is carried over.
      parser.reset();
      // A missing file reads nothing and logs nothing.
      if (file.exists()) {
        if (!isZipFile) {
          fis = new FileInputStream(file);
          readLogFile(fis, proc, parser);
        } else {
          readZipFile(file, proc, parser);
        }
      }
    } catch (FileNotFoundException e) {
      if (log.isDebugEnabled()) {
        log.debug("Error reading log " + fileName + " " + e.getMessage(), e);
      }
    } catch (IOException e) {
      if (log.isDebugEnabled()) {
        log.debug("Error reading log " + fileName + " " + e.getMessage(), e);
      }
    } finally {
      // fis is set only for plain files; the zip branch closes its own resources.
      tryClose(fis);
    }
  }

  private void readZipFile(File file, LineProcessor proc, LineParser parser) throws ZipException, IOException
  {
    try (ZipFile zip = new ZipFile(file)) {
      Enumeration<? extends ZipEntry> zipEntries = zip.entries();
      while (zipEntries.hasMoreElements()) {
        ZipEntry entry = zipEntries.nextElement();
        // Every entry is read in enumeration order through the same parser.
        readLogFile(zip.getInputStream(entry), proc, parser);
      }
    }
  }

  /**
   * Vyčte daný stream po blocích do bufferu a předá jej ke zpracování.
   *
   * @param inputStream vstupní stream
   * @param proc procesor řádků logu
   * @param parser parser řádků
   * @throws IOException
   */
  private void readLogFile(InputStream inputStream, LineProcessor proc, LineParser parser) throws IOException
  {
    try (ReadableByteChannel ch = Channels.newChannel(inputStream)) {
      read(ch, parser, proc);
    } finally {
      // Closing the channel also closes the stream; the explicit close covers the stream when the
      // channel could not be created.
      inputStream.close();
    }
  }

  private void read(ReadableByteChannel ch, LineParser parser, LineProcessor proc) throws IOException
  {
    boolean readNext;
    int bufSize = 512 * 1024;
    ByteBuffer data = ByteBuffer.allocate(bufSize);
    int rd = 0;
    // Reads in chunks of 512 KiB (524288 bytes).
    while ((rd = ch.read(data)) > 0) {
      data.flip();
      do {  // analyze data from file
        // Parsing stops when the chunk runs out or when the processor returns false.
        readNext = parser.parse(data);
      } while (readNext && proc.onLogLine(parser.getLineBuffer()));
      data.clear();
    }
    // A partial line left at the end of the input is still passed to the processor.
    if (parser.getLineBuffer().position() > 0) {
      // write remaining characters to output
      proc.onLogLine(parser.getLineBuffer());
    }
    if (log.isDebugEnabled()) {
      log.debug("finished reading log");
    }
  }

  /**
   * Uzavře daný input stream.
   *
   * @param fis
   */
  private void tryClose(FileInputStream fis)
  {
    if (fis != null) {
      try {
        fis.close();
      } catch (IOException e) {

        if (log.isTraceEnabled()) {
          log.trace("failed to close log reader input stream", e);
        }
      }
    }
  }
}
