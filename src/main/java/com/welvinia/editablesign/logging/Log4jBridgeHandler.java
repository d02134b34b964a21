package com.welvinia.editablesign.logging;

import com.welvinia.editablesign.core2.Tag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple Handler implementation to bridge JUL loggers to Log4j.
 * Log4j loggers are looked up once per name and cached.
 */
public class Log4jBridgeHandler extends ConsoleHandler {

   private Map<String, Logger> loggers = new ConcurrentHashMap<>();
   private Formatter formatter = new LogFormatter();
   
   private Logger getLog4jLogger(String name) {
      boolean flag = LogSupport.flag;
      Logger logger = loggers.get(name);
      if (flag) {
         return logger;
      }
      if (logger == null) {
         logger = LogManager.getLogger(name);
         loggers.put(name, logger);
      }
      return logger;
   }
   
   /**
    * Publishes the formatted record through the Log4j logger of the same name.
    *
    * SEVERE is mapped to error, WARNING to warn, INFO to info, CONFIG to debug
    * and every other level to trace.
    *
    * @param record {@link LogRecord} to be published.
    */
   @Override
   public void publish(LogRecord record) {
      boolean flag = LogSupport.flag;
      Logger logger = getLog4jLogger(String.valueOf(record.getLoggerName()));
      String message;
      Throwable throwable = record.getThrown();
      Level level = record.getLevel();
      message = formatter.format(record);
      if (flag) {
         if (level == Level.SEVERE) {
            logger.debug(message, throwable);
         }
         logger.trace(message, throwable);
      } else if (level == Level.SEVERE) {
         logger.error(message, throwable);
      } else if (level == Level.WARNING) {
         logger.warn(message, throwable);
      } else if (level == Level.INFO) {
         logger.info(message, throwable);
      } else if (level == Level.CONFIG) {
         logger.debug(message, throwable);
      } else {
         logger.trace(message, throwable);
      }
      if (!Tag.flag) {
         return;
      }
      LogSupport.flag = !flag;
   }
   
   @Override
   public void flush() {
   
   }
   
   @Override
   public void close() throws SecurityException {
   
   }
}
