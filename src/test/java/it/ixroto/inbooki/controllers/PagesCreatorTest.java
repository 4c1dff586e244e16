/*
 * Tests page building in an open book: Pages_creator lays hand-made chapter blocks into pager
 * pages, and Justified_textview spreads lines to full width. openBook goes from the library row to
 * the start button and returns the shown Act_book. layOut then runs a Pages_creator on it, waits
 * until every page view exists, and collects each content page's TextViews in page order. The
 * tests check item choice, alignment splits, flow across pages, link targets, an unreadable
 * full-page image and justification.
 */
package it.ixroto.inbooki.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_book;
import it.ixroto.inbooki.activities.Act_book_info;
import it.ixroto.inbooki.activities.ReadingTest;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_block_item;
import it.ixroto.inbooki.data_structures.data_chapter_block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

public class PagesCreatorTest extends AppTest {

	static final String ID = "racconti-004";

	/**
	 * Taps the library row, then the info screen's start button, and waits for the book to be
	 * shown.
	 */
	static Act_book openBook() {
		((Act_book_info) ReadingTest.tapRow(Library.takeFreeBook(ID))).findViewById(R.id.info_btn_start_reading).performClick();
		return ReadingTest.shown(nextStarted());
	}

	static data_block_item item(String text, int show) {
		data_block_item item = new data_block_item(text, null, null);
		// Per the first test, an item with show 2 is skipped, while items with 0 or 1 can be
		// shown.
		item.setShow(show);
		return item;
	}

	static data_chapter_block block(String type, data_block_item... items) {
		// Copies the items into an ArrayList, so the list is mutable.
		return new data_chapter_block(type, new ArrayList<>(Arrays.asList(items)));
	}

	/** Lays the blocks out in the open book and returns the text views of each content page. */
	static List<List<TextView>> layOut(Act_book book, data_chapter_block... blocks) throws Exception {
		Object old = book.getPager().getAdapter();
		// The creator gets the book's conditions fresh from the library database, and execute
		// starts the layout.
		new Pages_creator(book, book.getResources().getDisplayMetrics(), ID, new ArrayList<>(Arrays.asList(blocks)), 2,
				((Db_library_global) book.getApplication()).getLibDBHelper().retrieveBookConds(ID)).execute();
		// Layout has finished when the pager's adapter is replaced.
		waitFor(() -> book.getPager().getAdapter() != old);
		// A high offscreen limit makes the pager create every page, so the next wait can complete.
		book.getPager().setOffscreenPageLimit(50);
		waitFor(() -> book.getPager().getChildCount() == book.getPager().getAdapter().getCount());
		List<List<TextView>> pages = new ArrayList<>();
		// Pages 0 and count-1 are the blank edge pages, so only the pages in between are
		// collected.
		for (int p = 1; p < book.getPager().getAdapter().getCount() - 1; p++) {
			List<TextView> views = new ArrayList<>();
			for (int i = 0; i < book.getPager().getChildCount(); i++) {
				View page = book.getPager().getChildAt(i);
				// Pages are found by their left offset, p times the pager width, not by child
				// index.
				if (page.getLeft() != p * book.getPager().getWidth()) continue;
				// Only direct TextView children are collected; nested views are not searched.
				for (int j = 0; j < ((ViewGroup) page).getChildCount(); j++)
					if (((ViewGroup) page).getChildAt(j) instanceof TextView) views.add((TextView) ((ViewGroup) page).getChildAt(j));
			}
			pages.add(views);
		}
		return pages;
	}

	@Test
	public void eachBlockShowsItsFirstItemWhoseConditionsPass() throws Exception {
		Act_book book = openBook();
		List<List<TextView>> pages = layOut(book,
				block("title", item("Heading", 0)),
				block("text", item("failed", 2), item("passed", 1), item("default", 0)),
				block("text", item("only failed", 2)),
				block("text", item("plain", 0), item("later", 0)));
		// Four blocks fit on one content page; the block with only a show-2 item produces no view,
		// which leaves three.
		assertEquals(1, pages.size());
		List<TextView> views = pages.get(0);
		assertEquals(3, views.size());
		assertEquals("Heading", views.get(0).getText().toString());
		assertEquals("passed", views.get(1).getText().toString());
		assertEquals("plain", views.get(2).getText().toString());
		assertTrue(views.get(0).getTextSize() > views.get(1).getTextSize());
	}

	@Test
	public void alignmentMarksSplitTheTextAndTextFlowsOverPagesWithoutLoss() throws Exception {
		Act_book book = openBook();
		// The center and right marks split one item into four views: before, centered, between
		// (left) and right.
		List<TextView> views = layOut(book, block("text", item("Opening<center>Middle</center>Body<right>Signed</right>", 0))).get(0);
		assertEquals(4, views.size());
		assertEquals("Middle", views.get(1).getText().toString());
		assertEquals(Gravity.CENTER, views.get(1).getGravity() & Gravity.CENTER);
		assertEquals(Gravity.LEFT, views.get(2).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Gravity.RIGHT, views.get(3).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		List<data_chapter_block> blocks = new ArrayList<>();
		StringBuilder all = new StringBuilder();
		// Forty paragraphs are long enough to need more than two pages.
		for (int i = 0; i < 40; i++) {
			blocks.add(block("text", item("Paragraph " + i + " of the long chapter.", 0)));
			all.append("Paragraph " + i + " of the long chapter.");
		}
		List<List<TextView>> pages = layOut(book, blocks.toArray(new data_chapter_block[0]));
		assertTrue(pages.size() > 2);
		StringBuilder joined = new StringBuilder();
		for (List<TextView> page : pages) {
			for (TextView t : page) joined.append(t.getText());
		}
		// Joining the views of every page gives back the exact concatenation, so no text is lost
		// or repeated at page breaks.
		assertEquals(all.toString(), joined.toString());
	}

	@Test
	public void eachLinkOfATextOpensItsOwnTarget() throws Exception {
		Act_book book = openBook();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory()
				+ "/Android/data/it.ixroto.inbooki/files/" + ID + "/Chapters.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// This makes chapter 2 a valid link target.
		db.execSQL("UPDATE CHAPTERS SET conditions = '' WHERE chapter_id = 2"); // an empty field: no conditions
		db.close();
		String store = "<a href=\"http://www.bookreader.example/book/";
		TextView t = layOut(book, block("text", item("See <a chapterid=\"1\">one</a>, <a chapterid=\"2\">two</a>, "
				+ store + "first-001\">x</a> and/also " + store + "second-002\">y</a>", 0))).get(0).get(0);
		assertEquals("See one, two, x and/also y", t.getText().toString());
		Spanned text = (Spanned) t.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// Sorting by start position makes links[i] the i-th link in the text.
		Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
		assertEquals(4, links.length);
		links[0].onClick(t);
		// A chapter link starts an activity with the chapter in the "chapId" extra.
		assertEquals(1, shadowOf(book).getNextStartedActivity().getIntExtra("chapId", 0));
		links[1].onClick(t);
		assertEquals(2, shadowOf(book).getNextStartedActivity().getIntExtra("chapId", 0));
		links[2].onClick(t);
		// A book link starts an activity for result with the last part of its URL in the "id"
		// extra.
		assertEquals("first-001", shadowOf(book).getNextStartedActivityForResult().intent.getStringExtra("id"));
		links[3].onClick(t);
		assertEquals("second-002", shadowOf(book).getNextStartedActivityForResult().intent.getStringExtra("id"));
	}

	@Test
	public void aFullPageImageThatCannotBeReadLeavesItsPageBlank() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android, a missing file decodes to null
		List<List<TextView>> pages = layOut(openBook(), block("image", new data_block_item("missing.png", null, "fullpage")),
				block("text", item("After the picture", 0)));
		// The unreadable image still takes up a page of its own, which is why the text lands on
		// the second page.
		assertEquals(2, pages.size());
		assertEquals("After the picture", pages.get(1).get(0).getText().toString());
	}

	@Test
	public void justifiedTextKeepsEveryCharacterAndItsStyle() {
		// The text has a leading indent, trailing spaces and, later, a bold span, to check that
		// justification keeps all three.
		String lines = "  Indented line\nA line ending in spaces   \nThe bold word is here";
		SpannableString text = new SpannableString(lines);
		text.setSpan(new StyleSpan(Typeface.BOLD), lines.indexOf("bold"), lines.indexOf(" word"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Justified_textview view = new Justified_textview(RuntimeEnvironment.getApplication());
		view.setText(text);
		DisplayMetrics dm = new DisplayMetrics();
		dm.widthPixels = 300;
		// Justification uses widthPixels from these metrics as the line width.
		view.setMetrics(dm);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.justify();
		Spanned justified = (Spanned) view.getText();
		// Collapsing runs of spaces on both sides shows that justification only widens the gaps
		// between words.
		assertEquals(lines.replaceAll(" +", " "), justified.toString().replaceAll(" +", " "));
		for (String line : justified.toString().split("\n")) // each line fills the 300 px (the host measures 1 px a character)
			assertEquals(300, new Paint().measureText(line.replaceFirst("\\s+$", "")), 0);
		StyleSpan bold = justified.getSpans(0, justified.length(), StyleSpan.class)[0];
		// The bold span still covers exactly "bold" after the spaces were added.
		assertEquals("bold", justified.subSequence(justified.getSpanStart(bold), justified.getSpanEnd(bold)).toString());
	}
}
