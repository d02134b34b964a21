/*
 * Translates class, method and field names, as used by reflection, into other names held in a
 * table keyed by hashes. A lookup key is built from the class's internal slash-separated name, a
 * separator and the member's name (plus parameter type names for methods). The key is hashed with
 * the shared MessageDigest and looked up in hashToName; a hit is decoded by xoring with a salted
 * digest of the same key and cached in nameCache. Method and field keys that miss are retried
 * under each supertype of the class, collected depth-first and cached per class name. Each public
 * method returns its input unchanged when digest is null, when no mapping exists, or when anything
 * throws.
 */
package com.welvinia.editablesign.core2;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

// Maps class, method and field names through hashed, xor-encoded mapping tables.
public class ReflectionRemapper {

    private static int spareIndex;

    /**
     * Appended to a lookup key before it is hashed a second time, giving the xor key that decodes
     * a found name.
     */
    private static String salt;
    /**
     * Charset used to turn keys into bytes for both digests.
     */
    private static String charsetName;

    /**
     * A null value makes every public remap method return its input. Each use resets it before
     * hashing, and lookupMapping copies its result out before xorWithDigest resets it again.
     */
    private static MessageDigest digest;

    /**
     * Maps the signed BigInteger value of a key's digest to the still-encoded target name, as
     * filled by putEncodedPairs.
     */
    private static ConcurrentHashMap hashToName;
    /**
     * Per-Class names used for parameter types in method keys; a class with no entry falls back to
     * its own internal name.
     */
    private static ConcurrentHashMap classNames;

    private static final boolean debug = false;

    /**
     * Joins the parts of a lookup key; method keys end with it while field keys end with the field
     * name, so a field and a method of the same name hash to different keys.
     */
    private static String separator;

    /**
     * Caches each lookup key's result: the decoded name, or the literal "" marking a key with no
     * mapping, so a repeated key skips hashing.
     */
    private static ConcurrentHashMap nameCache;
    /**
     * Caches supertype internal-name lists by class name, filled by getSupertypeNames.
     */
    private static ConcurrentHashMap supertypeCache;
    /**
     * Eleven slots of encoded table text, indexed by the slot decodeString derives from its first
     * argument; decodedStrings caches the decoded text at the same index.
     */
    private static final String[] encodedStrings = new String[11];
    private static final String[] decodedStrings = new String[11];

    /**
     * Feeds eleven decoded strings into the given map. Each call's first argument xored with
     * 0x7474 gives a distinct slot from 0 to 10: 29820 is 0x747C, giving slot 8, and 29812 gives
     * slot 0.
     */
    private static void populateMappings(ConcurrentHashMap map) {
        putEncodedPairs(map, ReflectionRemapper.decodeString(29820, -29662));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29821, -1122));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29812, 15410));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29814, -10971));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29809, 17174));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29815, -18284));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29808, 22672));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29810, -27935));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29813, -12900));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29822, 22428));
        putEncodedPairs(map, ReflectionRemapper.decodeString(29811, -21508));
    }

    /**
     * This and the nine following methods have empty bodies and leave the map untouched.
     */
    private static void populateSecondMappings(ConcurrentHashMap map) { }
    private static void populateThirdMappings(ConcurrentHashMap map) { }
    private static void populateFourthMappings(ConcurrentHashMap map) { }
    private static void populateFifthMappings(ConcurrentHashMap map) { }
    private static void populateSixthMappings(ConcurrentHashMap map) { }
    private static void populateSeventhMappings(ConcurrentHashMap map) { }
    private static void populateEighthMappings(ConcurrentHashMap map) { }
    private static void populateNinthMappings(ConcurrentHashMap map) { }
    private static void populateTenthMappings(ConcurrentHashMap map) { }
    private static void populateEleventhMappings(ConcurrentHashMap map) { }

    /**
     * Parses packed entries, each a length char followed by that many chars of encoded name, then
     * a length char followed by that many base-36 digits of the hash, and stores hash to name. For
     * example the chars (char)3, a, b, c, (char)2, z, 1 give key 35*36+1 = 1261 mapped to abc. The
     * do-while reads the first length before any check, so an empty string throws.
     */
    private static void putEncodedPairs(ConcurrentHashMap map, String s) {
        final int n = s.length();
        int pos = 0;
        do {
            // Each entry: a length-prefixed name, then its length-prefixed base-36 hash
            final int l1 = (int) s.charAt(pos++);
            final String key = s.substring(pos, pos + l1);
            pos = pos + key.length();

            final int l2 = (int) s.charAt(pos++);
            final String value = s.substring(pos, pos + l2);
            pos = pos + value.length();

            // Base 36 accepts a leading minus sign, which is needed because lookupMapping reads
            // digest bytes as a signed BigInteger.
            map.put(new BigInteger(value, 36), key);
        }
        while (pos < n);
    }

    /**
     * Maps a class name given in dotted, slash or descriptor form, with any number of leading
     * array brackets, and rebuilds the same form around the mapped name. For [[Lcom.foo.Bar; the
     * bracket count is 2 and com/foo/Bar plus separator is looked up; a result a/b comes back as
     * [[La.b;.
     */
    public static String remapTypeName(String s) {
        // No mapping data -> no change.
        if (digest == null)
            return s;

        try {
            // Arrays
            final int i = s.lastIndexOf("[") + 1;
            String name = s.substring(i);

            if (i > 0 && name.length() == 1)
                return s;

            // Only names wrapped in L and ; are treated as descriptors. An empty string makes
            // charAt throw, and the catch below returns it unchanged.
            final boolean descriptor = name.charAt(0) == 'L' && name.charAt(name.length() - 1) == ';';

            // Get inner name
            if (descriptor)
                name = name.substring(1, name.length() - 1);

            // 46 is the code of '.', so this records whether the caller used dotted form; only
            // then are the result's slashes turned back into dots.
            final boolean f = name.indexOf(46) > -1;

            if (f)
                name = name.replace('.', '/');

            // Type names are not retried on supertypes, so a miss here returns the input
            // unchanged.
            String t = lookupMapping(name + separator);
            if (t == null)
                return s;

            if (f)
                t = t.replace('/', '.');
            // The result keeps the original bracket count and descriptor wrapping.
            final StringBuilder b = new StringBuilder();
            for (int j = 0; j < i; j++)
                b.append('[');

            if (descriptor)
                b.append('L');

            b.append(t);

            if (descriptor)
                b.append(';');

            return b.toString();
        }
        // Any exception -> no change.
        catch (Throwable e) {
            return s;
        }
    }

    /**
     * Builds the key internal class name, separator, method name, separator, then each parameter's
     * name followed by a separator; for Bar.run(String) with no classNames entry that is
     * com/foo/Bar, separator, run, separator, java/lang/String, separator. A null and an empty
     * parameter array give the same key.
     */
    public static String remapMethodName(String s, Class c, Class[] a) {
        // No mapping data or no class -> no change.
        if (digest == null || c == null)
            return s;

        try {
            // Class.getName uses dots, while keys use the slash form.
            String t = c.getName().replace('.', '/');

            final StringBuilder b = new StringBuilder();

            b.append(separator);
            b.append(s);
            b.append(separator);

            if (a != null && a.length > 0)
                for (int i = 0; i < a.length; i++) {
                    // Parameter types use classNames or their own internal name, not the result of
                    // remapTypeName.
                    b.append(mappedClassName(a[i]));
                    b.append(separator);
                }

            // The signature without the class name is kept so it can be prefixed with each
            // supertype name below.
            final String signature = b.toString();

            t = lookupMapping(t + signature);

            if (t != null)
                return t;

            // Discover mappings from the supertypes
            t = findInSupertypes(c, signature);
            if (t == null)
                // Keep same name
                return s;
            return t;
        }
        // Any exception -> no change.
        catch (Throwable e) {
            return s;
        }
    }

    /**
     * Looks up one key through nameCache, hashing it only when the cache holds no entry for it.
     */
    private static String lookupMapping(String s) {
        String message = (String) nameCache.get(s);

        // The second test is true whenever the first is, so this branch runs exactly when the
        // cache has no entry for s.
        if (message == null && message != "") {
            digest.reset();

            try {
                // If charsetName is unsupported the exception is ignored and the digest is taken
                // over no input.
                digest.update(s.getBytes(charsetName));
            }
            catch (UnsupportedEncodingException uee) { }

            // The hash is copied out here, before xorWithDigest resets and reuses the same digest.
            final byte[] hash = digest.digest();
            // The bytes are read as a signed two's-complement number, so a hash whose first byte
            // has its high bit set gives a negative key, matching the minus sign putEncodedPairs
            // accepts.
            final BigInteger i = new BigInteger(hash);
            message = (String) hashToName.get(i);
            if (message != null) {
                // Decode with the salted digest of the key
                message = xorWithDigest(s, message);
                nameCache.put(s, message);
            }
            else
                nameCache.put(s, "");  // Marks a key without mapping
        }

        // The marker is compared by identity; it is the same literal stored above, so a cached
        // miss returns null and a found name is returned as is.
        return message == "" ? null : message;
    }

    /**
     * Builds the key digest(s1 + salt) and xors each char of s2 with one key byte, starting over
     * at the first byte once the digest runs out. Xor is its own inverse, so the same call both
     * encodes and decodes.
     */
    private static String xorWithDigest(String s1, String s2) {
        // Add salt
        digest.reset();
        byte[] b1 = null;
        try {
            b1 = (s1 + salt).getBytes(charsetName);
        }
        catch (UnsupportedEncodingException uee) { }
        digest.update(b1);
        // The salt makes this xor key differ from the hash that located the entry, though both
        // come from the same s1.
        final byte[] b2 = digest.digest();

        final char[] name = s2.toCharArray();

        final StringBuilder result = new StringBuilder(name.length);

        // Xor

        for (int i = 0; i < name.length; i++) {
            char c = name[i];
            byte b;
            // For a 20-byte digest, position 5 uses byte 5 and position 25 uses byte 25 % 20 = 5;
            // at position 19 both branches pick byte 19, so the split does not change which byte
            // is used.
            if (i < b2.length - 1)
                b = b2[i];
            // Past the end of the hash, cycle through it again
            else
                b = b2[i % b2.length ];
            // The byte is signed and the cast to char extends its sign, so a byte of -1 becomes
            // 0xFFFF and flips the high bits of the char too; decoding gives the intended text
            // only for names xored the same way.
            result.append((char) (c ^ (char) b));
        }

        return result.toString();
    }

    /**
     * Tries s after each supertype's internal name and returns the first mapped name, or null when
     * none matches or the class has no supertypes.
     */
    private static String findInSupertypes(Class c, String s) {
        final ArrayList l = getSupertypeNames(c);
        final int n = l.size();
        for (int i = 0; i < n; i++) {
            final String s2 = (String) l.get(i);
            // Lookup mapping from any of the supertypes
            final String m = lookupMapping(s2 + s);
            if (m != null)
                return m;
        }
        return null;
    }

    /**
     * Returns the classNames entry for c, or else its internal name; for an array class getName
     * gives a descriptor such as [Ljava.lang.String;, whose dots become slashes.
     */
    private static String mappedClassName(Class c) {
        if (classNames.containsKey(c))
            return (String) classNames.get(c);
        return c.getName().replace('.', '/');
    }

    /**
     * Caches by class name, so each class's hierarchy is walked once; the cached list itself is
     * returned, and callers here only read it.
     */
    private static ArrayList getSupertypeNames(Class c) {
        final String name = c.getName();
        ArrayList l = (ArrayList) supertypeCache.get(name);
        if (l != null)
            return l;
        l = new ArrayList();
        // Collect supertypes
        collectSupertypes(c, l, new ConcurrentHashMap());
        supertypeCache.put(name, l);
        return l;
    }

    private static void collectSupertypes(Class c, ArrayList l, ConcurrentHashMap p) {
        // Superclass
        Class d = c.getSuperclass();
        if (d != null && !p.containsKey(d)) {
            l.add(internalName(d));
            // Marking before recursing stops the same type from being revisited deeper in the
            // walk.
            p.put(d, d);
            // Check this superclass
            collectSupertypes(d, l, p);
        }
        // Interfaces
        final Class[] a = c.getInterfaces();
        for (int i = 0; i < a.length; i++) {
            d = a[i];
            if (!p.containsKey(d)) {
                l.add(internalName(d));
                p.put(d, d);
                // Check this interface
                collectSupertypes(d, l, p);
            }
        }
    }

    /**
     * The same slash form is used for the class part of every key.
     */
    private static String internalName(Class c) {
        return c.getName().replace('.', '/');
    }

    /**
     * Builds the key internal class name, separator, field name, with no trailing separator, so it
     * differs from a method key, which ends in the separator. A miss is retried under each
     * supertype, as for methods.
     */
    public static String remapFieldName(Class c, String s) {
        // No mapping data or no class -> no change.
        if (digest == null || c == null)
            return s;

        try {
            String t = c.getName().replace('.', '/');

            final StringBuilder b = new StringBuilder();

            b.append(separator);
            b.append(s);

            final String signature = b.toString();

            t = lookupMapping(t + signature);

            if (t != null)
                return t;

            // Discover mappings from the supertypes
            t = findInSupertypes(c, signature);
            if (t == null)
                // Keep same name
                return s;
            return t;
        }
        // Any exception -> no change.
        catch (Throwable e) {
            return s;
        }
    }

    /**
     * Decodes one of the eleven stored strings once and serves later calls from decodedStrings.
     * offset xored with 0x7474 picks the slot. index carries two key bytes, the low byte for even
     * positions and the next byte for odd ones, each lowered by an amount chosen from the first
     * encoded char.
     */
    private static String decodeString(int offset, int index) {
        // Only results 0 to 10 fit the eleven-element arrays; anything larger throws
        // ArrayIndexOutOfBoundsException.
        final int buffer = (offset ^ 0x7474) & 0xffff;

        // Already decoded, return result.
        if (decodedStrings[buffer] != null)
            return decodedStrings[buffer];

        // The switch reads the still-encoded first char, before the loop below overwrites it.
        final char[] s = encodedStrings[buffer].toCharArray();

        // The first character selects the start offset of both xor keys

        int xor1, xor2, offset1;

        // Masking to 0xff leaves 0 to 255, and cases cover 0 to 254, so the default branch is
        // taken only for 255.
        switch (s[0] & 0xff) {
            case 0:
                offset1 = 58;
                break;
            case 1:
                offset1 = 27;
                break;
            case 2:
                offset1 = 115;
                break;
            case 3:
                offset1 = 217;
                break;
            case 4:
                offset1 = 104;
                break;
            case 5:
                offset1 = 19;
                break;
            case 6:
                offset1 = 155;
                break;
            case 7:
                offset1 = 134;
                break;
            case 8:
                offset1 = 186;
                break;
            case 9:
                offset1 = 225;
                break;
            case 10:
                offset1 = 220;
                break;
            case 11:
                offset1 = 141;
                break;
            case 12:
                offset1 = 197;
                break;
            case 13:
                offset1 = 226;
                break;
            case 14:
                offset1 = 89;
                break;
            case 15:
                offset1 = 153;
                break;
            case 16:
                offset1 = 72;
                break;
            case 17:
                offset1 = 93;
                break;
            case 18:
                offset1 = 46;
                break;
            case 19:
                offset1 = 249;
                break;
            case 20:
                offset1 = 168;
                break;
            case 21:
                offset1 = 11;
                break;
            case 22:
                offset1 = 81;
                break;
            case 23:
                offset1 = 117;
                break;
            case 24:
                offset1 = 213;
                break;
            case 25:
                offset1 = 228;
                break;
            case 26:
                offset1 = 73;
                break;
            case 27:
                offset1 = 51;
                break;
            case 28:
                offset1 = 238;
                break;
            case 29:
                offset1 = 92;
                break;
            case 30:
                offset1 = 70;
                break;
            case 31:
                offset1 = 9;
                break;
            case 32:
                offset1 = 56;
                break;
            case 33:
                offset1 = 201;
                break;
            case 34:
                offset1 = 173;
                break;
            case 35:
                offset1 = 212;
                break;
            case 36:
                offset1 = 150;
                break;
            case 37:
                offset1 = 66;
                break;
            case 38:
                offset1 = 38;
                break;
            case 39:
                offset1 = 41;
                break;
            case 40:
                offset1 = 126;
                break;
            case 41:
                offset1 = 15;
                break;
            case 42:
                offset1 = 180;
                break;
            case 43:
                offset1 = 175;
                break;
            case 44:
                offset1 = 60;
                break;
            case 45:
                offset1 = 8;
                break;
            case 46:
                offset1 = 97;
                break;
            case 47:
                offset1 = 194;
                break;
            case 48:
                offset1 = 36;
                break;
            case 49:
                offset1 = 163;
                break;
            case 50:
                offset1 = 248;
                break;
            case 51:
                offset1 = 166;
                break;
            case 52:
                offset1 = 128;
                break;
            case 53:
                offset1 = 136;
                break;
            case 54:
                offset1 = 95;
                break;
            case 55:
                offset1 = 137;
                break;
            case 56:
                offset1 = 130;
                break;
            case 57:
                offset1 = 94;
                break;
            case 58:
                offset1 = 198;
                break;
            case 59:
                offset1 = 12;
                break;
            case 60:
                offset1 = 190;
                break;
            case 61:
                offset1 = 246;
                break;
            case 62:
                offset1 = 229;
                break;
            case 63:
                offset1 = 154;
                break;
            case 64:
                offset1 = 33;
                break;
            case 65:
                offset1 = 142;
                break;
            case 66:
                offset1 = 75;
                break;
            case 67:
                offset1 = 129;
                break;
            case 68:
                offset1 = 50;
                break;
            case 69:
                offset1 = 62;
                break;
            case 70:
                offset1 = 39;
                break;
            case 71:
                offset1 = 54;
                break;
            case 72:
                offset1 = 160;
                break;
            case 73:
                offset1 = 71;
                break;
            case 74:
                offset1 = 177;
                break;
            case 75:
                offset1 = 30;
                break;
            case 76:
                offset1 = 210;
                break;
            case 77:
                offset1 = 80;
                break;
            case 78:
                offset1 = 55;
                break;
            case 79:
                offset1 = 235;
                break;
            case 80:
                offset1 = 76;
                break;
            case 81:
                offset1 = 206;
                break;
            case 82:
                offset1 = 6;
                break;
            case 83:
                offset1 = 86;
                break;
            case 84:
                offset1 = 69;
                break;
            case 85:
                offset1 = 230;
                break;
            case 86:
                offset1 = 65;
                break;
            case 87:
                offset1 = 34;
                break;
            case 88:
                offset1 = 222;
                break;
            case 89:
                offset1 = 207;
                break;
            case 90:
                offset1 = 105;
                break;
            case 91:
                offset1 = 37;
                break;
            case 92:
                offset1 = 82;
                break;
            case 93:
                offset1 = 145;
                break;
            case 94:
                offset1 = 135;
                break;
            case 95:
                offset1 = 29;
                break;
            case 96:
                offset1 = 203;
                break;
            case 97:
                offset1 = 131;
                break;
            case 98:
                offset1 = 23;
                break;
            case 99:
                offset1 = 2;
                break;
            case 100:
                offset1 = 202;
                break;
            case 101:
                offset1 = 31;
                break;
            case 102:
                offset1 = 121;
                break;
            case 103:
                offset1 = 239;
                break;
            case 104:
                offset1 = 218;
                break;
            case 105:
                offset1 = 26;
                break;
            case 106:
                offset1 = 178;
                break;
            case 107:
                offset1 = 162;
                break;
            case 108:
                offset1 = 100;
                break;
            case 109:
                offset1 = 4;
                break;
            case 110:
                offset1 = 200;
                break;
            case 111:
                offset1 = 101;
                break;
            case 112:
                offset1 = 125;
                break;
            case 113:
                offset1 = 47;
                break;
            case 114:
                offset1 = 114;
                break;
            case 115:
                offset1 = 116;
                break;
            case 116:
                offset1 = 18;
                break;
            case 117:
                offset1 = 252;
                break;
            case 118:
                offset1 = 109;
                break;
            case 119:
                offset1 = 157;
                break;
            case 120:
                offset1 = 63;
                break;
            case 121:
                offset1 = 102;
                break;
            case 122:
                offset1 = 119;
                break;
            case 123:
                offset1 = 219;
                break;
            case 124:
                offset1 = 10;
                break;
            case 125:
                offset1 = 247;
                break;
            case 126:
                offset1 = 169;
                break;
            case 127:
                offset1 = 49;
                break;
            case 128:
                offset1 = 87;
                break;
            case 129:
                offset1 = 90;
                break;
            case 130:
                offset1 = 123;
                break;
            case 131:
                offset1 = 172;
                break;
            case 132:
                offset1 = 22;
                break;
            case 133:
                offset1 = 57;
                break;
            case 134:
                offset1 = 156;
                break;
            case 135:
                offset1 = 118;
                break;
            case 136:
                offset1 = 120;
                break;
            case 137:
                offset1 = 193;
                break;
            case 138:
                offset1 = 167;
                break;
            case 139:
                offset1 = 148;
                break;
            case 140:
                offset1 = 184;
                break;
            case 141:
                offset1 = 174;
                break;
            case 142:
                offset1 = 182;
                break;
            case 143:
                offset1 = 1;
                break;
            case 144:
                offset1 = 67;
                break;
            case 145:
                offset1 = 181;
                break;
            case 146:
                offset1 = 179;
                break;
            case 147:
                offset1 = 17;
                break;
            case 148:
                offset1 = 110;
                break;
            case 149:
                offset1 = 32;
                break;
            case 150:
                offset1 = 221;
                break;
            case 151:
                offset1 = 143;
                break;
            case 152:
                offset1 = 124;
                break;
            case 153:
                offset1 = 234;
                break;
            case 154:
                offset1 = 161;
                break;
            case 155:
                offset1 = 236;
                break;
            case 156:
                offset1 = 224;
                break;
            case 157:
                offset1 = 208;
                break;
            case 158:
                offset1 = 255;
                break;
            case 159:
                offset1 = 96;
                break;
            case 160:
                offset1 = 199;
                break;
            case 161:
                offset1 = 107;
                break;
            case 162:
                offset1 = 233;
                break;
            case 163:
                offset1 = 211;
                break;
            case 164:
                offset1 = 83;
                break;
            case 165:
                offset1 = 111;
                break;
            case 166:
                offset1 = 3;
                break;
            case 167:
                offset1 = 205;
                break;
            case 168:
                offset1 = 209;
                break;
            case 169:
                offset1 = 195;
                break;
            case 170:
                offset1 = 20;
                break;
            case 171:
                offset1 = 139;
                break;
            case 172:
                offset1 = 113;
                break;
            case 173:
                offset1 = 231;
                break;
            case 174:
                offset1 = 108;
                break;
            case 175:
                offset1 = 40;
                break;
            case 176:
                offset1 = 241;
                break;
            case 177:
                offset1 = 61;
                break;
            case 178:
                offset1 = 99;
                break;
            case 179:
                offset1 = 16;
                break;
            case 180:
                offset1 = 25;
                break;
            case 181:
                offset1 = 187;
                break;
            case 182:
                offset1 = 77;
                break;
            case 183:
                offset1 = 176;
                break;
            case 184:
                offset1 = 159;
                break;
            case 185:
                offset1 = 44;
                break;
            case 186:
                offset1 = 0;
                break;
            case 187:
                offset1 = 132;
                break;
            case 188:
                offset1 = 28;
                break;
            case 189:
                offset1 = 103;
                break;
            case 190:
                offset1 = 98;
                break;
            case 191:
                offset1 = 7;
                break;
            case 192:
                offset1 = 165;
                break;
            case 193:
                offset1 = 24;
                break;
            case 194:
                offset1 = 79;
                break;
            case 195:
                offset1 = 253;
                break;
            case 196:
                offset1 = 250;
                break;
            case 197:
                offset1 = 48;
                break;
            case 198:
                offset1 = 112;
                break;
            case 199:
                offset1 = 147;
                break;
            case 200:
                offset1 = 140;
                break;
            case 201:
                offset1 = 74;
                break;
            case 202:
                offset1 = 146;
                break;
            case 203:
                offset1 = 215;
                break;
            case 204:
                offset1 = 227;
                break;
            case 205:
                offset1 = 223;
                break;
            case 206:
                offset1 = 13;
                break;
            case 207:
                offset1 = 52;
                break;
            case 208:
                offset1 = 64;
                break;
            case 209:
                offset1 = 149;
                break;
            case 210:
                offset1 = 127;
                break;
            case 211:
                offset1 = 43;
                break;
            case 212:
                offset1 = 196;
                break;
            case 213:
                offset1 = 78;
                break;
            case 214:
                offset1 = 243;
                break;
            case 215:
                offset1 = 237;
                break;
            case 216:
                offset1 = 45;
                break;
            case 217:
                offset1 = 158;
                break;
            case 218:
                offset1 = 133;
                break;
            case 219:
                offset1 = 170;
                break;
            case 220:
                offset1 = 254;
                break;
            case 221:
                offset1 = 68;
                break;
            case 222:
                offset1 = 171;
                break;
            case 223:
                offset1 = 42;
                break;
            case 224:
                offset1 = 85;
                break;
            case 225:
                offset1 = 240;
                break;
            case 226:
                offset1 = 185;
                break;
            case 227:
                offset1 = 251;
                break;
            case 228:
                offset1 = 214;
                break;
            case 229:
                offset1 = 84;
                break;
            case 230:
                offset1 = 138;
                break;
            case 231:
                offset1 = 245;
                break;
            case 232:
                offset1 = 183;
                break;
            case 233:
                offset1 = 122;
                break;
            case 234:
                offset1 = 191;
                break;
            case 235:
                offset1 = 244;
                break;
            case 236:
                offset1 = 164;
                break;
            case 237:
                offset1 = 14;
                break;
            case 238:
                offset1 = 88;
                break;
            case 239:
                offset1 = 188;
                break;
            case 240:
                offset1 = 242;
                break;
            case 241:
                offset1 = 204;
                break;
            case 242:
                offset1 = 35;
                break;
            case 243:
                offset1 = 232;
                break;
            case 244:
                offset1 = 216;
                break;
            case 245:
                offset1 = 53;
                break;
            case 246:
                offset1 = 106;
                break;
            case 247:
                offset1 = 192;
                break;
            case 248:
                offset1 = 144;
                break;
            case 249:
                offset1 = 5;
                break;
            case 250:
                offset1 = 59;
                break;
            case 251:
                offset1 = 189;
                break;
            case 252:
                offset1 = 152;
                break;
            case 253:
                offset1 = 21;
                break;
            case 254:
                offset1 = 91;
                break;
            default:
                offset1 = 151;
        }

        // Both keys are lowered by the same amount.
        int offset2 = offset1;

        // The subtraction wraps into 0..255. For index 0x1234 and an offset of 58, xor1 = 0x34 -
        // 58 = 52 - 58 = -6, which wraps to 250, and xor2 = 0x12 - 58 = 18 - 58 = -40, which wraps
        // to 216.
        xor1 = (index & 0xff) - offset1;
        if (xor1 < 0)
            xor1 += 256;
        xor2 = ((index & 0xffff) >>> 8) - offset2;
        if (xor2 < 0)
            xor2 += 256;

        // Decode: even and odd positions use separate rolling keys

        for (int i = 0; i < s.length; i++)
            if (i % 2 == 0) {
                s[i] = (char) (s[i] ^ xor1);
                // The key is rotated right by three bits within a byte and mixed with the char
                // just decoded, so changing one char changes every later char of the same parity.
                // For key 250 the rotation gives 95, and after decoding 'a' (97) the key becomes
                // 95 ^ 97 = 62.
                xor1 = ((xor1 >>> 3 | xor1 << 5) ^ s[i]) & 0xff;
            }
            else {
                // Odd positions advance their own key the same way, apart from the even key.
                s[i] = (char) (s[i] ^ xor2);
                xor2 = ((xor2 >>> 3 | xor2 << 5) ^ s[i]) & 0xff;
            }

        // Always return an interned string.
        decodedStrings[buffer] = new String(s).intern();

        // Interning lets the decoded text share one instance with any equal string literal.
        return decodedStrings[buffer];
    }

}
