package com.welvinia.editablesign.resource;

import com.welvinia.editablesign.core.LogSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;

public class Resources {
    public static boolean flag;
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        final String[] decoded = new String[16];
        int count = 0;
        String encoded = "t4]>IBKF:\u00147TR\u0019S6@rFG\u0019\u00120Z&^O\u000eA{\u0010\u00124X IG\u000fKuQ*EU\u001fA{\u0009\u00127Q1MS\u0018Wu\u0017f=QrIK\u0009W1P7H\u0006\u0019W&['^E\u000e\u0012r\u000fq:A>H\u0006\u0005]!\u0014!MP\u000e\u0012";
        int length = encoded.length();
        char chunkLength = '\u001e';
        int index = -1;
        outer:
        while (true) {
            String chunk = encoded.substring(++index, index + chunkLength);
            int stage = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                int pos = 0;
                do {
                    final int key;
                    switch (pos % 7) {
                        case 0:
                            key = 50;
                            break;
                        case 1:
                            key = 85;
                            break;
                        case 2:
                            key = 52;
                            break;
                        case 3:
                            key = 82;
                            break;
                        case 4:
                            key = 44;
                            break;
                        case 5:
                            key = 38;
                            break;
                        default:
                            key = 107;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                    pos++;
                } while (pos < chars.length);
                final String value = new String(chars).intern();
                decoded[count++] = value;
                if (stage == 0) {
                    if ((index += chunkLength) < length) {
                        chunkLength = encoded.charAt(index);
                    } else {
                        break outer;
                    }
                } else {
                    if ((index += chunkLength) < length) {
                        chunkLength = encoded.charAt(index);
                        continue outer;
                    }
                    encoded = "X4Fh*f=Qr^C\u0018] F1I\u0006\u001bS!\\rOG\u0005\\:@rNCK\\ X>\u000cI\u0019\u00120Y\"X_E\u0001\u001c*f=Qr^C\u0018] F1I\u0006\u001fK%QrOG\u0005\\:@rNCK\\ X>\u000cI\u0019\u00120Y\"X_E\u001cf=Qr^C\u0018] F1I\u0006\u0008S;Z=X\u0006\u0009WuZ'@JE \u0015uW3BH\u0004FuV7\u000c@\u0004G;PrEHKF=QrFG\u0019\u0012:Rr\u0004\u0012![r\u000fq:A>H\u0006\u0005]!\u0014!MP\u000e\u0012$q:A>H\u0006\u0005]!\u00144EH\u000f\u0012!\\7\u000cL\n@u[4\u000cR\u0003WuW>MU\u0018\u001c\u0004\u0012![r\u0002\u0013z";
                    length = encoded.length();
                    chunkLength = '\u0004';
                    index = -1;
                }
                chunk = encoded.substring(++index, index + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
    }

    public static void copyDirectory(final String sourceDirectoryLocation, final String destinationDirectoryLocation, final boolean overwrite) {
        try (final Stream<Path> sources = Files.walk(Paths.get(sourceDirectoryLocation))) {
            sources.forEach(source -> {
                final boolean flagSet = flag;
                final Path destination = Paths.get(destinationDirectoryLocation, source.toString().substring(sourceDirectoryLocation.length()));
                try {
                    if (!flagSet) {
                        if (source.toString().equals(sourceDirectoryLocation)) {
                            return;
                        }
                    }
                    final CopyOption[] options;
                    if (flagSet) {
                        options = new CopyOption[overwrite ? 1 : 0];
                    } else {
                        options = overwrite ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
                    }
                    Files.copy(source, destination, options);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public static void extractResource(final Class cl, final File extractDir, String resource, final String whereToPlace, final boolean overwrite) {
        final boolean flagSet = flag;
        if (!flagSet) {
            if (resource == null) {
                throw new IllegalArgumentException(Resources.strings[6]);
            }
            if (resource.equals("")) {
                throw new IllegalArgumentException(Resources.strings[6]);
            }
            resource = resource.replace('\\', '/');
        }
        final InputStream resourceStream = openResource(cl, resource);
        if (resourceStream == null) {
            throw new IllegalArgumentException(Resources.strings[3] + resource + Resources.strings[10] + cl.getName() + Resources.strings[7]);
        }
        final File outFile = new File(extractDir, whereToPlace);
        final int lastSeparator = whereToPlace.lastIndexOf('/');
        final File pathFile = new File(extractDir, whereToPlace.substring(0, (lastSeparator >= 0) ? lastSeparator : 0));
        try (resourceStream) {
            final boolean writeFile;
            if (flagSet) {
                writeFile = pathFile.exists();
            } else {
                if (!pathFile.exists()) {
                    pathFile.mkdirs();
                }
                writeFile = !outFile.exists() || overwrite;
            }
            if (writeFile) {
                final OutputStream resStreamOut = new FileOutputStream(outFile);
                final byte[] buf = new byte[1024];
                int readBytes;
                if (!flagSet) {
                    while ((readBytes = resourceStream.read(buf)) > 0) {
                        resStreamOut.write(buf, 0, readBytes);
                    }
                    resStreamOut.close();
                    resourceStream.close();
                    return;
                }
                if ((readBytes = resourceStream.read(buf)) > 0) {
                    resStreamOut.write(buf, 0, readBytes);
                } else {
                    resStreamOut.close();
                    resourceStream.close();
                }
            }
            LogSettings.logger.log(Level.WARNING, Resources.strings[4] + outFile.getName() + Resources.strings[11] + outFile + Resources.strings[2] + outFile.getName() + Resources.strings[1]);
        }
        catch (IOException ex) {
            LogSettings.logger.log(Level.SEVERE, Resources.strings[12] + outFile.getName() + Resources.strings[14] + outFile, ex);
        }
    }
    
    public static InputStream openResource(final Class what, final String resource) {
        final boolean flagSet = flag;
        if (resource == null) {
            throw new IllegalArgumentException(Resources.strings[9]);
        }
        try {
            final URL resUrl = what.getProtectionDomain().getCodeSource().getLocation();
            URL url = resUrl;
            if (!flagSet) {
                if (resUrl == null) {
                    return null;
                }
                url = new URL(Resources.strings[5] + resUrl.toURI() + Resources.strings[15] + resource);
            }
            return url.openStream();
        }
        catch (Throwable ex) {
            return null;
        }
    }
    
    /**
     * Extracts the jar entries ending with the given suffix, except those listed in {@code excluded}.
     */
    public static void extractJarResources(final Class what, final File extractDir, final String whatTypesToExtract, final boolean overwrite, final String... excluded) {
        final boolean flagSet = flag;
        final List<String> excludedList = Arrays.asList(excluded);
        if (!flagSet) {
            if (whatTypesToExtract == null) {
                throw new IllegalArgumentException(Resources.strings[8]);
            }
        }
        if (whatTypesToExtract.equals("")) {
            throw new IllegalArgumentException(Resources.strings[8]);
        }
        final URL resUrl = what.getProtectionDomain().getCodeSource().getLocation();
        if (resUrl == null) {
            throw new IllegalArgumentException(Resources.strings[13]);
        }
        try (final JarFile asJar = new JarFile(new File(resUrl.toURI()))) {
            final Enumeration<JarEntry> entries = asJar.entries();
            JarEntry entry;
            File fileDest;
            InputStream inStream;
            FileOutputStream fos;
            byte[] buf;
            int size;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if (flagSet) {
                    return;
                }
                if (!entry.getName().endsWith(whatTypesToExtract)) {
                    continue;
                }
                if (excludedList.contains(entry.getName())) {
                    continue;
                }
                fileDest = new File(extractDir, entry.getName());
                if (fileDest.exists()) {
                    if (!overwrite) {
                        continue;
                    }
                }
                fileDest.getParentFile().mkdirs();
                inStream = asJar.getInputStream(entry);
                fos = new FileOutputStream(fileDest);
                buf = new byte[1024];
                while ((size = inStream.read(buf)) > 0) {
                    fos.write(buf, 0, size);
                }
                fos.close();
                inStream.close();
            }
            asJar.close();
        }
        catch (Throwable t2) {
            LogSettings.logger.log(Level.SEVERE, Resources.strings[0], t2);
        }
    }
}
