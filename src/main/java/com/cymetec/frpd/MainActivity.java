/*
 * Lists torrent categories and then the feed entries of a chosen category, using a Fenopy parser
 * from the factory. onCreate registers the activity with the singleton PublishResultHelper and
 * asks the parser for the main categories. publishResultCategoryHTML adds a clickable text view
 * per category and child, each tagged with its URL. A tap asks the parser for that feed, and
 * publishResultFeedXML replaces the list with the feed's entries. The progress bar is shown before
 * each request and hidden when results arrive.
 */
package com.cymetec.frpd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.bo.ResponseStatus;
import com.cymetec.frpd.parser.AbstractParser;
import com.cymetec.frpd.parser.ParserFactory;
import com.cymetec.frpd.parser.helper.IPublishResultListener;
import com.cymetec.frpd.parser.helper.PublishResultHelper;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.cymetec.frpd.utils.Logger;

import java.util.List;

public class MainActivity extends Activity implements IPublishResultListener
{

	private AbstractParser	parser		= null;						// Initializing Parser with NULL
	private LinearLayout	llConatiner	= null;
	private ProgressBar		progress	= null;


	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		this.parser = ParserFactory.getParserFor(this, ParserFactory.PARSERS.FENOPY); // Here we get Parser for Fenopy website

		try
		{
			this.llConatiner = (LinearLayout) findViewById(R.id.ll_container);
			this.progress = (ProgressBar) findViewById(R.id.progress_bar);

			showWaitDialog();

			// Registering before the request gives any result the parser publishes a listener to
			// reach.
			PublishResultHelper.getInstance().addPublishListener(this); // Registering for results
			this.parser.parseMainCategory(this.getClass().hashCode(), this.parser.getXMLFeedMainCategoryURL());// Sending URL to parser to fetch the documents
		}
		catch (Exception e)
		{
			Logger.log(this.getClass().getCanonicalName(), e); // log the error
		}
	}




	@Override
	protected void onDestroy()
	{
		// The helper is a singleton: it must not keep this screen once it is gone.
		PublishResultHelper.getInstance().addPublishListener(null);
		super.onDestroy();
	}




	/**
	 * Add TextView dynamically
	 *
	 * @param pContainerLayout
	 * @param pText
	 * @param pTag
	 */
	private void setTextView(final LinearLayout pContainerLayout, final String pText, final String pTag)
	{
		final TextView tv = new TextView(this, null, android.R.attr.textAppearanceLarge);
		tv.setText(pText);
		// The tag holds the URL that the click handler hands to the parser.
		tv.setTag(pTag);
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				try
				{
					showWaitDialog();
					// Inside the anonymous listener, this.getClass() is the listener's class, so
					// this request code differs from the one sent in onCreate.
					MainActivity.this.parser.parseTorrentFeed(this.getClass().hashCode(), view.getTag().toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					hideWaitDialog();
				}

			}
		});
		pContainerLayout.addView(tv);
	}




	/**
	 * To show progress dialog
	 */
	private void showWaitDialog()
	{
		// Guards against findViewById having returned null or onCreate failing before the
		// assignment.
		if (this.progress != null)
		{
			this.progress.setVisibility(View.VISIBLE);
		}
	}




	/**
	 * To hide the progress dialog
	 */
	private void hideWaitDialog()
	{
		if (this.progress != null)
		{
			this.progress.setVisibility(View.GONE);
		}
	}




	/**
	 * For Category/Genre Title(only)
	 */
	@Override
	public void publishResultCategoryHTML(final int requestCode, final ResponseStatus status, final List<FeedItem> pItem)
	{
		// Views are appended without clearing the container, and only two levels appear: each
		// category, then its direct children.
		for (int i = 0; i < pItem.size(); i++)
		{
			setTextView(this.llConatiner, pItem.get(i).getTitle(), pItem.get(i).getURL());

			if (pItem.get(i).hasChildren())
			{
				for (int j = 0; j < pItem.get(i).getChildren().size(); j++)
				{
					setTextView(this.llConatiner, pItem.get(i).getChildren().get(j).getTitle(), pItem.get(i).getChildren().get(j).getURL());
				}
			}
		}
		hideWaitDialog();
	}




	/**
	 * For Torrent Feed data
	 */
	@Override
	public void publishResultFeedXML(final int requestCode, final ResponseStatus status, final List<TorrentFeedBO> pItem)
	{
		// Clearing first removes the category views, so the list shows only feed entries, each
		// tagged with its download URL.
		this.llConatiner.removeAllViews();

		for (int i = 0; i < pItem.size(); i++)
		{
			setTextView(this.llConatiner, pItem.get(i).title, pItem.get(i).downloadURL);
		}

		hideWaitDialog();
	}

}
