/*
 * Login screen: it collects a user name and password, or starts a Facebook, Google or biometric
 * sign-in, sends it through getApi(), and reports the result to the host activity through
 * Listener. myAttach requires the host to implement Listener. When Constants allow it and the
 * matching checkbox is ticked, typed credentials are kept in the "PREFERENCES" shared preferences,
 * with the password encrypted from API 23 on. After a successful password login a BiometricHelper
 * may offer to store the credentials, and on a later visit it may prompt to log in with them. The
 * three instance login paths share the same success handling: redirect handling on Main, then any
 * "notifications" array found under "user".
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLoginFragment extends BaseFragment implements WeakEventsManager.WeakEventsListener{
	private static final String EMAIL = "email";


	private static final String LOG_TAG = AccountLoginFragment.class.getSimpleName();

	/**
	 * Casts the host activity to Listener, so a host that does not implement it fails here with a
	 * ClassCastException instead of at the first callback.
	 */
	@Override
	public void myAttach(Activity activity) {
		super.myAttach(activity);
		try {
			listener = (Listener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AccountLoginListener");
		}
	}

	/**
	 * Set only by myAttach. The click and API callbacks call it without a null check; only onStop
	 * guards it.
	 */
	private Listener listener;
	/**
	 * Created in onCreateView only on API 23+ and when BiometricHelper.CanUse passes; otherwise it
	 * stays null, and every later use checks for that.
	 */
	BiometricHelper biometricHelper;

	public interface Listener {
		void onCloseLoginDialog();
	    void onLoginSuccess();
	    void onLoginFail(Response response);
	    void onCreateAccount();
	    void onForgotPassword();
	    void onLoginStop();
	    void onHandleNotifications(JSONArray notifications, int id);
	}

	/**
	 * Tells the host that the login screen is stopping before the fragment itself stops. The null
	 * check covers a stop without a prior myAttach.
	 */
	@Override
	public void onStop() {
		if (listener != null) {
			listener.onLoginStop();
		}
		
		super.onStop();
	}

	/**
	 * For each remember option, a disabled Constants flag hides its checkbox. Otherwise the
	 * checkbox state and field text are restored from preferences. Unticking a box clears its
	 * stored value at once, but ticking only records the choice; the value itself is written by
	 * login(String,String) at the next attempt.
	 */
	private void initSaveUserInfo(final View allView, final Activity activity){
		final SharedPreferences sp = activity.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

		final CheckBox savePassword = (CheckBox)allView.findViewById(R.id.save_password);
		if (!Constants.SAVE_PASSWORD) {
			savePassword.setVisibility(View.GONE);
		}
		else{
			savePassword.setChecked(sp.getBoolean("SAVE_PASSWORD_PREFERENCE",false));
			savePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editorNew = sp.edit();
					editorNew.putBoolean("SAVE_PASSWORD_PREFERENCE", isChecked);
					if (!isChecked) {
						editorNew.putString("PASSWORD_PREFERENCE","");
					}
					editorNew.apply();

				}
			});
			((EditText)allView.findViewById(R.id.passwordText)).setText(getSavedPassword(sp));
		}
		final CheckBox saveUserName = (CheckBox)allView.findViewById(R.id.save_user_name);
		if (!Constants.SAVE_USER) {
			saveUserName.setVisibility(View.GONE);
		}
		else{
			saveUserName.setChecked(sp.getBoolean("SAVE_USER_NAME_PREFERENCE",false));
			saveUserName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editorNew = sp.edit();
					editorNew.putBoolean("SAVE_USER_NAME_PREFERENCE", isChecked);
					if (!isChecked) {
						editorNew.putString("USER_NAME_PREFERENCE","");
					}
					editorNew.apply();
					
				}
			});
			((EditText)allView.findViewById(R.id.nameText)).setText(sp.getString("USER_NAME_PREFERENCE",""));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.login_menu, container, false);

		// Biometric support requires API 23 (M); below that biometricHelper stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (BiometricHelper.CanUse(getContext())) {
				biometricHelper = new BiometricHelper();
				biometricHelper.Build(getContext(), getActivity());
			}
		}

		// Only the tablet layout has these close buttons, and both dismiss the dialog through the
		// listener.
		if (Constants.TABLET) {
            view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseLoginDialog();
                }
            });

            view.findViewById(R.id.closeButtonBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseLoginDialog();
                }
            });

            addDialogHeightListener(view);
		}

        addCloseKeyboardFeature(view.findViewById(R.id.allContent));


		final EditText nameText = (EditText)view.findViewById(R.id.nameText);
    	getFontManager().setFont(nameText, FontManager.Semi_Bold);
		final EditText passwordText = (EditText)view.findViewById(R.id.passwordText);
		getFontManager().setFont(passwordText, FontManager.Semi_Bold);

		// The IME "done" key on the password field submits exactly as the login button does. Other
		// editor actions return false so default handling continues.
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					login(nameText, passwordText);
					return true;
				}
				return false;
			}
		});

	    view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(nameText, passwordText);
			}
		});

	    view.findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				listener.onCreateAccount();
			}
		});

	    view.findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				listener.onForgotPassword();
			}
		});

		// Both social logins need Main's Facebook callback manager and Google sign-in client, so
		// none of this is wired when no activity is attached.
		final Main  main = (Main) getActivity();
		if (main != null) {
			final Button loginButton = (Button) view.findViewById(R.id.facebook_button);
			if (loginButton != null) {

				// Registers on the shared LoginManager through Main's callback manager. On success
				// the access token string and user id go to loginFacebook. Cancel and error do
				// nothing, so no progress bar or listener call follows them.
				LoginManager.getInstance().registerCallback(main.GetCallbackManager(),
						new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult loginResult) {
								if (loginResult != null && loginResult.getAccessToken() != null) {
									loginFacebook(loginResult.getAccessToken().getToken(),
											loginResult.getAccessToken().getUserId());
								}
							}

							@Override
							public void onCancel() {
							}

							@Override
							public void onError(FacebookException exception) {
							}
						});

				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logging out first drops any current Facebook session before a new login
						// is started. The login asks only for the "email" read permission.
						LoginManager.getInstance().logOut();
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
						List<String> permissionNeeds = new ArrayList<>();
						permissionNeeds.add(EMAIL);
						LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissionNeeds);
					}
				});

			}



			// Subscribes this fragment to Main's googleSignInChange events. OnEvent acts only when
			// the event parameter is a GoogleSignInAccount.
			main.googleSignInChange.Add(this);

			final Button googleSignIn = (Button) view.findViewById(R.id.google_button);
			if (googleSignIn != null) {
				view.findViewById(R.id.google_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// start a google login sequence...
						if (main.GetGoogleSignInClient() != null) {
							// Without a sign-in client from Main the button does nothing. The
							// intent is started on Main with Main.RC_SIGN_IN, so the activity
							// receives the result.
							Intent signInIntent = main.GetGoogleSignInClient().getSignInIntent();
							main.startActivityForResult(signInIntent, Main.RC_SIGN_IN);
						}
					}
				});
			}

		}
		
		initSaveUserInfo(view, getActivity());

		// The shared hint view is hidden unless both remember options are enabled.
		if (!Constants.SAVE_USER || !Constants.SAVE_PASSWORD){
			View tv = view.findViewById(R.id.textView2);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		// Each time the view is built the biometric flag is reset. If credentials were stored
		// earlier, the biometric prompt is posted 100 ms later. The activity is checked again when
		// it runs because the fragment may have been detached meanwhile.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (biometricHelper != null) {
				biometricHelper.setLoginFromBiometrics(false);
				if (biometricHelper.getSaved()) {
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							final FragmentActivity fragmentActivity = getActivity();
							if (fragmentActivity == null) {
								return;
							}
							biometricHelper.ShowLogin(getContext(), fragmentActivity, getTransilations(), new BiometricHelper.FinishListener() {
								@Override
								public void onFinish(boolean successful) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										if (successful) {
											try {
												// Both stored values are decrypted before anything
												// is posted. The flag is set just before login so
												// its success path skips offering to save the same
												// credentials again. A decryption failure only shows
												// a toast.
												final String user = biometricHelper.decript(biometricHelper.getUser());
												final String password = biometricHelper.decript(biometricHelper.getPassword());
												view.post(new Runnable() {
													@Override
													public void run() {
														biometricHelper.setLoginFromBiometrics(true);
														login(user, password);
													}
												});
											} catch (Exception ex) {
												view.post(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(view.getContext(), "biometric login failed", Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
									}
								}
							});
						}
					}, 100);
				}
			}
		}

		return view;
	}
	
	private SharedPreferences getSharedPreferences(){
		return getActivity().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
	}
	
	/**
	 * Checks the fields in order, so with both empty only "empty name" is shown and no request is
	 * made.
	 */
	public void login(TextView nameText , TextView passwordText){
		hideSoftKeyboard();
		
		String name = nameText.getText().toString();
		if (name.length() == 0) {
			Toast.makeText(getActivity(), "empty name", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String password = passwordText.getText().toString();
		if (password.length() == 0) {
			Toast.makeText(getActivity(), "empty password", Toast.LENGTH_SHORT).show();
			return;
		}
		
		login(name, password);
	}

	/**
	 * Sends a Google ID token. On success the response goes through redirect handling and
	 * notifications before onLoginSuccess, which runs even with no activity attached. On error
	 * only notifications are handled before onLoginFail.
	 */
	public void loginGoogle(String token){
		showProgressBar();
		getApi().loginGoogle(token, new RalnoRelAPI.LoginResponseListener() {
			@Override
			public void onLoginResponse(Response response) {
				Main main = (Main)getActivity();
				if (main != null) {
					// The redirect is tried on the whole response first. Only if Main returns
					// false, and the object is non-null, is it tried again on the nested "user"
					// object.
					if (!main.handleRedirect(response.object)) {
						if (response.object != null) {
							main.handleRedirect(response.object.optJSONObject("user"));
						}
					}

				}
				handleNotifications(response.object);

				hideProgressBar();
				listener.onLoginSuccess();

			}

			@Override
			public void onLoginError(Response response) {
				handleNotifications(response.object);

				hideProgressBar();

				listener.onLoginFail(response);
			}
		});
	}

	/**
	 * Same flow as loginGoogle, but it sends the Facebook access token together with the Facebook
	 * user id.
	 */
	public void loginFacebook(String token, String id){
		showProgressBar();
		getApi().loginFacebook(token, id, new RalnoRelAPI.LoginResponseListener() {
			@Override
			public void onLoginResponse(Response response) {

				Main main = (Main)getActivity();
				if (main != null) {
					if (!main.handleRedirect(response.object)) {
						if (response.object != null) {
							main.handleRedirect(response.object.optJSONObject("user"));
						}
					}

				}
				handleNotifications(response.object);

				hideProgressBar();

				listener.onLoginSuccess();

			}

			@Override
			public void onLoginError(Response response) {
				handleNotifications(response.object);
				
				hideProgressBar();

				listener.onLoginFail(response);
			}
		});
	}

	/**
	 * The remembered password, kept encrypted from Android 6 on, where the key store holds AES keys.
	 * One that can't be read back is cleared and not used.
	 */
	static String getSavedPassword(SharedPreferences sp) {
		String saved = sp.getString("PASSWORD_PREFERENCE", "");
		// Below API 23 the value is stored in plain text and returned as is. An empty value is
		// returned without any decryption attempt.
		if (saved.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return saved;
		}
		try {
			return BiometricHelper.decriptSavedPassword(saved);
		} catch (Exception e) {
			// Clearing the stored value means later calls return "" straight away instead of
			// failing to decrypt again.
			sp.edit().putString("PASSWORD_PREFERENCE", "").apply();
			return "";
		}
	}

	/**
	 * Static, so an attached fragment is not needed. It runs only when both remember features are
	 * enabled and both boxes are ticked; every other case calls result.OnError(true) at once.
	 * Success and failure pass true, and no redirect or notification handling happens here.
	 */
	public static void loginWithSavedCredentials(final IResult<Boolean, Boolean> result, Main main, RalnoRelAPI mApi){
		if (Constants.SAVE_USER&&Constants.SAVE_PASSWORD){
			SharedPreferences sp = main.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
			boolean saveName = sp.getBoolean("SAVE_USER_NAME_PREFERENCE", false);
			boolean savePass = sp.getBoolean("SAVE_PASSWORD_PREFERENCE", false);
			if (saveName&&savePass){
				mApi.login(sp.getString("USER_NAME_PREFERENCE",""),
						getSavedPassword(sp), new RalnoRelAPI.LoginResponseListener() {
					@Override
					public void onLoginResponse(Response response) {
						result.OnResult(true);
					}

					@Override
					public void onLoginError(Response response) {
						result.OnError(true);
					}
				});
			}
			else result.OnError(true);
		}
		else result.OnError(true);

	}
	
	/**
	 * The remember preferences are written before the request is sent, so a failed login still
	 * leaves the name and password stored.
	 */
	public void login(final String name, final String password) {
		
		SharedPreferences sp = getActivity().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (Constants.SAVE_USER) {
			if (sp.getBoolean("SAVE_USER_NAME_PREFERENCE", false)) {
				editor.putString("USER_NAME_PREFERENCE", name);
			} else {
				editor.putString("USER_NAME_PREFERENCE", "");
			}
		}
		if (Constants.SAVE_PASSWORD) {
			if (sp.getBoolean("SAVE_PASSWORD_PREFERENCE", false)) {
				try {
					// Encrypted on API 23+. If encryption throws, an empty string is stored rather
					// than the plain password.
					editor.putString("PASSWORD_PREFERENCE", Build.VERSION.SDK_INT < Build.VERSION_CODES.M
							? password : BiometricHelper.encriptSavedPassword(password));
				} catch (Exception e) {
					editor.putString("PASSWORD_PREFERENCE", "");
				}
			} else {
				editor.putString("PASSWORD_PREFERENCE", "");
			}
		}
		editor.apply();


		showProgressBar();
		
		
		getApi().login(name, password, new RalnoRelAPI.LoginResponseListener() {
			@Override
			public void onLoginResponse(Response response) {
				
				Main main = (Main)getActivity();
				if (main != null) {
					if (!main.handleRedirect(response.object)) {
						if (response.object != null) {
							main.handleRedirect(response.object.optJSONObject("user"));
						}
					}

				}
				handleNotifications(response.object);
				
				hideProgressBar();
				
				// The save prompt appears only when biometricHelper exists, on API 23+, when
				// getCanceled() is at most 2, and when this login did not itself come from
				// biometrics. For example, with getCanceled() at 3, onLoginSuccess fires
				// immediately. When the prompt is shown, onLoginSuccess waits for it to finish,
				// whether or not saving succeeded.
				if ((biometricHelper!=null)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& biometricHelper.getCanceled() <= 2
							&& !biometricHelper.getLoginFromBiometrics()) {
						biometricHelper.ShowSave(getContext(), getActivity(), getTransilations(), new BiometricHelper.FinishListener() {
							@Override
							public void onFinish(boolean successful) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (successful) {
										try {
											biometricHelper.setUser(biometricHelper.encript(name));
											biometricHelper.setPassword(biometricHelper.encript(password));
											biometricHelper.setSaved(true);
										} catch (Exception ex) {
											if (getActivity() != null) {
												Toast.makeText(getActivity(), "could not save credentials", Toast.LENGTH_SHORT).show();
											}
										}
									}
								}
								// Reset after the prompt closes, so the next manual login is not
								// treated as biometric.
								biometricHelper.setLoginFromBiometrics(false);
								listener.onLoginSuccess();
							}
						});
					} else {
						if (biometricHelper != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								biometricHelper.setLoginFromBiometrics(false);
							}
						}
						listener.onLoginSuccess();
					}
				} else {
					listener.onLoginSuccess();
				}
				
			}

			@Override
			public void onLoginError(Response response) {
				handleNotifications(response.object);
				
				hideProgressBar();

				// The listener hears about the failure before the biometric flag is reset.
				listener.onLoginFail(response);
				
				if ((biometricHelper!=null)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						biometricHelper.setLoginFromBiometrics(false);
					}
				}
			}
		});
	}

	/**
	 * Reads the "notifications" array from the "user" object and passes it with id 0. A response
	 * without "user" makes getJSONObject throw; that exception is caught and printed, so such
	 * responses are skipped.
	 */
	void handleNotifications(JSONObject jObject){
		if (jObject != null) {
			try {
				JSONObject user = jObject.getJSONObject("user");
				
				if (user.has("notifications")) {
					JSONArray notifications = user.getJSONArray("notifications");
					listener.onHandleNotifications(notifications, 0);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts loginGoogle with the account's ID token, but only while the fragment is attached to
	 * an activity.
	 */
	@Override
	public void OnEvent(Object param) {
		if (param instanceof GoogleSignInAccount){
			GoogleSignInAccount account = (GoogleSignInAccount)param;
			if (getActivity() != null) {
				loginGoogle(account.getIdToken());
			}
		}
	}
}
