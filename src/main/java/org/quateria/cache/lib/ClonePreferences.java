package org.quateria.cache.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.util.Logger;

/**
 * Classe permettant de stocker les préférences de clônes
 */
public class ClonePreferences {

	protected Properties properties_Clone;

	protected File propertiesFilePath;

	/**
	 * Nom du ledger
	 */	
	private String ledgerName;	
	
	protected Logger logger;

	protected LoadConfig loadConfig;

	protected String filesPath;

	/**
	 * L'espace maximal du ledger étant donné la taille du disk, au delà certaines erreurs peuvent 
	 * apparaître comme l'impossibilité d'écriture dans le ledger
	 */
	private int diskSoftLimit;

	/**
	 * L'espace maximal du ledger étant donné la taille du disk, au delà certaines erreurs peuvent 
	 * apparaître comme l'impossibilité d'écriture dans le ledger
	 */
	private int diskHardLimit;

	/* la taille total du disk
	 */
	private long totalDiskSpace;
	/**
	 * L'adresse du serveur de courriel pour les envois de mail automatiques
	 */
	private String mailSrvPath;

	/**
	 * Builds the preferences from a properties file. On a null name, a missing file or any
	 * exception it only prints a message, so the fields stay null or 0.
	 */
	public ClonePreferences(String propertiesFileName) {

		if (propertiesFileName != null) {			
			FileInputStream fis = null;
			try {
				propertiesFilePath = new File(propertiesFileName);
				if (propertiesFilePath.exists()) {					
					loadConfig = new LoadConfig(propertiesFileName);

					logger = loadConfig.getLogger();
				
					filesPath = loadConfig.getFilesPath();
					
					// The Properties come from LoadConfig and are then loaded again from the same
					// file, so values in the file overwrite keys LoadConfig already holds.
					properties_Clone = loadConfig.getProperties();
					fis = new FileInputStream(propertiesFilePath);
					properties_Clone.load(fis);

					ledgerName = properties_Clone.getProperty("LedgerName", "QuateriaLedger");
			
					// Integer.parseInt throws on a non-numeric value. The catch then leaves every
					// field set after this line at null or 0.
					diskSoftLimit = Integer.parseInt(properties_Clone.getProperty("DISK_SOFT_LIMIT", "80"));
					diskHardLimit = Integer.parseInt(properties_Clone.getProperty("DISK_HARD_LIMIT", "90"));					
					mailSrvPath = properties_Clone.getProperty("MAIL_SRV_PATH", "/home/appuser/jit");					
						
					File diskLedger = new File(filesPath);					
					// File.getTotalSpace returns 0 when filesPath does not name a partition, so a
					// wrong path gives 0 here rather than an error.
					totalDiskSpace = diskLedger.getTotalSpace();

				}
				else {
					System.out.println("Erreur store properties ClonePreferences File propertiesFileName "+propertiesFileName+" does not exists USE SETTER to set preferences before using Cache");
				}
			} catch (Exception e) {	
				System.out.println("ClonePreferences properties error="+e.getLocalizedMessage());
			} finally {
				if (fis != null)
				{
					try {
						fis.close();	
					} catch (IOException e) {
						System.out.println("ClonePreferences properties error="+e.getLocalizedMessage());
					}
				}
			}
		}
		else {
			System.out.println("ClonePreferences error propertiesFileName null");		
		}
	} // fin constructeur Constructeur à partir d'un fichier properties 

	/**
	 * No properties file is read here: logger, the disk limits, total space and mail path stay
	 * null or 0. loadConfig must not be null.
	 */
	public ClonePreferences(String ledgerName, LoadConfig loadConfig) {
		this.ledgerName = ledgerName;
		this.loadConfig = loadConfig;
		this.filesPath = loadConfig.getFilesPath();
	} // fin constructeur 

	public String getLedgerName() {
		return ledgerName;
	}

	public LoadConfig getLoadConfig() {
		return loadConfig;
	}
		

	public int getDiskSoftLimit() {
		return diskSoftLimit;
	}

	public int getDiskHardLimit() {
		return diskHardLimit;
	}
	
	public long getTotalDiskSpace() {
		return totalDiskSpace;
	}

	public Logger getLogger() {
		return logger;
	}	
	public String getMailSrvPath() {
		return mailSrvPath;
	}


} // fin class ClonePreferences
