package it.ixroto.inbooki.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.List;

import org.junit.Test;

public class PagesCreatorTest extends AppTest {

	static final String ID = "racconti-004";

	static Act_book openBook() {
		((Act_book_info) ReadingTest.tapRow(Library.takeFreeBook(ID))).findViewById(R.id.info_btn_start_reading).performClick();
		return ReadingTest.shown(nextStarted());
	}

	static data_block_item item(String text, int show) {
		data_block_item item = new data_block_item(text, null, null);
		item.setShow(show);
		return item;
	}

	static data_chapter_block block(String type, data_block_item... items) {
		return new data_chapter_block(type, new ArrayList<>(Arrays.asList(items)));
	}

	/** Lays the blocks out in the open book and returns the text views of each content page. */
	static List<List<TextView>> layOut(Act_book book, data_chapter_block... blocks) throws Exception {
		Object old = book.getPager().getAdapter();
		new Pages_creator(book, book.getResources().getDisplayMetrics(), ID, new ArrayList<>(Arrays.asList(blocks)), 2,
				((Db_library_global) book.getApplication()).getLibDBHelper().retrieveBookConds(ID)).execute();
		waitFor(() -> book.getPager().getAdapter() != old);
		book.getPager().setOffscreenPageLimit(50);
		waitFor(() -> book.getPager().getChildCount() == book.getPager().getAdapter().getCount());
		List<List<TextView>> pages = new ArrayList<>();
		for (int p = 1; p < book.getPager().getAdapter().getCount() - 1; p++) {
			List<TextView> views = new ArrayList<>();
			for (int i = 0; i < book.getPager().getChildCount(); i++) {
				View page = book.getPager().getChildAt(i);
				if (page.getLeft() != p * book.getPager().getWidth()) continue;
				for (int j = 0; j < ((ViewGroup) page).getChildCount(); j++) views.add((TextView) ((ViewGroup) page).getChildAt(j));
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
		List<TextView> views = layOut(book, block("text", item("Opening<center>Middle</center>Body<right>Signed</right>", 0))).get(0);
		assertEquals(4, views.size());
		assertEquals("Middle", views.get(1).getText().toString());
		assertEquals(Gravity.CENTER, views.get(1).getGravity() & Gravity.CENTER);
		assertEquals(Gravity.LEFT, views.get(2).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Gravity.RIGHT, views.get(3).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		List<data_chapter_block> blocks = new ArrayList<>();
		StringBuilder all = new StringBuilder();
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
		assertEquals(all.toString(), joined.toString());
	}
}
