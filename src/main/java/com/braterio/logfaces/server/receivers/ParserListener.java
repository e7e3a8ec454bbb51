/*
 * Callbacks Parser uses to report a run's start, parsed events, failed lines, and its end or
 * failure.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.core.LogEvent;

public interface ParserListener
{
  void parsingStarted();

  void lineParsed(LogEvent event) throws Exception;

  void lineFailed(String line);

  void parsingEnded(long position);

  void parsingFailed(Throwable error, long position);
}
