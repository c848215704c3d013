package org.quateria.cache.lib;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import org.quateria.kalimamq.message.Header;
import org.quateria.kalimamq.message.KMessage;

/**
 * Classe générant les frames suivant la norme établie :
 *	Frame 0 origin
	Frame 1 (un octet)
	Frame 2 address
	Frame 3 key
	Frame 4 uuid
	Frame 5 term
	Frame 6 prevTerm
	Frame 7 seq
	Frame 8 globalSeq
	Frame 9 prevSeq
	Frame 10 props
	Frame 11 body
	Frame 12 sign
	Frame 13 check
 */
public class KMsg extends KMessage {
	public static final Charset CHARSET = Charset.forName("UTF-8");	
	
	private String key;
	private KProps properties;

	/**
	 * Constructeur par défaut, la sequence vaut 0
	 */
	public KMsg() {
		// Fourteen frames, one per index in the class comment. Frame 1 is a single byte. Each long
		// frame is set to 8 bytes so the getters' length asserts hold.
		setFrames(new byte[14][]);
		frames[1] = new byte[1];
		properties = new KProps();
		setSequence(0);
		setGlobalSequence(-1);
		setPrevious(-1);
		setTerm(-1);
		setPrevTerm(-1);
		setUUID();
	}	
	
	/**
	 * Constructeur dont la propriété est le sequence
	 * @param sequence Le numéro global suivant du nSeq
	 */
	public KMsg(long sequence) {
		setFrames(new byte[14][]);
		frames[1] = new byte[1];
		properties = new KProps();

		setSequence(sequence);
		setGlobalSequence(-1);
		setPrevious(-1);
		setTerm(-1);
		setPrevTerm(-1);
		setUUID();
	}
	
	/**
	 * Construit un KMsg à partir des frames d'un KMessage
	 * @param quateriaMsg le message source
	 * @return le KMsg construit, null si quateriaMsg est null
	 */
	public static KMsg setMessage(KMessage quateriaMsg) {
		KMsg kmsg = null;
		if (quateriaMsg == null) return kmsg;
		kmsg = new KMsg(0);
		// The constructor always allocates 14 frames, so this test always passes.
		if (kmsg.frames.length > 0) {
			Header quateriaHeader = new Header();
			quateriaHeader.setNbFrames(quateriaMsg.getFrames().length);
			// les tailles des frames
			int[] framesSize = new int[quateriaMsg.getFrames().length];

			for (int i = 0; i < quateriaMsg.getFrames().length; i++) {
				framesSize[i] = quateriaMsg.getFrame(i).length;
			}
			quateriaHeader.setSizes(framesSize);
			// par défaut on aura nbFrames + deviceId + dataType
			quateriaHeader.setHeaderSize((2+quateriaHeader.getNbFrames())*4);
			kmsg.setHeader(quateriaHeader);

			// From here the frame count is the source's, which may be under 14. The fixed-index
			// getters can then fail, and getBodySize returns -1.
			kmsg.frames = quateriaMsg.getFrames();

			kmsg.setType(quateriaMsg.getType());
			// Properties are decoded only when frame 10 exists. Otherwise this KMsg keeps the
			// empty KProps from the constructor.
			if (kmsg.frames.length > 10) {
				kmsg.properties.decodeProps(kmsg.frames[10]);
			}
		}
		
		return kmsg;
	}

	/**
	 * construit un QuateriaMsg valide avec Signature, Checksum, ID et Type 
	 * @param deviceId L'identifiant de l'émetteur
	 * @param dataType Le type de data d'un message
	 * @param address L'adresse du message 
	 * @param appName La clef du message 
	 * @param data Les données encodés dans le ledger pour un usage futur
	 * @param prop Les propriétés du message
	 */
	public KMessage getMessage(String deviceId, byte dataType, String address, String appName, byte[] data, KProps prop) {
		setProps(prop);
		setAddress(address);
		setKey(appName);
		setType(dataType);
		setUUID();
		
		setDeviceId(deviceId);
		setBody(data);
		// The sign covers address, key, body and props plus 10 random bytes. The same content
		// therefore gives a different sign on each call, and it cannot be rebuilt from the frames
		// alone.
		byte[][] signCRC = new byte[5][];

		// The props, address and key setters must run before this, or the sign reads stale or null
		// frames.
		signCRC[0] = frames[2];
		signCRC[1] = frames[3];
		signCRC[2] = frames[11];
		signCRC[3] = frames[10];
		signCRC[4] = new byte[10];
		new Random().nextBytes(signCRC[4]);
		setSign(new CacheFrame(signCRC).getCrc());

		// On exclut la frame du checksum
		setCheck(new CacheFrame(frames, 13).getCrc());
		setFrames(frames);
		constructHeader();

		return this;
	} 

	/**
	 * @return le key
	 */
	public String getKey() {
		if (key == null) {
			int keyLength = frames[3].length;
			// The key is capped at 800 bytes. A multi-byte UTF-8 character cut at that boundary
			// decodes as a replacement character. The result is cached in key after the first
			// call.
			if (keyLength > 800) keyLength = 800;
			byte[] keyframes = new byte[keyLength];		
			System.arraycopy(frames[3], 0, keyframes, 0, keyframes.length);		

			key = new String(keyframes, CHARSET);
		}
		return key;
	}


	/**
	 * @param keyStr le key à mettre
	 */
	public void setKey(String keyStr) {
		byte[] keyBytes = keyStr.getBytes(CHARSET);
		byte[] keyframes = new byte[keyBytes.length];		
		System.arraycopy(keyBytes, 0, keyframes, 0, keyBytes.length);		

		frames[3] = keyframes;
		// getKey decodes the new frame on its next call
		key = null;
	}	

	/**
	 * @return le term
	 */
	public long getTerm() {
		assert frames[5].length == 8;
		long term = ByteBuffer.wrap(frames[5]).getLong();
		return term;
	}	

	/**
	 * @param term le term à mettre
	 */
	public void setTerm(long term) {
		frames[5] = ByteBuffer.allocate(8).putLong(term).array();
	}	

	/**
	 * Récupère la valeur de base64 pour la clef publique
	 * @return la valeur de base64 pour la clef publique
	 */
	@Override
	public String getBase64PublicKey() {
		return Base64.getEncoder().encodeToString(frames[4]);  
	}

	/**
	 * @param deviceId l'Id de la tablettes
	 */
	public void setDeviceId(String deviceId) {
		// Uses the platform default charset, unlike the other string frames, which use UTF-8.
		byte[] deviceIdByte = deviceId.getBytes();
		frames[0] = deviceIdByte;
	}	


	/**
	 * @return le sequence
	 */
	public long getSequence() {
		assert frames[7].length == 8;
		long iseq = ByteBuffer.wrap(frames[7]).getLong();
		return iseq;
	}


	/**
	 * @param sequence le sequence à mettre
	 */
	public void setSequence(long sequence) {
		frames[7] = ByteBuffer.allocate(8).putLong(sequence).array();
	}

	/**
	 * @return le globalSequence
	 */
	public long getGlobalSequence() {
		long seq = ByteBuffer.wrap(frames[8]).getLong();
		return seq;
	}


	/**
	 * @param globalSequence le globalSequence à mettre
	 */
	public void setGlobalSequence(long globalSequence) {
		frames[8] = ByteBuffer.allocate(8).putLong(globalSequence).array();
	}

	/**
	 * @return le Body
	 */
	public byte[] getBody() {
		return frames[11];
	}

	/**
	 * @param body le body à mettre
	 */
	public void setBody(byte[] body) {
		frames[11] = body;
	}

	public byte[] getUUID() {
		return frames[4];
	}		

	/**
	 * Génère un nouvel UUID aléatoire
	 */
	public void setUUID() {
		// Stores the 36-byte text form of the UUID, not its 16 raw bytes. getPublicKey and
		// getBase64PublicKey return this same frame.
		byte[] uuid = UUID.randomUUID().toString().getBytes(CHARSET);
		frames[4] = uuid;
	}

	public String getAddress() {
		return new String(frames[2], CHARSET);
	}	

	/**
	 * @param address le address à mettre
	 */
	public void setAddress(String address) {
		byte[] addressBytes = address.getBytes(CHARSET);
		byte[] addressFrame = new byte[addressBytes.length];
		System.arraycopy(addressBytes, 0, addressFrame, 0, addressBytes.length);
		frames[2] = addressFrame;
	}	
/**
 * @param props les props à mettre
 */
public void setProps(byte[] props) {
	// With null, both frame 10 and the decoded properties are left unchanged.
	if (props != null) {
		properties = new KProps();
		properties.decodeProps(props);
		frames[10] = props;
	}
	else System.out.printf("I: KMsg setProps present=false...\n");	
}	

/**
 * @param props les props à mettre
 */
public void setProps(KProps props) {
	if (props != null) setProps(props.encodeProps());
}	

/**
 * @return properties les props
 */
public KProps getProps() {
	return properties;
}	
/**
 * @return la frame des props
 */
public byte[] getPropsFrame() {
	return getFrame(10);
}	

/**
 * @return la valeur de la propriété
 */
public String getProp(String key) {
	return properties.getProp(key);
}	

/**
 * @param key chercher la propriété
 * @param pattern la définition du pattern
 * @param arg0 propriété
 */
public void setProp(String key, String pattern, Object... arg0) {
	// Each call re-encodes the whole property set into frame 10.
	properties.setProp(key, pattern, arg0);		
	setProps(properties);
}	


	/**
	 * @return le checksum
	 */
	public byte[] getCheck() {
		return frames[13];
	}	

	/**
	 * @param check checksum de tous les frames du message"
	 */
	public void setCheck(byte[] check) {
		frames[13] = check;
	}	

		/**
		 * @return le sign
		 */
		public byte[] getSign() {
			return frames[12];
		}

		/**
		 * @param sign le checksum calculé sur une sous partie du CRC
		 */
		public void setSign(byte[] sign) {
			frames[12] = sign;
		}

	/**
	 * Recalculer et mettre à jour la signature
	 */
	public void calcSign() {
		byte[][] signCRC = new byte[5][];

		signCRC[0] = frames[2];
		signCRC[1] = frames[3];
		signCRC[2] = frames[11];
		signCRC[3] = frames[10];
		signCRC[4] = new byte[10];
		new Random().nextBytes(signCRC[4]);
		setSign(new CacheFrame(signCRC).getCrc());
	}


	public long getPrevious() {
		assert frames[9].length == 8;
		long prevSeq = ByteBuffer.wrap(frames[9]).getLong();
		return prevSeq;
	}	

	/**
	 * @param previous le previous à mettre
	 */
	public void setPrevious(long previous) {
		frames[9] = ByteBuffer.allocate(8).putLong(previous).array();
	}	

	
	public long getPrevTerm() {
		assert frames[6].length == 8;
		
		long prevTerm = ByteBuffer.wrap(frames[6]).getLong();
		return prevTerm;
	}
	
	/**
	 * @param prevTerm le prevTerm à mettre
	 */
	public void setPrevTerm(long prevTerm) {
		frames[6] = ByteBuffer.allocate(8).putLong(prevTerm).array();
	}	
	
	@Override
	public byte[] getPublicKey() {
		return frames[4];
	}

	public int getBodySize() {
		// A message built by setMessage can have another frame count, which gives -1.
		if (frames.length == 14) return frames[11].length;
		else return -1;
	}

}// fin class KMsg
