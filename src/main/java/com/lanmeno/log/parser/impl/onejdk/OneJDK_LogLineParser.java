package com.lanmeno.log.parser.impl.onejdk;

import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;

/**
 * A root public interface for all OneJDK event line data parsers.
 */
public interface OneJDK_LogLineParser extends C4_LogLineParser
{
}
