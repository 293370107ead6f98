/*
 * Public entry point of the analytics SDK: static methods forward settings to Singleton.engine, to
 * PrefWrapper preferences, or to per-user records kept by UInfoProcessor. A user record holds
 * string flags "true"/"false" for anonymous, dontSend and sendCrash, and every change rewrites the
 * whole record through processUserInfo with one flag altered. When no current user record exists,
 * the same switches fall back to app-level preferences. Engine setters do nothing while
 * Singleton.engine is null, and the user-state methods return silently while Utils.getContext() is
 * null. Two AlertDialog flows ask for consent, one for a crash from the last session and one for
 * how a new user is tracked.
 */
package com.zoho.zanalytics;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import com.zoho.zanalytics.databinding.ZanalyticsUserConsentBinding;

import org.json.JSONObject;

/**
 * Public interface for the analytics SDK.
 */
public class ZAnalytics {

    /**
     * Callbacks for the three buttons of the dialog built by showLastSessionCrashedDialog; each
     * runs after the SDK has handled that button.
     */
    public interface CrashConsentInterface {

        /**
         * Invoked after the stored crash was handed to a send thread, or after parsing it failed.
         */
        void sendNow();

        void notNow();

        /**
         * Invoked after true has been stored under "dont_ask_crash_consent".
         */
        void dontAsk();
    }

    /**
     * <p>Initializes the SDK with the given application.</p>
     *
     * @param app instance of your {@link Application} implementation
     */
    public static void init(Application app) throws Exception {
        // All setup is delegated to Utils.initAnalytics; any exception it raises propagates to the
        // caller.
        Utils.initAnalytics(app);
    }

    /**
     * Holds the User most recently created by getUserInstance; each call replaces it.
     */
    private static User user;

    /**
     * @return {@link User} instance to add user to be tracked
     */
    public static User getUserInstance() {
        // A fresh User is built on every call, so values set on an earlier instance are not
        // carried over.
        user = new User();
        return user;
    }

    /**
     * <p>To get the user specific details with respect to the emailId passed.</p>
     *
     * @return {@link ZAnalyticsUser} object having user specific details with respect to the emailId passed.
     */
    public static ZAnalyticsUser getUserDetails(String emailId) {
        // Null and empty input are both rejected with the same message.
        if (emailId == null || emailId.isEmpty())
            throw new IllegalArgumentException("EmailId cannot be null");
        ZAnalyticsUser zAnalyticsUser = new ZAnalyticsUser();
        // In-memory records are searched first by exact, case-sensitive email match, and the first
        // match wins.
        for (UInfo u : UInfoProcessor.allUInfo) {
            if (u.getEmailId().equals(emailId)) {
                zAnalyticsUser.setEmailId(u.getEmailId());
                zAnalyticsUser.setIsPfx(u.getIsPfx());
                zAnalyticsUser.setDclPfx(u.getDclPfx());
                zAnalyticsUser.setDclBd(u.getDclBd());
                // Boolean.parseBoolean yields true only for "true" ignoring case, so null or any
                // other text maps to false. Usage stats are the inverse of dontSend, e.g. dontSend
                // "true" gives usage stats disabled.
                zAnalyticsUser.setCrashReportingEnabled(Boolean.parseBoolean(u.getSendCrash()));
                zAnalyticsUser.setTrackingAnonymously(Boolean.parseBoolean(u.getAnonymous()));
                zAnalyticsUser.setUsageStatsEnabled(!Boolean.parseBoolean(u.getDontSend()));
                return zAnalyticsUser;
            }
        }
        // Reached only when no in-memory record matches the email.
        return DataWrapper.getUserByEmail(emailId);
    }

    /**
     * <p>Removes the current logged in user from the local event queue</p>
     */
    public static void removeCurrentUser() {
        // Swallowed exceptions include the "Invalid User ID" that setEmailId throws when the
        // current email fails validation.
        try {
            String emailId = getUserInstance().getCurrentUserEmail();
            // Without a current user this is a no-op.
            if (emailId != null && !emailId.isEmpty())
                getUserInstance().setEmailId(emailId)
                        .removeUser();
        } catch (Exception ignored) {
        }
    }

    /**
     * @param jsonObject {@link JSONObject} containing custom properties
     */
    public static void setCustomProperties(JSONObject jsonObject) {
        // The limit applies to the serialized JSON text. For example, an object whose toString is
        // 10001 characters is rejected and the previous properties stay in place.
        if (jsonObject.toString().length() > 10000) {
            Utils.printLog("Custom Property limit exceeded.");
            return;
        }
        // A true result from the validator rejects the whole set.
        if (Validator.INSTANCE.validateCustomProperties(jsonObject)) {
            Utils.printLog("Invalid Custom Property Set");
            return;
        }
        // Replaces the previous set entirely; nothing is merged.
        BasicInfo.customProperties = jsonObject;
    }

    /**
     * @param milliseconds sync interval in milliseconds
     */
    public static void setSyncInterval(long milliseconds) {
        // The range is inclusive. Out-of-range values do not fail but store 25000 instead, e.g.
        // 10000 becomes 25000 while 60000 is kept.
        if (milliseconds >= 20000 && milliseconds <= 60000) {
            PrefWrapper.setData(milliseconds, "inappsyncinterval");
        } else {
            PrefWrapper.setData(25000L, "inappsyncinterval");
        }
    }

    /**
     * <p>No alert worn user about the active device mode when this method is called at the time of initialization</p>
     */
    public static void dontShowModeAlert() {
        // Takes effect only once the engine exists; a call made earlier is dropped.
        if (Singleton.engine != null) {
            Singleton.strokes.dontShowPrompt = true;
        }
    }

    /**
     * <p>Override user specified custom user agent to be used internally</p>
     *
     * @param customUserAgent the user agent to be used internally
     */
    public static void overrideUserAgent(String customUserAgent) {
        // Like the other engine setters, this is ignored while Singleton.engine is null, so it
        // must be called after the engine exists.
        if (Singleton.engine != null)
            Singleton.engine.overridedUserAgent = customUserAgent;
    }

    /**
     * @param languageCode ISO 639 alpha-2 or alpha-3 language code
     */
    public static void setLanguageCode(String languageCode) {
        // Only the language changes; a country code set earlier stays as it was.
        if (Singleton.engine != null)
            Singleton.engine.languageCode = languageCode;
    }

    /**
     * @param languageCode ISO 639 alpha-2 or alpha-3 language code
     * @param countryCode  ISO 3166 alpha-2 country code
     */
    public static void setLanguageAndCountryCode(String languageCode, String countryCode) {
        if (Singleton.engine != null) {
            Singleton.engine.languageCode = languageCode;
            Singleton.engine.countryCode = countryCode;
        }
    }

    /**
     * @param activity Current running activity
     */
    public static void openSettings(Activity activity) {
        // Opens the settings screen with its default theme.
        activity.startActivity(new Intent(activity, ZAnalyticsSettings.class));
    }

    /**
     * @param activity         Current running activity
     * @param zanalyticsStyles to apply themes to internal activity
     */
    public static void openSettings(Activity activity, int zanalyticsStyles) {
        Intent intent = new Intent(activity, ZAnalyticsSettings.class);
        // The style travels to ZAnalyticsSettings under the "theme" extra.
        intent.putExtra("theme", zanalyticsStyles);
        activity.startActivity(intent);
    }

    /**
     * Asks the user whether to send the crash captured in the last session.
     */
    public static void showLastSessionCrashedDialog(Activity activity, int customTheme, CrashConsentInterface crashConsentInterface) {

        if (activity == null) throw new IllegalArgumentException("activity cannot be null");

        // Both values are read before the preferences are cleared below, and the listeners use
        // these local copies.
        String crashLog = PrefWrapper.getLastCrashInfo(activity);
        String lastCrashTrace = PrefWrapper.getLastCrashTrace(activity);
        final boolean sendAutomatically = getCrashReportingStatusForCurrentUser();
        // The dialog appears only when crashes are not sent automatically for this user, a crash
        // is stored, and the dont-ask preference is not set. Otherwise nothing happens and no
        // callback is invoked.
        if (!sendAutomatically && crashLog != null && !PrefWrapper.crashDontAskConsent()) {
            // The stored crash is cleared before the dialog shows, so the same crash is not
            // offered again on the next call, whichever button is chosen.
            PrefWrapper.setStringPreferences(activity, "lastCrashInfo", null, "JProxyHandsetId");
            PrefWrapper.setStringPreferences(activity, "lastCrashTrace", null, "JProxyHandsetId");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, customTheme);
            // Dialog strings are read through the localized wrapper instead of the activity.
            ContextWrapper contextWrapper = LocalizedContextWrapper.wrap(activity);
            builder.setTitle(String.format(contextWrapper.getString(R.string.zanalytics_crash_consent_title), Utils.getAppName()));
            builder.setMessage(contextWrapper.getString(R.string.zanalytics_crash_consent_desc));
            // The dialog cannot be cancelled, so it closes only through one of the three buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(contextWrapper.getString(R.string.zanalytics_crash_consent_opt1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Failures while parsing the log or starting the send thread are ignored, and
                    // sendNow is still called.
                    try {
                        JSONObject object = new JSONObject(crashLog);
                        new SyncManager.CrashSendThread(lastCrashTrace, object).start();
                    } catch (Exception ignored) {
                    }

                    if (crashConsentInterface != null)
                        crashConsentInterface.sendNow();
                }
            });
            // "Not now" sends nothing, and because the stored copy was already cleared, this crash
            // is not offered again.
            builder.setNegativeButton(contextWrapper.getString(R.string.zanalytics_crash_consent_opt2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (crashConsentInterface != null)
                        crashConsentInterface.notNow();
                }
            });
            builder.setNeutralButton(contextWrapper.getString(R.string.zanalytics_crash_consent_opt3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The preference is stored before the callback runs.
                    PrefWrapper.setData(true, "dont_ask_crash_consent");
                    if (crashConsentInterface != null)
                        crashConsentInterface.dontAsk();
                }
            });
            AlertDialog crashDialog = builder.create();
            crashDialog.show();
        }
    }

    /**
     * @return crash reporting status for current user
     */
    public static boolean getCrashReportingStatusForCurrentUser() {
        // With a current user, only the exact, case-sensitive text "true" counts; without one, the
        // app-level preference decides.
        return BasicInfo.getUInfo() != null ? BasicInfo.getUInfo().getSendCrash().equals("true") : PrefWrapper.sendCrashAlone();
    }

    /**
     * <p>Enables crash reporting for the current user.</p>
     */
    public static void reportCrashForCurrentUser() {
        // No-op without a context.
        if (Utils.getContext() == null) return;
        if (UInfoProcessor.getUInfo() != null) {
            // The current record is rewritten with sendCrash "true" and isCurrent true, keeping
            // every other field.
            UInfoProcessor.processUserInfo(UInfoProcessor.getUInfo().getEmailId(), true, UInfoProcessor.getUInfo().getAnonymous(), UInfoProcessor.getUInfo().getDontSend(), "true", UInfoProcessor.getUInfo().getIsPfx(), UInfoProcessor.getUInfo().getDclPfx(),
                    UInfoProcessor.getUInfo().getDclBd());
        } else {
            // Without a user, the choice is kept as the app-level default that
            // getCrashReportingStatusForCurrentUser falls back on.
            PrefWrapper.setData(true, "default_send_crash_alone");
        }
    }

    /**
     * <p>Disables crash reporting for the current user.</p>
     */
    public static void dontReportCrashForCurrentUser() {
        // Mirror of reportCrashForCurrentUser, storing "false" instead.
        if (Utils.getContext() == null) return;
        if (UInfoProcessor.getUInfo() != null) {
            UInfoProcessor.processUserInfo(UInfoProcessor.getUInfo().getEmailId(), true, UInfoProcessor.getUInfo().getAnonymous(), UInfoProcessor.getUInfo().getDontSend(), "false", UInfoProcessor.getUInfo().getIsPfx(), UInfoProcessor.getUInfo().getDclPfx(),
                    UInfoProcessor.getUInfo().getDclBd());
        } else {
            PrefWrapper.setData(false, "default_send_crash_alone");
        }
    }

    /**
     * <p>On calling this Analytics Data collection for the current user will be turned off.</p>
     */
    public static void disable(Application application) {
        if (Utils.getContext() == null) return;
        if (UInfoProcessor.getUInfo() != null) {
            // The record is rewritten only when dontSend is not already "true", which avoids a
            // redundant write.
            if (!UInfoProcessor.getUInfo().getDontSend().equals("true")) {
                UInfoProcessor.processUserInfo(UInfoProcessor.getUInfo().getEmailId(), true, UInfoProcessor.getUInfo().getAnonymous(), "true", UInfoProcessor.getUInfo().getSendCrash(), UInfoProcessor.getUInfo().getIsPfx(), UInfoProcessor.getUInfo().getDclPfx(),
                        UInfoProcessor.getUInfo().getDclBd());
            }
        } else {
            // Without a user, the app-level is_enabled preference is switched off.
            PrefWrapper.setData(false, "is_enabled");
        }
        // The engine is told in either branch, even when the record already held the value.
        if (Singleton.engine != null)
            Singleton.engine.setEnabled(application, false);
    }

    /**
     * <p>On calling Analytics Data collection for the current user will be turned on.</p>
     */
    public static void enable(Application application) {
        if (Utils.getContext() == null) return;
        if (UInfoProcessor.getUInfo() != null) {
            // Rewritten only when tracking is currently off, setting dontSend to "false".
            if (UInfoProcessor.getUInfo().getDontSend().equals("true")) {
                UInfoProcessor.processUserInfo(UInfoProcessor.getUInfo().getEmailId(), true, UInfoProcessor.getUInfo().getAnonymous(), "false", UInfoProcessor.getUInfo().getSendCrash(), UInfoProcessor.getUInfo().getIsPfx(), UInfoProcessor.getUInfo().getDclPfx(),
                        UInfoProcessor.getUInfo().getDclBd());
            }
        } else {
            PrefWrapper.setData(true, "is_enabled");
        }
        // As in disable, the engine is updated regardless of which branch ran.
        if (Singleton.engine != null)
            Singleton.engine.setEnabled(application, true);
    }

    /**
     * <p>Tells SDK enabled status</p>
     *
     * @return whether SDK is enabled or not
     */
    public static boolean isEnabled() {
        try {

            // Without a context, the SDK reports itself as disabled.
            if (Utils.getContext() == null) return false;
            if (UInfoProcessor.getUInfo() != null) {
                // Only the exact text "false" counts as enabled. A null flag throws, and the catch
                // below turns that into false.
                return UInfoProcessor.getUInfo().getDontSend().equals("false");
            } else {
                return PrefWrapper.getData("is_enabled");
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Callbacks for the three buttons of the dialog shown by setUser; each runs after that choice
     * has been stored.
     */
    public interface UserConsentInterface {
        void includePersonalData();

        void shareAnonymously();

        void dontSend();
    }

    /**
     * To change User consent Image
     */
    public static void setUserConsentImage(@DrawableRes int userConsentImageDrawable) {
        // openUserConsentReview treats -1 as "no custom image" and then tints the layout's image
        // with the theme's primary color.
        if (Singleton.engine != null)
            Singleton.engine.userConsentImageDrawable = userConsentImageDrawable;
    }

    /**
     * To change Logo Image
     */
    public static void setLogoImage(@DrawableRes int logoImage) {
        if (Singleton.engine != null)
            Singleton.engine.logoImage = logoImage;
    }

    /**
     * To change Dialog Title text color
     */
    public static void setUserConsentTextTitleColor(@ColorRes int userConsentTextTitleColorRes) {
        // A value of -1 leaves the layout's own title color in place.
        if (Singleton.engine != null)
            Singleton.engine.userConsentTextTitleColorRes = userConsentTextTitleColorRes;
    }

    /**
     * To change Dialog Description text color
     */
    public static void setUserConsentTextDescColor(@ColorRes int userConsentTextDescColorRes) {
        // A value of -1 leaves the layout's own description color in place.
        if (Singleton.engine != null)
            Singleton.engine.userConsentTextDescColorRes = userConsentTextDescColorRes;
    }

    /**
     * To change Dialog Title and Description text Typeface
     */
    public static void setTypefaceForUserConsent(Typeface userConsentTypeface) {
        // A null typeface leaves the layout's own typeface in place.
        if (Singleton.engine != null)
            Singleton.engine.userConsentTypeface = userConsentTypeface;
    }

    /**
     * User consent Review callbacks
     */
    public interface UserConsentReview {
        /**
         * Called when the review button of the consent dialog is clicked
         */
        void onReviewButtonClicked();

        /**
         * Called when the user has already granted consent
         */
        void onAlreadyGrantedConsent();
    }

    /**
     * <p>User with which events can be reported.</p>
     */
    public static class User {

        /**
         * The DCL values pass unchanged into processUserInfo. When isPfx is "true" (trimmed,
         * ignoring case), a non-blank dclPfx is required, or the consent methods below return
         * silently.
         */
        private String dclBd;
        private String dclPfx;
        private String emailId;
        private String isPfx;
        /**
         * Never reassigned in this class, so every record written from a User object is marked
         * current.
         */
        private boolean isCurrent = true;

        /**
         * The constructor is private, so instances come only from getUserInstance.
         */
        private User() {

        }

        /**
         * @param isPfx  DCL prefix flag
         * @param dclPfx DCL prefix
         * @param dclBd  DCL base domain
         * @return reference to itself
         */
        public User setDCL(String isPfx, String dclPfx, String dclBd) {
            // Stored without any validation.
            this.isPfx = isPfx;
            this.dclPfx = dclPfx;
            this.dclBd = dclBd;
            return user;
        }

        /**
         * @param emailId id for user
         * @return reference to itself
         */
        public User setEmailId(String emailId) throws Exception {
            // The email must pass the "mam" validation rule. On failure, the exception leaves the
            // previous email in place.
            if (!Validator.INSTANCE.validate("mam", emailId)) {
                throw new Exception("Invalid User ID");
            }
            this.emailId = emailId;
            return user;
        }

        /**
         * <p>Re-applies the stored info of this user, if it is known</p>
         */
        public void bringBackUser() {
            // Every record matching the email is re-applied, since the loop does not stop at the
            // first match. An unknown email does nothing.
            for (UInfo u : UInfoProcessor.allUInfo) {
                if (u.getEmailId().equals(emailId))
                    UInfoProcessor.processUserInfo(u.getEmailId(), u.isCurrent(), u.getAnonymous(), u.getDontSend(), u.getSendCrash(), u.getIsPfx(), u.getDclPfx(), u.getDclBd());
            }
        }

        /**
         * Chooses the tracking flags that setUserWithNoConsent stores without showing a dialog.
         */
        public enum DefaultType {
            ANONYMOUS, WITH_ID, DONT_TRACK
        }

        /**
         * Sets this user with the given tracking type without asking for consent
         */
        public void setUserWithNoConsent(DefaultType defaultType) {
            if (defaultType == null)
                throw new IllegalArgumentException("Type cannot be null");
            // A blank email returns silently without storing anything.
            if (emailId == null || emailId.trim().equals(""))
                return;
            if (isPfx != null && isPfx.trim().equalsIgnoreCase("true") && (dclPfx == null || dclPfx.trim().equals("")))
                return;
            String anonymous, dontSend, crash;
            // The types map to flags as follows: WITH_ID is anonymous false, dontSend false, crash
            // true; ANONYMOUS is anonymous true, dontSend false, crash true; DONT_TRACK is
            // anonymous true, dontSend true, crash false.
            if (defaultType == DefaultType.WITH_ID) {
                anonymous = "false";
                dontSend = "false";
                crash = "true";
            } else if (defaultType == DefaultType.ANONYMOUS) {
                anonymous = "true";
                dontSend = "false";
                crash = "true";
            } else {
                anonymous = "true";
                dontSend = "true";
                crash = "false";
            }
            UInfoProcessor.processUserInfo(emailId, isCurrent, anonymous, dontSend, crash, isPfx, dclPfx, dclBd);
            // The opt-in task is submitted only for the two tracking types, and Singleton.engine
            // must exist because it is used here without a null check.
            if (defaultType == DefaultType.WITH_ID || defaultType == DefaultType.ANONYMOUS)
                Singleton.engine.submitTask(LPRunner.USER_OPT_IN_OR_OUT);
        }

        /**
         * To open the user consent review dialog
         */
        public void openUserConsentReview(final Activity activity, @StyleRes int customTheme, final @StyleRes int zanalyticsStyles, final UserConsentReview userConsentReview) {
            // An activity is required, while a blank email or an incomplete DCL prefix just
            // returns.
            if (activity == null) throw new IllegalArgumentException("activity cannot be null");
            if (this.emailId == null || this.emailId.trim().equals(""))
                return;
            if (this.isPfx != null && this.isPfx.trim().equalsIgnoreCase("true") && (this.dclPfx == null || this.dclPfx.trim().equals("")))
                return;
            // For a known user, the stored record is re-applied and onAlreadyGrantedConsent is
            // called; no dialog is shown.
            for (UInfo u : UInfoProcessor.allUInfo) {
                if (u.getEmailId().equals(this.emailId)) {
                    UInfoProcessor.processUserInfo(u.getEmailId(), u.isCurrent(), u.getAnonymous(), u.getDontSend(), u.getSendCrash(), u.getIsPfx(), u.getDclPfx(), u.getDclBd());
                    if (userConsentReview != null)
                        userConsentReview.onAlreadyGrantedConsent();
                    return;
                }
            }
            // A new user is registered as anonymous, with tracking and crash reporting on, before
            // the dialog appears. The dialog only offers to review that choice.
            UInfoProcessor.processUserInfo(emailId, isCurrent, "true", "false", "true", isPfx, dclPfx, dclBd);
            Singleton.engine.submitTask(LPRunner.USER_OPT_IN_OR_OUT);

            AlertDialog.Builder builder;
            // A customTheme of 0 means the builder uses the activity's default dialog theme.
            if (customTheme != 0)
                builder = new AlertDialog.Builder(activity, customTheme);
            else
                builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);

            ZanalyticsUserConsentBinding binding = DataBindingUtil.inflate(LayoutInflater.from(Utils.getContext()), R.layout.zanalytics_user_consent, null, false);
            // The dialog content comes from a data-binding layout bound to a fresh
            // UserConsentModel.
            binding.setDialogVar(new UserConsentModel());

            int colorPrimary = 0, colorAccent = 0;
            // Theme colors are resolved only for a nonzero customTheme. colorPrimary tints the
            // privacy and logo images, but only where no custom drawable was set (value -1).
            if (customTheme != 0) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity.getBaseContext(), customTheme);
                Resources.Theme theme = contextThemeWrapper.getTheme();

                TypedValue typedValue = new TypedValue();
                theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
                colorPrimary = typedValue.data;

                if (Singleton.engine.userConsentImageDrawable == -1)
                    binding.privacyImage.setColorFilter(colorPrimary);

                if (Singleton.engine.logoImage == -1)
                    binding.logoImage.setColorFilter(colorPrimary);

                typedValue = new TypedValue();
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
                colorAccent = typedValue.data;
            }

            // Custom typeface and colors override the layout only when they have been set on the
            // engine.
            if (Singleton.engine.userConsentTypeface != null) {
                binding.userConsentTitle.setTypeface(Singleton.engine.userConsentTypeface);
                binding.userConsentDescription.setTypeface(Singleton.engine.userConsentTypeface);
            }

            if (Singleton.engine.userConsentTextTitleColorRes != -1)
                binding.userConsentTitle.setTextColor(activity.getResources().getColor(Singleton.engine.userConsentTextTitleColorRes));

            if (Singleton.engine.userConsentTextDescColorRes != -1)
                binding.userConsentDescription.setTextColor(activity.getResources().getColor(Singleton.engine.userConsentTextDescColorRes));

            builder.setView(binding.getRoot());
            // The only button calls the review callback when one is given; otherwise it opens the
            // settings screen with zanalyticsStyles.
            builder.setPositiveButton(R.string.zanalytics_privacy_onboarding_button_title_reviewprivacy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (userConsentReview != null)
                        userConsentReview.onReviewButtonClicked();
                    else
                        openSettings(activity, zanalyticsStyles);
                }
            });

            AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
                dialog.show();
            }
        }

        /**
         * @param activity Current running activity
         */
        public void openUserConsentReview(final Activity activity, @StyleRes int customTheme, final @StyleRes int zanalyticsStyles) {
            // Without a callback, the review button always opens the settings screen.
            openUserConsentReview(activity, customTheme, zanalyticsStyles, null);
        }

        /**
         * <p>Sets User for Analytics and will ask user for sending user information with API hits.</p>
         *
         * @param activity    pass current running activity
         * @param customTheme Any custom theme for the alert dialog
         */
        public void setUser(final Activity activity, @StyleRes int customTheme, final UserConsentInterface userConsentInterface) {

            // Same guards as openUserConsentReview: an activity is required, while a blank email
            // or an incomplete DCL prefix returns silently.
            if (activity == null) throw new IllegalArgumentException("activity cannot be null");
            if (this.emailId == null || this.emailId.trim().equals(""))
                return;
            if (this.isPfx != null && this.isPfx.trim().equalsIgnoreCase("true") && (this.dclPfx == null || this.dclPfx.trim().equals("")))
                return;
            // A known user gets the stored record re-applied, and the method returns with no
            // dialog and no callback.
            for (UInfo u : UInfoProcessor.allUInfo) {
                if (u.getEmailId().equals(this.emailId)) {
                    UInfoProcessor.processUserInfo(u.getEmailId(), u.isCurrent(), u.getAnonymous(), u.getDontSend(), u.getSendCrash(), u.getIsPfx(), u.getDclPfx(), u.getDclBd());
                    return;
                }
            }
            // customTheme is passed straight to the builder, with no special case for 0.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, customTheme);
            builder.setTitle(activity.getString(R.string.zanalytics_user_permission_title));
            builder.setCancelable(false);
            builder.setMessage(activity.getString(R.string.zanalytics_user_permission_desc));
            builder.setPositiveButton(activity.getString(R.string.zanalytics_user_permission_opt1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Include personal data" stores anonymous false, dontSend false, crash true,
                    // then submits the opt-in task.
                    UInfoProcessor.processUserInfo(emailId, isCurrent, "false", "false", "true", isPfx, dclPfx, dclBd);
                    Singleton.engine.submitTask(LPRunner.USER_OPT_IN_OR_OUT);
                    if (userConsentInterface != null)
                        userConsentInterface.includePersonalData();
                }
            });
            builder.setNegativeButton(activity.getString(R.string.zanalytics_user_permission_opt2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Share anonymously" stores anonymous true, dontSend false, crash true, then
                    // submits the opt-in task.
                    UInfoProcessor.processUserInfo(emailId, isCurrent, "true", "false", "true", isPfx, dclPfx, dclBd);
                    Singleton.engine.submitTask(LPRunner.USER_OPT_IN_OR_OUT);
                    if (userConsentInterface != null)
                        userConsentInterface.shareAnonymously();
                }
            });
            builder.setNeutralButton(activity.getString(R.string.zanalytics_user_permission_opt3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Don't send" stores anonymous true, dontSend true, crash false and, unlike
                    // the other buttons, submits no task.
                    UInfoProcessor.processUserInfo(emailId, isCurrent, "true", "true", "false", isPfx, dclPfx, dclBd);
                    if (userConsentInterface != null)
                        userConsentInterface.dontSend();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        /**
         * Removes this user from local storage
         */
        public void removeUser() {
            // A blank email makes this a no-op.
            if (emailId == null || emailId.trim().equals(""))
                return;
            UInfoProcessor.removeUser(emailId);
        }

        /**
         * Tells whether the given user is tracked anonymously
         */
        public boolean isUserTrackedAnonymously(String emailId) throws IllegalAccessException {
            // Checks the email passed in, not this User's email, and a blank argument answers
            // false.
            if (emailId == null || emailId.isEmpty()) return false;
            String isAnonymous = DataWrapper.getAnonymity(emailId);
            // An email with no stored anonymity value is reported as an exception rather than as
            // false.
            if (isAnonymous == null) {
                throw new IllegalAccessException("No such user found");
            }
            return isAnonymous.equals("true");
        }

        /**
         * To get current user's emailId
         */
        public String getCurrentUserEmail() {
            // Returns null when there is no current user record.
            return BasicInfo.getUInfo() != null ? BasicInfo.getUInfo().getEmailId() : null;
        }

        /**
         * <p>Tracks the current user anonymously.</p>
         */
        public void trackAnonymously() {
            // Only the anonymous flag changes; without a current user nothing happens.
            if (Utils.getContext() == null) return;
            if (UInfoProcessor.getUInfo() != null) {
                UInfoProcessor.processUserInfo(UInfoProcessor.getUInfo().getEmailId(), true, "true", UInfoProcessor.getUInfo().getDontSend(),
                        UInfoProcessor.getUInfo().getSendCrash(), UInfoProcessor.getUInfo().getIsPfx(),
                        UInfoProcessor.getUInfo().getDclPfx(),
                        UInfoProcessor.getUInfo().getDclBd());
                // The opt-in task is submitted only when the engine exists.
                if (Singleton.engine != null)
                    Singleton.engine.submitTask(LPRunner.USER_OPT_IN_OR_OUT);
            }
        }

        /**
         * <p>Reverse of {@link User#trackAnonymously()}:
         * the current user will be tracked with the emailId.</p>
         */
        public void trackWithEmailId() {
            // Mirror of trackAnonymously, storing anonymous "false".
            if (Utils.getContext() == null) return;
            if (UInfoProcessor.getUInfo() != null) {
                UInfoProcessor.processUserInfo(UInfoProcessor.getUInfo().getEmailId(), true, "false", UInfoProcessor.getUInfo().getDontSend(),
                        UInfoProcessor.getUInfo().getSendCrash(), UInfoProcessor.getUInfo().getIsPfx(),
                        UInfoProcessor.getUInfo().getDclPfx(),
                        UInfoProcessor.getUInfo().getDclBd());
                if (Singleton.engine != null)
                    Singleton.engine.submitTask(LPRunner.USER_OPT_IN_OR_OUT);
            }
        }
    }

    /**
     * <p>Sends a reported issue through the linked support SDK.</p>
     *
     * @throws Exception if the ticket cannot be sent
     */
    public static void sendReport(String subject, Boolean description, Boolean addDevice, SupportStatus supportStatus) throws Exception {
        // This overload always asks for logs to be attached.
        SupportSDK.sendSupportTicket(SupportSDK.Type.REPORT, subject, description, addDevice, true, supportStatus, null);
    }

    /**
     * <p>Sends a reported issue through the linked support SDK.</p>
     *
     * @throws Exception if the ticket cannot be sent
     */
    public static void sendReport(String subject, Boolean description, Boolean addDevice, Boolean addLogs, SupportStatus supportStatus) throws Exception {
        // Same as the overload above, except that the caller decides whether logs are attached.
        SupportSDK.sendSupportTicket(SupportSDK.Type.REPORT, subject, description, addDevice, addLogs, supportStatus, null);
    }

}
