/*
 * Holds the license manager's settings as public fields on a Properties subclass, filled by one of
 * two constructors. The Properties-taking constructor copies fields from another
 * LicenseManagerProperties and reads deprecated string keys from the given table. The no-argument
 * constructor reads the attributes of each Eclipse extension registered under ID, and can pull a
 * URL and key from LicenseServerProperties.INSTANCE. Both end by calling includeSystemProperties,
 * so JVM system properties override earlier values, unless the no-argument constructor returns
 * early. The deprecated getProperty maps the old string keys back onto the fields.
 */
package com.quaterio.license;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The properties related to license manager.
 * 
 */
public class LicenseManagerProperties extends Properties {

    /** UID. */
    private static final long serialVersionUID = 3872082889755160460L;

    /** The LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(LicenseManagerProperties.class.getName());

    /** The license update URL. */
    @Deprecated
    public static final String LICENSE_UPDATE_URL = "licenseUpdateUrl";

    /** The registration request URL. */
    @Deprecated
    public static final String REGISTRATION_REQUEST_URL = "registrationRequestUrl";

    /** The registration request e-mail address. */
    @Deprecated
    public static final String REGISTRATION_REQUEST_EMAIL = "registrationRequestEmailAddress";

    /** The smtp server of registration request e-mail address. */
    @Deprecated
    public static final String REGISTRATION_REQUEST_SMTP_SERVER = "registrationRequestSmtpServer";

    /**
     * The public key for unlocking of licenses.
     */
    @Deprecated
    public static final String PUBLIC_KEY = "publicKey";

    /** The key for license updater button showing. */
    @Deprecated
    public static final String SHOW_LICENSE_UPDATE_BUTTON = "SHOW_LICENSE_UPDATE_BUTTON";

    /**
     * The key for password field showing.
     */
    @Deprecated
    public static final String SHOW_PASSWORD_FIELD = "SHOW_PASSWORD_FIELD";

    /** The ID in platform registry. */
    public static final String ID = "com.quaterio.license";

    /** The Source of Hardware Code. */
    public LicenseManager.HwCodeSource hwCodeSource = LicenseManager.HwCodeSource.SYSTEM_OR_DONGLE;

    /** The URL of online activation service. */
    public URL serverUrl;

    /** Show license update button. */
    public boolean showLicenseUpdateButton = true;

    /** Show password field. */
    public boolean showPasswordField = true;

    /**
     * Set from the ShowLanguageSelection extension attribute or copied from a global instance.
     */
    public boolean showLanguageSelection = true;

    /**
     * Only the EnableServerSettingsDialog attribute set to true changes this, and a later false
     * attribute does not reset it.
     */
    public boolean showLicenseServerSettingsDialog = false;

    public boolean showReleaseLicenseButton = false;

    /**
     * Set from the DisableExpirationTimeOffset attribute; a Boolean object rather than a
     * primitive.
     */
    public Boolean disableExpirationOffset = false;

    /**
     * The default pattern matches any string, including the empty one; neither constructor changes
     * it.
     */
    public String passwordRegex = "^.*$";

    /**
     * Only the Encryption extension attribute changes this; the copying constructor does not carry
     * it over.
     */
    public Boolean encryption = true;
    
    /**
     * Only the TrustInvalidCertificates extension attribute changes this; the copying constructor
     * leaves it false.
     */
    public Boolean trustInvalidCertificates = false;

    /**
     * May come from the deprecated key, the PublicKey extension attribute, or the stored
     * LicenseServerProperties key, in that order of precedence within each constructor.
     */
    public String publicKey;

    /**
     * Assigned a fixed string literal by the copying constructor and by each extension pass;
     * returned by getProperty("pubKey").
     */
    public String pubKey;

    /**
     * Built from the user's home directory when the object is created; neither constructor changes
     * it.
     */
    public String licenseStorageFolder = System.getProperty("user.home") + "/examplevendor_license";

    /**
     * Each extension with an NTPServerURL attribute appends one entry in registry order;
     * duplicates are kept.
     */
    public List<String> NTPServerList = new ArrayList<String>();

    /**
     * Creates a new Properties object.
     * 
     * @param defaults
     *            the default properties
     */
    public LicenseManagerProperties(Properties defaults) {
        // No defaults are chained, so the entries of the given table are never visible through
        // super.getProperty.
        super();

        // Only a LicenseManagerProperties argument has its fields copied; hwCodeSource,
        // encryption, trustInvalidCertificates, passwordRegex and NTPServerList keep their
        // declared defaults.
        if (defaults instanceof LicenseManagerProperties) {
            LicenseManagerProperties global = (LicenseManagerProperties) defaults;
            this.publicKey = global.publicKey;
            this.showLicenseUpdateButton = global.showLicenseUpdateButton;
            this.serverUrl = global.serverUrl;
            this.showPasswordField = global.showPasswordField;
            this.showLanguageSelection = global.showLanguageSelection;
            this.showLicenseServerSettingsDialog = global.showLicenseServerSettingsDialog;
            this.showReleaseLicenseButton = global.showReleaseLicenseButton;
            this.disableExpirationOffset = global.disableExpirationOffset;

            this.pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8V1XOm12WpMNedC8vJjCrYwvO+gUAMzB5MA9rBY57SBgAE3B3rabmgUEz1brLECGG9K8igHnQnqXFF2PtOjTgQLikntGXO6Icqx74cjphZc7to7DJiJDEvzfgBTAYBUJC7MEXmUEwIltx+ffT6RqC0wqEst4J+uCr00XvL6zYfMyLlI8MrPTogwznSjQyUSHkGGnVf5+1BgwG4w7xsddgVpAgRcxv+goIqVXzd/nJZBvrgc3vPbnoEgZ39ngpv/34Ed6VHgql0hdx7AJEjYwwa8k8j1POwCPr8NbmC5ZpOZ/2bjiknGklsFkgkFtPAg6Q4/+QGZzChEC4+enLi0QWQIDAQAB";

        }

        // Populate the fields from the deprecated keys.
        for (Map.Entry<Object, Object> entry : defaults.entrySet()) {
            // These entries run after the copy, so a deprecated key overrides a copied field; a
            // null defaults argument throws NullPointerException here.
            if (PUBLIC_KEY.equals(entry.getKey())) {
                publicKey = String.valueOf(entry.getValue());
                continue;
            }
            if (SHOW_LICENSE_UPDATE_BUTTON.equals(entry.getKey())) {
                // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" or
                // "1" yields false.
                showLicenseUpdateButton = Boolean.valueOf(String
                        .valueOf(entry.getValue()));
                continue;
            }
            if (LicenseManager.SERVER_URL.equals(entry.getKey())) {
                // A malformed value makes serverUrl null, replacing any copied URL.
                serverUrl = getUrl(String.valueOf(entry.getValue()));
                continue;
            }
            if (SHOW_PASSWORD_FIELD.equals(entry.getKey())) {
                showPasswordField = Boolean.valueOf(String
                        .valueOf(entry.getValue()));
            }

        }

        includeSystemProperties(this);
    }

    /**
     * Returns null rather than throwing when the string is not a valid URL, logging the exception
     * as a warning.
     */
    private URL getUrl(String string) {
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            LOGGER.log(Level.WARNING, "Exception", e);
        }
        return null;
    }

    /**
     * Creates a new Properties object.
     */
    public LicenseManagerProperties() {
        super();

        // Outside a running platform the fields keep their declared defaults and system properties
        // are not applied, because the return skips includeSystemProperties.
        if (!Platform.isRunning()) {
            LOGGER.finest("The platform is not running");
            return;
        }
        LOGGER.finest("Evaluating extensions for extension point "
                + LicenseManagerProperties.ID);
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        if (reg == null) {
            LOGGER.finer("Cannot get the extension registry. Is the client "
                    + "running standalone?");
            return;
        }
        // Each extension overwrites the single-valued fields set by earlier ones, so the last one
        // in registry order wins.
        for (IConfigurationElement ce : reg
                .getConfigurationElementsFor(LicenseManagerProperties.ID)) {
            LOGGER.fine("Found extension for extension point "
                    + LicenseManagerProperties.ID);
            String attribute = ce.getAttribute("PublicKey");
            // A missing or empty attribute leaves the previous key in place.
            if ((attribute != null) && (!attribute.isEmpty()))
                publicKey = attribute;

            this.pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8V1XOm12WpMNedC8vJjCrYwvO+gUAMzB5MA9rBY57SBgAE3B3rabmgUEz1brLECGG9K8igHnQnqXFF2PtOjTgQLikntGXO6Icqx74cjphZc7to7DJiJDEvzfgBTAYBUJC7MEXmUEwIltx+ffT6RqC0wqEst4J+uCr00XvL6zYfMyLlI8MrPTogwznSjQyUSHkGGnVf5+1BgwG4w7xsddgVpAgRcxv+goIqVXzd/nJZBvrgc3vPbnoEgZ39ngpv/34Ed6VHgql0hdx7AJEjYwwa8k8j1POwCPr8NbmC5ZpOZ/2bjiknGklsFkgkFtPAg6Q4/+QGZzChEC4+enLi0QWQIDAQAB";

            String sourceHw1 = ce.getAttribute("Dongle");
            String sourceHw2 = ce.getAttribute("System");
            // Both attributes must be present; for example Dongle "false" with System "TRUE" gives
            // SYSTEM_ONLY, while both false leaves the current source unchanged.
            if (sourceHw1 != null && sourceHw2 != null) {
                if (Boolean.valueOf(sourceHw1) && Boolean.valueOf(sourceHw2)) {
                    hwCodeSource = LicenseManager.HwCodeSource.SYSTEM_OR_DONGLE;
                } else if (!Boolean.valueOf(sourceHw1)
                        && Boolean.valueOf(sourceHw2)) {
                    hwCodeSource = LicenseManager.HwCodeSource.SYSTEM_ONLY;
                } else if (Boolean.valueOf(sourceHw1)
                        && !Boolean.valueOf(sourceHw2)) {
                    hwCodeSource = LicenseManager.HwCodeSource.DONGLE_ONLY;
                }
            }

            String serverUrlAttribute = ce.getAttribute("ServerURL");
            if ((serverUrlAttribute != null) && (!serverUrlAttribute.isEmpty())) {
                try {
                    // On a malformed URL the previous serverUrl is kept, unlike getUrl, which
                    // yields null.
                    this.serverUrl = new URL(serverUrlAttribute);
                } catch (MalformedURLException e) {
                    LOGGER.log(Level.WARNING,
                            "Misconfigured server URL in extension point of "
                                    + ce.getNamespaceIdentifier(), e);
                }
            }

            String encryptionEnabled = ce.getAttribute("Encryption");
            if (encryptionEnabled != null) {
                encryption = Boolean.valueOf(encryptionEnabled);
            }
            
            String trustInvalidCert = ce.getAttribute("TrustInvalidCertificates");
            if (trustInvalidCert != null) {
                trustInvalidCertificates = Boolean.valueOf(trustInvalidCert);
            }

            String showPasswordFieldString = ce.getAttribute("ShowPasswordField");
            if (showPasswordFieldString != null) {
                showPasswordField = Boolean.valueOf(showPasswordFieldString);
            }
            String showLanguageSelectionString = ce.getAttribute("ShowLanguageSelection");
            if (showLanguageSelectionString != null) {
                showLanguageSelection = Boolean.valueOf(showLanguageSelectionString);
            }

            String showLicenseServerSettings = ce.getAttribute("EnableServerSettingsDialog");
            if (showLicenseServerSettings != null) {
                if (Boolean.parseBoolean(showLicenseServerSettings)) {
                    showLicenseServerSettingsDialog = Boolean.valueOf(showLicenseServerSettings);
                    URL customServerUrl = null;
                    String customPublicKey = null;
                    try {
                        // A stored empty or malformed URL throws before the key is read, so both
                        // stay null and nothing is replaced.
                        customServerUrl = new URL(LicenseServerProperties.INSTANCE.getServerUrl());
                        customPublicKey = LicenseServerProperties.INSTANCE.getPublicKey();
                    } catch (MalformedURLException e) {
                    }
                    // Because the key is read only after the URL parses, URL and key are replaced
                    // together; the stored key may be an empty string.
                    if (customServerUrl != null || customPublicKey != null) {
                        serverUrl = customServerUrl;
                        publicKey = customPublicKey;
                    }
                }
            }

            String disalbeExpirationOffsetString = ce.getAttribute("DisableExpirationTimeOffset");
            if (disalbeExpirationOffsetString != null) {
                this.disableExpirationOffset = Boolean
                        .valueOf(disalbeExpirationOffsetString);
            }

            String ntpServer = ce.getAttribute("NTPServerURL");
            if (ntpServer != null) {
                NTPServerList.add(ntpServer);
            }
        }
        // Runs after all extensions, so a server URL system property wins over the extension and
        // stored values.
        includeSystemProperties(this);
    }

    /**
     * Gets the property with the specified key in this Properties object.
     * 
     * @param key
     *            the key to search on
     * @return the property value
     */
    @Override
    @Deprecated
    public String getProperty(String key) {
        // Only five keys are answered from the fields; any other key falls through to entries put
        // into this table itself.
        if (PUBLIC_KEY.equals(key))
            return publicKey;
        if ("pubKey".equals(key))
            return pubKey;
        if (SHOW_LICENSE_UPDATE_BUTTON.equals(key))
            return Boolean.toString(showLicenseUpdateButton);
        // A null serverUrl yields null rather than a string.
        if (LicenseManager.SERVER_URL.equals(key))
            return serverUrl == null ? null : serverUrl.toExternalForm();
        if (SHOW_PASSWORD_FIELD.equals(key))
            return Boolean.toString(showPasswordField);
        return super.getProperty(key);
    }

    /**
     * Writes this object's fields from the JVM system properties; each one present overrides its
     * field, and a malformed URL makes serverUrl null.
     */
    public void includeSystemProperties(LicenseManagerProperties properties) {
        if (System.getProperty(LicenseManagerProperties.SHOW_LICENSE_UPDATE_BUTTON) != null) {
            this.showLicenseUpdateButton = Boolean
                    .parseBoolean(System
                            .getProperty(LicenseManagerProperties.SHOW_LICENSE_UPDATE_BUTTON));
        }

        if (System
                .getProperty(LicenseManager.SERVER_URL) != null) {
            this.serverUrl = getUrl(System
                    .getProperty(LicenseManager.SERVER_URL));
        }

        // Sets a process-wide system property on every call, whichever constructor calls it.
        System.setProperty("skipAutoUpdate", "true");
    }
}
