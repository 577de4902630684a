/*
 * Sets up the licence manager singleton for this plugin by passing fixed product details, a
 * node-locked public key and an embedded licence string to the constructor of a library base
 * class. No members are added here. Other plugin code reads its state, such as `isActivated`, to
 * decide which features to allow.
 */
package com.dalvera.csplugins.allegrolayout.internal

import com.dalvera.license.l4j.{DualLicenseManager, LicenseType}

/**
 * The `protected[internal]` modifier keeps this object visible only inside the `internal` package
 * and its subpackages, so the `layout` package can still use it. The constructor arguments are
 * positional, and the block comments are the only labels, so their order must match the base
 * constructor. `name`, `trialName` and `productId` all take the same value.
 * `LicenseType.LicenseText` declares that the last argument is passed as licence text.
 */
protected[internal] object LicenseManager extends DualLicenseManager (
    /* name */                  "allegrolayout-v2",
    /* trialName */             "allegrolayout-v2",
    /* nodeLockedPublicKey */   "30819f300d06092a864886f70d01010105000381" +
                                "8d003081893032301006072a8648ce3d02002EC31121" +
                                "5SHA512withECDSA106052b81040006031e0004360d8" +
                                "a89862a1ca6244c2928718b81ab26859e2bcac6d23e98" +
                                "60e88fG02818100b68b55567f3b57a0e2bc98c463da2" +
                                "f80e7c4a52b513baa975c22af6d86e132f7ffa3a150fb" +
                                "a1d89e9cf2b570998609485f6d3abc90231a2b57b3ef7" +
                                "8f9959c005745f2e4a0c149b18b237cd07fd810c3959" +
                                "4d17e19267945ca04afbe86baa6f903RSA4102413" +
                                "SHA512withRSAcf88134a5367c9df9e13889f6a72303" +
                                "490e66c7187498fa467490ff960bfc0c50203010001",

    /* productId */             "allegrolayout-v2",
    /* productName */           "AllegroLayout Professional (1-Year)",
    /* version */               "Professional",
    /* schemeName */            "Evaluation",
    /* licenseType */           LicenseType.LicenseText,
    /* license */               "1899a66a2f03b2a454a6e302aacf7bc28e6eb9dc7024378c3d2ad0286539c8af2" +
                                "c05e45f350e0499cb6c86a9c447ef7c0fba08b262030cf9467281fd343660e64f950" +
                                "721fa1005630a7e05acf991eeee482cf772ac7bae69312e279eb7b5967aa8847acb2" +
                                "e6f82d8a652c6575bc546d51b67cdb095790b49e3963be9c4f64bed96fc4d7dfc59a" +
                                "b05bb5b897103005641095e946eae70cfdbcf7f46d1e219b8c73169581ad046582e9" +
                                "d43db62fcd9369a7702ae27932d0bdb106f845d9157e307a881e279e532e2c73af1a" +
                                "5b6ba187a40a2bde6aee46d9dc63495fa494f0931d295d9f050e2e2b42e3613b62df" +
                                "0f617ba174af71a4a4b6c6f66b47cdc46849b3c4ac8258b0052e2875ff18943936" +
                                "1b1a62434ccc06ef1cc8ffa34672275f28a31dcdf0e1569566aa90987a5d14a633d4" +
                                "eb09b99854d752aee17de83d395adc94d6155d63e8636eacc2158607924a4749b1b3" +
                                "ef21bc1d6d4b0631994695d51260d1f1d501ee04c28e17f2fd70144d043f51097b4e" +
                                "617686909dfdb738414b0bce27711a8418814e9f4d2cb5b3cac2700898dbdd6c83da" +
                                "2b9d32462b1aff7fe3ad3d954dc56d91d2947e01acc9b4d8cef4eb0a16b6bdaedf23" +
                                "b242c27fda5b6a63fe8090a7044568d0d1bd4b7c95d20674bcb8648185ed95d2b54c" +
                                "e0e8d46293f4a8012fae163c077cd6b5ebbedc6e0570b9e46b315906ae19f6bcf6de" +
                                "23cdf7b549d4348526bfc5ab133167d24e58aad4b739f330883524e0ad12864b6497a" +
                                "1523"
)
