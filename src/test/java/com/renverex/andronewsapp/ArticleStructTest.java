/*
 * Checks three things: that ArticleStruct.fromJSONObject turns a feed article into absolute links
 * and a display time, how it treats a sparse article, and where NewsCategoriesFragment.CheckDates
 * draws its line. The tests run under Robolectric, which supplies the Android org.json classes on
 * the JVM.
 */
package com.renverex.andronewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renverex.andronewsapp.fragment.NewsCategoriesFragment;
import com.renverex.andronewsapp.struct.ArticleStruct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleStructTest {

	@Test
	public void readsTheFeedsArticleIntoLinksAndADisplayTime() throws Exception {
		ArticleStruct article = new ArticleStruct();
		// The images field is itself a JSON string inside the article, hence the doubled escaping.
		// Relative paths in it, and in the thumb and url fields, come back with the site's base
		// address in front.
		article.fromJSONObject(new JSONObject("{\"id\":7,\"title\":\"T\",\"introtext\":\"i\",\"fulltext\":\"f\","
				+ "\"images\":\"{\\\"image_intro\\\":\\\"images/a.png\\\",\\\"image_fulltext\\\":\\\"images/b.png\\\"}\","
				+ "\"publish_up\":\"2014-03-05 17:20:00\",\"image_intro_thumb\":\"/thumbs/a.png\","
				+ "\"image_fulltext_thumb\":\"/thumbs/b.png\",\"article_url\":\"index.php/7\"}"));
		assertEquals(7, article.getId());
		assertEquals("http://www.newsportal.example/images/a.png", article.getImageIntro());
		assertEquals("http://www.newsportal.example/images/b.png", article.getImageFullText());
		assertEquals("http://www.newsportal.example/thumbs/a.png", article.getImageIntroThumb());
		assertEquals("http://www.newsportal.example/index.php/7", article.getWeburl());
		// "2014-03-05 17:20:00" is expected as hour and minute followed by day-month-year.
		assertEquals("17:20 05-03-2014", article.getAndroid_date());
	}

	@Test
	public void missingTextFieldsBecomeEmptyAndMissingImagesLeaveTheRestUnset() throws Exception {
		ArticleStruct article = new ArticleStruct();
		// Only id and publish_up are given. The text fields come back empty, while the publish
		// date and web url come back null even though publish_up was present.
		article.fromJSONObject(new JSONObject("{\"id\":3,\"publish_up\":\"2014-03-05 17:20:00\"}"));
		assertEquals(3, article.getId());
		assertEquals("", article.getTitle());
		assertEquals("", article.getFulltext());
		assertNull(article.getPublish_date());
		assertNull(article.getWeburl());
	}

	@Test
	public void checkDatesIsTrueUpToTheEndDateAndFalseAfterItOrForBadText() {
		// CheckDates is true when the first date is at or before the second, equality included. It
		// is false one second later and false for text it cannot parse.
		assertTrue(NewsCategoriesFragment.CheckDates("2014-03-05 09:00:00", "2014-03-05 10:00:00"));
		assertTrue(NewsCategoriesFragment.CheckDates("2014-03-05 10:00:00", "2014-03-05 10:00:00"));
		assertFalse(NewsCategoriesFragment.CheckDates("2014-03-05 10:00:01", "2014-03-05 10:00:00"));
		assertFalse(NewsCategoriesFragment.CheckDates("yesterday", "2014-03-05 10:00:00"));
	}
}
