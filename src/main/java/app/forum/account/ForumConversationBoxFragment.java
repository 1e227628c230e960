/*
 * Shows a forum module's conversations as a paged list: a ConversationLoadTask fetches pageSize
 * items at a time and appends them to one ConversationAdapter. The lifecycle callbacks, the scroll
 * listener and the task share the fields page, hasMore, loadTask and adapter. page counts the last
 * page loaded, starting at -1, and the refresh menu item or a result from the new-conversation
 * screen resets it and clears the adapter. Scrolling to the last row starts the next load once the
 * previous task has finished. Tapping a row stores the conversation in the forum session and
 * reports it to the host activity, which must implement OnConversationSelectedListener.
 */
package app.forum.account;

import com.facebook.drawee.backends.pipeline.Fresco;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.facebook.drawee.interfaces.DraweeController;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wzayef.today.palestine_jobs.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.api.ForumApi.Result;
import app.common.BackgroundTask;
import app.common.IconTinter;
import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.data.forum.ForumModule;
import app.util.ColorUtils;
import app.util.DateUtils2;
import app.util.DisplayUtils;
import app.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * The scroll listener starts a load only while this is false; a successful page sets it back
	 * to false.
	 */
	private boolean loading = false;

	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String datachannelId);
	}

	private ApplicationContext appContext;
	/**
	 * Index of the last page received, where -1 means none, so the next request is for page 0.
	 * Only a successful result increments it, so after a failed load the next request asks for the
	 * same page again.
	 */
	private int page = -1;
	/**
	 * Number of conversations asked for per page. A page must be at least this long for hasMore to
	 * stay set.
	 */
	private int pageSize = 20;
	/**
	 * Cleared once a page comes back shorter than pageSize, which stops further loads and removes
	 * the loading footer; set again when a refresh brings a full page.
	 */
	private boolean hasMore = true;
	private long moduleId;
	private TextView emptyView;
	private ListView listView;
	private View footerView;
	private ConversationAdapter adapter;
	/**
	 * The attaching activity, cast in onAttach; it receives each tapped conversation.
	 */
	private OnConversationSelectedListener listener;
	/**
	 * The scroll listener and the refresh item start a new task only when this one is FINISHED
	 * (refresh also allows null); the activity-result path replaces it without checking.
	 */
	private ConversationLoadTask loadTask;
	private ForumModule module;

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		public TextView authorView;
		public TextView timeView;
		public SimpleDraweeView iconView;
		public TextView titleView;
		public TextView shortContentView;
	}

	/*
	 * Get the actionbar height
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { R.attr.actionBarSize };
		TypedArray attrs = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		// Pixel size of the theme's actionBarSize, or -1 if the attribute is not set; the
		// TypedArray is recycled right after.
		actionBarHeight = attrs.getDimensionPixelSize(0, -1);
		attrs.recycle();
		return actionBarHeight;
	}

	/**
	 * Sets the bar to GONE when the fade finishes; the animation only changes how the bar is drawn
	 * while it runs.
	 */
	private class HideProgressListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// not needed
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// not needed
		}
	}

	/**
	 * Does nothing without a view, because the task can finish after the view is destroyed.
	 */
	private void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				out.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(out);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	private void openConversation(int index) {
		// The list has a header view, so positions are shifted by one
		Conversation conversation = adapter.getItem(index - 1);
		// Stored on the shared forum session before the listener is called, so it is in place when
		// the listener runs.
		appContext.forumSession.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	private void showProgress() {
		try {
			// Unlike fadeOutProgress, this does not check for a view; a null view throws, and the
			// error is logged.
			ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Builds the list each time a view is created. loadTask, adapter and hasMore are fields,
		// so a recreated view reuses the adapter already loaded instead of fetching again. Only
		// the first call, when there is no task yet, starts loading.
		final View v = getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			moduleId = getArguments().getLong("ARG_MODULE_ID");
			// module supplies the signed-in check that the new-conversation menu item uses.
			module = appContext.forumManager.getForumModule(moduleId);

			emptyView = ((TextView) v.findViewById(R.id.empty));
			emptyView.setVisibility(View.GONE);

			// Set color
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// Build list
			listView = (ListView) v.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Header spacer about the height of the action bar
			View headerSpacer = new View(getActivity());
			// Height is actionBarSize plus 2 dp, with actionBarSize alone as the minimum height.
			headerSpacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
					+ DisplayUtils.dpToPx(appContext, 2.0F)));
			headerSpacer.setMinimumHeight(getActionBarHeight());
			headerSpacer.setClickable(true);
			// This header sits at position 0, so click positions are one ahead of adapter indexes,
			// and setSelectionAfterHeaderView later scrolls past it.
			listView.addHeaderView(headerSpacer);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}

			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// totalItemCount includes the header and footer. Example: 1 header + 20 rows +
					// 1 footer = 22; with firstVisibleItem 14 and 8 rows visible, 14 + 8 = 22, so
					// page 1 is requested.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0
							&& firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
						// Start to load next page
						if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
							// onScroll fires many times while scrolling; requiring a FINISHED task
							// keeps it from starting overlapping loads. While loadTask is null,
							// paging never starts here.
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// The footer is added only while more pages are expected, so a view recreated after
			// the last page gets no footer.
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// A recreated view whose task has already finished reattaches the kept adapter and
			// shows the list or the empty view based on its count. If the task is still running,
			// its onPostExecute attaches the adapter and sets visibility.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: page is -1, so this requests page 0.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Returning from the new conversation screen
			case 8: {
				// Request code 8 matches the one used to start ForumNewConversationActivity.
				// Result code 1 clears the list and reloads it from the first page.
				if (resultCode == 1) {
					// Refresh
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();

						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					// Reset page and begin loading
					page = -1;
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement the listener; if it does not, attaching fails with a
			// ClassCastException that includes the activity's toString.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem itemNew = menu.findItem(R.id.menu_new_conversation);

			// The action bar background colour decides the tint applied to both menu icons: white
			// where white stands out on it, grey600 on a light bar.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
				itemRefresh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, itemRefresh, R.color.white);

				itemNew.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, itemNew, R.color.white);
			} else {
				itemRefresh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, itemRefresh, R.color.grey600);

				itemNew.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, itemNew, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	/**
	 * Fetches page + 1 in the background. On the main thread it then either appends the page or
	 * shows the empty view and a toast; page changes only in onPostExecute.
	 */
	private class ConversationLoadTask extends BackgroundTask<Void, Void, Result<ConversationPage>> {

		// Before running code in separate thread
		@Override
		public void onPreExecute() {
			// Before starting background thread Show Progress Bar
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public Result<ConversationPage> doInBackground(Void... params) {
			try {
				int nextpage = page + 1;
				return appContext.forumManager.getConversations(moduleId, nextpage, pageSize);
			} catch (Exception ex) {
				// Any exception is logged and becomes a null result, which onPostExecute treats as
				// a failure.
				ErrorLogger.logException(ex);
			}
			return null;
		}

		// After executing the code in the thread
		@Override
		public void onPostExecute(Result<ConversationPage> result) {
			// The fragment may have been detached while the request ran; views and getString must
			// not be used then.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null && result.data.conversations != null
					&& result.data.conversations.size() >= 0) {
				// Counts the page as loaded only here, on success, so the next request is for the
				// following page.
				page++;

				// The first successful page creates the adapter around the returned list, using
				// the dark or light card layout to match the theme; later pages are appended.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// A view recreated while this task ran has a new ListView with no adapter set,
					// so the adapter is attached here.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// A short page marks the end. For example, with pageSize 20, a page of 7 stops
				// paging and removes the footer; a full page after a refresh brings them back.
				hasMore = result.data.conversations.size() >= pageSize;
				if (!hasMore) {
					listView.removeFooterView(footerView);
				} else if (footerView != null && listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, false);
				}

				// Visibility follows the adapter's total count, not this page, so an empty page
				// after earlier pages keeps the list shown.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// On the first page only, scroll so the first conversation sits just below the
				// header spacer.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}
				loading = false;

				fadeOutProgress();
			} else {
				// On failure the empty view replaces the list, even if rows were loaded before,
				// and page stays unchanged.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// Toast Error
				String errorMsg = getString(R.string.standard_error_message);
				// A non-empty message from the result replaces the generic error text.
				if (result != null && result.message != null && result.message.length() > 0) {
					errorMsg = result.message;
				}
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
			}

			// Runs for both outcomes, so the progress bar is hidden after a failure as well.
			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	// Adapter for ListView Content
	private class ConversationAdapter extends ArrayAdapter<Conversation> {

		private int layoutRes;
		/**
		 * ArrayAdapter keeps this same list as its backing store, so addAll and clear on the
		 * adapter are seen through this field in getView.
		 */
		private List<Conversation> items;
		private LayoutInflater inflater;
		private ApplicationContext appContext;

		public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> objects,
				int layoutRes) {
			// textViewResourceId is the fragment's layout; ArrayAdapter only uses it in its own
			// getView, which is overridden here to inflate layoutRes.
			super(context, textViewResourceId, objects);
			appContext = ((ApplicationContext) context.getApplicationContext());
			this.items = objects;
			this.layoutRes = layoutRes;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			try {
				ViewHolder viewHolder;

				// A new row is inflated from the themed card layout and its holder stored in the
				// tag; a recycled row reuses that holder.
				if (view == null) {
					view = inflater.inflate(layoutRes, null, false);
					viewHolder = new ViewHolder();
					viewHolder.authorView = (TextView) view.findViewById(R.id.conversationauthor);
					viewHolder.timeView = (TextView) view.findViewById(R.id.conversationtime);
					viewHolder.titleView = (TextView) view.findViewById(R.id.conversationtitle);
					viewHolder.shortContentView = (TextView) view.findViewById(R.id.shortcontent);
					viewHolder.iconView = (SimpleDraweeView) view.findViewById(R.id.usericon);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}

				// position is an adapter index; the ListView has already subtracted the header.
				Conversation item = items.get(position);

				String authorName = null;
				String authorAvatar = null;
				// users maps author keys to per-user maps; only the entry whose key equals
				// item.author is read.
				HashMap<String, Object> user = item.users;
				if (user != null) {

					// Look up the author's display name and avatar by the author key
					if (user.containsKey(item.author)) {
						HashMap<String, Object> info = (HashMap<String, Object>) item.users
								.get(item.author);

						if (info.containsKey("icon_url")) {
							authorAvatar = (String) info.get("icon_url");
						}
						if (info.containsKey("username")) {
							// The username value is raw bytes, decoded with the platform's default
							// charset.
							authorName = new String((byte[]) info.get("username"));
						}
					}

					// An avatar URL is loaded through Fresco, reusing the row's old controller;
					// with no URL, a default avatar matching the theme is shown.
					if (authorAvatar != null && authorAvatar.length() > 0) {
						Uri uri = Uri.parse(authorAvatar);
						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
								.setAutoPlayAnimations(true)
								.setOldController(viewHolder.iconView.getController())
								.build();
						viewHolder.iconView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							viewHolder.iconView
									.setImageResource(R.drawable.default_avatar_dark);
						} else {
							viewHolder.iconView
									.setImageResource(R.drawable.default_avatar_light);
						}
					}
				}

				// Falls back to the raw author key when no username was found.
				if (authorName == null) {
					authorName = item.author;
				}

				viewHolder.authorView.setText(authorName);
				if (item.time != null) {
					viewHolder.timeView.setVisibility(View.VISIBLE);

					// Conversations from today show only the time and older ones the date, both in
					// the device's time zone.
					if (DateUtils2.isSameDay(item.time, new Date())) {
						viewHolder.timeView.setText(DateUtils2.formatTime(appContext, item.time,
								TimeZone.getDefault()));
					} else {
						viewHolder.timeView.setText(DateUtils2.formatDate(appContext, item.time,
								TimeZone.getDefault()));
					}
				} else {
					// A missing time clears the text but keeps the view visible, so the row keeps
					// its layout.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}

				// Set color
				if (appContext.themeManager.isDarkTheme()) {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_footer));
					viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_footer));
				} else {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_footer));
					viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_footer));
				}

				// A null or empty title hides the title view.
				if (item.title != null && item.title.length() > 0) {
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(item.title);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// Any failure while binding a row is logged, and the row is returned as far as it
				// was bound.
				ErrorLogger.logException(ex);
			}
			return view;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_refresh: {
				// Refresh runs only when no load has been started or the last one has finished, so
				// the menu cannot start a second load on top of a running one.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					// Refresh
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();

						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					// Reset page and begin loading
					page = -1;
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
			}
			case R.id.menu_new_conversation: {
				// A signed-out user is sent to sign-in without waiting for a result. A signed-in
				// user opens the composer with request code 8, the code onActivityResult checks.
				if (!module.isSignedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivityForResult(intent, 8);
				}
				break;
			}
		}
		// Even handled items fall through to the superclass, so the method returns whatever the
		// superclass reports.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
		// Enables refresh each time the menu is prepared.
		itemRefresh.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes this fragment's options menu shown again each time it resumes.
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
