/*
 * Shows a forum module's account screen as two cards: one with account actions picked from the
 * module's sign-in state and enabled features, and one with forum tools (people, statistics).
 * onCreate gets the application context, and onActivityCreated reads the module id, looks up the
 * shared ForumModule state, hides both card views and starts LoadAccountTask. That task loads the
 * forum and account off the main thread, logging in with stored credentials when needed. It then
 * builds fresh cards, swaps them into the card views and fades the progress bar out. Row clicks
 * open other forum activities with the module id as an extra, and the options menu offers a
 * refresh and, when allowed, a search box.
 */
package app.forum.account;

import com.facebook.drawee.backends.pipeline.Fresco;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wzayef.today.palestine_jobs.R;

import app.data.forum.ForumModule;
import app.common.BackgroundTask;
import app.common.IconTinter;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is also the SearchView's query and close listener; setupSearchView registers it.
 * The inner cards, tasks and listeners read the fields below directly.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
	 * collapsing.
	 */
	public MenuItem searchItem = null;
	public SearchView searchView;

	/**
	 * Assigned in onCreate; almost every method and inner class goes through it, so nothing here
	 * works before onCreate has run.
	 */
	public ApplicationContext appContext;

	/**
	 * Read from the "ARG_MODULE_ID" argument in onActivityCreated and passed as the same extra to
	 * every activity this screen launches.
	 */
	public long moduleId;
	/**
	 * Shared ForumModule from the forum manager: the cards read it when built, LoadAccountTask
	 * fills in its forum and account when missing, and sign-out clears its account.
	 */
	public ForumModule accountState;
	public CardViewNative accountCard;
	public CardViewNative forumCard;

	/**
	 * The latest load; the refresh menu item starts a new one only when this is null or finished,
	 * so repeated taps don't stack loads.
	 */
	public LoadAccountTask loadTask;

	/**
	 * Its rows and header come from accountState as it is when init() builds the card. After each
	 * load a new card replaces it rather than updating this one.
	 */
	public class AccountCard extends CardWithList {
		public List<ListObject> items;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			// Dark and light row layouts are chosen by theme; both must contain row_label,
			// row_value and icon for setupChildView.
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {
			AccountHeader header = new AccountHeader(getContext());
			// The user name and avatar are shown only when signed in with a non-empty name.
			// Otherwise the title is generic and avatarUrl stays null, so the header shows a
			// default avatar.
			if (accountState.isSignedIn() && !TextUtils.isEmpty(accountState.account.userName)) {
				header.setTitle(accountState.account.userName);
				header.avatarUrl = accountState.account.avatarUrl;
			} else {
				header.setTitle(getString(R.string.account));
			}
			return header;
		}

		@Override
		public List<ListObject> initChildren() {
			// Rows are added in a fixed order. Example: a guest on a module with sign-up enabled
			// gets Sign in, Sign up; a signed-in user with messages on and conversations off gets
			// Messages, Profile, Sign out.
			items = new ArrayList<ListObject>();

			// sign in
			if (!accountState.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_in);
				item.actionTag = "SIGNIN";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			// sign up
			if (!accountState.isSignedIn() && accountState.isSignUpEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_up);
				item.actionTag = "SIGNUP";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			// message
			if (accountState.isSignedIn() && accountState.isMessageEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.messages);
				item.actionTag = "MESSAGE";
				item.iconRes = R.drawable.message_text_outline;
				items.add(item);
			}

			// conversation
			if (accountState.isSignedIn() && accountState.isConversationEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.conversations);
				item.actionTag = "CONVERSATION";
				item.iconRes = R.drawable.message_text_outline;
				items.add(item);
			}

			// Profile
			if (accountState.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.profile);
				item.actionTag = "PROFILE";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			// Sign out
			if (accountState.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_out);
				item.actionTag = "SIGNOUT";
				item.iconRes = R.drawable.logout_variant;
				items.add(item);
			}

			return items;
		}

		/**
		 * Nothing to do here; the card's content comes entirely from initCardHeader and
		 * initChildren.
		 */
		@Override
		public void initCard() {

		}

		@Override
		public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
			// convertView is the row inflated from getChildLayoutId, so these ids must exist in
			// both theme layouts.
			TextView titleView = (TextView) convertView.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

			AccountItem accountItem = (AccountItem) object;

			titleView.setText(accountItem.title);
			valueView.setText(accountItem.value);
			iconView.setImageResource(accountItem.iconRes);

			// Tinting the icon with the value text color makes the icon match whichever theme
			// layout was inflated.
			iconView.setColorFilter(valueView.getCurrentTextColor());

			return convertView;
		}

		/**
		 * Uses the shared header layout with an avatar image view and a title view.
		 */
		public class AccountHeader extends CardHeader {
			public String avatarUrl = null;

			public AccountHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					DraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (ico != null) {
						try {

							// With no avatar URL, a theme-matched default avatar is loaded from
							// resources; otherwise the URL is loaded. Passing the old controller
							// lets Fresco reuse it, and animations are not auto-played.
							if (TextUtils.isEmpty(avatarUrl)) {
								if (appContext.themeManager.isDarkTheme()) {
									ico.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
											.setAutoPlayAnimations(false).setOldController(ico.getController()).build());
								} else {
									ico.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
											.setAutoPlayAnimations(false).setOldController(ico.getController()).build());
								}

							} else {
								ico.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
										.setAutoPlayAnimations(false).setOldController(ico.getController()).build());
							}
						} catch (Exception ex) {
							// A failure while parsing the URL or building the controller is only
							// logged; the title below is still set.
							ErrorLogger.logException(ex);
						}
					}

					TextView title = (TextView) view.findViewById(R.id.card_header_title);
					if (title != null) {
						// mTitle holds the text passed to setTitle in initCardHeader.
						title.setText(mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * Holds one row's display data; actionTag decides what a click does.
		 */
		public class AccountItem extends CardWithList.DefaultListObject {

			public String title;
			public String value;
			public int iconRes;
			public String actionTag;

			public AccountItem(Card parentCard) {
				super(parentCard);
				// The click listener is attached in the constructor, so every row built in
				// initChildren is clickable without further setup.
				setupClickListener();
			}

			public final void setupClickListener() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView view, View v, int position, ListObject object) {
						// Dispatches on actionTag with string equality; a tag matching no branch
						// does nothing.
						AccountItem accountItem = (AccountItem) object;

						if (accountItem.actionTag.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (accountItem.actionTag.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (accountItem.actionTag.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (accountItem.actionTag.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (accountItem.actionTag.equals("PROFILE")) {
							// Sign-in state is checked again at click time, because the card is
							// only rebuilt on load and sign-out can clear the account in the
							// meantime.
							if (accountState.isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", accountState.account.userName);
								intent.putExtra("ARG_USER_ID", accountState.account.userId);
								appContext.startActivity(intent);
							}
						} else if (accountItem.actionTag.equals("SIGNIN")) {
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// This starts the activity through the hosting activity, so the result
							// (request code 3 here, 7 for sign-up) goes to that activity's
							// onActivityResult.
							getActivity().startActivityForResult(intent, 3);
						} else if (accountItem.actionTag.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (accountItem.actionTag.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; "No" closes the dialog and
							// changes nothing.
							new MaterialAlertDialogBuilder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// sign out
											accountState.account = null;
											appContext.preferences.setForumUserName(accountState, null);
											appContext.preferences.setForumPassword(accountState, null);
											// refresh task
											RefreshTask task = new RefreshTask();
											task.execute();
											// restart
											((MainActivity) getActivity()).restartModule(true, false, moduleId);
										}
									})
									.setNegativeButton(getString(R.string.no), null)
									.show();
						}
					}
				});
			}
		}
	}

	/**
	 * Its rows depend only on the people and statistics flags, not on sign-in; with both off, the
	 * card has a header and no rows.
	 */
	public class ForumToolsCard extends CardWithList {
		public List<ListObject> items;

		public ForumToolsCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {
			ForumToolsHeader header = new ForumToolsHeader(getContext());
			// The title is fixed; this header never shows a user.
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		public List<ListObject> initChildren() {
			items = new ArrayList<ListObject>();

			// People
			if (accountState.isPeopleEnabled()) {
				ForumToolsItem item = new ForumToolsItem(this);
				item.title = getString(R.string.people);
				item.actionTag = "PEOPLE";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			// Statistics
			if (accountState.isStatisticsEnabled()) {
				ForumToolsItem item = new ForumToolsItem(this);
				item.title = getString(R.string.statistics);
				item.actionTag = "STATISTICS";
				item.iconRes = R.drawable.label_variant_outline;
				items.add(item);
			}

			return items;
		}

		@Override
		public void initCard() {

		}

		@Override
		public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
			TextView titleView = (TextView) convertView.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

			ForumToolsItem forumItem = (ForumToolsItem) object;

			titleView.setText(forumItem.title);
			valueView.setText(forumItem.value);
			iconView.setImageResource(forumItem.iconRes);

			iconView.setColorFilter(valueView.getCurrentTextColor());

			return convertView;
		}

		/**
		 * Same header layout as the account card, but with no avatar URL the image view is hidden
		 * instead of showing a default.
		 */
		public class ForumToolsHeader extends CardHeader {

			public String avatarUrl = null;

			public ForumToolsHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					DraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (ico != null) {
						// An empty or null avatarUrl removes the icon from the layout (GONE), so
						// the title takes its place.
						if (TextUtils.isEmpty(avatarUrl)) {
							ico.setVisibility(View.GONE);
						} else {
							try {
								ico.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
										.setAutoPlayAnimations(false).setOldController(ico.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}
						}
					}

					TextView title = (TextView) view.findViewById(R.id.card_header_title);
					if (title != null) {
						title.setText(mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * Clicks handle only the STATISTICS and PEOPLE tags, the two that initChildren creates.
		 */
		public class ForumToolsItem extends CardWithList.DefaultListObject {

			public String title;
			public String value;
			public int iconRes;
			public String actionTag;

			public ForumToolsItem(Card parentCard) {
				super(parentCard);
				setupClickListener();
			}

			public final void setupClickListener() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView view, View v, int position, ListObject object) {
						ForumToolsItem forumItem = (ForumToolsItem) object;

						if (forumItem.actionTag.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (forumItem.actionTag.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * Runs off the main thread: it reads whether the module is joined into isJoined, then saves
	 * pending forum manager changes. Sign-out relies on it to save state after clearing
	 * credentials.
	 */
	public class RefreshTask extends BackgroundTask<Void, Void, Void> {

		public boolean isJoined;

		public RefreshTask() {

		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			isJoined = appContext.forumManager.isModuleJoined(moduleId);
			appContext.forumManager.saveChanges();

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				// After the fragment is detached nothing further is done with the result.
				if (!isAdded()) {
					return;
				}

			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * onPreExecute shows the progress bar, doInBackground fills accountState, and onPostExecute
	 * rebuilds both cards on the main thread.
	 */
	public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		public void onPreExecute() {
			displayProgress();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// read forum
				if (accountState.forum == null) {
					appContext.forumManager.loadForum(moduleId);
				}

				// read account
				if (accountState.account == null) {
					// Stored credentials are used only when the forum manager is not already
					// logged in; after sign-out they are null.
					if (!appContext.forumManager.isLoggedIn()) {
						String userLoginName = appContext.preferences.getForumUserName(accountState);
						String userPassword = appContext.preferences.getForumPassword(accountState);
						appContext.forumManager.login(userLoginName, userPassword);
					}

					appContext.forumManager.loadAccount(moduleId);
				}

				// Any exception is logged and turned into false. onPostExecute ignores the result
				// and builds cards from whatever state exists either way.
				return true;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {

			// Skips all view work if the fragment was detached while the task ran.
			if (!isAdded()) {
				return;
			}

			// account
			AccountCard accountCard = new AccountCard(appContext);
			accountCard.init();
			// The first load attaches the new card with setCard; later loads replace the card
			// already shown.
			if (ForumAccountFragment.this.accountCard.getCard() == null) {
				ForumAccountFragment.this.accountCard.setCard(accountCard);
			} else {
				ForumAccountFragment.this.accountCard.replaceCard(accountCard);
			}
			ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

			// forum
			ForumToolsCard forumCard = new ForumToolsCard(appContext);
			forumCard.init();
			if (ForumAccountFragment.this.forumCard.getCard() == null) {
				ForumAccountFragment.this.forumCard.setCard(forumCard);
			} else {
				ForumAccountFragment.this.forumCard.replaceCard(forumCard);
			}
			ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);

			// Runs only after both cards are visible, so the progress bar fades over finished
			// content.
			animateProgressOut();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Opens the search activity with the query and module id, then collapses the expanded search
	 * field. Returning true tells SearchView the submit was handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		// search
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", s);
		appContext.startActivity(intent);

		// collapse action view
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}

		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Returning false leaves typing to SearchView's default handling.
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		// The arguments must be present; if the key is missing, getLong returns 0.
		moduleId = bundle.getLong("ARG_MODULE_ID");

		accountState = appContext.forumManager.getForumModule(moduleId);

		// The card views are looked up through the activity rather than through this fragment's
		// root view.
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);
		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// read all data
		loadTask = new LoadAccountTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 111 reloads the account and rebuilds both cards.
			case 111: {
				// refresh account
				loadTask = new LoadAccountTask();
				loadTask.execute();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
		// The application context must be the app's ApplicationContext subclass; the cast fails
		// otherwise.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

			searchItem = menu.findItem(R.id.menu_search);

			// search is offered to guests where allowed or to signed-in users, only inside MainActivity
			if ((accountState.isGuestSearchAllowed() || accountState.isSignedIn()) && getActivity() instanceof MainActivity) {
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				setupSearchView();

				// icon tint follows the action bar color
				if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
					refreshItem.setIcon(R.drawable.refresh);
					IconTinter.tint(appContext, refreshItem, R.color.white);
					searchItem.setIcon(R.drawable.magnify);
					IconTinter.tint(appContext, searchItem, R.color.white);
				} else {
					refreshItem.setIcon(R.drawable.refresh);
					IconTinter.tint(appContext, refreshItem, R.color.grey600);
					searchItem.setIcon(R.drawable.magnify);
					IconTinter.tint(appContext, searchItem, R.color.grey600);
				}
			} else {
				// Guests on modules without guest search, or hosts other than MainActivity, get no
				// search item.
				searchItem.setVisible(false);
			}
		} catch (Exception ex) {
			// A failure here is only logged, leaving the menu as inflated.
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// The root layout is chosen by theme.
		if (appContext.themeManager.isDarkTheme()) {
			view = inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_account_light, null);
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_refresh:
				// A new load starts only when none is running; otherwise the tap is ignored.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					// load all
					loadTask = new LoadAccountTask();
					loadTask.execute();
				}
				break;
		}

		// The refresh is not reported as consumed; the superclass result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces the fragment's menu items back on each time it resumes.
		setMenuVisibility(true);
	}

	/**
	 * Fades the progress bar out; the listener then sets it to GONE, since the fade alone would
	 * not leave the bar hidden. Skipped when the view is gone.
	 */
	public final void animateProgressOut() {
		try {
			if (getView() != null) {
				ProgressBar progressView = (ProgressBar) getView().findViewById(R.id.progress);

				Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// set animation listener
				fadeOutAnimation.setAnimationListener(new ProgressFadeListener(progressView));
				progressView.startAnimation(fadeOutAnimation);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Aligns the text to the view start with locale direction, starts iconified, sets the hint,
	 * and registers this fragment as listener. Searchable info is taken from the hosting activity
	 * only when the search service exists.
	 */
	public final void setupSearchView() {
		try {
			this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

			this.searchView.setIconifiedByDefault(true);
			this.searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				this.searchView.setSearchableInfo(info);
			}

			this.searchView.setOnQueryTextListener(this);
			this.searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * If the view is gone, the lookup throws and the exception is only logged, so the task still
	 * runs.
	 */
	public final void displayProgress() {
		try {
			ProgressBar progressView = (ProgressBar) getView().findViewById(R.id.progress);
			progressView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Hides the given progress bar when the fade-out ends; start and repeat need no action.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			super();
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}
}
