package com.welvinia.editablesign.logging;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Static utility class for bridging JUL loggers to Log4j.
 */
public class LogSupport {

   /**
    * Acquire the java.util.logging.Logger instance from a name and adds the Log4j bridge handler, once.
    *
    * @param name {@link String} name of the Logger to acquire and add the handler to.
    * @return {@link Logger} the java.util.logging.Logger instance
    */
   public static Logger getLogger(String name) {
      Logger logger = Logger.getLogger(name);
      logger.setUseParentHandlers(false);
      if (Arrays.stream(logger.getHandlers()).noneMatch(handler -> handler instanceof Log4jBridgeHandler)) {
         logger.addHandler(new Log4jBridgeHandler());
      }
      return logger;
   }
   
   public static boolean flag;
}
