/*
 * Parses the bundled config.json into a read-only description of the app: auth providers, store
 * subscription SKUs, tabs, settings pages, help screens, font sizes, timeline sets, external and
 * alias domains, and the paywall. The constructor parses the JSON once and then runs one loader
 * per section, and each loader fills its own field. Required sections or malformed values throw
 * IllegalArgumentException, so a BoltConfig only exists when the whole config passes validation.
 * Optional sections fall back to defaults or empty collections. After construction the lookup
 * methods (tab, helpScreen, getAuthConfigForKey, fontSizeIndexForSize,
 * getInjectedQueryParamsForUrl and others) read these collections. Timeline set selections are the
 * only state written back, and they go to UserDefaults.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.ImplicitFlowWithRenewableAccessTokenWebLoginProvider;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoltConfig
{
	/**
	 * Input type of one sign-in form field, read from the type half of each name/type pair in
	 * PugpigAuthConfig.params.
	 */
	public enum AuthConfigParamType
	{
		text, password, email, unknown;

		/**
		 * Exact, case-sensitive match. Any other string, such as "Email", gives unknown instead of
		 * an error.
		 */
		static AuthConfigParamType fromString(String typeString)
		{
			switch (typeString)
			{
				case "text":
					return text;
				case "password":
					return password;
				case "email":
					return email;
				default:
					return unknown;
			}
		}
	}

	/**
	 * Common data for one entry of the "auth" array. key is the provider's "name" and is what
	 * getAuthConfigForKey and the required_auth check match against.
	 */
	public static abstract class AuthConfig
	{
		public final String key;
		public String type;
		public final URL url;
		public final boolean allowRegistration;
		
		AuthConfig(String key, String type, URL url, boolean allowRegistration)
		{
			this.key = key;
			this.type = type;
			this.url = url;
			this.allowRegistration = allowRegistration;
		}

		/**
		 * Each subclass decides which login flow object drives its sign-in.
		 */
		public abstract LoginProvider getLoginProvider();
	}

	/**
	 * Form-based provider built for the "Pugpig" and "PugpigVoucher" types. loadAuthProviders only
	 * creates one when at least one valid parameter pair was parsed.
	 */
	public static class PugpigAuthConfig extends AuthConfig
	{
		// array consisting of <name> <type [AuthConfigParamType]>
		public final ArrayList<String> params;
		public final boolean showHelpLink;
		public final boolean showForgottenPasswordLink;
		PugpigAuthConfig(String key, String type, URL url, ArrayList<String> params,
				boolean showHelpLink, boolean showForgottenPasswordLink, boolean allowRegistration)
		{
			super(key, type, url, allowRegistration);
			this.params = params;
			this.showHelpLink = showHelpLink;
			this.showForgottenPasswordLink = showForgottenPasswordLink;
		}

		/**
		 * Index counts pairs, not list slots. For params ["user","text","pw","password"],
		 * nameForParameter(1) reads slot 2 and gives "pw", and typeForParameter(1) reads slot 3
		 * and gives password.
		 */
		public String nameForParameter(int parameterIndex) {
			return params.get(parameterIndex*2);
		}

		public BoltConfig.AuthConfigParamType typeForParameter(int parameterIndex) {
			return AuthConfigParamType.fromString(params.get(parameterIndex * 2 + 1));
		}

		/**
		 * The list always holds whole pairs, so halving it gives the field count, for example 4
		 * entries give 2 fields.
		 */
		public int numberOfParameters() {
			return params.size()/2;
		}

		/**
		 * Form providers give no LoginProvider object here, so callers must handle null for this
		 * type.
		 */
		public LoginProvider getLoginProvider() {
			return null;
		}
	}

	/**
	 * Browser-based provider that signs in at signInURL and receives its result on a callback URI
	 * made of the scheme, host and path, reading the value from callbackParamName.
	 */
	public static class WebAuthConfig extends AuthConfig
	{
		public final URL registerURL;
		public final URL signInURL;
		public final String callbackScheme;
		public final String callbackHost;
		public final String callbackPath;
		public final String callbackParamName;

		WebAuthConfig(String key, String type, URL url, URL registerURL, URL signInURL, String callbackScheme, String callbackHost, String callbackPath, String callbackParamName, boolean allowRegistration)
		{
			super(key, type, url, allowRegistration);
			this.registerURL = registerURL;
			this.signInURL = signInURL;
			this.callbackScheme = callbackScheme;
			this.callbackHost = callbackHost;
			this.callbackPath = callbackPath;
			this.callbackParamName = callbackParamName;
		}

		@Override
		public LoginProvider getLoginProvider() {
			// A new provider object is created on each call and bound to this config.
			return new ImplicitFlowWithRenewableAccessTokenWebLoginProvider(this);
		}
	}

	/**
	 * Authorization-code provider that exchanges the callback's code at tokenExchangeEndpoint,
	 * sending the extra tokenExchangePostParams in the POST.
	 */
	public static class PKCEAuthConfig extends WebAuthConfig
	{
		public final URL tokenExchangeEndpoint;
		public final Map<String, String> tokenExchangePostParams;
		PKCEAuthConfig(String key, String type, URL url, URL registerURL, URL signInURL, String callbackScheme, String callbackHost, String callbackPath, URL tokenExchangeEndpoint, boolean allowRegistration, Map<String, String> tokenExchangePostParams)
		{
			// The callback parameter is fixed to "code" for this flow, so config never supplies
			// callback_param_name for PKCE.
			super(key, type, url, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, "code", allowRegistration);
			this.tokenExchangeEndpoint = tokenExchangeEndpoint;
			this.tokenExchangePostParams = tokenExchangePostParams;
		}

		@Override
		public LoginProvider getLoginProvider() {
			return new KGOAuth2PKCELoginProvider(this);
		}
	}
	
	/**
	 * A named group of timeline options the user can pick from. The current choice is kept in
	 * memory and persisted in UserDefaults under a per-set key, so it survives restarts.
	 */
	public static class TimelineSet
	{
		private final String key;
		public final LinkedHashSet<String> options;

		private Set<String> selected;

		public final SelectionType selectionType;

		public enum SelectionType
		{
			single, multiple
		}

		public TimelineSet(String name, Set<String> defaultValues, LinkedHashSet<String> options, SelectionType selectionType)
		{
			// One preference key per set name, so sets with different names never overwrite each
			// other's stored choice.
			key = String.format("com.altero.pugpigbolt.selectedTimelineSet_%s", name);

			this.options = options;
			// Reads the stored choice and falls back to the config defaults only when nothing has
			// been saved yet.
			selected = UserDefaults.settings.getStringSet(key, defaultValues);

			this.selectionType = selectionType;
		}

		/**
		 * Accepts only subsets of options. A set with any unknown value is dropped without error,
		 * and the old selection stays in memory and in storage.
		 */
		public void setSelected(final Set<String> set)
		{
			if (options.containsAll(set))
			{
				selected = set;
				UserDefaults.settings.edit().putStringSet(key, selected).apply();
			}
		}

		public Set<String> getSelected()
		{
			return selected;
		}
	}

	/**
	 * Tab kinds from the "type" field of custom_tabs entries. unknown marks entries that loadTabs
	 * leaves out.
	 */
	public enum TabType
	{
		unknown, timeline, saved_timeline, settings, webview, storefront;
		static TabType fromString(String typeString)
		{
			switch (typeString)
			{
				case "timeline":
					return timeline;
				case "saved_timeline":
					return saved_timeline;
				case "settings":
					return settings;
				// The config string "custom_webview" differs from the constant name webview, so
				// valueOf could not be used here.
				case "custom_webview":
					return webview;
				case "storefront":
					return storefront;
				default:
					return unknown;
			}
		}
	}

	/**
	 * One entry of custom_tabs with its optional parameters object and the icons for its trailing
	 * toolbar buttons.
	 */
	public static class CustomTab
	{
		public static class ToolbarIcon
		{
			public enum Type
			{
				url, unknown;

				/**
				 * Only "url" is recognised. Any other button type is kept as unknown, not
				 * rejected.
				 */
				public static Type fromString(String typeString)
				{
					switch (typeString)
					{
						case "url":
							return url;
						default:
							return unknown;
					}
				}
			}

			public final String name;
			public final Type type;

			public ToolbarIcon(String name, String typeString)
			{
				this.name = name;
				this.type = Type.fromString(typeString);
			}
		}

		public String name;
		public TabType type;
		public final boolean hidden;
		public boolean toolbarHidden;
		public JSONObject parameters;
        public ArrayList<ToolbarIcon> toolbarIcons = new ArrayList<>();

		private CustomTab(String name, TabType type, boolean hidden, boolean toolbarHidden, JSONObject parameters, JSONArray toolbarButtons)
		{
			this.name = name;
			this.type = type;
			this.hidden = hidden;
			this.toolbarHidden = toolbarHidden;
			// Falls back to an empty object, so parameter lookups on a tab never need a null
			// check.
			this.parameters = parameters != null ? parameters : new JSONObject();

			if (toolbarButtons != null)
			{
				for (int i = 0; i < toolbarButtons.length(); i++)
				{
					JSONObject iconDefinition = toolbarButtons.optJSONObject(i);
					// A toolbar entry that is not an object gives null here and is skipped.
					if (iconDefinition == null)
						continue;
					final String iconName = iconDefinition.optString("name");
					final String iconType = iconDefinition.optString("type");
					// Buttons with no name or no type are dropped and the rest are kept, so one
					// bad button does not fail the config.
					if (!TextUtils.isEmpty(iconName) && !TextUtils.isEmpty(iconType))
					{
						toolbarIcons.add(new ToolbarIcon(iconName, iconType));
					}
				}
			}
		}
	}
	
	/**
	 * A settings page entry. It is only created when both key and url are non-empty, and url is
	 * kept as a raw string, not resolved.
	 */
	public static class SettingsConfig
	{
		public final String key;
		public final String url;
		
		SettingsConfig(final String key, final String url)
		{
			this.key = key;
			this.url = url;
		}
	}
	
	/**
	 * An onboarding or help screen. It is shown according to conditions, the set of vague auth
	 * states it applies to.
	 */
	public static class HelpScreen
	{
		public enum Type { help_screen, timeline_select }
		public final String name;
		public final Type type;
		/**
		 * Holds every VagueAuthState when the config gave no "conditions" array, and an empty set
		 * when that array was empty.
		 */
		public final Set<Auth.VagueAuthState> conditions;

		public final boolean hasAction;
		public final boolean hasSkip;
		public final boolean hasVideo;
		
		HelpScreen(String name, Type type, boolean hasAction, boolean hasSkip, boolean hasVideo, HashSet<Auth.VagueAuthState> conditions)
		{
			this.name = name;
			this.type = type;
			this.hasAction = hasAction;
			this.hasSkip = hasSkip;
			this.hasVideo = hasVideo;
			this.conditions = conditions;
		}
	}

	/**
	 * The paywall mode chosen by the config's "type", plus its parameters. The constructor rejects
	 * anything but "standard" or "metered".
	 */
	public static class Paywall
	{
		public PaywallType type;
		public PaywallParameters parameters;

		/**
		 * type comes from optString in loadPaywall, so a missing "type" reaches the default branch
		 * as an empty string and is reported as an invalid type, not by the null check.
		 */
		Paywall(String type, JSONObject parameters) throws IllegalArgumentException
		{
			if (type == null)
			{
				throw new IllegalArgumentException("Missing 'type' key in paywall object");
			}

			switch(type)
			{
				case "standard":
					this.type = PaywallType.standard;
					this.parameters = new StandardPaywallParameters(parameters);
					break;
				case "metered":
					this.type = PaywallType.metered;
					this.parameters = new MeteredPaywallParameters(parameters);
					break;
				default:
					throw new IllegalArgumentException("Invalid paywall type: " + type);
			}

		}

		public enum PaywallType
		{
			standard, metered
		}

		/**
		 * Base for both modes. A paywall object without "parameters" fails here, whatever its
		 * type.
		 */
		public static class PaywallParameters
		{
			public JSONObject parameters;
			public PaywallParameters(JSONObject parameters) throws IllegalArgumentException
			{
				if (parameters == null)
				{
					throw new IllegalArgumentException("Missing 'parameters' key for paywall object");
				}
				this.parameters = parameters;
			}
		}

		public static class StandardPaywallParameters extends PaywallParameters
		{
			public StandardPaywallParameters(JSONObject parameters) throws IllegalArgumentException
			{
				super(parameters);
			}
		}

		/**
		 * Metered mode needs parameters.meter.total as a whole number. resetPeriod is optional and
		 * becomes an empty string when absent.
		 */
		public static class MeteredPaywallParameters extends PaywallParameters
		{
			public int totalMeter;
			public String resetPeriod;

			public MeteredPaywallParameters(JSONObject parameters) throws IllegalArgumentException
			{
				super(parameters);

				final JSONObject meter = this.parameters.optJSONObject("meter");
				if (meter == null)
				{
					throw new IllegalArgumentException("Missing 'meter' object key in paywall parameters");
				}

				// opt returns the parsed JSON value as is, so a decimal or quoted number is not an
				// Integer and is rejected.
				Object total = meter.opt("total");
				if (!(total instanceof Integer))
				{
					throw new IllegalArgumentException("Malformed/missing 'total' key in 'meter' object paywall parameters");
				}
				this.totalMeter = (Integer)total;
				this.resetPeriod = meter.optString("resetPeriod");
			}
		}
	}
	
	/**
	 * The whole parsed config. analytics() and aggregateAnalytics() read sections from it on
	 * demand rather than copying them into fields.
	 */
	public final JSONObject json;
	
	public final boolean isPreviewBuild;
	public final String pushProvider;
	public final String liveDomain;
	public final URL configBaseUrl;
	public final URL timeLinesURL;
	public final String requiredAuth;
	public Paywall paywall;
	public final int version;
	public final boolean analyticsConsentEnabled;
	public final boolean analyticsTrackingDefault;
	/**
	 * Port derived from the app id by hashedInternalPortFromAppId, so each app id maps to a fixed
	 * port in the upper range.
	 */
	public final int internalServerPort;

	public final ArrayList<URL> timelineCSSURLs = new ArrayList<>();

	public final HashMap<String, TimelineSet> timelineSets = new HashMap<>();
	public final ArrayList<SettingsConfig> settings = new ArrayList<>();
	public final ArrayList<AuthConfig> authProviders = new ArrayList<>();
    
    public final ArrayList<String> amazonChildSubscriptionSkus = new ArrayList<>(); // full list of Amazon SKUs
    public final ArrayList<String> activeAmazonChildSubscriptionSkus = new ArrayList<>(); // active Amazon SKUs - subset only
    public String amazonParentSubscriptionSku;
    public final ArrayList<String> googleSubscriptionSkus = new ArrayList<>(); // full list of Google SKUs
    public final ArrayList<String> activeGoogleSubscriptionSkus = new ArrayList<>(); // active Google SKUs - subset only
    public URL googleStoreBaseUrl;
	public final ArrayList<String> analyticsModules = new ArrayList();

    public final ArrayList<CustomTab> tabs = new ArrayList<>();
    public final ArrayList<HelpScreen> helpScreens = new ArrayList<>();
    public final ArrayList<String> forceExternalOpenExtensions = new ArrayList<>();
    public final ArrayList<Double> fontSizes = new ArrayList<>();
    /**
     * Maps an exact host name to the query parameters configured for that host under
     * external_domains.
     */
    private final HashMap<String, HashMap<String, String>> externalDomainQueryParams = new HashMap();
    /**
     * Hosts treated like the live domain by shouldOpenInternally.
     */
    private final ArrayList<String> aliasDomains = new ArrayList<>();

	/**
	 * Both conditions must hold: the WebView must support dark mode, and a settings tab must list
	 * a "darkmode" menu item.
	 */
	public boolean darkModeIsAvailable()
	{
		return WebViewHelper.darkModeIsFeasible() && hasSettingsItem("darkmode");
	}

	/**
	 * Scans each settings tab's parameters.menu array for an item whose "type" equals itemName.
	 * The first match ends both loops.
	 */
	public boolean hasSettingsItem(final String itemName)
	{
		boolean hasSetting = false;
		for (final CustomTab tab : tabs)
		{
			if (tab.type.equals(TabType.settings) && tab.parameters != null)
			{
				final JSONArray menu = tab.parameters.optJSONArray("menu");
				if (menu != null)
				{
					for (int i = 0; i < menu.length(); i++)
					{
						String menuItemType = null;
						// getString throws when "type" is missing. The empty catch turns that into
						// no match for this item and the scan goes on.
						try
						{
							// A non-object entry makes optJSONObject return null, and it is
							// ignored.
							final JSONObject menuItem = menu.optJSONObject(i);
							if (menuItem != null)
								menuItemType = menuItem.getString("type");
						}
						catch (JSONException e) {}
						if (menuItemType != null && menuItemType.equals(itemName))
						{
							hasSetting = true;
							break;
						}
					}
				}
				if (hasSetting)
				{
					break;
				}
			}
		}
		return hasSetting;
	}

	/**
	 * Returns the first provider whose key matches, or null for a null key or no match.
	 */
	public AuthConfig getAuthConfigForKey(String key) {
		if (key == null) return null;

		AuthConfig ac = null;
		for(AuthConfig config : authProviders) {
			if (key.equals(config.key)) {
				ac = config;
				break;
			}
		}
		return ac;
	}
	
	/**
	 * Order matters here: liveDomain and version must be valid before configBaseUrl is built, and
	 * configBaseUrl must exist before the loaders that resolve relative URLs against it (timeline
	 * CSS, auth, Google store). Any loader's IllegalArgumentException aborts the whole
	 * construction.
	 */
	public BoltConfig(BoltBundle bundle) throws IllegalArgumentException
	{
		json = JSONUtils.parse(bundle.getFileAsString("config.json"));

		// Comes from the build's resources, not from config.json, so it cannot change between
		// configs.
		isPreviewBuild = App.getContext().getResources().getBoolean(R.bool.preview_build);

        // Semicolon-separated module list, for example "a;b" gives ["a","b"]. An empty resource
        // leaves the list empty.
        final String analyticsModulesString = App.getContext().getResources().getString(R.string.analytics_modules);
        if (!TextUtils.isEmpty(analyticsModulesString))
        {
            analyticsModules.addAll(Arrays.asList(analyticsModulesString.split(";")));
        }

        internalServerPort = hashedInternalPortFromAppId();
		analyticsConsentEnabled = json.optBoolean("enable_analytics_consent", false);
		analyticsTrackingDefault = json.optBoolean("analytics_tracking_default", true);
		
		liveDomain = JSONUtils.string(json, "live_domain");
		if (TextUtils.isEmpty(liveDomain))
			throw new IllegalArgumentException("Bad live_domain");
		
		// A missing version defaults to 0 and is rejected, so every valid config must carry a
		// non-zero version.
		version = JSONUtils.integer(json, "version", 0);
		if (version == 0)
			throw new IllegalArgumentException("Bad version");
		
        configBaseUrl = URLUtils.URLWithString("https://" + liveDomain + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/config.json");
		if (configBaseUrl == null)
			throw new IllegalArgumentException("Malformed configuration base URL");
		
		// timelines is required and is resolved without a base, so it must be a complete URL on
		// its own.
		timeLinesURL = URLUtils.URLWithString(JSONUtils.string(json, "timelines", null));
		if (timeLinesURL == null)
			throw new IllegalArgumentException("Malformed timeline URL");
		
		if (AppFirebase.isFirebaseAvailable())
		{
			FirebaseCrashlytics.getInstance().setCustomKey("BoltConfigVersion", Integer.toString(version));
		}

		// Each loader clears its collection first and then fills it from its own section. A null
		// section is passed to the loader, which decides whether that is allowed.
		loadForcedExternalExtensions(json.optJSONArray("externally_opened_file_extensions"));
		loadTimelineCSS(json.optJSONArray("timeline_css"));
		loadTimelineSets(json.optJSONObject("timeline_sets"));
		loadAuthProviders(json.optJSONArray("auth"));
		loadAmazonStore(json.optJSONObject("amazon_store"));
		loadGoogleStore(json.optJSONObject("google_store"));
		loadTabs(json.optJSONArray("custom_tabs"));
		loadSettings(json.optJSONObject("settings"));
		loadHelpScreens(json.optJSONArray("help_screens"));
		loadFontSizes(json.optJSONArray("font_sizes"));
		loadExternalDomains(json.optJSONObject("external_domains"));
		loadAliasDomains(json.optJSONArray("alias_domains"));
		loadPaywall(json.optJSONObject("paywall"));
		// Checked only after loadAuthProviders has filled authProviders, because the named
		// provider must be one of them.
		this.requiredAuth = JSONUtils.string(json, "required_auth");
		if (!TextUtils.isEmpty(this.requiredAuth) && !authProviderExists(this.requiredAuth))
		{
			throw new IllegalArgumentException("Invalid required auth provider - " + this.requiredAuth);
		}

		this.pushProvider = JSONUtils.string(json, "push_provider");
	}
	
	/**
	 * Returns an empty object when the section is absent, so callers can query it without a null
	 * check.
	 */
	public JSONObject analytics()
	{
		final JSONObject analytics = json.optJSONObject("analytics");
		return analytics != null ? analytics : new JSONObject();
	}

	public JSONObject aggregateAnalytics()
	{
		final JSONObject analytics = json.optJSONObject("aggregate_analytics");
		return analytics != null ? analytics : new JSONObject();
	}

	/**
	 * Linear search by exact name. Returns the first match or null.
	 */
	public HelpScreen helpScreen(String name)
	{
		for (HelpScreen helpScreen : helpScreens)
		{
			if (helpScreen.name.equals(name))
				return helpScreen;
		}
		
		return null;
	}

	public boolean hasProvider(String module)
	{
		return analyticsModules.contains(module);
	}

	/**
	 * Linear search by exact tab name. Returns the first match, hidden tabs included, or null.
	 */
	public CustomTab tab(String name)
	{
		for (CustomTab tab : tabs)
		{
			if (tab.name.equals(name))
				return tab;
		}
		
		return null;
	}
	
	/**
	 * Stored extensions are lower case with a leading dot, so lower-casing the URL makes the
	 * suffix test case-insensitive. For example ".../Report.PDF" matches ".pdf".
	 */
	public boolean isForcedExternalUrl(String url)
	{
		final String lowercaseUrl = url.toLowerCase();
		for (String suffix : forceExternalOpenExtensions)
		{
			if (lowercaseUrl.endsWith(suffix))
				return true;
		}
		
		return false;
	}

	/**
	 * Hashes the UTF-8 app id with SHA-256 and maps the first two bytes to a port. The same app id
	 * always yields the same port.
	 */
	private int hashedInternalPortFromAppId()
	{
		int port = 0;
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] hash = digest.digest(App.getContext().getString(R.string.app_id)
					.getBytes(StandardCharsets.UTF_8));
			// & binds tighter than |, so the low 14 bits are kept and the top two bits set, giving
			// 49152 to 65535. Bytes are signed: bytes 1 and 2 give 258, then 49410, while bytes -1
			// and -1 give -257, then 16127, then 65279.
			port = ((hash[0] * 256) + hash[1]) & 0x3FFF | 0xC000;
		}
		catch (NoSuchAlgorithmException e)
		{
			// With no SHA-256 provider the port stays 0.
			port = 0;
		}

		return port;
	}
	
	/**
	 * The "auth" array is required, but it may be empty. Every entry must be an object with a name
	 * and a base_url that resolves against configBaseUrl, otherwise the whole config fails.
	 */
	private void loadAuthProviders(JSONArray providers)
	{
		authProviders.clear();
		
		if (providers == null)
			throw new IllegalArgumentException("Missing auth providers");
		
		for (int i = 0; i < providers.length(); i++)
		{
			final JSONObject providerJson = providers.optJSONObject(i);
			if (providerJson == null)
				throw new IllegalArgumentException("Malformed auth providers");
			
			final String key = providerJson.optString("name");
			if (TextUtils.isEmpty(key))
				throw new IllegalArgumentException("Malformed auth provider with no name");
			
			final URL url = URLUtils.URLWithString(providerJson.optString("base_url"), configBaseUrl);
			if (url == null)
				throw new IllegalArgumentException("Malformed auth provider " + key + " base URL");

			// An entry without "type" is treated as a "Pugpig" form provider.
			String type = providerJson.optString("type");
			if (TextUtils.isEmpty(type))
				type = "Pugpig";

			boolean allowRegistration = providerJson.optBoolean("allows_registration");

			switch (type)
			{
				case "Pugpig": // deliberate fall-through
				case "PugpigVoucher":
				{
					final JSONArray params = providerJson.optJSONArray("params");
					if (params == null)
						throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

					final boolean showHelpLink = providerJson.optBoolean("show_help_link");
					final boolean showForgottenPasswordLink = providerJson.optBoolean("show_forgotten_password_link");

					// Converts the params objects into the flat name/type list that
					// PugpigAuthConfig reads in pairs.
					final ArrayList<String> authParams = authParamsFromJsonArray(key, params);
					// A Pugpig provider whose params array has no valid object entries is left out
					// without an error, which can later make a required_auth check on its key
					// fail.
					if (authParams.size() > 0)
					{
						final PugpigAuthConfig config = new PugpigAuthConfig(key, type, url, authParams, showHelpLink, showForgottenPasswordLink, allowRegistration);
						authProviders.add(config);
					}
					break;
				}
				case "ImplicitFlowWithRenewableAccessToken":
				{
					final JSONObject params = providerJson.optJSONObject("params");
					if (params == null)
						throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

					// sign_in_url may be relative to configBaseUrl. callback_host and
					// callback_path may be empty, but the scheme and parameter name may not.
					final URL signInURL = URLUtils.URLWithString(params.optString("sign_in_url"), configBaseUrl);
					if (signInURL == null)
						throw new IllegalArgumentException("Malformed auth provider " + key + " sign in URL");

					final String callbackScheme = params.optString("callback_scheme");
					if (TextUtils.isEmpty(callbackScheme))
						throw new IllegalArgumentException("Malformed auth provider " + key + " callback scheme");

					final String callbackHost = params.optString("callback_host");
					final String callbackPath = params.optString("callback_path");
					final String callbackParamName = params.optString("callback_param_name");

					if (TextUtils.isEmpty(callbackParamName))
						throw new IllegalArgumentException("Malformed auth provider " + key + " callback param name");

					// This flow has no registration page, so registerURL is null.
					authProviders.add(new WebAuthConfig(key, type, url, null, signInURL, callbackScheme, callbackHost, callbackPath, callbackParamName, allowRegistration));
					break;
				}
				case "PKCE":
				{
					final JSONObject params = providerJson.optJSONObject("params");
					if (params == null)
						throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

					URL registerURL = null;
					// Registration is optional. A non-empty register_url that cannot be resolved
					// leaves registerURL null instead of failing the config.
					final String registerURLStr = params.optString("register_url");
					if (!TextUtils.isEmpty(registerURLStr))
					{
						registerURL = URLUtils.URLWithString(registerURLStr, configBaseUrl);
					}

					final URL signInURL = URLUtils.URLWithString(params.optString("sign_in_url"), configBaseUrl);
					if (signInURL == null)
						throw new IllegalArgumentException("Malformed auth provider " + key + " sign in URL");

					final String callbackScheme = params.optString("callback_scheme");
					if (TextUtils.isEmpty(callbackScheme))
						throw new IllegalArgumentException("Malformed auth provider " + key + " callback scheme");

					final String callbackHost = params.optString("callback_host");
					final String callbackPath = params.optString("callback_path");

					// Unlike the other URLs here, the token exchange URL is parsed without
					// configBaseUrl as a base.
					final URL tokenExchangeEndpoint = URLUtils.URLWithString(params.optString("token_exchange_url"));
					if (tokenExchangeEndpoint == null)
						throw new IllegalArgumentException("Malformed auth provider " + key + " token exchange url");

					// Every token_exchange_post_params value is read with optString, so non-string
					// values are sent as their string form.
					final HashMap<String, String> tokenExchangePostParams = new HashMap<>();
					final JSONObject postParams = params.optJSONObject("token_exchange_post_params");
					if (postParams != null)
					{
						final Iterator<String> keysIterator = postParams.keys();
						while (keysIterator.hasNext())
						{
							final String paramKey = keysIterator.next();
							tokenExchangePostParams.put(paramKey, postParams.optString(paramKey));
						}
					}

					authProviders.add(new BoltConfig.PKCEAuthConfig(key, type, url, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, tokenExchangeEndpoint, allowRegistration, tokenExchangePostParams));
					break;
				}
				default:
					throw new IllegalArgumentException("Unexpected auth type: " + type);
			}
		}
		
	}
	
	/**
	 * Flattens [{"name":"user","type":"text"}] into ["user","text"]. Non-object entries are
	 * skipped, but an object missing name or type fails the whole config.
	 */
	private ArrayList<String> authParamsFromJsonArray(String configKey, JSONArray providerParams)
	{
		// array of <name> <type> pairs
		final ArrayList<String> params = new ArrayList<>();
		
		for (int j = 0; j < providerParams.length(); j++)
		{
			final JSONObject providerParamsJSON = providerParams.optJSONObject(j);
			if (providerParamsJSON != null)
			{
				final String paramName = providerParamsJSON.optString("name");
				final String paramType = providerParamsJSON.optString("type");
				if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramType))
					throw new IllegalArgumentException("Malformed auth provider " + configKey + " with bad parameters");
				
				params.add(paramName);
				params.add(paramType);
			}
		}
		
		return params;
	}

	private boolean authProviderExists(final String key)
	{
		for (AuthConfig config : authProviders)
		{
			if (key.equals(config.key))
				return true;
		}
		return false;
	}

	/**
	 * An absent array means ".pdf" only. A present but empty array means no extension is forced
	 * external.
	 */
	private void loadForcedExternalExtensions(JSONArray externalOpenedFileExtensions) throws IllegalArgumentException
	{
		forceExternalOpenExtensions.clear();
		
		// default to a single PDF entry if we omit the array
		if (externalOpenedFileExtensions == null)
		{
			forceExternalOpenExtensions.add(".pdf");
			return;
		}
		
		for (int i = 0; i < externalOpenedFileExtensions.length(); i++)
		{
			String extension = externalOpenedFileExtensions.optString(i);
			
			if (TextUtils.isEmpty(extension))
				throw new IllegalArgumentException("Malformed external open extension array");
			
			// Entries are written without a dot, for example "PDF" is stored as ".pdf" to match
			// the lower-cased URL in isForcedExternalUrl.
			extension = extension.toLowerCase();
			extension = "." + extension; // pre-pend
			
			forceExternalOpenExtensions.add(extension);
		}
	}

	/**
	 * Each entry must resolve, relative to configBaseUrl or absolute, or the config fails. An
	 * absent array leaves no custom CSS.
	 */
	private void loadTimelineCSS(final JSONArray urls) throws IllegalArgumentException
	{
		timelineCSSURLs.clear();

		if (urls != null)
		{
			for (int i = 0; i < urls.length(); i++)
			{
				final URL url = URLUtils.URLWithString(urls.optString(i, ""), configBaseUrl);
				if (url != null)
				{
					timelineCSSURLs.add(url);
				}
				else
				{
					throw new IllegalArgumentException("Malformed custom timeline CSS reference");
				}
			}
		}
	}

	/**
	 * Each key of timeline_sets becomes a TimelineSet under the same key. Values that are not
	 * objects are skipped.
	 */
	private void loadTimelineSets(final JSONObject timelineSetsConfig) throws IllegalArgumentException
	{
		timelineSets.clear();

		if (timelineSetsConfig != null)
		{
			final Iterator<String> keys = timelineSetsConfig.keys();
			while (keys.hasNext())
			{
				final String key = keys.next();
                final JSONObject thisTimeline = timelineSetsConfig.optJSONObject(key);
                if (thisTimeline != null)
                {
                    final JSONArray defaultValuesArray = thisTimeline.optJSONArray("default");
                    final JSONArray optionsArray = thisTimeline.optJSONArray("options");
                    // valueOf throws IllegalArgumentException for anything but "single" or
                    // "multiple", including a missing field, so a bad selection_type fails the
                    // config.
                    final TimelineSet.SelectionType selectionType = TimelineSet.SelectionType.valueOf(thisTimeline.optString("selection_type"));

                    JSONArray defaultSetValues = (defaultValuesArray != null) ? defaultValuesArray : new JSONArray();
                    JSONArray options = (optionsArray != null) ? optionsArray : null;

                    if (options == null)
                    {
                        throw new IllegalArgumentException(String.format("Options don't exist for set '%s'.", key));
                    }

                    final Set<String> defaultSet = JSONUtils.toStringSet(defaultSetValues);
                    final LinkedHashSet<String> optionsSet = JSONUtils.toLinkedHashSet(options);

                    // An empty default is allowed. Otherwise every default must be one of the
                    // options, for example default ["a"] with options ["a","b"] passes and default
                    // ["c"] fails.
                    if (!defaultSet.isEmpty() && !optionsSet.containsAll(defaultSet))
                    {
                        throw new IllegalArgumentException(String.format("Options don't contain the default value for timeline set '%s'.", key));
                    }

                    final TimelineSet timelineSet = new TimelineSet(key, defaultSet, optionsSet, selectionType);

                    timelineSets.put(key, timelineSet);
                }
            }
		}
	}
	
	// ignore bad skus
	private void loadAmazonStore(JSONObject storeJson) throws IllegalArgumentException
	{
		// amazon_store is optional, but when present it needs subs_parent. SKUs in subs go into
		// both lists, and SKUs in subs_notforsale go into the full list and are removed from the
		// active list with ArrayList.remove, which drops the first match. For subs ["a","b"] and
		// notforsale ["c"], the full list is [a,b,c] and the active list is [a,b].
		amazonChildSubscriptionSkus.clear();
		
		if (storeJson == null)
		{
			amazonParentSubscriptionSku = null;
			return;
		}
		amazonParentSubscriptionSku = storeJson.optString("subs_parent");
		if (TextUtils.isEmpty(amazonParentSubscriptionSku))
			throw new IllegalArgumentException("Amazon store missing subs_parent");

		final JSONArray subs = storeJson.optJSONArray("subs");
		if (subs != null)
		{
			for (int i = 0; i < subs.length(); i++)
			{
				final String sku = subs.optString(i);
				if (!TextUtils.isEmpty(sku))
				{
					amazonChildSubscriptionSkus.add(sku);
                    activeAmazonChildSubscriptionSkus.add(sku);
				}
			}
		}

        final JSONArray subsNotForSale = storeJson.optJSONArray("subs_notforsale");
        if (subsNotForSale != null)
        {
            for (int i = 0; i < subsNotForSale.length(); i++)
            {
                final String sku = subsNotForSale.optString(i);
                if (!TextUtils.isEmpty(sku))
                {
                    amazonChildSubscriptionSkus.add(sku);
                    activeAmazonChildSubscriptionSkus.remove(sku);
                }
            }
        }
	}
	
	// throw no exceptions, ignore bad skus
	private void loadGoogleStore(JSONObject storeJson)
	{
		googleSubscriptionSkus.clear();
		
		if (storeJson == null)
			return;
		
		// googleStoreBaseUrl is null when base_url is missing or cannot be resolved. This section
		// never fails the config.
		googleStoreBaseUrl = URLUtils.URLWithString(storeJson.optString("base_url"), configBaseUrl);
		
		final JSONArray subs = storeJson.optJSONArray("subs");
		if (subs != null)
		{
			for (int i = 0; i < subs.length(); i++)
			{
				final String sku = subs.optString(i);
				if (!TextUtils.isEmpty(sku))
				{
					googleSubscriptionSkus.add(sku);
                    activeGoogleSubscriptionSkus.add(sku);
				}
			}
		}
		
		// Same rule as the Amazon store: SKUs not for sale are known to the app but left out of
		// the active list.
		final JSONArray subsNotForSale = storeJson.optJSONArray("subs_notforsale");
		if (subsNotForSale != null)
		{
			for (int i = 0; i < subsNotForSale.length(); i++)
			{
				final String sku = subsNotForSale.optString(i);
				if (!TextUtils.isEmpty(sku))
				{
					googleSubscriptionSkus.add(sku);
                    activeGoogleSubscriptionSkus.remove(sku);
				}
			}
		}
	}
	
	/**
	 * At least one object entry with a known type is required. Entries that are not objects and
	 * entries of unknown type are skipped, but any object without a name fails the config even
	 * when its type is unknown.
	 */
	private void loadTabs(JSONArray customTabs) throws IllegalArgumentException
	{
        tabs.clear();
		boolean hasValidTabs = false;
		if (customTabs != null)
		{
			for (int i = 0; i < customTabs.length(); i++)
			{
				final JSONObject customTab = customTabs.optJSONObject(i);
				if (customTab == null) {
					continue;
				}

				final String name = customTab.optString("name");
				if (TextUtils.isEmpty(name))
					throw new IllegalArgumentException("Malformed tabs");

				final TabType type = TabType.fromString(customTab.optString("type"));
				if (type != TabType.unknown)
				{
					CustomTab tab = new CustomTab(name, type, customTab.optBoolean("hidden"),
                            customTab.optBoolean("toolbar_hidden"), customTab.optJSONObject("parameters"),
                            customTab.optJSONArray("trailing_toolbar_buttons"));
					tabs.add(tab);
					hasValidTabs = true;
				}
			}
		}

		// Also fires when custom_tabs is absent or empty.
		if (!hasValidTabs)
			throw new IllegalArgumentException("Malformed tabs");
	}
	
	/**
	 * Optional section. Pages that are not objects or lack a key or url are skipped one by one.
	 */
	private void loadSettings(JSONObject settingsJson)
	{
		settings.clear();

		if (settingsJson != null)
		{
			final JSONArray settingsPages = settingsJson.optJSONArray("settings_pages");
			if (settingsPages != null)
			{
				for (int i = 0; i < settingsPages.length(); i++)
				{
					final JSONObject setting = settingsPages.optJSONObject(i);
					if (setting == null)
						continue;
					
					final String key = setting.optString("key");
					final String url = setting.optString("url");
					if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url))
						continue;
					
					settings.add(new SettingsConfig(key, url));
				}
			}
		}
	}
	
	// never throw, just ignore
	private void loadHelpScreens(JSONArray helpScreens)
	{
		// Every bad entry is skipped: not an object, an unrecognised type, or an empty name.
		this.helpScreens.clear();
		
		if (helpScreens == null)
			return;
		
		for (int i = 0; i < helpScreens.length(); i++)
		{
			final JSONObject helpScreen = helpScreens.optJSONObject(i);
			if (helpScreen == null)
				continue;
			
			final String name = helpScreen.optString("name");

			// valueOf needs the exact constant name, for example "help_screen". Its
			// IllegalArgumentException is caught so only this entry is dropped.
			HelpScreen.Type type = null;
			try
			{
				type = HelpScreen.Type.valueOf(helpScreen.optString("type"));
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}

			if (!TextUtils.isEmpty(name))
			{
				boolean hasAction = helpScreen.optBoolean("has_action", false);
				// Screens are skippable unless the config sets has_skip to false. Action and video
				// default to off.
				boolean hasSkip = helpScreen.optBoolean("has_skip", true);
				boolean hasVideo = helpScreen.optBoolean("has_video", false);
				
				HashSet<Auth.VagueAuthState> conditions = new HashSet<>();
				
				// Condition strings are matched against VagueAuthState names exactly, and unknown
				// names are ignored.
				JSONArray conditionsArray = helpScreen.optJSONArray("conditions");
				if (conditionsArray != null)
				{
					for (int j = 0; j < conditionsArray.length(); j++)
					{
						String conditionString = conditionsArray.optString(j);
                        if (conditionString != null)
                        {
                            for (Auth.VagueAuthState state : Auth.VagueAuthState.values())
                            {
                                if (conditionString.equals(state.name()))
                                {
                                    conditions.add(state);
                                    break;
                                }
                            }
                        }
					}
				}
				else
				{
					// default to all if unspecified
					conditions.addAll(Arrays.asList(Auth.VagueAuthState.values()));
				}
				
				this.helpScreens.add(new HelpScreen(name, type, hasAction, hasSkip, hasVideo, conditions));
			}
		}
	}
	
	// throw exception on failure
	private void loadFontSizes(JSONArray fontSizes) throws IllegalArgumentException
	{
		// The array must rise strictly and include exactly 1. For example [0.8, 1, 1.2] passes,
		// while [1, 1] or [1.2, 0.8] fails.
		this.fontSizes.clear();
		
		if (fontSizes == null)
			throw new IllegalArgumentException("Missing content font sizes");
		
		boolean foundOneX = false;
		// Starting at 0 rejects zero and negative sizes, since the first size must be greater than
		// previous.
		double previous = 0;
		for (int i = 0; i < fontSizes.length(); i++)
		{
			// A missing or non-numeric entry reads as -1, which is never above previous, so it
			// fails the order check.
			final double size = fontSizes.optDouble(i, -1);
			if (size <= previous)
				throw new IllegalArgumentException("Malformed content font sizes");
			
			if (size == 1)
				foundOneX = true;
			
			this.fontSizes.add(size);
			previous = size;
		}
		
		if (!foundOneX)
			throw new IllegalArgumentException("Malformed content font sizes - missing size 1x");
	}
	
	/**
	 * Optional section. Each host key gets a map of name to value, with empty names skipped.
	 */
	private void loadExternalDomains(JSONObject externalDomains)
	{
		externalDomainQueryParams.clear();
		
		if (externalDomains == null)
			return;
		
		JSONArray injectedParams;
		
		for (Iterator<String> domains = externalDomains.keys(); domains.hasNext();)
		{
			String domain = domains.next();
			final JSONObject domainParams = externalDomains.optJSONObject(domain);
			
			if (domainParams != null)
				injectedParams = domainParams.optJSONArray("injected_query_params");
			else
				injectedParams = null;
			
			// A host whose entry has no injected_query_params array still gets an empty map.
			HashMap<String, String> paramsMap = new HashMap<>();
			
			if (injectedParams != null)
			{
				for (int i = 0; i < injectedParams.length(); i++)
				{
					final JSONObject pair = injectedParams.optJSONObject(i);
					// Same pattern: a non-object entry makes pair null, and it is skipped.
					if (pair == null)
						continue;
					String name = pair.optString("name");
					
					if (!TextUtils.isEmpty(name))
						paramsMap.put(name, pair.optString("value"));
				}
			}
			
			externalDomainQueryParams.put(domain, paramsMap);
		}
	}


	/**
	 * Optional. Non-empty strings are kept as given, with no case folding.
	 */
	private void loadAliasDomains(JSONArray aliasDomains)
	{
		this.aliasDomains.clear();

		if (aliasDomains == null)
		{
			return;
		}

		for (int i = 0; i < aliasDomains.length(); i++)
		{
			final String aliasDomain = JSONUtils.string(aliasDomains, i);
			if (!TextUtils.isEmpty(aliasDomain))
			{
				this.aliasDomains.add(aliasDomain);
			}
		}
	}
	
	/**
	 * Exact, case-sensitive host comparison against the app's live domain and the alias list. An
	 * empty or null domain is never internal.
	 */
	public boolean shouldOpenInternally(String domain)
	{
		if (TextUtils.isEmpty(domain))
		{
			return false;
		}

		return (App.getLiveDomain().equals(domain) || this.aliasDomains.contains(domain));
	}
	
	/**
	 * Returns the first index whose size is at or above fontSize. For sizes [0.8, 1, 1.2], 1.1
	 * gives 2 and 0.5 gives 0.
	 */
	public int fontSizeIndexForSize(double fontSize)
	{
		for (int i = 0; i < fontSizes.size(); i++)
		{
			if (fontSize <= fontSizes.get(i))
				return i;
		}
		
		// Sizes above the largest clamp to the last index. The list always has at least the 1x
		// entry after construction.
		return fontSizes.size() - 1;
	}
	
	/**
	 * Looks up parameters by the URL's host only, so scheme, path and port play no part.
	 */
	public HashMap<String, String> getInjectedQueryParamsForUrl(String url)
	{
		if (url == null)
			return new HashMap<>();
		
		Uri uri = Uri.parse(url);
		// getHost can be null for URLs without a host. HashMap.get(null) then finds nothing and an
		// empty map is returned.
		String domain = uri.getHost();
		
		final HashMap<String, String> params = externalDomainQueryParams.get(domain);
		return params != null ? params : new HashMap<>();
	}

	/**
	 * The paywall object is required. A missing or invalid type, a missing parameters object, or,
	 * for metered, a bad meter all fail the config through the Paywall constructor.
	 */
	private void loadPaywall(JSONObject paywall) throws IllegalArgumentException
	{
		if (paywall == null)
		{
			throw new IllegalArgumentException("Missing paywall config object");
		}
		this.paywall = new Paywall(paywall.optString("type"), paywall.optJSONObject("parameters"));
	}
}
