package cd.eteyeloapp.vbgcollect.helper;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Formats a value against a mask. Each mask position appends exactly one character, so the output
 * is as long as the parsed mask. With mask "##-##" and literals not in the value, "1234" gives
 * "12-34" and "12" gives "12-  ".
 */
public class MaskedFormatter {
    private boolean allowsInvalid;

    private String invalidCharacters;
    private String validCharacters;
    private String mask;
    private String placeholderString;
    private boolean containsLiteralChars;
    private transient MaskCharacter[] maskChars;
    private char placeholder;

    /**
     * With no mask set, maskChars is empty and valueToString returns an empty string for any
     * value.
     */
    public MaskedFormatter() {
        setAllowsInvalid(false);
        containsLiteralChars = true;
        maskChars = EmptyMaskChars;
        placeholder = ' ';
    }

    private class MaskCharacter {
        /**
         * Non-literal positions map the character through getChar before checking the valid and
         * invalid lists, so for U and H positions those lists must hold upper-case letters. A null
         * list means no restriction.
         */
        public boolean isValidCharacter(char aChar) {
            if (isLiteral()) {
                return (getChar(aChar) == aChar);
            }
            aChar = getChar(aChar);
            String validChars = getValidCharacters();

            if (validChars != null && validChars.indexOf(aChar) == -1) {
                return false;
            }

            String invalidChars = getInvalidCharacters();

            return invalidChars == null || invalidChars.indexOf(aChar) == -1;
        }

        public char getChar(char aChar) {
            return aChar;
        }

        public boolean isLiteral() {
            return false;
        }

        /**
         * index is a one-element array so that all positions share and advance one cursor into the
         * value.
         */
        public void append(StringBuilder buffer, String value,
                           int[] index, String placeHolder)
                throws ParseException {
            boolean isValueIndex = (index[0] < value.length());
            char aChar = isValueIndex ? value.charAt(index[0]) : '\0';

            if (isLiteral()) {
                buffer.append(getChar(aChar));
                if (getValueContainsLiteralCharacters()) {
                    // When literals are in the value, the value character must equal the literal;
                    // past the end of the value the literal is still written and the cursor
                    // advances anyway.
                    if (isValueIndex && aChar != getChar(aChar)) {
                        throw new ParseException("Invalid character: " + aChar, index[0]);
                    }
                    index[0]++;
                }
                return;
            }
            // The placeholder string is indexed by the value cursor, not by the mask position, so
            // it skips literal positions when literals are not in the value.
            if (index[0] >= value.length()) {
                if (placeHolder != null && index[0] < placeHolder.length()) {
                    buffer.append(placeHolder.charAt(index[0]));
                } else {
                    buffer.append(getPlaceholderCharacter());
                }
                index[0]++;
                return;
            }
            // The offset is the position in the value, which MaskedWatcher uses to drop the
            // rejected character.
            if (!isValidCharacter(aChar)) {
                throw new ParseException("Invalid character: " + aChar, index[0]);
            }
            buffer.append(getChar(aChar));
            index[0]++;
        }
    }

    private class DigitMaskCharacter extends MaskCharacter {
        public boolean isValidCharacter(char aChar) {
            return (Character.isDigit(aChar) && super.isValidCharacter(aChar));
        }
    }

    private class CharCharacter extends MaskCharacter {
        public boolean isValidCharacter(char aChar) {
            return (Character.isLetter(aChar) && super.isValidCharacter(aChar));
        }
    }

    private class AlphaNumericCharacter extends MaskCharacter {
        public boolean isValidCharacter(char aChar) {
            return (Character.isLetterOrDigit(aChar) && super.isValidCharacter(aChar));
        }
    }


    private class HexCharacter extends MaskCharacter {
        public boolean isValidCharacter(char aChar) {
            return (aChar == '0' || aChar == '1' || aChar == '2' || aChar == '3' ||
                    aChar == '4' || aChar == '5' || aChar == '6' || aChar == '7' ||
                    aChar == '8' || aChar == '9' || aChar == 'a' || aChar == 'A' ||
                    aChar == 'b' || aChar == 'B' || aChar == 'c' || aChar == 'C' ||
                    aChar == 'd' || aChar == 'D' || aChar == 'e' || aChar == 'E' ||
                    aChar == 'f' || aChar == 'F') && super.isValidCharacter(aChar);
        }

        /**
         * Hex letters are output in upper case, e.g. "a" in an H position becomes "A".
         */
        public char getChar(char aChar) {
            if (Character.isDigit(aChar)) {
                return aChar;
            }
            return Character.toUpperCase(aChar);
        }
    }

    private class LiteralCharacter extends MaskCharacter {
        private char fixedChar;

        public LiteralCharacter(char aChar) {
            fixedChar = aChar;
        }

        /**
         * The input is ignored; a literal position always outputs its fixed character.
         */
        public char getChar(char aChar) {
            return fixedChar;
        }

        public boolean isLiteral() {
            return true;
        }
    }

    private class LowerCaseCharacter extends MaskCharacter {
        public boolean isValidCharacter(char aChar) {
            return (Character.isLetter(aChar) && super.isValidCharacter(aChar));
        }

        public char getChar(char aChar) {
            return Character.toLowerCase(aChar);
        }
    }

    private class UpperCaseCharacter extends MaskCharacter {
        public boolean isValidCharacter(char aChar) {
            return (Character.isLetter(aChar) && super.isValidCharacter(aChar));
        }

        public char getChar(char aChar) {
            return Character.toUpperCase(aChar);
        }
    }

    private static final MaskCharacter[] EmptyMaskChars = new MaskCharacter[0];

    // Keys for mask
    private static final char DIGIT_KEY       = '#';
    private static final char CHARACTER_KEY   = '?';
    private static final char ALPHA_NUMERIC_KEY = '@';
    private static final char LITERAL_KEY     = '\'';
    private static final char ANYTHING_KEY    = '*';
    private static final char UPPERCASE_KEY   = 'U';
    private static final char LOWERCASE_KEY   = 'L';
    private static final char HEX_KEY         = 'H';

    public MaskedFormatter(String mask) throws ParseException {
        this();
        setMask(mask);
    }

    /**
     * Sets the mask used to format the value.
     * <p>
     * The following characters are treated in a special manner:
     * <ul>
     * <li>#: Any digit, Character.isDigit
     * <li>': Escape character, used to escape any of the special formatting characters.
     * <li>U: Any character (Character.isLetter). All lowercase letters are mapped to upper case.
     * <li>L: Any character (Character.isLetter). All upper case letters are mapped to lower case.
     * <li>@: Any character or number (Character.isLetter or Character.isDigit)
     * <li>?: Any character (Character.isLetter)
     * <li>*: Anything
     * <li>H: Any hex character (0-9, a-f or A-F).
     * </ul>
     * Any other character is treated as a literal.
     *
     * @param mask Used to specify valid input.
     */
    public void setMask(String mask) throws ParseException {

        this.mask = mask;
        updateInternalMask();
    }

    /**
     * Returns the String used to format the value passed into
     * valueToString.
     */
    public String getMask() {
        return mask;
    }

    /**
     * Updates the internal representation of the mask.
     */
    private void updateInternalMask() throws ParseException {
        String mask = getMask();
        ArrayList<MaskCharacter> fixed = new ArrayList<MaskCharacter>();

        if(mask != null) {
            for (int counter = 0, maxCounter = mask.length();
                 counter < maxCounter; counter++) {
                char maskChar = mask.charAt(counter);

                switch (maskChar) {
                    case DIGIT_KEY:
                        fixed.add(new DigitMaskCharacter());
                        break;
                    case LITERAL_KEY:
                        // A quote makes the next mask character literal; a quote at the very end
                        // adds nothing.
                        if (++counter < maxCounter) {
                            fixed.add(new LiteralCharacter(mask.charAt(counter)));
                        }
                        break;
                    case ANYTHING_KEY:
                        fixed.add(new MaskCharacter());
                        break;
                    case HEX_KEY:
                        fixed.add(new HexCharacter());
                        break;
                    case LOWERCASE_KEY:
                        fixed.add(new LowerCaseCharacter());
                        break;
                    case UPPERCASE_KEY:
                        fixed.add(new UpperCaseCharacter());
                        break;
                    case CHARACTER_KEY:
                        fixed.add(new CharCharacter());
                        break;
                    case ALPHA_NUMERIC_KEY:
                        fixed.add(new AlphaNumericCharacter());
                        break;
                    // Every other character, including digits and letters other than U, L and H,
                    // becomes a literal, e.g. "(" and ")" in "(###)".
                    default:
                        fixed.add(new LiteralCharacter(maskChar));
                }
            }
        }
        // Reuses the shared empty array rather than allocating a new one.
        if (fixed.size() == 0) {
            maskChars = EmptyMaskChars;
        }
        else {
            maskChars = new MaskCharacter[fixed.size()];
            fixed.toArray(maskChars);
        }
    }

    /**
     * Sets whether or not to allow invalid values.
     */
    public void setAllowsInvalid(boolean allowsInvalid) {
        this.allowsInvalid = allowsInvalid;
    }

    /**
     * When set, only characters found in this string are accepted for the
     * non-literal positions of the mask; any other character makes
     * valueToString throw a ParseException.
     */
    public void setValidCharacters(String validCharacters) {
        this.validCharacters = validCharacters;
    }

    public String getValidCharacters() {
        return validCharacters;
    }

    /**
     * When set, characters found in this string are rejected for the
     * non-literal positions of the mask and make valueToString throw a
     * ParseException.
     */
    public void setInvalidCharacters(String invalidCharacters) {
        this.invalidCharacters = invalidCharacters;
    }

    public String getInvalidCharacters() {
        return invalidCharacters;
    }

    /**
     * Sets whether or not the value passed to valueToString already contains
     * the literal characters of the mask. If true, the literal characters are
     * expected in the value and checked against the mask; if false, they are
     * inserted from the mask without consuming characters of the value.
     */
    public void setValueContainsLiteralCharacters(boolean containsLiteralChars) {
        this.containsLiteralChars = containsLiteralChars;
    }

    /**
     * Returns whether or not the literal characters of the mask are included
     * in the value.
     */
    public boolean getValueContainsLiteralCharacters() {
        return containsLiteralChars;
    }

    /**
     * Sets the place holder character to use for the mask. This defaults to space
     */
    public void setPlaceholderCharacter(char placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Returns the place holder character to use for the mask. This defaults to
     * space ' '.
     */
    public char getPlaceholderCharacter() {
        return placeholder;
    }

    public void setPlaceholder(String value) {
        this.placeholderString = value;
    }

    public String getPlaceholder() {
        return placeholderString;
    }

    public String valueToString(Object value) throws ParseException {
        // A null value formats like an empty one, e.g. mask "##" gives two placeholders.
        String string = (value == null) ? "" : value.toString();
        StringBuilder result = new StringBuilder();
        int[] index = {0};

        append(result, string, index, getPlaceholder(), maskChars);
        return result.toString();
    }

    private void append(StringBuilder result, String string, int[] index,
                        String placeholder, MaskCharacter[] maskChars)
            throws ParseException {
        // Characters left after the last mask position are dropped, e.g. "##" with "123" gives
        // "12".
        for (MaskCharacter maskChar : maskChars) {
            maskChar.append(result, string, index, placeholder);
        }
    }
}
