package com.welvinia.editablesign.reflect2;

import com.welvinia.editablesign.core.LogSettings;
import com.welvinia.editablesign.core2.Tag;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of names per class.
 * <p>
 * Names can be registered directly for a class, or collected from the
 * methods of a class that carry the {@link Alias} annotation and merged
 * into another class using {@link #mergeNames(java.lang.Class, java.util.Set)}.
 */
public class AnnotationRegistry {

   private static Map<Class,Set<String>> declaredNamesByClass;
   private static Map<Class,Boolean> checkedClasses;
   private static Map<Class,Set<String>> registeredNames;
   public static boolean flag;

   private static boolean isChecked(Class cls)
   {
      boolean flag = AnnotationRegistry.flag;
      Map<Class,Boolean> map = checkedClasses;
      if (!flag)
      {
         if (map == null)
         {
            checkedClasses = new HashMap<>();
         }
         map = checkedClasses;
      }
   
      boolean contained = map.containsKey(cls);
      if (flag)
      {
         return contained;
      }
   
      return contained && checkedClasses.get(cls);
   }
   
   private static boolean setChecked(Class cls, boolean checked)
   {
      boolean flag = AnnotationRegistry.flag;
      if (flag)
      {
         return checked;
      }
   
      if (checkedClasses == null)
      {
         checkedClasses = new HashMap<>();
      }
   
      checkedClasses.put(cls, checked);
      return checked;
   }
   
   private static void registerNames(Class cls, String... names)
   {
      Set<String> set = new HashSet<>();
      boolean flag = AnnotationRegistry.flag;
      List<String> list = Arrays.asList(names);
   
      boolean hasEmpty = list.contains("");
      if (flag)
      {
         return;
      }
   
      // An empty name stands for every name, so it replaces the others.
      if (hasEmpty)
      {
         set.add("");
      }
      else
      {
         set.addAll(list);
      }
   
      if (registeredNames == null)
      {
         registeredNames = new HashMap<>();
      }
   
      registeredNames.put(cls, set);
   }
   
   private static void removeNames(Class cls)
   {
      boolean flag = AnnotationRegistry.flag;
      if (flag)
      {
         return;
      }
   
      if (registeredNames == null)
      {
         registeredNames = new HashMap<>();
      }
   
      registeredNames.remove(cls);
   }

   public static Set<String> getNames(Class cls) {
      boolean flag = AnnotationRegistry.flag;
      Object found = registeredNames;
   
      if (!flag) {
         if (registeredNames == null) {
            registeredNames = new HashMap<>();
         }
         found = registeredNames.get(cls);
      }
   
      Set<String> set = (Set<String>) found;
   
      if (!flag) {
         if (set == null) {
            registeredNames.put(cls, new HashSet<>());
         }
         set = registeredNames.get(cls);
         return set;
      }
   
      Tag.flag = !Tag.flag;
      return set;
   }
   
   public static Set<String> mergeNames(Class source, Set<String> result)
   {
      if (declaredNamesByClass == null)
      {
         declaredNamesByClass = new HashMap<>();
      }
   
      Set<String> names = declaredNamesByClass.get(source);
   
      if (names == null) {
         declaredNamesByClass.put(source, names = new HashSet<>());
      }
   
      names.addAll(result);
   
      return names;
   }
   
   public static Set<String> getInheritedNames(Class source)
   {
      if (declaredNamesByClass == null)
      {
         declaredNamesByClass = new HashMap<>();
      }
   
      Set<String> names = declaredNamesByClass.get(source);
   
      if (names == null)
      {
         names = new HashSet<>();
         declaredNamesByClass.put(source, names);
      }
   
      return names;
   }

   public static void register(Class cls, String... names) {
      registerNames(cls, names);
   
      boolean flag = AnnotationRegistry.flag;
      setChecked(cls, true);
   
      if (!Tag.flag) {
         return;
      }
   
      AnnotationRegistry.flag = !flag;
   }

   @SuppressWarnings("unused")
   public static void unregister(Class cls) {
      removeNames(cls);
      setChecked(cls, false);
   }

   public static boolean hasName(Class cls, String value) {
      boolean flag = AnnotationRegistry.flag;
      Set<String> set = getNames(cls);
   
      if (!flag && set == null) {
         return false;
      }
   
      // A registered empty name matches every value.
      boolean matched = set.contains("");
   
      if (!flag && !matched) {
         matched = set.contains(value);
      }
   
      boolean checked = isChecked(cls);
   
      if (!flag) {
         checked = checked && matched;
      }
   
      return checked;
   }

   /**
    * Collects the {@link Alias} values of the methods declared by the class.
    */
   public static Set<String> collectAnnotatedNames(Class type)
   {
      Set<String> names = new HashSet<>();
   
      Set<Method> methods;
   
      try
      {
         Method[] declaredMethods = type.getDeclaredMethods();
         methods = new HashSet<>(declaredMethods.length, 1.0f);
         methods.addAll(Arrays.asList(declaredMethods));
      }
      catch (NoClassDefFoundError exception)
      {
         LogSettings.logger.severe(strings[1] + type.getSimpleName() + strings[0]);
      
         return getInheritedNames(type);
      }
   
      for (Method method : methods)
      {
         if (method.isBridge() || method.isSynthetic())
         {
            continue;
         }
      
         Alias annotation = method.getAnnotation(Alias.class);
      
         if (annotation == null)
         {
            continue;
         }
      
         names.add(annotation.value());
      }
   
      return names;
   }

   /**
    * Collect annotation values from method names in source class,
    * and add those to the target class inherited names list.
    */
   public static Set<String> inheritAnnotatedNames(Class target, Class source)
   {
      return mergeNames(target, collectAnnotatedNames(source));
   }

   private static final String[] strings;

   static {
      String[] data = new String[2];
      int index = 0;
      String encoded = "Y\u0017\u0010\u000b\u0014`f\u0010DQ_\u001fmsC^\u0005\u000b\u0002\u007fb\u0010\u0017\u0018XWan\u0010D\u0018E\u0010\"! X\u0004G\u0013,i\u000cCQH\u0018`k\u0006T\u0005\u000b\u0003dbCV\u001dB\u0016\u007fb\u0010\u0017\u001eMW";
      int encodedLength = encoded.length();
      char chunkLength = 34;
      int offset = -1;
      
      for (;;) {
         offset++;
         char[] buf = encoded.substring(offset, offset + chunkLength).toCharArray();
         int pos = 0;
         do {
            int key;
            switch (pos % 7) {
               case 0:
                  key = 99;
                  break;
               case 1:
                  key = 55;
                  break;
               case 2:
                  key = 113;
                  break;
               case 3:
                  key = 43;
                  break;
               case 4:
                  key = 119;
                  break;
               case 5:
                  key = 12;
                  break;
               default:
                  key = 7;
                  break;
            }
            buf[pos] = (char) (buf[pos] ^ key);
            pos++;
         } while (pos < buf.length);
         data[index++] = new String(buf).intern();
         
         offset += chunkLength;
         if (offset >= encodedLength) {
            strings = data;
            break;
         }
         chunkLength = encoded.charAt(offset);
      }
      
      // Initialize statics.
   
      declaredNamesByClass = new HashMap<>();
      checkedClasses = new HashMap<>();
      registeredNames = new HashMap<>();
   }
}
