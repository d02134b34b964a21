package com.welvinia.editablesign.logging;

import com.welvinia.editablesign.core2.Tag;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

   @Override
   public String format(LogRecord record) {
      boolean flag = LogSupport.flag;
      String level, loggerName = record.getLoggerName();
      StringBuilder msg = new StringBuilder();
      if (flag) {
         level = record.getLevel() == Level.SEVERE ? labels[3] : labels[5];
      } else if (record.getLevel() == Level.SEVERE) {
         level = labels[1];
      } else if (record.getLevel() == Level.WARNING) {
         level = labels[2];
      } else if (record.getLevel() == Level.INFO) {
         level = labels[4];
      } else if (record.getLevel() == Level.CONFIG) {
         level = labels[3];
      } else {
         level = labels[5];
      }
      msg.append(level);
   
      if (flag) {
         Tag.flag = !Tag.flag;
         return loggerName;
      }
   
      if (loggerName != null && !loggerName.isEmpty()) {
         msg.append(loggerName+labels[6]);
      }
   
      msg.append(record.getMessage());
      msg.append(labels[0]);
   
      return msg.toString();
   }
   
   private final static String[] labels;
   static {
      String[] data = new String[7];
      int index = 0;
      String encoded = "Glv`";
      int encodedLength = encoded.length();
      char chunkLength = 4;
      int offset = -1;
      boolean secondPass = false;
      for (;;) {
         offset++;
         char[] buf = encoded.substring(offset, offset + chunkLength).toCharArray();
         int pos = 0;
         do {
            int key;
            switch (pos % 7) {
               case 0:
                  key = 92;
                  break;
               case 1:
                  key = 55;
                  break;
               case 2:
                  key = 70;
                  break;
               case 3:
                  key = 13;
                  break;
               case 4:
                  key = 46;
                  break;
               case 5:
                  key = 88;
                  break;
               default:
                  key = 2;
            }
            buf[pos] = (char) (buf[pos] ^ key);
            pos++;
         } while (pos < buf.length);
         data[index++] = new String(buf).intern();
         
         offset += chunkLength;
         if (offset < encodedLength) {
            chunkLength = encoded.charAt(offset);
            continue;
         }
         if (secondPass) {
            labels = data;
            break;
         }
         // The remaining labels come from a second encoded block.
         encoded = "Glu<C\u0005Glu>C\u0005Glu;C\u0004Glv`\u0005Gl\u007f=C\u0002f\u0017";
         encodedLength = encoded.length();
         chunkLength = 5;
         offset = -1;
         secondPass = true;
      }
   }
}
