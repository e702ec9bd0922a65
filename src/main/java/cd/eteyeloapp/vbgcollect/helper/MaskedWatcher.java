package cd.eteyeloapp.vbgcollect.helper;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.ParseException;

/**
 * MaskedWatcher is a {@link android.text.TextWatcher},
 * you can add to a {@link android.widget.TextView} to be notified by changes in text;
 */
public class MaskedWatcher implements TextWatcher {
    private String mMask;
    private String mResult = "";

    /**
     * @param mask is a String and describes how to format the EditText,
     *             * the following characters are treated in a special manner:
     *             * #: Any digit, Character.isDigit
     *             * ': Escape character, used to escape any of the special formatting characters.
     *             * U: Any character (Character.isLetter). All lowercase letters are mapped to upper case.
     *             * L: Any character (Character.isLetter). All upper case letters are mapped to lower case.
     *             * @: Any character or number (Character.isLetter or Character.isDigit)
     *             * ?: Any character (Character.isLetter)
     *             * *: Anything
     *             * H: Any hex character (0-9, a-f or A-F).
     */
    public MaskedWatcher(String mask) {
        mMask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String mask = mMask;
        String cleanString = s.toString();

        // Replacing the text below triggers this callback again; matching the last result stops
        // the recursion.
        if (cleanString.equals(mResult)) return;

        // Parse String as Mask
        try {
            MaskedFormatter mf = new MaskedFormatter(mask);
            // The user types only the variable characters; literals are inserted from the mask.
            mf.setValueContainsLiteralCharacters(false);
            // Character 1 marks unfilled positions so the cut below can find them, where a space
            // could be real input.
            mf.setPlaceholderCharacter((char) 1);
            String resultString = mf.valueToString(cleanString);

            // With mask "##-##" and input "12", formatting gives "12-" plus placeholders, which is
            // cut to "12-" and then trimmed to "12" because '-' matches the mask. Output positions
            // line up with mask positions only when the mask has no ' escapes. When no placeholder
            // is left, the exception is caught and the full result is kept.
            try {
                //remove placeholder from output
                resultString = resultString.substring(0, resultString.indexOf((char) 1));
                //delete last symbol to show added one in next step
                if (resultString.charAt(resultString.length() - 1) == mask.charAt(resultString.length() - 1)) {
                    resultString = resultString.substring(0, resultString.length() - 1);
                }
            } catch (Exception e) {
                //Nothing to do
            }
            cleanString = resultString;
            mResult = cleanString;
            s.replace(0, s.length(), cleanString);

        } catch (ParseException e) {
            // The rejected character is removed, and the new text triggers this callback again,
            // which reformats it. mResult is left unchanged here.
            cleanString = removeCharAt(cleanString, e.getErrorOffset());
            s.replace(0, s.length(), cleanString);
        }

    }

    /**
     * delete unsupported symbol
     */
    public static String removeCharAt(String s, int pos) {
        // The formatter throws only at an existing character, so pos is always within the string.
        StringBuffer buf = new StringBuffer(s.length() - 1);
        buf.append(s.substring(0, pos)).append(s.substring(pos + 1));
        return buf.toString();
    }
}
