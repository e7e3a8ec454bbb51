/*
 * Turns a text log file into log events using a named-group regular expression taken from the
 * options. parse calls init to compile the line pattern, an optional exception pattern and an
 * optional date format. It then reads the file from a given offset, joins each line matching the
 * pattern with the non-matching lines that follow it, and hands each joined block to dispatch.
 * dispatch fills a LoggingEventVO from the named groups, falling back to option values or defaults
 * where a group is absent, and passes it to the listener. The listener hears parsingStarted, then
 * lineParsed and lineFailed calls, then parsingEnded with the offset reached.
 */
package com.braterio.logfaces.server.receivers;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.Patterns;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class Parser
{
  private static final String  EOL          = System.getProperty("line.separator");

  private Logger               log          = LogManager.getLogger(getClass());

  private Options              options;

  private ParserListener       listener;

  private SimpleDateFormat     dtf;

  private Pattern              logPattern;

  private Pattern              exPattern;

  private Patterns             patterns;

  /**
   * Base for synthetic timestamps: set to the clock in init and raised by 1 for each event without
   * a usable timestamp.
   */
  private long                 startTime;

  /**
   * Offset reached by the most recent parse call, the same value passed to parsingEnded.
   */
  private long filePointer;

  public Parser(ParserListener listener)
  {
    this.listener = listener;
    patterns = Patterns.getInstance();
  }

  public Parser(ParserListener listener, String plibFile)
  {
    this.listener = listener;
    patterns = Patterns.makeInstance(plibFile);
  }

  /**
   * prepare the parser using a mapping between log event fields and groups in
   * the pattern compiled from expression.
   */
  protected void init(Options options) throws Exception
  {
    this.options = options.clone();

    // Reset first so that a failing init does not leave patterns from an earlier call in place.
    dtf = null;
    logPattern = null;
    exPattern = null;

    String option = options.getString(Constants.PATTERN);
    if (StringUtils.isBlank(option))
      throw new Exception("missing pattern expression");

    logPattern = patterns.buildPattern(option);

    option = options.getString(Constants.XPATTERN);
    if (!StringUtils.isBlank(option))
      exPattern = patterns.buildPattern(option);

    option = options.getString(Constants.DTF);
    if (option != null)
    {
      dtf = new SimpleDateFormat(option);
    }

    startTime = System.currentTimeMillis();
  }

  /**
   * parse an entire log file, optionally from given position by calling
   * dispatch(txt) on every parsable newline in file.
   */
  public void parse(File file, Options options, long from)
  {
    long pointer = from;
    RandomAccessFile raf = null;
    try
    {
      init(options);
    }
    catch (Exception ignore)
    {
      // A bad configuration ends here with parsingFailed alone; parsingStarted and parsingEnded
      // are not called.
      listener.parsingFailed(ignore, pointer);
      return;
    }

    try
    {
      raf = new RandomAccessFile(file, "r");
      raf.seek(from);

      listener.parsingStarted();

      String line = null;
      // Interruption is checked only between events, and Thread.interrupted also clears the
      // thread's interrupt flag.
      while (raf.getFilePointer() < raf.length() && !Thread.interrupted())
      {
        // readLine turns each byte into one char, so the bytes are taken back and decoded with
        // the platform charset.
        line = new String(raf.readLine().getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
        pointer = raf.getFilePointer();
        // Non-matching lines reach this point only before the first event line, since later ones
        // are absorbed by the inner loop.
        if (!logPattern.matcher(line).matches())
        {
          if (!StringUtils.isBlank(line))
            listener.lineFailed(line);
          line = null;
          continue;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(line);

        // buffer/append consecutive lines until new pattern is encountered
        while (raf.getFilePointer() < raf.length())
        {
          // The offset is taken before each read so that a line starting the next event can be
          // rewound to.
          pointer = raf.getFilePointer();
          line = new String(raf.readLine().getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
          if (logPattern.matcher(line).matches())
          {
            // seek the previous (log begin) line again, so it is re-read next
            // iteration
            raf.seek(pointer);
            // For lines E1, "  at x", E2, the block E1 plus a newline plus "  at x" is dispatched
            // here, and the outer loop then reads E2 again.
            dispatch(buffer.toString());
            buffer = null;
            break;
          }
          // Lines are joined with the platform line separator, the same EOL that isJavaException
          // and dispatch split on.
          buffer.append(String.format("%n%s", line));
        }
        // The buffer is still set when the file ended inside the block, so the last event in the
        // file is dispatched here.
        if (buffer != null)
          dispatch(buffer.toString());
      }
    }
    catch (Exception e)
    {
      // Errors from reading, from dispatch or from the listener's lineParsed land here; finally
      // still runs after this return, so parsingEnded follows parsingFailed.
      safeClose(raf);
      listener.parsingFailed(e, pointer);
      return;
    }
    finally
    {
      safeClose(raf);
      // The offset is either the end of the last line read or the start of the event line that was
      // rewound, so a later parse from it repeats no dispatched block.
      filePointer = pointer;
      listener.parsingEnded(pointer);
    }
  }

  private void safeClose(RandomAccessFile raf)
  {
    if (raf != null)
    {
      try
      {
        raf.close();
      }
      catch (IOException e)
      {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * dispatch given text by converting it to a log event and pass to listener.
   *
   * @throws Exception
   */
  protected void dispatch(String text) throws Exception
  {
    Matcher matcher = logPattern.matcher(text);
    // find searches the whole joined block; without a match nothing reaches the listener.
    if (!matcher.find())
      return;

    LoggingEventVO event = new LoggingEventVO();
    try
    {
      // A missing level group or an unrecognised level name leaves the level at INFO.
      LfsLevel level = LfsLevel.toLevel(matcher.group(EventAttribute.loggerLevel.name()), LfsLevel.INFO);
      event.setLoggerLevel(level.intLevel());
    }
    catch (Exception e)
    {
      event.setLoggerLevel(LfsLevel.INFO.intLevel());
    }
    try
    {
      String match = matcher.group(EventAttribute.loggerTimeStamp.name());
      if (dtf != null)
      {
        DateTime dt = new DateTime(dtf.parse(match));
        // A date format with only a time part parses to a 1970 date, so any parsed year of 1970
        // takes today's year and day of year: 12:00:05 becomes 12:00:05 today.
        if (dt.getYear() == 1970)
        {
          // timestamp carries no date part, use today's date
          DateTime now = DateTime.now();
          dt = dt.withYear(now.getYear());
          dt = dt.withDayOfYear(now.getDayOfYear());
        }
        event.setLoggerTimeStamp(dt.getMillis());
      }
      else
      {
        // generate incrementing timestamps
        event.setLoggerTimeStamp(startTime += 1L);
      }
    }
    catch (Exception e)
    {
      // A timestamp that fails to parse also gets the next synthetic value; with startTime at
      // 1000, two such events get 1001 and 1002.
      event.setLoggerTimeStamp(startTime += 1L);
    }
    try
    {
      String match = matcher.group(EventAttribute.domainName.name());
      // Domain and host fall back to the option of the same name, then to UNKNOWN, both when the
      // group is missing from the pattern and when it matched nothing.
      event.setDomainName(match != null ? match : options.getString(EventAttribute.domainName.name(), Constants.UNKNOWN));
    }
    catch (Exception e)
    {
      event.setDomainName(options.getString(EventAttribute.domainName.name(), Constants.UNKNOWN));
    }
    try
    {
      String match = matcher.group(EventAttribute.hostName.name());
      event.setHostName(match != null ? match : options.getString(EventAttribute.hostName.name(), Constants.UNKNOWN));
    }
    catch (Exception e)
    {
      event.setHostName(options.getString(EventAttribute.hostName.name(), Constants.UNKNOWN));
    }
    try
    {
      String match = matcher.group(EventAttribute.loggerName.name());
      // Unlike domain and host, an unmatched logger group gives an empty name; only a group
      // missing from the pattern falls back to the option.
      event.setLoggerName(match != null ? match : "");
    }
    catch (Exception e)
    {
      event.setLoggerName(options.getString(EventAttribute.loggerName.name(), Constants.UNKNOWN));
    }
    // Thread, ndc and location fields stay unset when the pattern has no such group.
    try
    {
      String match = matcher.group(EventAttribute.threadName.name());
      event.setThreadName(match != null ? match : "");
    }
    catch (Exception ignore)
    {
    }
    try
    {
      String match = matcher.group(EventAttribute.ndc.name());
      event.setNdc(match != null ? match : "");
    }
    catch (Exception ignore)
    {
    }
    try
    {
      String match = matcher.group(EventAttribute.locFileName.name());
      event.setLocFileName(match != null ? match : "");
    }
    catch (Exception ignore)
    {
    }
    try
    {
      String match = matcher.group(EventAttribute.locClassName.name());
      event.setLocClassName(match != null ? match : "");
    }
    catch (Exception ignore)
    {
    }
    try
    {
      String match = matcher.group(EventAttribute.locMethodName.name());
      event.setLocMethodName(match != null ? match : "");
    }
    catch (Exception ignore)
    {
    }
    try
    {
      String match = matcher.group(EventAttribute.locLineNumber.name());
      event.setLocLineNumber(match != null ? match : "");
    }
    catch (Exception ignore)
    {
    }

    // fill MDC data
    for (String mdc: MdcMap.getNames())
    {
      try
      {
        String match = matcher.group(mdc);
        // A group that exists but matched nothing passes null for that MDC name.
        event.setProperty(mdc, match);
      }
      catch (Exception ignore)
      {
      }
    }

    try
    {
      String message = matcher.group(EventAttribute.message.name());
      // The full text is set first, so it stays the message if splitting out the exception fails.
      event.setMessage(message);
      if (isJavaException(message))
      {
        // StringUtils.split treats each separator character on its own and drops empty tokens, so
        // blank lines disappear from the trace.
        String[] split = StringUtils.split(message, EOL);
        List<String> list = Lists.newArrayList(split);
        message = list.remove(0);
        for (int i = 0; i < list.size(); i++)
        {
          String string = list.get(i);
          if (string.startsWith("at "))
            list.set(i, "\t" + string);
        }
        event.setMessage(message);
        event.setThrowableInfo(StringUtils.join(list, EOL));
        event.setThrown(true);
      }
    }
    catch (Exception ignore)
    {
    }
    listener.lineParsed(event);
  }

  /**
   * analyze given string for Java exception.
   */
  protected boolean isJavaException(String message)
  {
    if (exPattern != null)
    {
      // A single-line message never counts as an exception, and the first line, which dispatch
      // keeps as the message, is not tested.
      if (message.contains(EOL))
      {
        String body = message.substring(message.indexOf(EOL) + EOL.length());
        String[] split = body.split(EOL);
        int failed = 0;
        for (String line: split)
        {
          Matcher matcher = exPattern.matcher(line);
          if (!matcher.matches())
            ++failed;
        }

        // The message counts as an exception when every line matches, or when failures stay below
        // half the line count rounded down: with 5 lines at most 1 may fail, and a single line
        // must match.
        return failed == 0 || ((split.length/2) > failed);
      }
    }

    return false;
  }

  public long getFilePointer()
  {
    return filePointer;
  }
}
