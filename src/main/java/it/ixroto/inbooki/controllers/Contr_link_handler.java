package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import it.ixroto.inbooki.activities.Act_book;
import it.ixroto.inbooki.data_structures.data_book_cond;

import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.XMLReader;

/**
 * 	<p>
 * 	<strong>Link tag handler.</strong>
 * 	<br>Describes the functions to handle the custom <code>lnk</code> and <code>mrk</code> tags
 * 	passed to Html methods through the {@link Html.TagHandler} interface.
 * 	Handles the actual tag reading and text formatting.
 *
 * 	@see Html.TagHandler
 *
 * 	@see Act_book
 */
public class Contr_link_handler implements Html.TagHandler {
    /**
     * start, chapter and myClickableSpan carry state from an opening tag to its closing tag, so
     * these tags cannot nest.
     */
    private Context context;
    private Act_book father;
    private String book_id;
    private String lnk_book_id;
    private data_book_cond bookmark;
    private int chapter;
    private int start;
    private ClickableSpan myClickableSpan;

    /**
     *         <p/>
     *         Utility class constructor.
     *         Stores reference to the Context of the Act_book class, to the book id and to the bookmark
     *         associated to it.
     *         <br>
     *         The data_book_cond stores all the reading conditions for the current book.
     *
     * @param father   the activity from which this class has been called
     * @param book_id  the id of the book for which this class is called
     * @param bookmark the current book reading conditions
     * @param context  the context of the activity which calls this class
     */
    public Contr_link_handler(Context context, Act_book father, String book_id, data_book_cond bookmark) {
        this.context = context;
        this.father = father;
        this.book_id = book_id;
        this.bookmark = bookmark;
    }

    /**
     * Called by {@link Html#fromHtml(String, Html.ImageGetter, Html.TagHandler)} for tags it does not handle.
     * <p>
     * On an opening <code>lnk</code> tag, reads the chapter number from the tag and prepares a
     * clickable span that opens that chapter; on an opening <code>mrk</code> tag, reads the
     * book id from the tag and prepares a clickable span that opens its market sheet.<br>
     * When an end <code>lnk</code> tag is parsed, the span is applied only if the chapter
     * is readable under the current conditions; an end <code>mrk</code> tag always applies it.
     *
     * @param opening   <code>true</code> if the parsed tag is an opening one, <code>false</code> otherwise
     * @param tag       the name of the parsed tag
     * @param output    the text being built, on which the spans are set
     * @param xmlReader the reader used by {@link Html}; not used here
     *
     * @see Html
     * @see Html.TagHandler
     */
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The tag name is "lnk" followed by the chapter number, so "lnk12" gives 12. A non-numeric
        // rest throws NumberFormatException.
        if (tag.contains("lnk") && (opening)) {
            // The span starts at the first character of the link text, which is the current end of
            // output.
            start = output.length();
            chapter = Integer.parseInt(tag.subSequence(3, tag.length()).toString());
            // Each span keeps its own chapter, since the field moves on to the next link.
            final int linkChapter = chapter;
            myClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, Act_book.class);
                    intent.putExtra("id", book_id);
                    intent.putExtra("chapId", linkChapter);
                    father.startActivity(intent);
                }
            };
        }

        if (tag.contains("mrk") && opening) {
            start = output.length();
            // The tag name is "mrk" followed by the book id, kept as text.
            lnk_book_id = tag.subSequence(3, tag.length()).toString();
            final String linkBookId = lnk_book_id;
            myClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    father.startMarketSheet(linkBookId);
                }
            };
        }

        if (tag.contains("lnk") && !opening) {
            // Chapter conditions are read from the chapters db for every closing lnk tag.
            Contr_conditions_controller controller = new Contr_conditions_controller(context);
            Contr_chapters_db chap_dbHelper = new Contr_chapters_db(context, book_id);
            JSONArray chapter_conds = chap_dbHelper.getChapterConds(chapter);
            try {
                // A chapter without conditions is readable. If the chapter is not readable, or the
                // check throws JSONException, no span is set and the text stays plain.
                if (chapter_conds == null || controller.isReadable(bookmark, chapter_conds, chapter)) {
                    output.setSpan(myClickableSpan, start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (tag.contains("mrk") && !opening) {
            // Market links are always clickable, with no condition check.
            output.setSpan(myClickableSpan, start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
