package com.quaterio.license.storage;

import com.quaterio.license.LicenseManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * This implementation of the {@link LicenseStorageService} uses the configured license storage folder to install and read licenses.
 * 
 * @see LicenseStorageService
 */
public class HomeLicenseStore extends AbstractLicenseStore {

	protected static final Logger LOGGER = Logger.getLogger(HomeLicenseStore.class.getName());

	// the name of the single user license file
	private String licenseFileName = "license.xml.bin";
	// the name pattern for overwritten licenses
	private String licenseBackupFileName = "license_{0}.xml.bin";
	// The name pattern for a multi user license
	private String multiUserLicenseFileName = "license_{0}.xml.bin";
	// should existing licenses be overwritten?
	private boolean overwrite = true;

	// ------------------------------ public methods
	// ------------------------------

	/**
	 * Returns the installed licenses from the application specific storage
	 * folder. The single-user license file is only used as fallback in case
	 * no user specific license could be found.
	 * 
	 * @return All licenses stored in the storage folder. Each license is
	 *         represented by its string representation.
	 * @see LicenseStorageService#getInstalledLicenses()
	 */
	public String[] getInstalledLicenses() {
		// Runs first so that user licenses left directly in the root storage folder are moved into
		// the application folder before it is listed.
		migrate();
		
		File storageFolder = this.getLicenseStorageFolder();
		// With the default name this gives the regex license_(.)*@(.)*.xml.bin. Only names with an
		// '@' count as user licenses, and the unescaped dots match any character.
		String filePattern = this.multiUserLicenseFileName.replace("{0}", "(.)*@(.)*");
		String[] licenses = this.readInstalledLicenses(storageFolder, filePattern);
		
		// The single-user license.xml.bin is read only when no user license matched, so the two
		// kinds never appear in one result.
		if(licenses != null && licenses.length > 0){
			return licenses;
		} else {
			return this.readInstalledLicenses(storageFolder, this.licenseFileName);
		}
	}
	
	
	/**
	 * Same as {@link #getInstalledLicenses()}, but reads from the storage folder
	 * derived from the second public key.
	 */
	public String[] getInstalledLicenses2() {
		migrate();
		
		// Same flow as above, but the folder name comes from the hash of pubKey. migrate still
		// stores into the publicKey folder.
		File storageFolder = this.getLicenseStorageFolder2();
		String filePattern = this.multiUserLicenseFileName.replace("{0}", "(.)*@(.)*");
		String[] licenses = this.readInstalledLicenses(storageFolder, filePattern);
		
		if(licenses != null && licenses.length > 0){
			return licenses;
		} else {
			return this.readInstalledLicenses(storageFolder, this.licenseFileName);
		}
	}
	public String getInstalledLicenses(String username) {
		
		
		migrate();
		File storageFolder = this.getLicenseStorageFolder();
		if (storageFolder != null) {
			// The file name of that user's license, quoted so that the name is matched literally.
			String filePattern = Pattern.quote(MessageFormat.format(this.multiUserLicenseFileName, username));
			
			String[] licenses = this.readInstalledLicenses(storageFolder, filePattern);
			if (licenses != null && licenses.length > 0){
				return licenses[0];
			}
		} else {
			LOGGER.warning("Property 'licenseStorageFolder' must not be null");
		}
		return null;
	}
	

	// ------------------------------ protected methods
	// ------------------------------

	/**
	 * Returns the folder to store the licenses in. It is an application
	 * specific subfolder of the configured license storage folder.
	 * 
	 * @return The folder to store the licenses in. Can return null.
	 */
	protected File getLicenseStorageFolder() {
		String homePath = LicenseManager.INSTANCE.getProperties().licenseStorageFolder; 
		if (homePath != null) {
			// mkdir makes one level only, so the root must be created before the application
			// subfolder. Both results are ignored, and the returned folder may not exist.
			new File(homePath).mkdir();
			homePath += "/" + this.getAppId();
			File folder = new File(homePath);
			folder.mkdir();
			return folder;

		} else {
			return null;
		}
	
	}
	
	
	protected File getLicenseStorageFolder2() {
		String homePath = LicenseManager.INSTANCE.getProperties().licenseStorageFolder; 
		if (homePath != null) {
			new File(homePath).mkdir();

			homePath += "/" + this.getAppId2();

			File folder = new File(homePath);
			folder.mkdir();
			return folder;

		} else {
			return null;
		}
	}	
	/**
	 * Reads all files matching the given pattern from the specified directory.
	 * 
	 * @param directory
	 *            The directory to read the licenses from.
	 * @return All matching license files. Cannot return null.
	 *         Each license is represented by its string representation.
	 */
	protected String[] readInstalledLicenses(File directory, String filePattern) {
		if (directory != null) {
			File[] files = this.getInstalledLicenseFiles(directory, filePattern);
			// A file that cannot be read leaves a null entry, so the result always has one slot
			// per matched file.
			String[] readFiles = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				readFiles[i] = this.readFile(files[i]);
			}
			return readFiles;
		} else {
			LOGGER.warning("Property 'licenseStorageFolder' must not be null");
			return new String[0];
		}
	}

	/**
	 * Will look into the specified directory and return all files whose names match the given regex.
	 * @param directory The directory to get the license files from
	 * @return All matching license files. May return an empty array.
	 */
	protected File[] getInstalledLicenseFiles(File directory, final String fileNameRegex){
		File[] licenseFiles = new File[0];
		FilenameFilter licenseFileFilter = new FilenameFilter() {
			public boolean accept(File dir, String fileName) {
				// matches() requires the whole file name to fit the regex; a match on part of the
				// name is not enough.
				LOGGER.finer("License found: " + fileName + ". Matches pattern '" + fileNameRegex + "': " + fileName.matches(fileNameRegex));
				return fileName.matches(fileNameRegex);
			}
		};
		if (directory != null && directory.exists()) {
			licenseFiles = directory.listFiles(licenseFileFilter);
		} else {
			LOGGER.warning("Invalid 'licenseStorageFolder' (" + directory + ").");
		}
		return licenseFiles;
	}

	/**
	 * Read a file's content as string.
	 * 
	 * @param f
	 *            The file to read.
	 * @return The file as string. Can return null.
	 */
	private String readFile(File f) {
		FileReader reader = null;
		try {
			reader = new FileReader(f);
			StringBuffer sb = new StringBuffer();
			// FileReader decodes with the platform default charset, reading 1024 chars at a time.
			char[] in = new char[1024];
			int n = 0;
			while ((n = reader.read(in)) != -1) {
				sb.append(in, 0, n);
			}
			return sb.toString();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception while reading license file: " + f, e);
			return null;
		} finally {
			// Closing in finally releases the reader on read errors too. A close failure is only
			// logged, and any content already read is still returned.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Exception while closing the file reader: " + f, e);
				}
			}
		}
	}

	/**
	 * Stores a license for a specific user to the license storage folder. An existing
	 * license file of that user is overwritten.
	 */
	public void storeLicense(String username, String license) throws StorageException {
		String licenseName = MessageFormat.format(this.multiUserLicenseFileName, username);
		this.storeLicense(licenseName, license, this.overwrite);
	}

	/**
	 * Stores the license to the license storage folder.
	 * 
	 * @param licenseName
	 *            The name of the license to store. The license will be stored to a
	 *            &lt;licenseName&gt;-file.
	 * @param license
	 *            The license to store as a string. If null, the license file is deleted.
	 * @param overwrite
	 *            Should the license overwrite existing licenses?
	 * @throws StorageException
	 */
	protected void storeLicense(String licenseName, String license, boolean overwrite) throws StorageException {
		File storageFolder = this.getLicenseStorageFolder();
		if (storageFolder != null) {
			BufferedWriter writer = null;
			try {
				File file = new File(storageFolder.getAbsolutePath() + "/" + licenseName);
				// A backup is made only when overwrite is false. The name gets a yyyyMMddHHmmss
				// stamp with no '@', so the user-license pattern never lists it. The result of
				// renameTo is ignored.
				if (!overwrite && file.exists()) {
					String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					String newFile = MessageFormat.format(storageFolder + "/" + this.licenseBackupFileName, date);
					file.renameTo(new File(newFile));
				}
				if (license == null) {
					file.delete();
				} else {
					// false truncates the file, so earlier content is fully replaced.
					writer = new BufferedWriter(new FileWriter(file, false));
					writer.write(license);
				}
			} catch (IOException e) {
				throw new StorageException(0, e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						// A close failure also becomes a StorageException and replaces any
						// exception thrown in the try block.
						throw new StorageException(0, e);
					}
				}
			}
		} else {
			LOGGER.warning("Property 'licenseStorageFolder' must not be null");
		}
	}
	
	

	/**
	 * Calculates the hash code for the PublicKey used in the properties as the
	 * applications id for file naming.
	 * 
	 * @return The applications id. Can not return null and uses an empty String
	 *         as default if no PublicKey property was set.
	 */
	protected String getAppId() {
		String id = "";
		String key = LicenseManager.INSTANCE.getProperties().publicKey;
		
		if (key != null) {
			// String.hashCode can be negative, giving a folder such as "-1234". Two keys with the
			// same hash share one folder.
			id = String.valueOf(key.hashCode());
		}
		return id;
	}
	protected String getAppId2() {
		String id = "";
		String key = LicenseManager.INSTANCE.getProperties().pubKey;
		
		if (key != null) {
			id = String.valueOf(key.hashCode());
		}
		return id;
	}
	/**
	 * Migrates licenses found directly in the root storage folder: each one is
	 * stored again in the application specific folder and the old file is deleted.
	 */
	protected void migrate() {
		String propStoreFolder = LicenseManager.INSTANCE.getProperties().licenseStorageFolder;
		if (propStoreFolder != null) {
			File rootStorage = new File(propStoreFolder);
			if (!rootStorage.exists()) {
				rootStorage.mkdir();
			}

			String filePattern = multiUserLicenseFileName.replace("{0}", "(.)*@(.)*");
			// Only the root folder itself is searched; listFiles does not descend into the
			// application subfolders.
			File[] files = getInstalledLicenseFiles(rootStorage, filePattern);
			if (files.length > 0) {
				for (File file : files) {
					try {
						// The old file is deleted only after storing succeeds. A failed file stays
						// in the root and is tried again on every later call.
						storeLicense(file);
						file.delete();
					} catch (SignatureException e) {
						LOGGER.log(Level.FINE, "Migration old license " + file.getAbsolutePath() + " failed", e);
					} catch (StorageException e) {
						LOGGER.log(Level.FINE, "Migration old license " + file.getAbsolutePath() + " failed", e);
					} catch (IOException e) {
						LOGGER.log(Level.FINE, "Migration old license " + file.getAbsolutePath() + " failed", e);
					}
				}
			}
		} else {
			LOGGER.severe("licenseStorageFolder must not be null");
		}
	}
}
