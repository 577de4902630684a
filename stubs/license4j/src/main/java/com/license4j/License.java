// Stands in for license4j's License. The stand-in always refuses: a License holds the string it was
// given, a failed validation status, no license text, and an activation that never completes.
package com.license4j;

public class License {
    private final String licenseString;
    private final ValidationStatus validationStatus;
    private ActivationStatus activationStatus = ActivationStatus.ACTIVATION_REQUIRED;

    License(String licenseString, ValidationStatus validationStatus) {
        this.licenseString = licenseString;
        this.validationStatus = validationStatus;
    }

    public String getLicenseString() { return licenseString; }

    public LicenseText getLicenseText() { return null; }

    public ValidationStatus getValidationStatus() { return validationStatus; }

    public ActivationStatus getActivationStatus() { return activationStatus; }

    void setActivationStatus(ActivationStatus status) { activationStatus = status; }

    public boolean isActivationRequired() { return true; }

    public boolean isActivationCompleted() { return activationStatus == ActivationStatus.ACTIVATION_COMPLETED; }
}
