package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Questa classe permette di giustificare il layout di un TextView, operando un conteggio degli spazi necessari
 * e mantenendo gli stili del testo.
 */

public class Justified_textview extends TextView {

    /**
     * dm must be set through setMetrics before the first draw, because justify() reads
     * dm.widthPixels.
     */
    private DisplayMetrics dm;
    private boolean toJustify = false;

    public Justified_textview(Context context) {
        super(context);
    }

    public Justified_textview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Justified_textview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // justify() sets toJustify before its own setText, so the redraw it causes does not
        // justify again. setToJustify(false) allows one more pass.
        if (!toJustify)
            justify();
    }

    public void setToJustify(boolean justify) {
        this.toJustify = justify;
    }

    public void justify() {
        this.toJustify = true;
        Layout layout = super.getLayout();
        CharSequence text = super.getText();
        int length = text.length();

        /** Definisco la lista di Strings, "lines" decomponendo il testo usando l'offset della linea
          come punto di unione tra le parole (si presume che la parola sia in quella riga)
          */
        int start = 0;
        ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
        // With no computed lines, the whole text is handled as one line.
        if (super.getLineCount() == 0) {
            // nessuna riga calcolata: uso il testo intero
            lines.add(text);
        } else {
            // Each piece runs from the previous line end to this one, so the pieces cover the text
            // without gaps and include trailing whitespace.
            for (int i = 0; i < super.getLineCount(); i++) {
                int end = layout.getLineEnd(i);
                CharSequence toAdd = text.subSequence(start, end);
                lines.add(toAdd);
                start = end;
            }
        }

        /** Larghezza disponibile in pixel, al netto del padding */
        int width = dm.widthPixels - super.getPaddingLeft() - super.getPaddingRight();

        // The size is always forced to 20 sp, whatever the layout set; getTextSize() returns it in
        // pixels.
        float original_size = 20;
        super.setTextSize(original_size);

        SpannableStringBuilder space = new SpannableStringBuilder(" ");
        SpannableStringBuilder totalSp = new SpannableStringBuilder();
        Paint pTxt = new Paint();
        Paint pSpc = new Paint();

        /** Forzo la grandezza del carattere dello spazio per ottenere precisione */
        super.setTextSize(1.3F);
        // AbsoluteSizeSpan(int) is in pixels, so the space takes the pixel value of the temporary
        // 1.3 sp size.
        space.setSpan(new AbsoluteSizeSpan((int) (super.getTextSize())), 0, space.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        float txtSize = super.getTextSize();
        Log.i("MyActivity", "txtSize: " + Float.toString(txtSize));
        // forzo l'utilizzo del Paint con stessa size, utile per misurare successivamente
        pSpc.setTextSize(super.getTextSize());
        float measuredSpace = pSpc.measureText(space, 0, space.length());
        // A zero width is raised to 1 so the division at howManySpaces stays finite.
        measuredSpace = (measuredSpace == 0) ? (measuredSpace + 1) : measuredSpace;
        Log.i("MyActivity", "measuredSpace: " + Float.toString(measuredSpace));

        /** Applico la size originale al paint utilizzato per testo e misurazione del testo stesso */
        super.setTextSize(original_size);
        pTxt.setTextSize(super.getTextSize());

        /** se ci sono, memorizzo gli ipertesti presenti e la loro posizione, in apposite liste */
        SpannableString spanStr = new SpannableString(text);
        // Original StyleSpan offsets are saved, shifted as spaces are inserted, and reapplied at
        // the end.
        StyleSpan[] spans = spanStr.getSpans(0, text.length(), StyleSpan.class);
        ArrayList<Integer> startSpan = new ArrayList<Integer>();
        ArrayList<Integer> endSpan = new ArrayList<Integer>();
        for (int i = 0; i < spans.length; i++) {
            // le liste saranno popolate solo se sono presenti ipertesti
            startSpan.add(spanStr.getSpanStart(spans[i]));
            endSpan.add(spanStr.getSpanEnd(spans[i]));
        }

        for (int l = 0; l < lines.size(); l++) { // inserisco gli spazi in ogni riga
            ArrayList<Integer> spaces = new ArrayList<Integer>();
            // diff is the count of trailing whitespace, cut from the end; leading indentation
            // stays. For example, "ciao mondo \n" has diff 2 and becomes "ciao mondo".
            int diff = lines.get(l).length() - lines.get(l).toString().replaceFirst("\\s+$", "").length();
            SpannableStringBuilder spStr;

            if (diff != 0)
                spStr = new SpannableStringBuilder(lines.get(l).subSequence(0, lines.get(l).length() - diff));
            else
                spStr = new SpannableStringBuilder(lines.get(l));

            for (int i = 0; i < spStr.length(); i++)
                if (spStr.charAt(i) == ' ')
                    spaces.add(i);

            float measuredString = pTxt.measureText(spStr, 0, spStr.length());
            Log.i("MyActivity", "measuredString: " + Float.toString(measuredString));
            float leftSpace = width - measuredString;
            Log.i("MyActivity", "leftSpace: " + Float.toString(leftSpace));
            // Number of extra spaces that fit, e.g. leftSpace 50 px and measuredSpace 4 px give
            // 12. A negative leftSpace gives no insertions.
            int howManySpaces = (int) (leftSpace / measuredSpace);
            Log.i("MyActivity", "howManySpaces: " + Integer.toString(howManySpaces));
            int a = 0;
            int j = 1;
            // A line with no spaces, such as a single word, is left unchanged.
            for (int i = 0; (i < howManySpaces) && (spaces.size() != 0); i++) {
                SpannableStringBuilder build = new SpannableStringBuilder();
                build.append(spStr, 0, spaces.get(a) + 1);
                build.append(space);
                build.append(spStr, spaces.get(a) + 1, spStr.length());
                // The inserted character is sized to 3 px.
                build.setSpan(new AbsoluteSizeSpan(3), spaces.get(a) + 1,
                        spaces.get(a) + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spStr = build;
                int gap = spaces.get(a); // the space after which this one went in
                a++;
                // After every gap has received one space, the positions are rescanned. y += j
                // skips the spaces already added after each original one, so each gap is counted
                // once per round.
                if (a == (spaces.size())) {
                    a = 0;
                    spaces = new ArrayList<Integer>();
                    for (int y = 0; y < spStr.length(); y++) {
                        char charat = spStr.charAt(y);
                        if (charat == ' ') {
                            spaces.add(y);
                            y += j; // salto gli spazi già aggiunti dopo questo
                        }
                    }
                    j++;
                }

                // aggiorno la posizione degli ipertesti (i loro start e end)
                // Offset in totalSp = position in the line + length of the lines already appended.
                updateSpans(startSpan, endSpan, gap + totalSp.length());
                // aggiorno gli spazi nella riga
                updateSpaces(spaces, a);
            }

            totalSp.append(spStr);
            // The cut whitespace goes back, its last character replaced by the \n below, so the
            // text keeps the length that the style offsets count.
            totalSp.append(lines.get(l).toString(), lines.get(l).length() - diff, lines.get(l).length() - ((diff != 0 && (l + 1) != lines.size()) ? 1 : 0));
            if ((l + 1) != lines.size()) {
                // aggiungo \n al termine di ogni riga tranne che l'ultima; after a word cut
                // without whitespace it is one character more, so the later styles move on
                if (diff == 0)
                    updateSpans(startSpan, endSpan, totalSp.length() - 1);
                totalSp.append(new SpannableString("\n"));
            }
        }

        // Spans are reapplied on the joined text using the shifted offsets.
        for (int i = 0; i < spans.length; i++)
            totalSp.setSpan(spans[i], startSpan.get(i), endSpan.get(i), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        super.setText(totalSp);
    }

    /**
     * dopo aver allungato la stringa, aggiorna la posizione degli spazi dopo la posizione in cui è stato aggiunto
     * lo spazio
     */
    public void updateSpaces(ArrayList<Integer> spaces, int a) {
        for (int i = a; i < spaces.size(); i++)
            spaces.set(i, (spaces.get(i) + 1));
    }

    /**
     * aggiorna la posizione degli start e end degli ipertesti, in base alla posizione dello spazio
     * aggiunto
     */
    public void updateSpans(ArrayList<Integer> st, ArrayList<Integer> en, int i) {
        // Only offsets strictly after the inserted position move by one.
        for (int j = 0; j < st.size(); j++) {
            if (st.get(j) > i)
                st.set(j, (st.get(j) + 1));
            if (en.get(j) > i)
                en.set(j, (en.get(j) + 1));
        }
    }

    public void setMetrics(DisplayMetrics dm) {
        this.dm = dm;
    }

    public static int countOccurrences(CharSequence haystack, char needle) {
        return countOccurrences(haystack, needle, 0, haystack.length());
    }

    private static int countOccurrences(CharSequence haystack, char needle, int start, int end) {
        int count = 0;
        if (start != end) {
            if (start + 1 == end) {
                count = haystack.charAt(start) == needle ? 1 : 0;
            } else {
                // + binds before >>>, so this is (start+end)/2 without int overflow. Example: "a b
                // c" with ' ' gives 2; empty text gives 0.
                int mid = end + start >>> 1;
                count = countOccurrences(haystack, needle, start, mid)
                        + countOccurrences(haystack, needle, mid, end);
            }
        }
        return count;
    }

}
