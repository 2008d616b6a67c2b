/*
 * Main screen of the app. It sets up Firebase (only when notifications are enabled) and
 * Crashlytics before the base class starts, listens for offline download errors and builds the
 * draggable Joystick panel. The start flow shows either the new-user form or the saved portal
 * list. Server settings are loaded when the server's hash changes and are then applied. It also
 * handles barcode scans that supply a server address, push-notification intents that may switch
 * the active account, Back while the portal list is open, and a notice when the app starts
 * offline.
 */
package com.midavel.market.developers;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.OldMenuActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.web.WebViewFragment;
import com.midavel.market.developers.login.LoginForm;
import com.midavel.market.developers.login.PortalConfig;
import com.midavel.market.developers.login.Portals;
import com.midavel.market.developers.login.PortalsFragment;
import com.midavel.tools.functional.Fn;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OldMenuActivity implements OfflineManager.ErrorDownloadingListener, AppActivity.KeyInterceptor {
	private Joystick joystick;

	@Override
	public String getMobileAppFolder() {
		// First path segment of the server URL: a path such as /a/b yields "a", and an empty path
		// yields an empty string.
		final List<String> paths = Uri.parse(PortalConfig.serverUrl.toString()).getPathSegments();
		return paths.isEmpty() ? "" : paths.get(0);
	}

	@Override
	public void onError(final String name) {
		// A missing download falls back to the portal list, closes both splash indicators and
		// names the missing file in the message.
		TopmostFragments.show(PortalsFragment.class);
		mSplashController.hidePopupLoader();
		mSplashController.hide();
		MessageBoxFragment.show(getString(R.string.downloading_files_error_download),
				getString(R.string.downloading_file_not_found, name));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.useNotifications)) {
			boolean isInitialized = false;
			// Looks for an existing default app first, because initializing the default
			// FirebaseApp a second time throws.
			for (final FirebaseApp app : FirebaseApp.getApps(this)) {
				if (app.getName().equals(FirebaseApp.DEFAULT_APP_NAME)) {
					isInitialized = true;
				}
			}
			if (!isInitialized) {
				FirebaseApp.initializeApp(this, getFirebaseOptions());
			}
		}
		Fabric.with(this, new Crashlytics());
		super.onCreate(savedInstanceState);
		getOfflineManager().setDownloadingListener(this);
		// Joystick finds its views through findViewById, so it is built only after the base
		// onCreate has run.
		joystick = new Joystick(this);
	}

	@SuppressWarnings("HardCodedStringLiteral")
	private FirebaseOptions getFirebaseOptions() {
		return new FirebaseOptions.Builder()
				.setApplicationId(getString(R.string.app_id))
				.setGcmSenderId(getString(R.string.sender_id))
				.build();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9009: barcode capture request
		if (requestCode == 9009) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					// The scanned text is put into the login form's server field, and that same
					// address starts the portal configuration.
					final Barcode barcode = data.getParcelableExtra("Barcode");
					final String server = barcode.displayValue;
					LoginForm.insertServerIntoField(server);
					(new PortalConfig(this, false)).execute(Utils.makeValidUrl(server.trim()));
				} else {
					LoginForm.showErrorMessage(getString(R.string.barcode_failure));
				}
			} else if (resultCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
				// camera permission missing
				LoginForm.showErrorMessage(getString(R.string.barcode_permission_required));
			} else {
				LoginForm.showErrorMessage(getString(R.string.barcode_error));
			}
		}
	}

	@Override
	public boolean interceptKey(final int keyCode, final KeyEvent event) {
		// Only the release of Back is handled, and it undoes what opening the account list did.
		// Every other key returns false so it passes on.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			unregisterKeyEventInterceptor(this);
			TopmostFragments.remove(PortalsFragment.class);
			runOnUiThread(() -> joystick.getView().setVisibility(View.VISIBLE));
			drawerController.unlockDrawers();
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resetting the position uses fixed margins, so it does not matter that the screen size is
		// refreshed afterwards.
		joystick.moveToInitialPosition();
		joystick.handleRotation();
	}

	@Override
	public void onDestroy() {
		getOfflineManager().removeDownloadingListener();
		super.onDestroy();
	}

	@Override
	public void showStartFragment() {
		super.showStartFragment();
		Portals.initialize(this);
		// With no saved portals the user goes straight to adding one; otherwise the portal list is
		// shown.
		if (Portals.read(this).isEmpty()) {
			LoginForm.addNewUser();
		} else {
			TopmostFragments.show(PortalsFragment.class);
		}
		mSplashController.hide();
	}

	@Override
	public void resolveGetSettings() {
		String hash = siteMap.get().getHash();
		String settingsUrl = siteMap.get().getSettings();

		JSONObject jsonAppConfig = null;
		if (hash != null && !hash.isEmpty() && settingsUrl != null && !settingsUrl.isEmpty()) {
			// Settings are fetched again only when the server hash differs, compared ignoring
			// case, from the stored one. The HTTP cache is tried first and then the offline copy.
			if (mPref.getLastServerHash() == null || !mPref.getLastServerHash().equalsIgnoreCase(hash)) {
				mPref.setLastServerHash(hash);
				settingsUrl = UrlRecognizer.getFinalURL(settingsUrl);
				String settings = null;
				if (settingsUrl != null && !settingsUrl.isEmpty()) {
					settings = CacheManager.getHttpStorage().get(settingsUrl, String.class);
				}
				if (settings == null) {
					settings = getOfflineManager().getSettings(this, siteMap.get().getServer());
				}
				mPref.setLastServerSettings(settings);
			}
			// Parses the stored settings, whether they were saved just now or by an earlier call
			// with the same hash; text that is not valid JSON leaves the config null.
			String appConfigString = mPref.getLastServerSettings();
			if (appConfigString != null && !appConfigString.isEmpty()) {
				try {
					jsonAppConfig = new JSONObject(appConfigString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A missing hash, empty settings or a parse failure all end up as an empty object, so
		// saving and applying always run.
		if (jsonAppConfig == null) {
			jsonAppConfig = new JSONObject();
		}
		getOfflineManager().saveSettings(this, siteMap.get().getServer(), jsonAppConfig.toString());
		mAppConfigInitializer.asyncApplyServerConfig(jsonAppConfig, null);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		final Bundle args = intent.getExtras();
		String messageParams = null;
		if (args != null) {
			messageParams = args.getString("messageParams");
		}
		if (messageParams != null) {
			try {
				final JSONObject messageParamsJSON = new JSONObject(messageParams);
				final boolean isAppRunning = args.getBoolean("app_was_running");

				// Across the branches below, this runs exactly once for each intent that has
				// message parameters. The flag passed to it is true when the app was not running.
				final Fn.VoidProcedure putNotificationProcedure = () -> PushNotifications.put(messageParamsJSON, !isAppRunning);
				final String targetId = messageParamsJSON.optString("target", null);
				UserAccount target = null;
				if (targetId != null) {
					target = AccountStorage.findByPushNotificationId(targetId);
				}
				final UserAccount currentlySelected = AccountStorage.fromPreferences(this);

				// A switch is needed only when the target account is known and the app was started
				// from the notification.
				final boolean isSwitchNeeded = target != null && !isAppRunning;
				final boolean isAlreadyCurrent = target != null && currentlySelected != null && target.equals(currentlySelected);

				// A target id that finds no stored account still counts as not current, so the
				// notification is recorded here.
				if (targetId == null || isSwitchNeeded || !isAlreadyCurrent) {
					putNotificationProcedure.call();
					if (isSwitchNeeded) {
						// Stores a synthetic successful login for the target so that the cold
						// start opens under that account.
						Authorization.saveData(target, "", Authorization.newFakeSuccessAuthorizationResponse());
					}
				}

				if (target != null) {
					// An account that is already current with the app running skipped the block
					// above, so the notification is recorded here instead.
					if (isAlreadyCurrent) {
						if (!isSwitchNeeded) {
							putNotificationProcedure.call();
						}
					} else {
						final String checkoutUrlPath = Utils.getCheckoutUrlPath();
						final UserAccount targetAccount = target;
						// Logs in to the target's checkout path in the background. Only on success
						// is it saved, and a running app restarts to take it up.
						Authorization.asyncRequest(Utils.appendUrlPath(target.serverUrl, checkoutUrlPath), target.login, target.password, Authorization.Cookie.IGNORE, null,
								(response) -> {
									if (response.responseStatus == RequestState.Success) {
										Authorization.saveData(targetAccount, checkoutUrlPath, response);
										if (isAppRunning) {
											Utils.restartTheApp(this);
										}
									}
								});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setupInterface() {
		// Fresco and the launch mode are set up before the base interface setup runs.
		initializeFresco(getApplicationContext(), NetUtils.getOkHttpClient());
		getOfflineManager().setLaunchMode(getAppConfig().offline.launchMode);
		super.setupInterface();
	}

	@Override
	public void onPreparationDone() {
		mSplashController.hidePopupLoader();
		// In ONLINE mode without a network, startup stops at the portal list with a no-connection
		// message instead of continuing preparation.
		if (getOfflineManager().getLaunchMode() == OfflineManager.LaunchMode.ONLINE && !NetUtils.isNetworkAvailable(this)) {
			TopmostFragments.show(PortalsFragment.class);
			MessageBoxFragment.show(getString(R.string.accountDataMessageBoxTitle), getString(R.string.noInternetConnection));
			mSplashController.hide();
		} else {
			super.onPreparationDone();
		}
	}

	@Override
	public void onEndDownloadingList() {
		// Newly downloaded files are handled before preparation is reported as done.
		getOfflineManager().handleNewFiles();
		onPreparationDone();
	}

	@Override
	protected void initAccountStorage() {
		NetUtils.initWithoutAccountStorage(this);
	}

	@Override
	public void showFirstPage(final Page page) {
		super.showFirstPage(page);
		runOnUiThread(() -> {
			final OfflineManager.LaunchMode launchMode = getOfflineManager().getLaunchMode();
			final Page currentPage = getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage();
			// Since && binds tighter than ||, the network check applies only to MIXED mode, and
			// OFFLINE mode always shows the notice.
			if ((launchMode == OfflineManager.LaunchMode.OFFLINE || launchMode == OfflineManager.LaunchMode.MIXED && !NetUtils.isNetworkAvailable(this))
					&& currentPage != null && currentPage.getFragment() != null) {
				final Fragment fragment = currentPage.getFragment();
				JSONObject params = new JSONObject();
				try {
					params.put("owner", fragment);
					params.put("message", "Выполнен запуск в offline режиме");
					params.put("color", "#f09f06");
					params.put("textColor", "#ffffff");
					params.put("isGlobal", "true");
					// Hides after 2000 milliseconds. The popup is attached globally to the current
					// page's fragment, which is cast to WebViewFragment when it is shown.
					params.put("autoHideTimeout", 2000);
					final PopupNotificationsManager popupManager = getNotificationsManager();
					popupManager.handleAddAction(params);
					popupManager.handleShowAction((WebViewFragment) currentPage.getFragment(), params);
				} catch (JSONException e) {
					e.printStackTrace();
					// If the popup parameters cannot be built, the same text is shown as a long
					// Toast instead.
					Toast.makeText(this, "Выполнен запуск в offline режиме", Toast.LENGTH_LONG).show();
				}
			}
			// Once the first page is shown, the joystick becomes visible whatever the launch mode.
			joystick.getView().setVisibility(View.VISIBLE);
		});
	}
}
