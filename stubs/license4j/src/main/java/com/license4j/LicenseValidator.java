// Stands in for license4j's LicenseValidator. It always refuses: no license text, trial or key
// validates (LICENSE_INVALID), and activation and deactivation fail with
// ACTIVATION_SERVER_CONNECTION_ERROR, as there is no activation server.
package com.license4j;

import java.util.Date;

public final class LicenseValidator {
    private LicenseValidator() {}

    /** License text. */
    public static License validate(String license, String publicKey, String productId, String productEdition,
                                   String productVersion, Date currentDate, Date productReleaseDate) {
        return new License(license, ValidationStatus.LICENSE_INVALID);
    }

    /** Basic or secure license key. */
    public static License validate(String licenseKey, String publicKey, String internalString, String nameForValidation,
                                   String companyForValidation, int hardwareIdSelection) {
        return new License(licenseKey, ValidationStatus.LICENSE_INVALID);
    }

    /** Online license key; no check timer is started for a refused key. */
    public static License validate(String licenseKey, String publicKey, String productId, String productEdition,
                                   String productVersion, Date currentDate, Date productReleaseDate,
                                   OnlineLicenseKeyCheckTimerHandler timerHandler) {
        return new License(licenseKey, ValidationStatus.LICENSE_INVALID);
    }

    public static License autoActivate(License license) {
        license.setActivationStatus(ActivationStatus.ACTIVATION_SERVER_CONNECTION_ERROR);
        return license;
    }

    public static License autoDeactivate(License license) {
        license.setActivationStatus(ActivationStatus.ACTIVATION_SERVER_CONNECTION_ERROR);
        return license;
    }
}
