package com.renverex.andronewsapp;

import static com.renverex.andronewsapp.TestSupport.minutesAgo;
import static org.junit.Assert.assertEquals;

import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.sync.RelatedArticlesFetch;

import feedstub.FeedServer;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelatedArticlesFetchTest {

	@After
	public void stopFeed() {
		FeedServer.stop();
	}

	@Test
	public void listenersGetTheMostReadArticlesOfTheCategoriesUpToTheLimit() throws Exception {
		new TestSupport.FeedData().category(11, "Energy", 1).category(12, "Mining", 1).category(13, "Farming", 1)
				.article(1, 11, "Oil output rises", minutesAgo(10), 50).article(2, 12, "Gold mine expands", minutesAgo(20), 90)
				.article(3, 11, "Solar farm opens", minutesAgo(30), 70).article(4, 12, "Coal demand falls", minutesAgo(40), 10)
				.article(5, 13, "Harvest beats forecasts", minutesAgo(50), 500).serve();
		final CompletableFuture<ArrayList<ArticleStruct>> related = new CompletableFuture<ArrayList<ArticleStruct>>();
		RelatedArticlesFetch fetch = new RelatedArticlesFetch(RuntimeEnvironment.getApplication());
		fetch.setOnDataUpdateListener(new RelatedArticlesFetch.IRelatedDataUpdated() {

			@Override
			public void onDataUpdate(ArrayList<ArticleStruct> articles) {
				related.complete(articles);
			}
		});
		fetch.setIds("11-12");
		fetch.setLimitNews("3");
		fetch.startRetract();

		StringBuilder titles = new StringBuilder();
		for (ArticleStruct article : related.get(15, TimeUnit.SECONDS))
			titles.append(article.getTitle()).append('|');
		assertEquals("Gold mine expands|Solar farm opens|Oil output rises|", titles.toString());
	}
}
