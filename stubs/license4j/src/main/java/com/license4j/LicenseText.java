// Stands in for license4j's LicenseText, the decoded content of a license. The stand-in always
// refuses, so it decodes nothing: License.getLicenseText is always null.
package com.license4j;

import java.util.Date;

public interface LicenseText {
    Date getLicenseExpireDate();
    int getLicenseExpireDaysRemaining(Date currentDate);
    Date getLicenseMaintenanceExpireDate();
    int getLicenseMaintenanceExpireDaysRemaining(Date currentDate);
    int getLicenseQuantity();
    String getLicenseValidProductEdition();
    int getLicenseValidityPeriod();
    String getUserFullName();
    String getUserEMail();
    String getUserCompany();
    String getUserRegisteredTo();
    String getCustomUnsignedFeature(String key);
}
