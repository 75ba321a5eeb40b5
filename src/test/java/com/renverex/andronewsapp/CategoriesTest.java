/*
 * Exercises the Categories table helper on Robolectric's application context. Storing a known id
 * updates that row, and root categories come back ordered by id. The derived id string lists a
 * category followed by its direct children only.
 */
package com.renverex.andronewsapp;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.renverex.andronewsapp.database.Categories;
import com.renverex.andronewsapp.struct.CategoryStruct;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	private final Categories categories = new Categories(RuntimeEnvironment.getApplication());

	/**
	 * Each stored category gets the current time as its date; no test checks the date.
	 */
	private void store(int id, String title, int parentId) {
		CategoryStruct category = new CategoryStruct();
		category.setId(id);
		category.setTitle(title);
		category.setParent_id(parentId);
		category.setPub_date(new Date());
		categories.insertCategories(category);
	}

	/**
	 * Opens the helper's cursor first, then reads each root row as id, space, title and a bar.
	 */
	private String roots() throws Exception {
		categories.openCursor();
		Cursor cursor = categories.getCursorRootCategories();
		StringBuilder roots = new StringBuilder();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			roots.append(cursor.getInt(0)).append(' ').append(cursor.getString(1)).append('|');
		cursor.close();
		return roots.toString();
	}

	@Test
	public void insertsANewIdAndUpdatesAKnownOneInPlace() throws Exception {
		store(7, "World", 1);
		store(2, "Economy", 1);
		store(7, "World News", 1);
		// Rows with parent 1 count as roots here. The second store of id 7 replaced its title
		// instead of adding a row, and the rows come back in id order.
		assertEquals("2 Economy|7 World News|", roots());
	}

	@Test
	public void derivedIdsAreTheIdThenItsDirectChildren() {
		store(3, "Markets", 1);
		store(4, "Stocks", 3);
		store(5, "Forex", 3);
		store(8, "Small Caps", 4);
		// Category 8 is a child of 4, not of 3, so it is left out because only one level counts.
		// Category 5 has no children, so only its own id is returned.
		assertEquals("3-4-5", categories.getStringAllCategoriesIDDerived("3", "-"));
		assertEquals("5", categories.getStringAllCategoriesIDDerived("5", "-"));
	}
}
