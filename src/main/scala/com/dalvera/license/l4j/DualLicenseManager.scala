/*
 * Keeps one trial and one product license per user, each stored as a file under a per-user
 * directory, and tracks which one is active. Loading or activating goes through an activator, then
 * setActivatedLicense saves the file and records the result. The queries then read that recorded
 * result. A single object lock guards all state changes, and listeners are told about each change
 * asynchronously.
 */
package com.dalvera.license.l4j

import java.io.File
import java.util.Date

import com.license4j.License

import scala.util.{Try, Failure, Success}
import scala.concurrent.Future
import scala.collection.mutable

import scala.concurrent.ExecutionContext.Implicits.global

object DualLicenseManager {
	/**
	 * Rebuilt on every call from the user home, giving for example /home/a/.dalvera.
	 */
	def licenseRoot = s"${util.Properties.userHome}${File.separator}.dalvera"
	def licenseExt = "lic"

	/**
	 * Each of these three sets the same JVM-wide property, so the last call wins.
	 */
	def setUserAgentOfLicense4jOnWindows(): Unit = System.setProperty ("license4j-user-agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
	def setUserAgentOfLicense4jOnMacOS(): Unit = System.setProperty ("license4j-user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2227.1 Safari/537.36")
	def setUserAgentOfLicense4jOnLinux(): Unit = System.setProperty ("license4j-user-agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2227.0 Safari/537.36")

	private def createLicenseRoot() {
		val dir = new File(licenseRoot)
		if(! dir.exists) dir.mkdirs
	}

	// Runs once, on first use of the object, so the directory exists before any license file is
	// saved; the result of mkdirs is ignored.
	createLicenseRoot()
}

/**
 * The class to manage a trial license and a product license.
 *
 * The DualLicenseManager uses two <name>-<edition>.lic files:
 * {{{
 * ~/.dalvera/<trial product name>-<trial edition>.lic
 * ~/.dalvera/<product name>-<edition>.lic
 * }}}
 * For example, to manage a trial for Health Miner Professional and a product of Health Miner Lite,
 * The DualLicenseManager uses the following two :
 * {{{
 * ~/.dalvera/Health-Miner-TRIAL.lic
 * ~/.dalvera/Health-Miner-LITE.lic
 * }}}
 */
protected[dalvera] class DualLicenseManager(productLicenseName: String, trialLicenseName: String,
	publicKey: String, productId: String, internalHidden: String,
	val edition: String, val trialEdition: String,
	trialLicType: LicenseType, trialLicString: String
) {
	import DualLicenseManager._

	// Throws IllegalArgumentException at construction for any other type, because the fallback
	// trial config below is built from trialLicString.
	require(trialLicType == LicenseType.LicenseText)

	/** An activator for the trial edition */
	private val trialActivator = LicenseActivator(publicKey, productId, Some(trialEdition))
	private val productActivator = LicenseActivator(publicKey, productId, Some(edition), internalHidden = Some(internalHidden))

	/** The file path of the product license */
	private val productLicenseFilename = s"${productLicenseName}-${edition}.${licenseExt}".replace(' ', '-')
	private val productLicensePathname = s"${licenseRoot}${File.separator}${productLicenseFilename}"

	/** The file path of the trial license */
	private val trialLicenseFilename = s"${trialLicenseName}-${trialEdition}.${licenseExt}".replace(' ', '-')
	private val trialLicensePathname = s"${licenseRoot}${File.separator}${trialLicenseFilename}"

	private val eventListeners = mutable.HashSet.empty[LicenseEventListener]

	/**
	 * When the saved trial file is missing or unreadable, it falls back to the built-in trial
	 * license string.
	 */
	private var _trialCfg = Try { LicenseConfig(trialLicensePathname) } match {
		case Success(x) => x
		case Failure(e) => LicenseConfig(trialLicType, trialLicString)
	}

	/**
	 * Is None when no product file can be read, and stays None until a key is activated.
	 */
	private var _productCfg = Try { LicenseConfig(productLicensePathname) }.toOption

	private var _licenseResult: Option[DualLicenseResult] = None

	def isActivated = synchronized { isProductActivated || isTrialActivated }

	def isProductActivated = synchronized { licenseResult.exists(!_.isTrial) }

	/**
	 * A trial counts only while its maintenance period is running; a product counts as soon as a
	 * result exists.
	 */
	def isTrialActivated = synchronized { licenseResult.exists(x => x.isTrial && !x.license.getLicenseText.isMaintenanceExpired) }

	def activatedEdition = synchronized { licenseResult.map(x => if(x.isTrial) trialEdition else edition) }

	/**
	 * A trial reports its maintenance expiry and a product its license expiry.
	 */
	def expiredDay: Option[Date] = synchronized {
		licenseResult match {
			case Some(x) if x.isTrial => Some(x.license.getLicenseText.maintenanceExpireDate)
			case Some(x) => Some(x.license.getLicenseText.expireDate)
			case _ => None
		}
	}

	def expiredDaysRemaining: Int = synchronized {
		licenseResult match {
			case Some(x) if x.isTrial => x.license.getLicenseText.maintenanceExpireDaysRemaining
			case Some(x) => x.license.getLicenseText.expireDaysRemaining
			// Zero when nothing is active, the same value as an active license with no days left.
			case None => 0
		}
	}

	def registeredTo = synchronized { license.map(_.getLicenseText.registeredTo) }
	def email = synchronized { license.map(_.getLicenseText.email) }

	def unsignedFeature(key: String): Option[String] = synchronized {
		// Option(...) turns a null from a missing feature into None.
		license.map(_.getLicenseText.getCustomUnsignedFeature(key)).flatMap(Option[String](_))
	}

	protected[l4j] def licenseResult: Option[DualLicenseResult] = synchronized { _licenseResult }
	protected[l4j] def license: Option[License] = synchronized { _licenseResult.map(_.license) }

	protected[l4j] def licenseFilename(isTrial: Boolean) = if(isTrial) trialLicenseFilename else productLicenseFilename
	protected[l4j] def licensePathname(isTrial: Boolean) = if(isTrial) trialLicensePathname else productLicensePathname

	/**
	 * Unlike the queries above, this reads _productCfg without the lock.
	 */
	def productLicenseKey = _productCfg.map { _.licenseString }

	def loadTrialLicense() = Try {
		synchronized {
			val license = trialActivator.activate(_trialCfg)
			setActivatedLicense(license, true)
		}
	}

	def loadProductLicense() = Try {
		synchronized {
			_productCfg.foreach {
				// A config that has a key but no stored activation is skipped and still gives
				// Success.
				case x if x.isActivatedLicenseDefined => setActivatedLicense(productActivator.validateActivated(x), false) 
				case _ =>
			}
		}
	}

	def deactivateProductLicense() = Try {
		synchronized {
			_productCfg.foreach { x =>
				productActivator.deactivate(x)
				// The in-memory config is replaced before the save, so a failed save leaves it
				// changed while the call returns Failure and listeners are not told.
				_productCfg = Some(x.removeActivatedLicense)
				_productCfg.get.saveLicense(licensePathname(false)).get
				_licenseResult = None
			}
		}
		// Runs outside the lock and also when there was no product config.
		licenseUpdated()
	}

	def activateProductLicenseKey(key: String) = Try {
		synchronized {
			// Refuses to replace an activated key, so the old activation is never left behind on
			// the server.
			if(_productCfg.exists(_.isActivatedLicenseDefined))
				throw new LicenseException("The current license should be deactivated before activating new one")

			val cfg = LicenseConfig(LicenseType.BasicLicenseKey, key)
			val license = productActivator.activate(cfg)
			// Must be set before setActivatedLicense, which throws when _productCfg is empty.
			_productCfg = Some(cfg)
			setActivatedLicense(license, false)
		}
	}
	
	def loadAnyLicense() = Try {
		synchronized {
			// The Try results inside are discarded, so a failed product load silently falls
			// through to the trial.
			if(! isActivated) loadProductLicense()
			if(! isActivated) loadTrialLicense()
		}
	}

	/**
	 * A HashSet, so adding the same listener twice keeps one entry.
	 */
	def addLicenseEventListener(listener: LicenseEventListener) = eventListeners.synchronized { eventListeners.add(listener) }
	def removeLicenseEventListener(listener: LicenseEventListener) = eventListeners.synchronized { eventListeners.remove(listener) }

	private def licenseUpdated() {
		eventListeners.synchronized {
			eventListeners.foreach(listener => {
				// Each listener runs in its own Future on the global context, so their order is
				// not fixed and their exceptions are not reported.
				Future { listener.licenseUpdated(this) }
			})
		}
	}

	private def setActivatedLicense(license: License, isTrial: Boolean) {
		synchronized {
			val cfg = if(isTrial) _trialCfg else {
				if(! _productCfg.isDefined)
					throw new LicenseException("There should be a validate license to set activated license.")
				_productCfg.get
			}

			// The file is saved before any field changes; if the save fails, .get throws and the
			// previous state stays.
			val cfg2 =  cfg
				.setActivatedLicense(license)
				.saveLicense(licensePathname(isTrial)).get

			if(isTrial) _trialCfg = cfg2
			else _productCfg = Some(cfg2)

			_licenseResult = Some(DualLicenseResult(license, isTrial))
			licenseUpdated()
		}
	}

}
