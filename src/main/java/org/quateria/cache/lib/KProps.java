package org.quateria.cache.lib;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

/**
 * KProps permet la manipulation et l'extraction des propriétés d'un message à travers un objet Properties
 */
public class KProps {
	// Le charset de base
	public static final Charset CHARSET = Charset.forName("UTF-8");

	private Properties properties = new Properties();
	private int byteSize;

	public KProps() {
	}
	
	/**
	 * 
	 * @param ttl la valeur de la propriété ttl, "-1" si elle est nulle ou vide
	 */
	public KProps(String ttl) {
		if (ttl == null || ttl.equals("") ) ttl = "-1";
		setProp("ttl", ttl);		
	}

	/**
	 * Codifie un tableau de bytes contenant les valeurs des propriétés du message.
	 * @return un tableau de bytes codifiant les propriétés du sous format Properties.
	 */
	protected byte[] encodeProps() {
		// The buffer size is byteSize and must match the bytes written below, or put overflows.
		// Example: ttl=-1 counts 3+2 for the new key and 2 for the value, 7 bytes. The whole array
		// is returned, so any unused tail stays zero bytes.
		ByteBuffer bb = ByteBuffer.allocate(byteSize);
		for (Map.Entry<Object, Object> m : properties.entrySet()) {
			bb.put((m.getKey().toString()+"="+m.getValue().toString()+"\n").getBytes(CHARSET));
		}
		return bb.array();
	}

	/**
	 * Décode les propriétés du tableau de bytes fourni au sous format Properties. 
	 * @param props un tableau de bytes codifiant les propriétés du message.
	 * @return Properties les propriétés de l'objet
	 */
	public Properties decodeProps(byte[] props) {
		properties.clear();

		// byteSize counts the kept lines as encodeProps writes them, each ending in "\n".
		byteSize = 0;
		// Empty input clears the properties and returns null, not an empty Properties.
		if (props.length == 0) return null;

		// Splitting on the first '=' only lets a value contain '='. Keys and values are not
		// trimmed.
		for (String str: new String(props, CHARSET).split("\n")) {
			int sep = str.indexOf('=');
			if (sep >= 0) {
				setProp(str.substring(0, sep), "%s", str.substring(sep + 1));
			}
		}

		return properties;
	}


	/** 
	 * Édite la valeur d'une propriété du message à travers des arguments dinamiques. Sa syntaxe est similaire à fprintf.
     * @param property propriété ou clef 
     * @param pattern le motif pour la création de la valeur
     * @param arg0 arguments nécessaire poue générer la valeur de la propriété selon le motif définit dans pattern
	 */
	public void setProp(String property, String pattern, Object... arg0) {
		String prop = String.format(pattern, arg0);
		Object prev = properties.setProperty(property, prop);
		// la taille est comptée en octets, comme dans encodeProps
		if (prev != null) byteSize -= prev.toString().getBytes(CHARSET).length;
		else byteSize += property.getBytes(CHARSET).length + 2;
		byteSize += prop.getBytes(CHARSET).length;
	}

	/** 
	 * Retire une propriété du message.
     * @param property propriété ou clef 
     * @param pattern le motif pour la création de la valeur
     * @param arg0 arguments nécessaire poue générer la valeur de la propriété selon le motif définit dans pattern
	 */
	public void removeProp(String property, String pattern, Object... arg0) {
		String prop = String.format(pattern, arg0);
		Object prev = properties.remove(property);
		// la taille est comptée en octets, comme dans encodeProps
		if (prev != null) byteSize -= property.getBytes(CHARSET).length + 2 + prev.toString().getBytes(CHARSET).length;
	}

	/** 
	 * Retourne une valeur reliée à la propriété du message.
     * @param property propriété ou clef 
	 */
	public String getProp(String property) {
		// A missing property returns "" rather than null.
		return properties.getProperty(property, "");
	}

	/** 
	 * Retourne le catalogue complet des propriétés.
	 */
	public Properties getProps() {
		return properties;
	}

	/**
	 * Retourne une chaîne de caractères formaté depuis les propriétés.
	 * @return une chaîne de caractères contenant les propriétés du message par ligne.
	 */
	@Override
	public String toString() {
		return new String(encodeProps(), CHARSET);
	}

}
