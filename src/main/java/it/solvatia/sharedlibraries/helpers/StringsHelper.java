/*
 * Static text utilities: substring counting, padding and centering, wrapping and chunking into
 * lines, ASCII reduction, email checks, joining, GZIP byte compression and JSON conversion.
 * fromJson and toJson share one static Gson instance. padLeft and padRight fall back to
 * lineOfChars for null text, and lineOfChars is itself padRight applied to an empty string.
 * gzipDecompress undoes gzipCompress.
 */
package it.solvatia.sharedlibraries.helpers;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringsHelper {

    public static final String JSON_EMPTY = "{}";

    private static final Gson gson = new Gson();

    /**
     * Counts occurrences of sub in str, overlapping ones included; empty input or no match gives
     * 0. Because str is shortened on every pass, i is an offset into the shortened string. For
     * "aaa" and "aa": a match at 0, str becomes "aa" and matches again, then "a" has none, giving
     * 2.
     */
    public static int countMatches(String sub, String str)
    {
        if(sub.length() <= 0 || str.length() <= 0 || !str.contains(sub))
            return 0;

        int count = 0;
        int i = 0;

        // Each match restarts the search right after the match start in the remaining text
        while(i < str.length())
        {
            str = str.substring(i);
            int ix = str.indexOf(sub);

            if(ix >= 0)
            {
                count++;
                i = ix + 1;
            }
            else
                i++;
        }

        return count;
    }

    /**
     * Empty json returns null rather than reaching Gson; a null json throws on isEmpty.
     */
    public static <T> T fromJson(String json, Class<T> classOfT)
    {
        if(json.isEmpty())
            return null;

        return gson.fromJson(json, classOfT);
    }

    public static String toJson(Object src)
    {
        return gson.toJson(src);
    }

    /**
     * Right-aligns text in length chars, filling the left with padChar; longer text keeps its last
     * length chars, and null text gives length spaces. Example: ("42", 5, '0') formats to "   42",
     * the leading spaces become "000", giving "00042"; ("123456", 4, '0') is cut to "3456".
     */
    public static String padLeft(String text, int length, Character padChar)
    {
        if(text == null) {
            return lineOfChars(' ', length);
        }
        else
        {
            // The %Ns width pads with spaces on the left, and replace turns just those into padChar.
            String padded = String.format("%" + String.valueOf(length) + "s", text);
            text = padded.substring(0, padded.length() - text.length()).replace(' ', padChar) + text;

            if(text.length() > length)
                text = text.substring(text.length()-length, text.length());

            return text;
        }
    }

    /**
     * Mirror of padLeft: fills the right with padChar and keeps the first length chars. Only the
     * padding after text is replaced, so spaces inside text stay; ("ab", 5, '.') formats to "ab
     * " and gives "ab...".
     */
    public static String padRight(String text, int length, Character padChar)
    {
        if(text == null)
            return lineOfChars(' ', length);
        else {
            String padded = String.format("%-" + String.valueOf(length) + "s", text);
            text = text + padded.substring(text.length()).replace(' ', padChar);

            if(text.length() > length)
                text = text.substring(0, length);

            return text;
        }
    }

    /**
     * Adds padChar alternately left and right, starting on the left, so odd padding puts the extra
     * char on the left; longer text keeps its first totalSize chars. Example: ("ab", 5, '*') grows
     * "*ab", "*ab*", "**ab*". Null text throws on length.
     */
    public static String padCenter(String text, int totalSize, Character padChar)
    {
        if(text.length() > totalSize)
            text = text.substring(0, totalSize);
        else if(text.length() < totalSize)
        {
            boolean right = false;

            while(text.length() < totalSize)
            {
                if(right)
                    text += String.valueOf(padChar);
                else
                    text = String.valueOf(padChar) + text;

                right = !right;
            }
        }

        return text;
    }

    /**
     * \s also matches tabs, newlines and other whitespace, not only spaces.
     */
    public static String removeSpaces(String text)
    {
        return text.replaceAll("\\s", "");
    }

    /**
     * Right-pads an empty string, so lineOfChars('-', 3) gives "---".
     */
    public static String lineOfChars(char ch, int count)
    {
        return StringsHelper.padRight("", count, ch);
    }

    /**
     * False for null or empty; otherwise the whole sequence must match Android's EMAIL_ADDRESS
     * pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static byte[] gzipCompress(byte[] content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(content.length);
        GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
        gzipOut.write(content);
        // Closing finishes the deflater and writes the GZIP trailer; reading bos before this would
        // give an incomplete stream.
        gzipOut.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Reads 1024-byte chunks until the stream ends; input lacking a GZIP header makes the
     * GZIPInputStream constructor throw an IOException.
     */
    public static byte[] gzipDecompress(byte[] contentBytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(contentBytes);
        GZIPInputStream gzipIn = new GZIPInputStream(bis);
        int tot = 0;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((tot = gzipIn.read(buffer)) > 0) {
            bos.write(buffer, 0, tot);
        }
        gzipIn.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Cuts text into fixed chunks of maxCharsInLine chars, ignoring words; the last chunk holds 1
     * to maxCharsInLine chars, and empty text gives an empty list. "abcdefg" with 3 gives "abc",
     * "def", "g". maxCharsInLine must be positive.
     */
    public static List<String> textToLines(String text, int maxCharsInLine)
    {
        List<String> res = new ArrayList<String>();

        if(text.length() > 0)
        {
            int i = 0;

            int i2 = maxCharsInLine;
            while(i2 < text.length())
            {
                res.add(text.substring(i, i2));

                i = i2;
                i2 += maxCharsInLine;
            }

            res.add(text.substring(i));
        }

        return res;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, then every non-ASCII
     * char is removed, so "è" becomes "e", while chars with no ASCII base vanish and shorten the
     * string.
     */
    public static String normalizeToASCII(String str)
    {
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Turns spaces into line breaks, each line up to maxLineSize chars from the previous break.
     * Words are never split: "aa bb cc dd ee" with 5 gives "aa bb\ncc dd\nee".
     */
    public static String wrapString(String text, int maxLineSize) {
        StringBuilder wrappedText = new StringBuilder(text);
        int currentPosition = 0;

        while (currentPosition + maxLineSize < wrappedText.length()) {
            // Find the last space within the maxLineSize
            int lastSpaceIndex = wrappedText.lastIndexOf(" ", currentPosition + maxLineSize);

            // If a space is found in the current line, replace it with a line break
            if (lastSpaceIndex >= currentPosition) {
                wrappedText.replace(lastSpaceIndex, lastSpaceIndex + 1, "\n");
                // The next line starts right after the break just inserted.
                currentPosition = lastSpaceIndex + 1;
            } else {
                // No space left to break on
                break;
            }
        }

        return wrappedText.toString();
    }

    /**
     * Appends exactly one char per input char, so the output length equals the input length.
     * Example: "Città (2)" gives "Citta [2]".
     */
    public static String toASCII(String toConvert)
    {
        StringBuilder res = new StringBuilder();
        char ch;

        for(int i = 0; i < toConvert.length(); i++)
        {
            ch = toConvert.charAt(i);

            // Kept as is: space through DEL except '"', '(', ')', '[' and ']'; control chars such
            // as tab go to the switch.
            if(ch == ' ' || ch == '!' || (ch >= '#' && ch <= 39) || (ch >= '*' && ch <= 'Z') || ch == '\\' || (ch >= '^' && ch <= 127))
                res.append(ch);
            else
            {
                switch(ch)
                {
                    case '(':
                        res.append('[');
                        break;
                    case ')':
                        res.append(']');
                        break;
                    case '"':
                    case '´':
                        res.append('\'');
                        break;
                    case '£':
                        res.append('L');
                        break;
                    case '©':
                    case 'Ç':
                        res.append('C');
                        break;
                    case 'À': // A
                    case 'Á': // A
                    case 'Â': // A
                    case 'Ã': // A
                    case 'Ä': // A
                        res.append('A');
                        break;
                    case 'È': // E
                    case 'É': // E
                    case 'Ê': // E
                    case 'Ë': // E
                    case 'Æ':// E
                        res.append('E');
                        break;
                    case 'Ì': // I
                    case 'Í': // I
                    case 'Î': // I
                    case 'Ï': // I
                        res.append('I');
                        break;
                    case 'Ñ':
                        res.append('N');
                        break;
                    case 'Ò': // O
                    case 'Ó': // O
                    case 'Ô': // O
                    case 'Õ': // O
                    case 'Ö': // O
                        res.append('O');
                        break;
                    case 'Ù': // U
                    case 'Ú': // U
                    case 'Û': // U
                    case 'Ü': // U
                        res.append('U');
                        break;
                    case 'Ý':
                        res.append('Y');
                        break;
                    case 'Ž':
                        res.append('Z');
                        break;
                    case 'Š':
                        res.append('S');
                        break;
                    case 'ß':
                        res.append('B');
                        break;
                    case 'à': // a
                    case 'á': // a
                    case 'â': // a
                    case 'ã': // a
                    case 'ä': // a
                        res.append('a');
                        break;
                    case 'æ':// e
                    case 'è': // e
                    case 'é': // e
                    case 'ê': // e
                    case 'ë': // e
                        res.append('e');
                        break;
                    case 'ì': // i
                    case 'í': // i
                    case 'î': // i
                    case 'ï': // i
                        res.append('i');
                        break;
                    case 'ñ':
                        res.append('n');
                        break;
                    case 'ò': // o
                    case 'ó': // o
                    case 'ô': // o
                    case 'õ': // o
                    case 'ö': // o
                        res.append('o');
                        break;
                    case 'ç':
                        res.append('c');
                        break;
                    case 'ù': // u
                    case 'ú': // u
                    case 'û': // u
                    case 'ü': // u
                        res.append('u');
                        break;
                    case 'ý':
                    case 'ÿ':
                        res.append('y');
                        break;
                    case 'ž':
                        res.append('z');
                        break;
                    case 'š':
                        res.append("s");
                        break;
                    // Everything unlisted, including '[', ']' and control chars, becomes one
                    // space.
                    default:
                        res.append(' ');
                        break;
                }
            }
        }

        return res.toString();
    }

    /**
     * The separator goes only between elements; an empty list gives "" and a null element is
     * appended as "null".
     */
    public static String join(List<String> list, String separator) {
        StringBuilder joinedString = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            joinedString.append(list.get(i));
            if (i < list.size() - 1) {
                joinedString.append(separator);
            }
        }
        return joinedString.toString();
    }

}
