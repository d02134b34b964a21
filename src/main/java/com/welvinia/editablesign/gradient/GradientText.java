package com.welvinia.editablesign.gradient;

import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Translates hex colour tags and colour gradients in text into Minecraft colour codes.
 */
public class GradientText {

    private final static GradientText instance = new GradientText();

    private GradientText() {
    }

    public final static GradientText getInstance() {
        return instance;
    }

    private final static String[] strings;
    private final static Pattern colorTagPattern;
    private final static Pattern hexTagPattern;
    private final static Pattern gradientPattern;
    private final static Pattern gradientAltPattern;
    private final static Pattern spacedHexPattern;

    static {
        String[] decoded = new String[8];
        int count = 0;
        // the table is stored as two XOR-encoded chunks of length-prefixed entries
        String[] chunks = {"\u00ebY\u000foz\u001d9AuM\n\u0011Q-zOV1\u0010j\u0002'u\nR!agL9\u001ei\u001bz\\&p\u0002'u\nR!agL9\u001ei\u001bz\\B:\r\u000b\\c\u0002'u\nR!agL9\u001ei\u001bz\\B+\u0010Z_OF\u0019\u0006\r\u000c:$\n\r=7\u0017\u0001*{INf\u001e o\u0004o\u0001aG=9a\u0004Mu|\u0007\"Z\u0008<1\u0013\u00ebYT\u00b3|UM*`QR\u0017\u0019Y\u0011\u0008\u0007\"Z", "\u00eb\u0086\u0005:@\u0010aB"};
        char[] firstLengths = {'\u0002', '\u0002'};
        int[] key = {76, 33, 124, 20, 39, 52, 96};
        for (int chunk = 0; chunk < chunks.length; chunk++) {
            String source = chunks[chunk];
            char size = firstLengths[chunk];
            int pos = -1;
            do {
                pos++;
                char[] chars = source.substring(pos, pos + size).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] ^= key[k % 7];
                }
                decoded[count++] = new String(chars).intern();
                pos += size;
                if (pos < source.length()) {
                    size = source.charAt(pos);
                }
            } while (pos < source.length());
        }

        strings = decoded;

        colorTagPattern = Pattern.compile(strings[1]);
        hexTagPattern = Pattern.compile(strings[2]);
        spacedHexPattern = Pattern.compile(strings[5]);
        gradientPattern = Pattern.compile(strings[3]);
        gradientAltPattern = Pattern.compile(strings[4]);
    }

    /**
     * Turns a colour tag into the section-sign form: every character after the
     * first one is prefixed by '§'.
     */
    private final String toLegacyColor(String value) {

        StringBuilder builder = new StringBuilder(strings[0]);
        if (value == null) {
            throw new NullPointerException(strings[7]);
        }
        for (char c : value.substring(1).toCharArray()) builder.append('§')
                .append(c);

        return builder.toString();
    }

    /**
     * Packs the channels into a hex string, left-padded with zeros to six digits.
     */
    private final String toHexPadded(int red, int green, int blue) {

        String hex = Integer.toHexString((red << 16) + (green << 8) + blue);

        while (hex.length() < 6)
            hex = "0" + hex;

        return hex;
    }

    private final String formatAll(String value) {
        return applyGradientAlt(applyGradient(translateAmpersand(normalizeHexTags(stripMarker(value)))));
    }

    /**
     * Applies all colour translations and replaces the remaining colour tags by
     * their section-sign form.
     */
    public final String format(String s) {
        s = formatAll(s);
        var m = colorTagPattern.matcher(s);
        while (m.find()) {
            var tag = m.group();
            s = s.replace(tag, toLegacyColor(tag));
        }
        return s;
    }

    private final String stripMarker(String value) {

        return value.replace(strings[6], "");
    }

    private final String normalizeHexTags(String s) {

        for (var m = hexTagPattern.matcher(s); m.find();) {
            var tag = m.group();
            var middle = tag.substring(2, 8);
            s = s.replace(tag, '#' + middle);
        }

        return s;
    }

    private final String translateAmpersand(String s) {

        s = ChatColor.translateAlternateColorCodes('&', s);

        for (var m = spacedHexPattern.matcher(s); m.find();) {
            var tag = m.group();
            var chars = new char[] {tag.charAt(3), tag.charAt(5), tag.charAt(7), tag.charAt(9), tag.charAt(11),
                    tag.charAt(13)};

            var middle = new String(chars);
            s = s.replace(tag, '#' + middle);
        }

        return s;
    }

    private final String applyGradient(String s) {

        for (var m = gradientPattern.matcher(s); m.find();) {
            var tag = m.group();
            var start = new Rgb(tag.substring(2, 8));
            var text = tag.substring(9, tag.length() - 10);
            var end = new Rgb(tag.substring(tag.length() - 7, tag.length() - 1));
            s = s.replace(tag, gradientText(start, text, end));
        }

        return s;
    }

    private final String applyGradientAlt(String s) {

        for (var m = gradientAltPattern.matcher(s); m.find();) {
            var tag = m.group();
            var start = new Rgb(tag.substring(2, 8));
            var text = tag.substring(10, tag.length() - 10);
            var end = new Rgb(tag.substring(tag.length() - 8, tag.length() - 2));
            s = s.replace(tag, gradientText(start, text, end));
        }

        return s;
    }

    final class Rgb {
        private int red, green, blue;

        public final int getRed() {
            return red;
        }
        
        public final int getGreen() {
            return green;
        }

        public final int getBlue() {
            return blue;
        }

        public Rgb(String hex) {

            int value = Integer.parseInt(hex, 16);

            red = (value >> 16) & 0xFF;
            green = (value >> 8) & 0xFF;
            blue = (value) & 0xFF;

        }
    }// RGB

    /**
     * Colours each character of the text with a colour linearly interpolated
     * between the start and end colours.
     */
    private final String gradientText(Rgb startColor, String value, Rgb endColor) {
        StringBuilder builder = new StringBuilder();
        int length = value.length();
        for (int i = 0; i < value.length(); i++) {
            int red = (int) (startColor.getRed() + (float) (endColor.getRed() - startColor.getRed()) / Math.max(length - 1, 1) * i);
            int green = (int) (startColor.getGreen()
                    + (float) (endColor.getGreen() - startColor.getGreen()) / Math.max(length - 1, 1) * i);
            int blue = (int) (startColor.getBlue()
                    + (float) (endColor.getBlue() - startColor.getBlue()) / Math.max(length - 1, 1) * i);
            builder.append("#" + toHexPadded(red, green, blue) + value.charAt(i));
        }
        return builder.toString();
    }

}
