/*
 * Declares static JNI bindings to the Matrix native library and provides three loaders that choose
 * the binary by operating system and JVM data model. A loader must succeed before any native
 * method is called, because JNI binds those methods only against a library that is already loaded.
 * init() searches java.library.path on Linux and uses System.loadLibrary on other systems.
 * loadFromPath and init(String) build the file path from a directory the caller gives. On
 * non-Linux systems, every loader wraps link failures in IllegalAccessException.
 */
package de.calratix;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Matrix {
	
	private static final Logger logger = Logger.getLogger(Matrix.class.getName());
	
	/**
	 * Each native method is bound on its first call to a symbol in the loaded library; a call made
	 * before loading throws UnsatisfiedLinkError.
	 */
	public native static short Init_MatrixAPI();
	public native static short Release_MatrixAPI();
	public native static short Dongle_Find();
	public native static short Dongle_FindEx(short[] adr);

	/**
	 * Arguments go to native code as they are: the Java side checks neither the buffer length
	 * against wSize nor any address value.
	 */
	public native static short Dongle_ReadDataEx(int dwKeyID,
			int byteBuffer[], short wSize, short wMask, short wAdr,
			short bACoder);

	public native static short Dongle_ReadData(int dwKeyID, int byteBuffer[],
			short wSize, short wMask, short wAdr);

	public native static short Dongle_WriteDataEx(int dwKeyID,
			int byteBuffer[], short wSize, short wMask, short wAdr,
			short bACoder);

	public native static short Dongle_WriteData(int dwKeyID, int byteBuffer[],
			short wSize, short wMask, short wAdr);

	public native static short Dongle_EncryptData(int dwKeyID,
			int byteBuffer[], short wCount, short wADR);

	public native static short Dongle_DecryptData(int dwKeyID,
			int byteBuffer[], short wCount, short wADR);

	public native static short Dongle_WriteKey(int dwKeyID, int pbyKeyBuffer[],
			short wCount, short wADR);

	public native static int Dongle_ReadSerNr(int dwIndex, short wADR,
			short bRAMOnly);

	public native static int Dongle_Version(short wMask, short wDrvNr);

	public native static int Dongle_Model(short wMask, short wDrvNr);

	public native static short Dongle_MemSize(short wMask, short wDrvNr);

	public native static short Dongle_GetKeyFlag(int dwKeyID, short dwFlag,
			short wValue);

	public native static short Dongle_Count(short wMask);

	public native static short PausePrinterActivity();
	public native static short ResumePrinterActivity();
	
	public native static int GetVersionAPI();

	public native static int GetVersionDRV();

	public native static int GetVersionDRV_USB();

	public native static short GetPortAdr(short wIndex);

	public native static void SetW95Access(short wEnable);

	public native static int GetConfig_MatrixNet(short wKey);

	public native static short SetConfig_MatrixNet(short wKey, String szValue);

	public native static short LogIn_MatrixNet(int dwNetwork,
			short wMaxConnections, short wNetID);

	public native static short LogOut_MatrixNet(int dwNetwork,
			short wNetworkflags, short wAdr);
	
	/**
	 * Loads the library by file name alone, with no directory from the caller.
	 */
	public static void init() throws IllegalAccessException {
		// Any os.name that contains "linux", in any letter case, takes this branch; every other
		// system takes the else branch.
		if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1) {
			// If the property is absent, the default "32" applies.
			final String sysArch = System.getProperty("sun.arch.data.model", "32");
			String lib;
			// Only the exact value "64" selects the 64-bit file; "32", "16" or any other value
			// gets libmxlin.so.2.6.0.
			if ("64".equals(sysArch)) {
				lib = "libmxlin64.so.2.6.0";
			}else{
				lib = "libmxlin.so.2.6.0";
			}
			logger.fine(new StringBuilder("Loading Matrix ").append(lib).append("...").toString());
			// The file name carries its version, which System.loadLibrary cannot look up.
			for (final String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
				// The first directory that holds a regular file with that name wins; if no
				// directory does, lib stays a bare file name.
				if (new File(dir, lib).isFile()) {
					lib = new File(dir, lib).getAbsolutePath();
					break;
				}
			}
			// System.load accepts only absolute paths, so a bare name left from a failed search
			// throws UnsatisfiedLinkError, and this Linux branch lets it reach the caller
			// unwrapped.
			System.load(lib);
			logger.fine("...Matrix loaded");
		} else {
			try {
				final String sysArch = System.getProperty("sun.arch.data.model", "32");
				logger.fine(new StringBuilder("Loading Matrix").append(sysArch).append(" DLL...").toString());
				// System.loadLibrary maps the base name to the platform file name, for example
				// matrix64 to matrix64.dll on Windows. A data model other than 16, 32 or 64 loads
				// nothing, and the method still returns normally.
				if ("16".equals(sysArch)) {
					System.loadLibrary("matrix16");
				} else if ("32".equals(sysArch)) {
					System.loadLibrary("matrix32");
				} else if ("64".equals(sysArch)) {
					System.loadLibrary("matrix64");
				}
				logger.fine("...Matrix DLL loaded");
			} catch (final UnsatisfiedLinkError e) {
				logger.log(Level.SEVERE, "..could NOT load Matrix DLL.", e);
				logger.log(Level.SEVERE, new StringBuilder("java.library.path : ").append(System.getProperty("java.library.path")).toString());
				logger.log(Level.SEVERE, new StringBuilder("CURRENT DIR: ").append(System.getProperty("user.dir")).toString());
				e.printStackTrace();
				throw new IllegalAccessException(new StringBuilder("Unable to load library [").append(libName).append("]").toString());
			}
		}
	}
	
	/**
	 * The directory is joined to a fixed file name with '/'. For example, "/opt/mx" on a 64-bit
	 * Linux JVM gives /opt/mx/libmxlin64.so.2.6.0. A null libPath turns into the text "null"
	 * through String.valueOf.
	 */
	public static void loadFromPath(final String libPath) throws IllegalAccessException {
		if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1) {
			final String sysArch = System.getProperty("sun.arch.data.model", "32");
			String lib;
			if ("64".equals(sysArch)) {
				lib = new StringBuilder(String.valueOf(libPath)).append("/libmxlin64.so.2.6.0").toString();
			}else{
				lib = new StringBuilder(String.valueOf(libPath)).append("/libmxlin.so.2.6.0").toString();
			}
			logger.fine(new StringBuilder("Loading Matrix ").append(lib).append("...").toString());
			// A relative libPath yields a relative file, which System.load rejects with
			// UnsatisfiedLinkError; on Linux that error is not wrapped.
			System.load(lib);
			logger.fine("...Matrix loaded");
		} else {
			try {
				final String sysArch = System.getProperty("sun.arch.data.model", "32");
				logger.fine(new StringBuilder("Loading Matrix").append(sysArch).append(" DLL...").toString());
				if ("16".equals(sysArch)) {
					// Uses the same data-model switch as init(), but with full .dll paths, so an
					// unlisted data model again loads nothing.
					System.load(new StringBuilder(String.valueOf(libPath)).append("/matrix16.dll").toString());
				} else if ("32".equals(sysArch)) {
					System.load(new StringBuilder(String.valueOf(libPath)).append("/matrix32.dll").toString());
				} else if ("64".equals(sysArch)) {
					System.load(new StringBuilder(String.valueOf(libPath)).append("/matrix64.dll").toString());
				}
				logger.fine("...Matrix DLL loaded");
			} catch (final UnsatisfiedLinkError e) {
				// Unlike init(), the cause is not handed to the logger; only printStackTrace
				// prints it.
				logger.log(Level.SEVERE, "..could NOT load Matrix DLL.");
				logger.log(Level.SEVERE, new StringBuilder("java.library.path : ").append(System.getProperty("java.library.path")).toString());
				logger.log(Level.SEVERE, new StringBuilder("CURRENT DIR: ").append(System.getProperty("user.dir")).toString());
				e.printStackTrace();
				throw new IllegalAccessException(new StringBuilder("Unable to load library [").append(libName).append("]").toString());
			}
		}
	}
	
	/**
	 * Builds paths and handles failures exactly as loadFromPath does, with matrixPath as the
	 * directory.
	 */
	public static void init(final String matrixPath) throws IllegalAccessException {
		if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1) {
			final String sysArch = System.getProperty("sun.arch.data.model", "32");
			String lib;
			if ("64".equals(sysArch)) {
				lib = new StringBuilder(String.valueOf(matrixPath)).append("/libmxlin64.so.2.6.0").toString();
			}else{
				lib = new StringBuilder(String.valueOf(matrixPath)).append("/libmxlin.so.2.6.0").toString();
			}
			logger.fine(new StringBuilder("Loading Matrix ").append(lib).append("...").toString());
			System.load(lib);
			logger.fine("...Matrix loaded");
		} else {			
			try {
				final String sysArch = System.getProperty("sun.arch.data.model", "32");
				logger.fine(new StringBuilder("Loading Matrix").append(sysArch).append(" DLL...").toString());
				if ("16".equals(sysArch)) {
					System.load(new StringBuilder(String.valueOf(matrixPath)).append("/matrix16.dll").toString());
				} else if ("32".equals(sysArch)) {
					System.load(new StringBuilder(String.valueOf(matrixPath)).append("/matrix32.dll").toString());
				} else if ("64".equals(sysArch)) {
					System.load(new StringBuilder(String.valueOf(matrixPath)).append("/matrix64.dll").toString());
				}
				logger.fine("...Matrix DLL loaded");
			} catch (final UnsatisfiedLinkError e) {
				logger.log(Level.SEVERE, "..could NOT load Matrix DLL.");
				logger.log(Level.SEVERE, new StringBuilder("java.library.path : ").append(System.getProperty("java.library.path")).toString());
				logger.log(Level.SEVERE, new StringBuilder("CURRENT DIR: ").append(System.getProperty("user.dir")).toString());
				e.printStackTrace();
				throw new IllegalAccessException(new StringBuilder("Unable to load library [").append(libName).append("]").toString());
			}
		}
	}
	
	/**
	 * Read only to build the IllegalAccessException message in the three loaders.
	 */
	private static String libName;
}
