package com.welvinia.editablesign.logging;

import java.util.logging.Logger;

/**
 * Static utility class for bridging JUL loggers to Log4j.
 */
public class LogSupport {

   /**
    * Acquire the java.util.logging.Logger instance from a name and adds the Log4j bridge handler.
    *
    * @param name {@link String} name of the Logger to acquire and add the handler to.
    * @return {@link Logger} the java.util.logging.Logger instance
    */
   public static Logger getLogger(String name) {
      Logger logger = Logger.getLogger(name);
      logger.setUseParentHandlers(false);
      logger.addHandler(new Log4jBridgeHandler());
      return logger;
   }
   
   public static boolean flag;
}
