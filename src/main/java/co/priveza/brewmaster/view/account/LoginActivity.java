/*
 * Handles sign-in and sign-up by email and password, Facebook or Twitter, and closes itself once
 * the account call succeeds. The int mode from the launching intent picks which form setupUi lays
 * out, and the mode link switches between the two. Each path checks input or fetches a profile,
 * passes it to the matching AUser method with an ApiListener, then hides the shared progress
 * dialog and either finishes or shows a failure dialog. Facebook and Twitter results arrive
 * through onActivityResult, which hands them to lazily created SDK clients.
 */
package co.priveza.brewmaster.view.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.controller.AUser;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.utils.Utils;
import co.priveza.brewmaster.view.WebActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	/**
	 * The two mode values are compared only with each other through mMode; any other int passed in
	 * leaves setupUi and footerPressed doing nothing.
	 */
	public static final int MODE_LOGIN = 10001;
	public static final int MODE_SIGN_UP = 10002;
	public static final int MODE_DEFAULT = MODE_LOGIN;
	public static final String NAME_LOGIN_MODE = "name_login_mode";

	/**
	 * Starts this screen with the given mode stored under NAME_LOGIN_MODE, where onCreate reads it
	 * back.
	 */
	public final static void goLogin(Activity activity, int mode) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(NAME_LOGIN_MODE, mode);
		activity.startActivity(intent);
	}

	private EditText mEditTextName;
	private EditText mEditTextEmail;
	private EditText mEditTextPassword;
	private TextView mTextViewForgetPassword;
	private TextView mTextViewMode;
	private Button mButtonFooter;
	private ProgressDialog mProgressDialog;
	private CallbackManager mFacebookCallbackManager;
	private TwitterAuthClient mTwitterAuthClient;

	/**
	 * Drives both the visible form (setupUi) and which account call the footer makes
	 * (footerPressed); changed only by onCreate and toggleMode.
	 */
	private int mMode = MODE_DEFAULT;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		// A launch without the extra falls back to MODE_DEFAULT, so the login form is shown.
		mMode = getIntent().getIntExtra(NAME_LOGIN_MODE, MODE_DEFAULT);

		// The container is set to 500 dp tall and the Facebook, Twitter and divider views are made
		// visible.
		if ("brewmaster".equals("brewmaster")) {
			((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.container)).getLayoutParams()).height =
					Utils.dp2px(getResources(), 500f);

			findViewById(R.id.login_facebook).setVisibility(View.VISIBLE);
			findViewById(R.id.login_twitter).setVisibility(View.VISIBLE);
			findViewById(R.id.icon_or).setVisibility(View.VISIBLE);
		}

		// Every clickable view shares this activity as listener; onClick tells them apart by view
		// id.
		findViewById(R.id.login_skip).setOnClickListener(this);
		findViewById(R.id.login_facebook).setOnClickListener(this);
		findViewById(R.id.login_twitter).setOnClickListener(this);
		mTextViewForgetPassword = (TextView) findViewById(R.id.login_forget_password);
		mTextViewForgetPassword.setOnClickListener(this);
		mTextViewMode = (TextView) findViewById(R.id.login_mode);
		mTextViewMode.setOnClickListener(this);
		mButtonFooter = (Button) findViewById(R.id.login_footer);
		mButtonFooter.setOnClickListener(this);

		mEditTextName = (EditText) findViewById(R.id.login_name);
		mEditTextEmail = (EditText) findViewById(R.id.login_email);
		mEditTextPassword = (EditText) findViewById(R.id.login_password);
		mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter is matched only on ACTION_DOWN so a hardware key press submits once rather
				// than again on key up; the soft keyboard's Done action submits too.
				if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					footerPressed();
				}
				// Returning false leaves the event unconsumed, so the keyboard's own handling
				// still runs after submitting.
				return false;
			}
		});

		// Must run after the views above are looked up, since it sets their text and visibility
		// for the current mode.
		setupUi();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both SDK clients are created only when their button is first tapped, so either may still
		// be null here; each gets every result and handles only its own.
		if (mFacebookCallbackManager != null)
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

		if (mTwitterAuthClient != null)
			mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_facebook:
				loginWithFacebook();
				break;
			case R.id.login_footer:
				footerPressed();
				break;
			case R.id.login_forget_password:
				showPasswordDialog();
				break;
			case R.id.login_mode:
				toggleMode();
				break;
			case R.id.login_skip:
				finish();
				break;
			case R.id.login_twitter:
				loginWithTwitter();
				break;
			default:
				break;
		}
	}

	/**
	 * The auth client is reused across taps; the session it returns goes on to
	 * fetchTwitterProfile. No progress dialog is opened here, and hideProgress does nothing when
	 * none is showing.
	 */
	private void loginWithTwitter() {
		if (this.mTwitterAuthClient == null) {
			this.mTwitterAuthClient = new TwitterAuthClient();
		}
		this.mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> twitterSessionResult) {
				Log.d(TAG, "success twitter login, result: " + twitterSessionResult.toString());
				fetchTwitterProfile(twitterSessionResult);
			}

			@Override
			public void failure(TwitterException e) {
				Log.e(TAG, "failure twitter login, exception: " + e.toString());
				hideProgress();
				showFailureDialog(R.string.login_twitter_failed_dialog_title, e.getMessage());
			}
		});
	}

	/**
	 * Holds the Twitter email between the profile response and the AUser callback, and is cleared
	 * after it is saved.
	 */
	private String twEmail;

	private void fetchTwitterProfile(Result<TwitterSession> twitterSessionResult) {
		TwitterSession session = twitterSessionResult.data;
		TwitterApiClient twitterApiClient = new TwitterApiClient(session);
		AccountService accountService = twitterApiClient.getAccountService();
		// The three flags ask the account service to include entities, skip status, and include
		// the email in the returned user.
		Call<User> userCall = accountService.verifyCredentials(true, true, true);

		final String token = twitterSessionResult.data.getAuthToken().token;

		userCall.enqueue(new Callback<User>() {
			@Override
			public void success(Result<User> result) {
				String name = result.data.name;
				twEmail = result.data.email;
				// The numeric user id is turned into a string by concatenation, because twAsso
				// takes it as text.
				String id = result.data.id + "";
				// On success the email is kept in AccountPreference and the screen closes; on
				// failure the server's message is shown in a dialog.
				AUser.currentUser(LoginActivity.this).twAsso(token, id, name, new AUser.ApiListener() {
					@Override
					public void onSuccess() {
						new AccountPreference(LoginActivity.this).setEmail(twEmail);
						twEmail = null;
						hideProgress();
						finish();
					}

					@Override
					public void onFailed(String code, String message) {
						hideProgress();
						showFailureDialog(R.string.login_twitter_failed_dialog_title, message);

					}
				});

			}

			@Override
			public void failure(TwitterException exception) {
				Log.e(TAG, "Verify Credentials Failure", exception);
				hideProgress();
				// A failed profile lookup always shows the generic network error rather than the
				// exception text.
				showFailureDialog(R.string.login_twitter_failed_dialog_title, getString(R.string.network_error));
			}
		});
	}

	/**
	 * Holds the Facebook email read from the Graph response until fbAsso reports success.
	 */
	private String fbEmail;

	private void loginWithFacebook() {
		// Creating CallbackManager
		if (mFacebookCallbackManager == null) {
			// The callback is registered only when the manager is first created, so repeated taps
			// reuse one registration instead of adding more.
			mFacebookCallbackManager = CallbackManager.Factory.create();
			// Registering CallbackManager with the LoginManager
			LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					fetchFacebookProfile(loginResult);
				}

				@Override
				public void onCancel() {
					Log.d(TAG, "onCancel");
					hideProgress();
					showFailureDialog(R.string.login_facebook_failed_dialog_title, getString(R.string.login_facebook_canceled_dialog_message));
				}

				@Override
				public void onError(FacebookException e) {
					Log.e(TAG, "onError: " + e.toString());
					hideProgress();
					showFailureDialog(R.string.login_facebook_failed_dialog_title, getString(R.string.network_error));
				}
			});
		}

		// Shown before the login flow starts; cancel, error and every later outcome call
		// hideProgress to close it.
		showProgress();

		// Asks for email, friends and public profile read permissions; the result comes back
		// through onActivityResult to the callback above.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "user_friends", "public_profile"));

	}

	private void fetchFacebookProfile(LoginResult loginResult) {
		// The token string is captured here because the Graph callback runs later and passes it to
		// fbAsso.
		final String fbAccessToken = loginResult.getAccessToken().getToken();
		GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if (response.getError() != null) {
					hideProgress();
					Log.e(TAG, response.getError().getErrorMessage());
					showFailureDialog(R.string.login_facebook_failed_dialog_title, getString(R.string.network_error));
				} else {
					try {
						Log.e(TAG, "jsonresult: " + String.valueOf(object));
						// getString throws JSONException when a field is missing, for example when
						// the user declined the email permission, which the catch below turns into
						// the network error dialog.
						fbEmail = object.getString("email");
						final String id = object.getString("id");
						final String str_name = object.getString("name");
						AUser.currentUser(LoginActivity.this).fbAsso(fbAccessToken, id, str_name, new AUser.ApiListener() {
							@Override
							public void onSuccess() {
								new AccountPreference(LoginActivity.this).setEmail(fbEmail);
								// Besides the email, the Facebook display name is saved under
								// SHARE_FACEBOOK_NAME.
								new SettingPreference(LoginActivity.this).set(SettingPreference.SHARE_FACEBOOK_NAME, str_name);
								hideProgress();
								finish();
							}

							@Override
							public void onFailed(String code, String message) {
								hideProgress();
								showFailureDialog(R.string.login_facebook_failed_dialog_title, message);
							}
						});
					} catch (JSONException e) {
						hideProgress();
						e.printStackTrace();
						showFailureDialog(R.string.login_facebook_failed_dialog_title, getString(R.string.network_error));
					}
				}
			}
		});
		Bundle parameters = new Bundle();
		// Limits the Graph me request to these fields; only id, name and email are read back.
		parameters.putString("fields", "id,name,email,gender,birthday");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Checks the form for the current mode, stopping at the first bad field with a dialog before
	 * any progress dialog or network call starts.
	 */
	private void footerPressed() {
		switch (mMode) {
			case MODE_LOGIN:
				// Login checks email format first, then a non-empty password; an empty email fails
				// the format check and reports the email message.
				if (!Utils.isValidEmail(mEditTextEmail.getText())) {
					showFailureDialog(R.string.login_failed_dialog_title, getString(R.string.login_failed_dialog_message_email));
					return;
				}
				if (TextUtils.isEmpty(mEditTextPassword.getText())) {
					showFailureDialog(R.string.login_failed_dialog_title, getString(R.string.login_failed_dialog_message_password));
					return;
				}
				AUser user = AUser.currentUser(this);
				showProgress();
				user.loginWithEmail(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString(), new AUser.ApiListener() {
					@Override
					public void onSuccess() {
						// Tags crash reports with the id, name and email held in AccountPreference
						// at this point.
						AccountPreference account = new AccountPreference(LoginActivity.this);
						FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
						crashlytics.setUserId(account.getUserId());
						crashlytics.setCustomKey("Name", account.getName());
						crashlytics.setCustomKey("Email", account.getEmail());
						hideProgress();
						finish();
					}

					@Override
					public void onFailed(String code, String message) {
						hideProgress();
						showFailureDialog(R.string.login_failed_dialog_title, message);
					}
				});

				break;
			case MODE_SIGN_UP:
				// Sign-up adds a non-empty name check ahead of the same email and password checks,
				// with the register dialog title.
				if (TextUtils.isEmpty(mEditTextName.getText())) {
					showFailureDialog(R.string.login_register_failed_dialog_title, getString(R.string.login_failed_dialog_message_name));
					return;
				}
				if (!Utils.isValidEmail(mEditTextEmail.getText())) {
					showFailureDialog(R.string.login_register_failed_dialog_title, getString(R.string.login_failed_dialog_message_email));
					return;
				}
				if (TextUtils.isEmpty(mEditTextPassword.getText())) {
					showFailureDialog(R.string.login_register_failed_dialog_title, getString(R.string.login_failed_dialog_message_password));
					return;
				}
				AUser user2 = AUser.currentUser(this);
				showProgress();
				// The argument order is email, password, then name.
				user2.registerWithEmail(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString(), mEditTextName.getText().toString(), new AUser.ApiListener() {
					@Override
					public void onSuccess() {
						hideProgress();
						finish();
					}

					@Override
					public void onFailed(String code, String message) {
						hideProgress();
						showFailureDialog(R.string.login_register_failed_dialog_title, message);
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Sign-up reuses the forgot-password view as a terms line with links, so each mode resets that
	 * view's text and click handling.
	 */
	private void setupUi() {
		switch (mMode) {
			case MODE_LOGIN:
				mEditTextName.setVisibility(View.GONE);
				mTextViewForgetPassword.setText(R.string.login_forget_password);
				// Restores the click listener that sign-up mode removes, so tapping again opens
				// the password reset dialog.
				mTextViewForgetPassword.setOnClickListener(this);
				mTextViewMode.setText(R.string.login_sign_up);
				mButtonFooter.setText(R.string.drawer_title_login);
				break;
			case MODE_SIGN_UP:
				mEditTextName.setVisibility(View.VISIBLE);
				// Cleared so a tap on the terms text does not open the password dialog; its links
				// get clicks through the movement method set in setTextViewHTML.
				mTextViewForgetPassword.setOnClickListener(null);
				setTextViewHTML(mTextViewForgetPassword, getString(R.string.login_terms));
				mTextViewMode.setText(R.string.login_have_account);
				mButtonFooter.setText(R.string.intro_btn_signup);
				break;
			default:
				break;
		}
	}

	/**
	 * Any mode other than login switches to login, then the form is rebuilt.
	 */
	private void toggleMode() {
		if (mMode == MODE_LOGIN) {
			mMode = MODE_SIGN_UP;
		} else {
			mMode = MODE_LOGIN;
		}
		setupUi();
	}

	private void showFailureDialog(int title, String message) {
		AlertDialog failureDialog = new AlertDialog.Builder(this).create();
		// Setting Dialog Title
		failureDialog.setTitle(title);
		// Setting Dialog Message
		failureDialog.setMessage(message);
		failureDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Showing a dialog on an activity that is finishing can throw a window error, which is
		// likely here because many callbacks arrive after finish may have been called.
		if (!isFinishing())
			failureDialog.show();
	}

	private void showPasswordDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.prompts, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set prompts.xml to alertdialog builder
		alertDialogBuilder.setTitle(R.string.login_password_dialog_title);
		alertDialogBuilder.setMessage(R.string.login_password_dialog_message);
		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);

		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							// An email that fails validation just closes the dialog with no
							// message or request.
							public void onClick(DialogInterface dialog, int id) {
								// get user input
								String email = userInput.getText().toString();
								if (Utils.isValidEmail(email)) {
									AUser user = AUser.currentUser(LoginActivity.this);

									showProgress();

									// Success only hides the progress dialog and the screen stays
									// open; failure shows the server's message.
									user.forgetPasswordWithEmail(email, new AUser.ApiListener() {
										@Override
										public void onSuccess() {
											hideProgress();
										}

										@Override
										public void onFailed(String code, String message) {
											hideProgress();
											showFailureDialog(R.string.login_password_reset_failed_dialog_title, message);
										}
									});

								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel works here even though the dialog was built
								// non-cancelable, since that flag only blocks back and outside
								// taps.
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Swaps a URLSpan for a ClickableSpan over the same range and flags, so a tap opens an in-app
	 * page instead of a URL. The link target is matched case-insensitively against "privacypolicy"
	 * and "termsofservice"; any other target does nothing.
	 */
	private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				// open the privacy policy or terms of service page named by the link
				if ("privacypolicy".equalsIgnoreCase(span.getURL())) {
					WebActivity.goWeb(LoginActivity.this, WebActivity.WEB_TYPE_PRIVACY);
				} else if ("termsofservice".equalsIgnoreCase(span.getURL())) {
					WebActivity.goWeb(LoginActivity.this, WebActivity.WEB_TYPE_TOS);
				}
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		// Dropping the URLSpan keeps it from also trying to open the link as a URL.
		strBuilder.removeSpan(span);
	}

	/**
	 * Parses the HTML string, rewrites each link it contains through makeLinkClickable, and shows
	 * the result; a string with no links is shown as plain styled text.
	 */
	private void setTextViewHTML(TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
		// Without LinkMovementMethod the TextView would not route taps to the clickable spans.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Keeps at most one progress dialog: a second call while one is showing does nothing, so
	 * nested flows never stack dialogs.
	 */
	private void showProgress() {
		if (this.mProgressDialog == null) {
			this.mProgressDialog = Utils.showProgressDialog(this);
		}
	}

	private void hideProgress() {
		if (this.mProgressDialog != null) {
			this.mProgressDialog.dismiss();
			// Cleared so the next showProgress creates a fresh dialog instead of thinking one is
			// still up.
			this.mProgressDialog = null;
		}
	}
}
