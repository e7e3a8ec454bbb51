/*
 * Serves as a ParserListener that keeps every parsed event in arrival order, for callers to read
 * after parse returns; start and end notices are ignored.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

/**
 * collects parsed events, failed line count and the last parsing error.
 */
public class ParserConsumer implements ParserListener
{
  private List<LogEvent> events = Lists.newArrayList();
  private int            failedCount;
  private String         permanentError;

  @Override
  public void parsingStarted()
  {
  }

  @Override
  public void lineParsed(LogEvent event)
  {
    events.add(event);
  }

  @Override
  public void lineFailed(String line)
  {
    ++failedCount;
  }

  @Override
  public void parsingEnded(long pointer)
  {
  }

  @Override
  public void parsingFailed(Throwable error, long pointer)
  {
    // Only the message of the latest failure is kept; a later error replaces an earlier one.
    permanentError = error.getMessage();
  }

  public List<LogEvent> getEvents()
  {
    // The list itself is returned, and further parses with this consumer keep adding to it.
    return events;
  }

  public int getFailedCount()
  {
    return failedCount;
  }

  public String getPermanentError()
  {
    return permanentError;
  }
}
