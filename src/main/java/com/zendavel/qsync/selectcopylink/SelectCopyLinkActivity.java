/*
 * Shows two lists of URLs passed in the intent built by createIntent: Internet (WAN) entries
 * first, then LAN entries. Each URL gets a row with a copy button. A footer with copy-all and
 * close buttons follows the lists. Copy actions put plain text on the clipboard and show a toast;
 * close ends the activity with RESULT_OK.
 */
package com.zendavel.qsync.selectcopylink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;

import java.util.ArrayList;

public class SelectCopyLinkActivity extends Activity{
	ArrayList<String> mWanUrlList;
	ArrayList<String> mLanUrlList;

	private LinearLayout mLinearLayoutCopyLinkContent;
	private ClipboardManager mClipBoard;

	LayoutInflater mInflater;



	/**
	 * The extra keys here must match the ones onCreate reads; null lists are stored as null and
	 * simply skip their section.
	 */
	public static Intent createIntent(Context context, ArrayList<String> wanUrlList, ArrayList<String> lanUrlList){
		Intent intent = new Intent();
		intent.setClass(context, SelectCopyLinkActivity.class);
		intent.putStringArrayListExtra("WanUrlList", wanUrlList);
		intent.putStringArrayListExtra("LanUrlList", lanUrlList);

		return intent;
	}

	private View.OnClickListener backEvent = new Button.OnClickListener() {
		public void onClick(View paramView) {
			try {
				SelectCopyLinkActivity.this.setResult(Activity.RESULT_CANCELED);
				SelectCopyLinkActivity.this.finish();
			} catch (NullPointerException e) {
				SelectCopyLinkActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_copy_link);

		this.setTitle(R.string.create_only);
		
		mInflater = LayoutInflater.from(this);
		// This is android.text.ClipboardManager, whose setText replaces the clipboard with plain
		// text.
		mClipBoard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

		mLinearLayoutCopyLinkContent = (LinearLayout) findViewById(R.id.linearLayout_CopyLinkContent);
		// Without the container view there is nowhere to add rows, so the screen stays empty.
		if(mLinearLayoutCopyLinkContent == null){
			return;
		}

		Intent intent = this.getIntent();
		if(intent == null)
			return;

		mWanUrlList = intent.getStringArrayListExtra("WanUrlList");
		mLanUrlList = intent.getStringArrayListExtra("LanUrlList");

		// The section title is added only when the list has entries, so an empty list leaves no
		// heading.
		if(mWanUrlList != null && mWanUrlList.size() > 0){
			//Internet
			View internetLayout = mInflater.inflate(R.layout.hd_component_copy_link_internet_title, null);
			mLinearLayoutCopyLinkContent.addView(internetLayout);

			// The loop variable is final so each click listener captures its own URL rather than
			// the last one.
			for(final String wanUrl: mWanUrlList){
				final View newLayout = mInflater.inflate(R.layout.hd_component_copy_link, null);
				TextView internetUrl = (TextView) newLayout.findViewById(R.id.textView_link);
				internetUrl.setText(wanUrl);

				Button copyButton = (Button) newLayout.findViewById(R.id.copyButton);
				copyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mClipBoard.setText(wanUrl);
						Toast.makeText(SelectCopyLinkActivity.this, R.string.copy_clipboard, Toast.LENGTH_SHORT).show();
					}
				});

				mLinearLayoutCopyLinkContent.addView(newLayout);
			}
		}




		//lan
		if(mLanUrlList != null && mLanUrlList.size() > 0){
			// Same row-building as the WAN section, placed after it so LAN links appear below.
			View lanLayout = mInflater.inflate(R.layout.hd_component_copy_link_lan_title, null);
			mLinearLayoutCopyLinkContent.addView(lanLayout);


			for(final String lanUrl: mLanUrlList){
				final View newLayout = mInflater.inflate(R.layout.hd_component_copy_link, null);
				TextView internetUrl = (TextView) newLayout.findViewById(R.id.textView_link);
				internetUrl.setText(lanUrl);
				Button copyButton = (Button) newLayout.findViewById(R.id.copyButton);
				copyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mClipBoard.setText(lanUrl);
						Toast.makeText(SelectCopyLinkActivity.this, R.string.copy_clipboard, Toast.LENGTH_SHORT).show();
					}
				});

				mLinearLayoutCopyLinkContent.addView(newLayout);
			}
		}

		//copy all
		View copyAllLayout = mInflater.inflate(R.layout.hd_component_copy_link_all, null);

		// The footer is added even when both lists are empty, so close is always reachable.
		if(copyAllLayout != null){
			Button copyAllButton = (Button) copyAllLayout.findViewById(R.id.copyAllButton);
			copyAllButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// URLs are joined WAN first, each followed by a space and newline. For
					// example, WAN [a] and LAN [b] give "a \nb \n".
					String allUrl = "";
					if(mWanUrlList != null){
						for(String url: mWanUrlList){
							allUrl += url + " \n";
						}
					}
					if(mLanUrlList != null){
						for(String url: mLanUrlList){
							allUrl += url + " \n";
						}
					}
					mClipBoard.setText(allUrl);
					Toast.makeText(SelectCopyLinkActivity.this, R.string.copy_clipboard, Toast.LENGTH_SHORT).show();
				}
			});

			Button closeButton = (Button) copyAllLayout.findViewById(R.id.closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Close reports RESULT_OK, unlike backEvent, which reports RESULT_CANCELED.
					setResult(Activity.RESULT_OK);
					finish();
				}
			});

			mLinearLayoutCopyLinkContent.addView(copyAllLayout);
		}

	}
}
